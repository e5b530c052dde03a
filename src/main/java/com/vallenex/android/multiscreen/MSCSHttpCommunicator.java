package com.vallenex.android.multiscreen;

import android.content.Context;
import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MSCSHttpCommunicator is an implementation of {@see AbsMSECommunicator}.<br/>
 * It uses the HTTP long poll technique of reading(HTTP POST outside .. loop around HttpClient execute call blocked until data is available) and
 * writing(HTTP POST for each message).<br/><br/>
 * 
 */
public class MSCSHttpCommunicator extends AbsMSECommunicator {
	
	private static final String TAG = MSCSHttpCommunicator.class.getSimpleName();
	
	private static final int MAX_RETRIES = 1;
	private static int retriesCounter = 0;

	/** Shared singleton instance object. **/
	private static MSCSHttpCommunicator mInstance;
	private String mServiceAddress;
	private String mToken;
	private DefaultHttpClient mReadHttpClient;
	private DefaultHttpClient mWriteHttpClient;
	private WriteThread mWriteThread;
	private ReadThread mReadThread;
	private boolean mRunning;
	
	/**
	 * Constructs an MSCSHttpCommunicator instance.<br/>
	 * It allocates two HttpClient instances(one for reading and one for writing)
	 * and creates the read and write communication threads.
	 * 
	 * @throws JSONException
	 * @throws InstantiationException 
	 */
	protected MSCSHttpCommunicator(Context context, int certificateRes) throws JSONException, InstantiationException {
		// Must be called on the main thread, otherwise InstantiationException is thrown before any
		// client or thread is created.
		if(Looper.myLooper() != Looper.getMainLooper()) {
			throw new InstantiationException(MSCSHttpCommunicator.class.getSimpleName() + " must be intantiated on the main thread");
		}
		HttpParams readHttpParams = new BasicHttpParams();
		// The same 90 s is used for connect and read, so the server has to answer a long poll
		// within that time.
		int timeoutConnection = 90000;
		HttpConnectionParams.setConnectionTimeout(readHttpParams, timeoutConnection);
		int timeoutSocket = 90000;
		HttpConnectionParams.setSoTimeout(readHttpParams, timeoutSocket);
		
		HttpParams writeHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(writeHttpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(writeHttpParams, timeoutSocket);
		
		// Create and initialize scheme registry for MSE clients
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", edgeSslSocketFactory(context, certificateRes), 443));
		
		// Create a client connection manager to be used by create HttpClient instances
        ClientConnectionManager cm = new ThreadSafeClientConnManager(readHttpParams, schemeRegistry);
        // Separate pools, so a read blocked in the long poll never holds a connection the writes
        // need.
        ClientConnectionManager wcm = new ThreadSafeClientConnManager(writeHttpParams, schemeRegistry);
	
        mReadHttpClient = new DefaultHttpClient(cm, readHttpParams);
		mWriteHttpClient = new DefaultHttpClient(wcm, writeHttpParams);
		
		// Set before the threads exist, because both loops test it first.
		mRunning = true;
		mReadThread = new ReadThread("MSCS Read Thread");
		mWriteThread = new WriteThread("MSCS Write Thread");
	}
	
	// ------ Singleton instantiate method setup -----------------------------------------------
	
	/**
	 * @return Whether this singleton was instantiated. 
	 */
	public static boolean isInstantiated() {
		return (mInstance != null);
	}
	
	/**
	 * Instantiate singleton method. Instance can then be reached via {@see #getInstance()} method.<br/>
	 * 
	 * @param resetCounter Reset or not the retries counter for the HttpClient instances
	 * @throws InstantiationException
	 */
	public static void instantiate(Context context, int certificateRes, boolean resetCounter) throws InstantiationException {
		try {
			// Disconnected state is fresh (from null state) and from the reInstantiate 
			if (resetCounter)
				retriesCounter = 0;
			
			// Instantiate singleton
			MSCSHttpCommunicator instance = mInstance = new MSCSHttpCommunicator(context, certificateRes);
			
			// Start communication threads
			instance.mReadThread.start();
			// Threads start only after mInstance is assigned, because ReadThread looks the
			// communicator up through getInstance(). A failed registration may release mInstance
			// on the read thread at once, so this method keeps its own reference.
			instance.mWriteThread.start();
			
			// Notify that we're up and running
			ItvFusionApp.onSingletonInstantiated(instance);
		} catch (JSONException e) {
			mInstance = null;
			throw new InstantiationException("Unknown JSON Format");
		}
	}

	/**
	 * @return The shared singleton instance object for this class.<br/>
	 * @throws InstantiationException If mInstance is null
	 */
	public static MSCSHttpCommunicator getInstance() throws InstantiationException {
		if (mInstance != null) {
			return mInstance;
		} else {
			throw new InstantiationException(MSCSHttpCommunicator.class.getSimpleName() + " not instantiated");
		}
	}
	
	private String getServiceAddress() throws IllegalArgumentException {
		if (mServiceAddress == null) {
			throw new IllegalArgumentException("No service address set");
		}
		
		return mServiceAddress;
	}

	private String getRegisterAddress() throws IllegalArgumentException {
		// The address suffixes are appended directly, so the service address is expected to end
		// with '/'.
		return getServiceAddress() + "register/";
	}
	
	private String getUnregisterAddress() throws IllegalArgumentException {
		return getServiceAddress() + "unregister/";
	}

	private String getListAddress() throws IllegalArgumentException {
		return getServiceAddress() + "list/";
	}

	private String getReadAddress() throws IllegalArgumentException {
		return getServiceAddress() + "read/";
	}

	private String getWriteAddress() throws IllegalArgumentException {
		return getServiceAddress() + "write/";
	}

	private class MSEMessage {
		ItvScreenDevice mRecepient;
		String mPayload;
		
		public MSEMessage(ItvScreenDevice recepient, String payload) {
			this.mRecepient = recepient;
			this.mPayload = payload;
		}
	}
	
	/**
	 * Handles saved posted messages sending them to the MSE.<br/>
	 *
	 */
	private class WriteThread extends Thread {
		
		/**
		 * Guarded by its own monitor, shared by send and the wait in run.
		 */
		private Queue<MSEMessage> messageQueue = new ArrayDeque<MSCSHttpCommunicator.MSEMessage>();
	
		public WriteThread(String name) {
			super(name);
		}
		
		public void send(MSEMessage message) {
			synchronized (messageQueue) {
				messageQueue.offer(message);
				messageQueue.notifyAll();
			}
		}

		@Override
		public void run() {
			while (mRunning) {
				if (messageQueue.isEmpty()) {
					try {
						synchronized (messageQueue) {
							// Woken either by send's notifyAll or by interrupt from release. An
							// interrupt sends unregister, and the loop then exits because release
							// cleared mRunning first.
							if (messageQueue.isEmpty()) messageQueue.wait();
						}
					} catch (InterruptedException e) {
						// Unregistering from MSCS!
						try {
							ItvLog.d(TAG, "unregistering from MSCS");
							JSONObject unregisterPayload = new JSONObject();
							unregisterPayload.put("token", mToken);
							unregisterPayload.put("deviceID", SessionDataManager.getInstance().getDeviceId());
							
							HttpPost unregister = new HttpPost(getUnregisterAddress());
							StringEntity entity = new StringEntity(unregisterPayload.toString());
							unregister.setEntity(entity);
							HttpResponse response = mWriteHttpClient.execute(unregister);
							response.getEntity().consumeContent();
						} catch (JSONException e1) {
						} catch (UnsupportedEncodingException e1) {
						} catch (ClientProtocolException e1) {
						} catch (IOException e1) {
						} catch (IllegalArgumentException e1) {
							ItvLog.w(TAG, e1.toString());
						}
					}	
				}
				
				// Checked again because a wake-up by interrupt leaves the queue empty.
				if (!messageQueue.isEmpty()) {
					try {
						// Get message to be sent
						MSEMessage message;
						synchronized (messageQueue) { message = messageQueue.poll(); }
						
						JSONObject data = new JSONObject();
						data.put("token", mToken);
						data.put("payload", message.mPayload);
						data.put("deviceID", SessionDataManager.getInstance().getDeviceId());
						// The recipient must be non-null; its identifier becomes receiverDeviceID.
						data.put("receiverDeviceID", message.mRecepient.getIdentifier());

						// Form post request
						HttpPost write = new HttpPost(getWriteAddress());
						StringEntity entity = new StringEntity(data.toString());
						write.setEntity(entity);
						
						ItvLog.d(TAG, "Sending " + data.toString());

						// Send it over
						HttpResponse response = mWriteHttpClient.execute(write);
						response.getEntity().consumeContent();
					} catch (JSONException e) {
					} catch (UnsupportedEncodingException e) {
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
						ItvLog.w(TAG, e.toString());
					} catch (IllegalArgumentException e) {
						ItvLog.w(TAG, e.toString());
					} catch (IllegalStateException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
			}
			mWriteHttpClient.getConnectionManager().shutdown();
		}
	
	}
	
	/**
	 * Register itself using the singleton instance.
	 * @return TRUE if the operation went fine, FALSE otherwise
	 * @throws InstantiationException 
	 */
	private boolean doRegister() throws InstantiationException {
		try {
			ItvLog.d(TAG, "Registering in MSCS");
			JSONObject registerPayload = new JSONObject();
			// Refreshes MSCS data on every registration. The service address and token are only
			// set here, so every address getter throws IllegalArgumentException until this
			// succeeds.
			SessionDataManager.getInstance().setMscsData(ItvFusionApp.getInstance(ItvEdgeManager.class).getMSCSToken());
			if (SessionDataManager.getInstance().getMscsData() == null)
				throw new InstantiationException("MSCS Data invalid");
			this.mServiceAddress = SessionDataManager.getInstance().getMscsData().getString("multiScreenAddress");
			this.mToken = SessionDataManager.getInstance().getMscsData().getString("token");
			registerPayload.put("token", mToken);
			registerPayload.put("deviceID", SessionDataManager.getInstance().getDeviceId());
			registerPayload.put("customerID", SessionDataManager.getInstance().getCustomerId());
			registerPayload.put("deviceName", StbManager.deviceName);
			registerPayload.put("deviceType", StbManager.deviceType.name());
			
			ItvLog.d(TAG, registerPayload.toString());
			
			HttpPost register = new HttpPost(getRegisterAddress());
			StringEntity entity = new StringEntity(registerPayload.toString());
			register.setEntity(entity);
			HttpResponse response = mWriteHttpClient.execute(register);
			ItvLog.d(TAG, "Register retuned " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
			// Only 200 counts as registered; any other status ends in the failure path below.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response.getEntity().consumeContent();
				ItvLog.d(TAG, "MSCS register successful");
				return true; // <- THIS IS SUCCESS!
			} else {
				response.getEntity().consumeContent();
			}
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalStateException e) {
			ItvLog.w(TAG, e.toString());
		}
		ItvLog.d(TAG, "MSCS register failed");
		
		return false;
	}
	
	private void doListDevices() throws InstantiationException {
		try {
			JSONObject listPayload = new JSONObject();
			listPayload.put("token", mToken);
			listPayload.put("deviceID", SessionDataManager.getInstance().getDeviceId());
			listPayload.put("customerID", SessionDataManager.getInstance().getCustomerId());
			listPayload.put("deviceName", StbManager.deviceName);
			listPayload.put("deviceType", StbManager.deviceType.name());
			
			HttpPost listRequest = new HttpPost(getListAddress());
			StringEntity entity = new StringEntity(listPayload.toString());
			listRequest.setEntity(entity);
			HttpResponse response = mWriteHttpClient.execute(listRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resp = EntityUtils.toString(response.getEntity());
				ItvLog.d(TAG, resp);
				try {
					JSONObject list = new JSONObject(resp);
					JSONArray devices = list.getJSONArray("deviceIDList");
					int count = devices.length();
					ArrayList<JSONObject> newDevices = new ArrayList<JSONObject>();
					ArrayList<ItvScreenDevice> devicesAlreadyListed = new ArrayList<ItvScreenDevice>();
					// The server list is compared with the devices already known for this
					// communicator. For example, with known {A, B} and server {B, C}, A gets a
					// ByeBye and C gets a Hello, while B produces nothing.
					ArrayList<ItvScreenDevice> listedDevices = StbManager.getInstance().getAllDevicesFrom(MSCSHttpCommunicator.class);
					for (int i = 0; i < count; i++)
					{
						JSONObject device = (JSONObject) devices.get(i);
						boolean deviceFound = false;
						for (ItvScreenDevice listedDevice : listedDevices) {
							if (device.getString("deviceID").equals(listedDevice.getIdentifier())) {
								devicesAlreadyListed.add(listedDevice);
								deviceFound = true;
								break;
							}
						}
						if (!deviceFound)
							newDevices.add(device); // device discovered
					}
					// After removal, only known devices that the server no longer reports remain.
					listedDevices.removeAll(devicesAlreadyListed);
					for (ItvScreenDevice device : listedDevices) { // device listed, but not advertised
						JSONObject byebye = new JSONObject();
						byebye.put("Command", "ByeBye");  // forge a BYE BYE message for the lost device
						byebye.put("CustomerID", SessionDataManager.getInstance().getCustomerId());
						byebye.put("DeviceID", device.getIdentifier());
						byebye.put("ProtocolVersion", "2.0");
						// The synthetic message goes through the same listener path as a command
						// received from the server.
						mListener.onCommandReceived(null, byebye.toString(), MSCSHttpCommunicator.class); // Notify listener that we received something
					}
					for (JSONObject device : newDevices) {
						JSONObject hello = new JSONObject();
						hello.put("Command", "Hello");   // forge a Hello message for the discovered device
						hello.put("CustomerID", SessionDataManager.getInstance().getCustomerId());
						hello.put("Type", device.getString("deviceType"));
						hello.put("DeviceID", device.getString("deviceID"));
						hello.put("DeviceName", device.getString("deviceName"));
						hello.put("ProtocolVersion", "2.0");
						ItvLog.d(TAG, "Device received from MSCS: " + hello.toString());
						mListener.onCommandReceived(null, hello.toString(), MSCSHttpCommunicator.class); // Notify listener that we received something
					}
				} catch (JSONException e) {
				}
			}
			// On 200 the body was already read by toString; for other statuses this drains the
			// body and frees the connection.
			response.getEntity().consumeContent();
		} catch (JSONException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	

	/**
	 * Called when a read request was rejected by the server.<br/>
	 * If the current read thread called this then the communicator is re-instantiated through StbManager,
	 * but only while the retries counter has not exceeded {@link #MAX_RETRIES}.<br/>
	 * <br/>
	 * If another thread calls this then it's Read thread is not the current one, so he should not care at all about this.<br/>
	 * @param httpStatusCode
	 * @param readThread The thread whose read request was rejected
	 * @throws InstantiationException
	 */
	private void notifyReadRejected(final int httpStatusCode, final Thread readThread) throws InstantiationException {
		// Only the current read thread may trigger a retry. A read thread left over from an
		// earlier instance can still get a rejection after reInstantiate has replaced it, and that
		// rejection is only logged.
		if (readThread == mReadThread) {
			ItvLog.d(TAG, "Read returned " + httpStatusCode + ". Handle it!");
			
			// The counter is static, so it survives re-instantiation. With MAX_RETRIES at 1, the
			// first rejection re-instantiates and the second does nothing, unless instantiate is
			// called with resetCounter true in between.
			retriesCounter++;
			
			// Logout and then log back in again
			if (retriesCounter <= MAX_RETRIES) {
				StbManager.getInstance().reInstantiate(this.getClass());
			}
		} else {
			ItvLog.d(TAG, "Read returned " + httpStatusCode + ". Not my read, do not care!");
		}
	}
	
	/**
	 * Static, so it reaches the communicator only through getInstance(). After release that call
	 * throws, which ends the thread.
	 */
	private static class ReadThread extends Thread {
		
		/**
		 * Per-thread flag, separate from mRunning, so a stale read thread cannot be restarted by a
		 * new instance.
		 */
		private boolean running = false;
		
		public ReadThread(String name) {
			super(name);
		}
		
		@Override
		public synchronized void start() {
			// Set before the thread starts so the loop is entered; release clears it.
			running = true;
			super.start();
		}
		
		@Override
		public void run() {
			try {
				// Registration and the first device listing run on this thread, before the long
				// poll begins. A failed registration releases the whole singleton.
				if (!getInstance().doRegister()) {
					ItvLog.w(TAG, "register failed");
					release();
					return;
				}
				getInstance().doListDevices();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
				release();
				return;
			}
			
			JSONObject readPayload = new JSONObject();
			try {
				// The payload is built once, so the token is fixed for this thread's lifetime.
				readPayload.put("token", getInstance().mToken);
				readPayload.put("deviceID", SessionDataManager.getInstance().getDeviceId());
			} catch (JSONException e) {
			} catch (InstantiationException e) {
				running = false;
				return;
			}
			while (running) {
				try {
					// Form a socket read request 
					ItvLog.d(TAG, "Opening MSCS read request");
					HttpPost readRequest = new HttpPost(getInstance().getReadAddress());
					ItvLog.d(TAG, "Read payload: " + readPayload.toString());
					StringEntity entity = new StringEntity(readPayload.toString());
					readRequest.setEntity(entity);
					
					// Send it over
					HttpResponse response = getInstance().mReadHttpClient.execute(readRequest);
					ItvLog.d(TAG, "MSCS read returned " + response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String resp = EntityUtils.toString(response.getEntity());
						ItvLog.d(TAG, "MSCS read request payload " + resp);
						JSONObject payload = new JSONObject(resp);
						JSONArray list = payload.getJSONArray("payloadList");
						
						int count = list.length();
						for (int i = 0; i < count; i++)
						{
							JSONObject serverCommand = (JSONObject) list.get(i);
							int code = serverCommand.getInt("code");
							switch (code) {
							case 200: // We have a STB commands 
								String command = serverCommand.getString("payload");
								mListener.onCommandReceived(null, command, MSCSHttpCommunicator.class); // Notify listener that we received something
								break;
							// A device-list change triggers a full re-list on this read thread
							// before the remaining entries are handled.
							case 350: // Device list updates
								getInstance().doListDevices();
								break;
							default:
								ItvLog.w(TAG, "MSCS returned unknown code " + code);
								break;
							}
						}
					} else {
						int httpStatusCode = response.getStatusLine().getStatusCode();
						
						ItvLog.w(TAG, "MSCS returned " + httpStatusCode+ " " + response.getStatusLine().getReasonPhrase());
					
						response.getEntity().consumeContent();
						
						// Update communication thread(s) flag
						running = false;
						// Both loops are stopped before the retry is requested, so the instance
						// that reInstantiate replaces stops polling. A stale read thread leaves the
						// current instance running; release already stopped its own.
						if (getInstance().mReadThread == this) getInstance().mRunning = false;
						
						// Notify StbManager that we're in trouble again
						mInstance.notifyReadRejected(httpStatusCode, this);
						
						break;
					}
				} catch (IOException e) {
					ItvLog.w(TAG, e.toString());
				} catch (JSONException e) {
				} catch (IllegalArgumentException e) {
					ItvLog.w(TAG, e.toString());
				} catch (IllegalStateException e) {
					ItvLog.w(TAG, e.toString());
				} catch (InstantiationException e) {
					// Thrown by getInstance after release, so the loop ends.
					break;
				}
			}
		}
	}
	
	/**
	 * Stops the communication threads, shuts down the read connection manager
	 * and drops the singleton instance.
	 */
	public static void release() {
		try {
			if (mInstance != null) {
				
				// Stop running
				mInstance.mRunning = false;
				
				mInstance.mReadThread.running = false;
				// Interrupting alone does not end a blocked HTTP read. The connection manager
				// shutdown below closes the read connections, which makes the pending execute fail
				// so the loop can see running false.
				mInstance.mReadThread.interrupt();
				
				mInstance.mWriteThread.interrupt();
				
				// Only the read manager is shut down here. The write client stays usable for the
				// unregister POST that the interrupt triggers in the write thread, which shuts the
				// write manager down when its loop ends.
				mInstance.mReadHttpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {}
		finally {
			// In finally, so the singleton is cleared even if stopping the threads or the shutdown
			// throws.
			mInstance = null;
		}
	}

	/**
	 * Queues the given command for the write thread, which sends it through an HTTP POST request.
	 */
	@Override
	public void sendCommandDelayed(final ItvScreenDevice recipient, final String command, boolean waitForResponse, final int delay) {
		// Messages go out in queue order as soon as the write thread takes them; delay and
		// waitForResponse are not read here.
		if (mWriteThread != null) {
			MSEMessage message = new MSEMessage(recipient, command);
			mWriteThread.send(message);
		}
	}

	@Override
	public void cleanup() {
	}
	
	/**
	 * Helper method to load the TLS store.
	 */
	private static SSLSocketFactory edgeSslSocketFactory(Context context, int certificateRes) {
		SSLSocketFactory sf = null;
		try {
			KeyStore trusted = KeyStore.getInstance("BKS");
			// Get the raw resource, which contains the keystore with
		    // your trusted certificates (root and any intermediate certs)
		    InputStream is = context.getResources().openRawResource(certificateRes);
		    try {
		    	// Initialize the keystore with the provided trusted certificates
		        // Also provide the password of the keystore
		        trusted.load(is, "KEYSTORE_PASSWORD".toCharArray());
		    } finally {
		        is.close();
		    }
			sf = new SSLSocketFactory(trusted);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			/* KeyStore could not be instantiated BKS type*/
			ItvLog.e(TAG, e.toString());
		}
		
		// Null when the keystore cannot be loaded or the factory cannot be built.
		return sf;
	}
	
}
