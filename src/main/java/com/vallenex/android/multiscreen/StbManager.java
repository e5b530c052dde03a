/*
 * Keeps the list of known screens and routes commands to and from them. start points the
 * communicators' static listener at this instance and starts the HTTP communicator. Incoming JSON
 * arrives in onCommandReceived: Hello adds a device, ByeBye removes one, and other commands from
 * listed senders go to the PlayerManager or get an answer. Outgoing commands are built in send,
 * which checks that the device is listed, adds the common fields and numbers commands from one
 * shared counter. The player communicator and the screen-change listener must be set before
 * commands arrive, because onCommandReceived calls them without checks.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the screens the communicators find, sends them commands and hands the commands they send
 * to the player communicator.<br/>
 * Every command is a JSON object {"Command", "DeviceID" (the sender), "CustomerID",
 * "ProtocolVersion":"2.0", ...} with, by command:
 * <ul>
 * <li>Hello: Type (ItvScreenType type string), DeviceName; ByeBye: nothing (both forged by the communicator)</li>
 * <li>Push: CommandID, Uri, Position (seconds), Source (ExternalSourceType name, absent for none)</li>
 * <li>Pull: CommandID; answered by a Push with the same CommandID, or a Status NO_CONTENT</li>
 * <li>Stop: CommandID</li>
 * <li>Status: CommandID, Status (PlayStatus value)</li>
 * <li>Key: Key (ItvScreenRemoteKey name)</li>
 * <li>Transcode: CommandID, Uri, Source; answered by AvailableContent: CommandID, Uri, PlaybackUrl</li>
 * </ul>
 * A command this screen cannot carry out is answered by a Status REQUEST_REJECTED.
 */
public class StbManager implements OnCommandReceivedListener {

	private static final String TAG = StbManager.class.getSimpleName();

	/**
	 * These are static and public so other code can read them without the instance; initialize
	 * sets them here.
	 */
	public static String deviceName;
	public static ItvScreenType deviceType;
	/**
	 * Written into every outgoing command as CustomerID. It stays null until initialize runs, and
	 * org.json removes a key that is put with null.
	 */
	private static String customerId;

	/**
	 * instantiate replaces this and release clears it; getInstance throws while it is null.
	 */
	private static StbManager mInstance;

	public static class DeviceNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
		private final ItvScreenDevice device;

		public DeviceNotFoundException(ItvScreenDevice device) {
			super(device + " not found");
			this.device = device;
		}

		public ItvScreenDevice getDevice() {
			return device;
		}
	}

	/**
	 * Changed on the communicators' threads, read on the UI thread.
	 */
	private final List<ItvScreenDevice> devices = new CopyOnWriteArrayList<ItvScreenDevice>();
	/**
	 * One counter numbers Push, Pull and Transcode commands, so ids start at 1 and stay distinct
	 * across threads within one instance.
	 */
	private final AtomicInteger lastCommandId = new AtomicInteger();
	private PlayerManager playerCommunicator;
	private OnItvScreenChangeListener screenChangeListener;
	private Context context;
	/**
	 * Kept along with context so that reInstantiate can restart the communicator with the same
	 * keystore.
	 */
	private int keystoreRes;

	/**
	 * Sets how this screen announces itself; called after login.
	 */
	public static void initialize(Context context, String customerId, ItvScreenType deviceType, String deviceName) {
		StbManager.customerId = customerId;
		StbManager.deviceType = deviceType;
		StbManager.deviceName = deviceName;
	}

	/**
	 * @return the first IPv4 address of this device that is not a loopback one, null if none
	 */
	public static String getIpAddress(Context context) {
		// Walks every interface and address in the order the system reports them and returns the
		// first match. A SocketException is logged and yields null.
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	public static void instantiate(ItvFusionApp app) {
		// Each call makes a fresh instance with an empty device list and no listeners.
		mInstance = new StbManager();
	}

	public static boolean isInstantiated() {
		return mInstance != null;
	}

	public static StbManager getInstance() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(TAG + " not instantiated");
		}
		return mInstance;
	}

	/**
	 * Stops the communicator (it unregisters) and drops the instance with its devices.
	 */
	public static void release() {
		MSCSHttpCommunicator.release();
		mInstance = null;
	}

	/**
	 * Starts the communicator, which registers this screen and lists the others. Main thread only.
	 */
	public void start(Context context, int keystoreRes) throws InstantiationException {
		this.context = context;
		this.keystoreRes = keystoreRes;
		// This is set before the communicator starts, so commands arriving as soon as it runs
		// already find a listener.
		AbsMSECommunicator.mListener = this;
		MSCSHttpCommunicator.instantiate(context, keystoreRes, true);
	}

	/**
	 * Restarts the communicator on the main thread, as it must be created there.
	 */
	public void reInstantiate(Class<? extends AbsMSECommunicator> cls) {
		// Can be called from any thread. The release and the new instantiate run later on the main
		// thread, in that order, using the context and keystore saved by start.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MSCSHttpCommunicator.release();
				try {
					MSCSHttpCommunicator.instantiate(context, keystoreRes, false);
				} catch (InstantiationException e) {
					// A failed restart is only logged; nothing here retries it.
					ItvLog.w(TAG, e.toString());
				}
			}
		});
	}

	public void setPlayerCommunicator(PlayerManager playerCommunicator) {
		this.playerCommunicator = playerCommunicator;
	}

	public void setOnItvScreenChangeListener(OnItvScreenChangeListener listener) {
		this.screenChangeListener = listener;
	}

	public List<ItvScreenDevice> getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability capability) {
		// Same as asking for any one of a single capability.
		return getDevicesWithAnyCapability(capability);
	}

	/**
	 * The break adds a device only once, even when it offers several of the capabilities. Results
	 * follow the order of the device list, and passing no capabilities gives an empty list.
	 */
	public List<ItvScreenDevice> getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability... capabilities) {
		List<ItvScreenDevice> found = new ArrayList<ItvScreenDevice>();
		for (ItvScreenDevice device : devices) {
			for (ItvScreenDevice.ItvScreenCapability capability : capabilities) {
				if (device.hasCapability(capability)) {
					found.add(device);
					break;
				}
			}
		}
		return found;
	}

	/**
	 * @return a new list of the devices reached through the communicator class
	 */
	public ArrayList<ItvScreenDevice> getAllDevicesFrom(Class<? extends AbsMSECommunicator> cls) {
		ArrayList<ItvScreenDevice> found = new ArrayList<ItvScreenDevice>();
		for (ItvScreenDevice device : devices) {
			// Class objects are compared by identity, so a device whose communicator is a subclass
			// of cls does not match.
			if (device.getCommunicator() == cls) {
				found.add(device);
			}
		}
		return found;
	}

	public void sendPushCommand(ItvScreenDevice device, CommonInfo content, int position) throws DeviceNotFoundException {
		// Takes a new id. A Push that answers a Pull goes through sendPush with the Pull's id
		// instead.
		sendPush(device, content, position, lastCommandId.incrementAndGet());
	}

	private void sendPush(ItvScreenDevice device, CommonInfo content, int position, int commandId) throws DeviceNotFoundException {
		// A null external source type leaves Source out of the command, because org.json removes a
		// key put with null.
		send(device, "Push", "CommandID", commandId, "Uri", content.getUri(), "Position", position, "Source", content.getExternalSourceType());
	}

	/**
	 * @return the id the answering Push carries
	 */
	public int sendPullCommand(ItvScreenDevice device) throws DeviceNotFoundException {
		// The caller keeps this id to match the Push or Status NO_CONTENT that comes back.
		int commandId = lastCommandId.incrementAndGet();
		send(device, "Pull", "CommandID", commandId);
		return commandId;
	}

	public void sendKeyCommand(ItvScreenDevice device, ItvScreenRemoteKey key) throws DeviceNotFoundException {
		send(device, "Key", "Key", key);
	}

	public void sendStatusUpdate(ItvScreenDevice device, int status, Integer commandId) throws DeviceNotFoundException {
		send(device, "Status", "CommandID", commandId, "Status", status);
	}

	public void sendTranscodeCommand(ItvScreenDevice device, String uri, ExternalSourceType source) throws DeviceNotFoundException {
		// Takes the next id from the shared counter; the AvailableContent answer carries the same
		// CommandID back.
		send(device, "Transcode", "CommandID", lastCommandId.incrementAndGet(), "Uri", uri, "Source", source);
	}

	/**
	 * @param keysAndValues the command's own keys, each followed by its value (null leaves the key out)
	 * @throws DeviceNotFoundException when the device is not listed or its communicator is down
	 */
	private void send(ItvScreenDevice device, String command, Object... keysAndValues) throws DeviceNotFoundException {
		// Only devices added by a Hello and not removed by a ByeBye can be addressed. contains
		// uses equals, which the device classes here do not override, so the check is by identity.
		if (!devices.contains(device)) {
			throw new DeviceNotFoundException(device);
		}
		try {
			JSONObject json = new JSONObject();
			json.put("Command", command);
			// This screen's own id, which receivers look up among their devices' identifiers.
			json.put("DeviceID", SessionDataManager.getInstance().getDeviceId());
			json.put("CustomerID", customerId);
			json.put("ProtocolVersion", "2.0");
			// Arguments are read in pairs, so they must alternate a String key and a value and
			// come in an even number. For example, ("CommandID", 5, "Uri", u) adds two keys; an
			// odd count throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			// The JSON text is handed over without waiting for a response and without delay.
			MSCSHttpCommunicator.getInstance().sendCommandDelayed(device, json.toString(), false, 0);
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InstantiationException e) {
			// A communicator that is not running is reported like an unknown device, so callers
			// handle a single exception type.
			throw new DeviceNotFoundException(device);
		}
	}

	private ItvScreenDevice findDevice(String identifier) {
		for (ItvScreenDevice device : devices) {
			// Returns the first listed device whose identifier equals the DeviceID string. A
			// device whose identifier is not a String never matches.
			if (identifier.equals(device.getIdentifier())) {
				return device;
			}
		}
		return null;
	}

	@Override
	public String onCommandReceived(InetAddress senderAddress, String jsonCommand, Class<? extends AbsMSECommunicator> cls) {
		ItvLog.d(TAG, "Received " + jsonCommand);
		try {
			JSONObject json = new JSONObject(jsonCommand);
			String command = json.getString("Command");
			// A missing Command or DeviceID makes getString throw JSONException, which drops the
			// whole command after logging it.
			ItvScreenDevice sender = findDevice(json.getString("DeviceID"));
			// optInt gives 0 when CommandID is absent, so commands without one pass id 0 onward.
			int commandId = json.optInt("CommandID");
			if (command.equals("Hello")) {
				// An unknown Type throws UnknownScreenTypeException, which is logged. A null from
				// instantiate adds nothing.
				ItvScreenDevice device = ItvScreenType.findByType(json.getString("Type")).instantiate(json.getString("DeviceID"), json.getString("DeviceName"), cls);
				if (device != null) {
					// Earlier entries with the same DeviceID are not removed, so a repeated Hello
					// lists a second device, and findDevice keeps returning the first.
					devices.add(device);
					// The listener is called on the thread that delivered the command, not
					// necessarily the main thread.
					screenChangeListener.itvScreenAdded(device);
					screenChangeListener.itvScreenListUpdated(devices.toArray(new ItvScreenDevice[0]));
				}
			} else if (sender == null) {
				// Every command except Hello needs a listed sender, so an unknown device cannot
				// push or pull, and it gets no rejection either.
				ItvLog.w(TAG, "Command from an unknown device: " + jsonCommand);
			} else if (command.equals("ByeBye")) {
				devices.remove(sender);
				screenChangeListener.itvScreenRemoved(sender);
				screenChangeListener.itvScreenListUpdated(devices.toArray(new ItvScreenDevice[0]));
			} else if (command.equals("Push")) {
				// Source becomes null when it is absent. Uri and Position are required, and a
				// missing one drops the command through JSONException.
				playerCommunicator.pushContent(sender, commandId, json.getString("Uri"), json.getInt("Position"), json.optString("Source", null));
			} else if (command.equals("Pull")) {
				// Answered on this thread. With nothing playing, the sender gets Status
				// NO_CONTENT; otherwise it gets a Push of the current content at its position,
				// reusing the Pull's CommandID so the puller can match it.
				Playable playing = playerCommunicator.pullContent();
				if (playing == null) {
					sendStatusUpdate(sender, PlayStatus.NO_CONTENT.getValue(), commandId);
				} else {
					sendPush(sender, playing, playing.getPosition(), commandId);
				}
			} else if (command.equals("Stop")) {
				// Only the id is passed, not the sender.
				playerCommunicator.stopPlayback(commandId);
			} else if (command.equals("Status")) {
				// statusOf maps a Status value it does not know to UNKNOWN_ERROR instead of
				// dropping it.
				playerCommunicator.onNotificationReceived(sender, commandId, statusOf(json.getInt("Status")));
			} else if (command.equals("AvailableContent")) {
				playerCommunicator.availableContent(sender, commandId, json.getString("Uri"), json.getString("PlaybackUrl"));
			} else {
				// This covers Key and Transcode as well as unknown names: they get
				// REQUEST_REJECTED with the received CommandID, or 0 when none was sent.
				sendStatusUpdate(sender, PlayStatus.REQUEST_REJECTED.getValue(), commandId);
			}
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (UnknownScreenTypeException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		} catch (DeviceNotFoundException e) {
			ItvLog.w(TAG, e.toString());
		}
		// Answers go out as separate commands through send, never as this return value.
		return null;
	}

	/**
	 * A response is handled as any other command.
	 */
	@Override
	public void onResponseReceived(InetAddress senderAddress, String jsonResponse) {
		// The response is treated as if it came through MSCSHttpCommunicator, so a Hello inside
		// one records that class for the new device.
		onCommandReceived(senderAddress, jsonResponse, MSCSHttpCommunicator.class);
	}

	/**
	 * @return the status with this value; UNKNOWN_ERROR for any other value (-1 is sent for a failure)
	 */
	private static PlayStatus statusOf(int value) {
		// The first status whose getValue() equals value is returned, so if two statuses shared a
		// value, the one declared earlier would win.
		for (PlayStatus status : PlayStatus.values()) {
			if (status.getValue() == value) {
				return status;
			}
		}
		return PlayStatus.UNKNOWN_ERROR;
	}
}
