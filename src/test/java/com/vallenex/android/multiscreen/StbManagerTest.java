package com.vallenex.android.multiscreen;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.edge.EdgeServer;
import stubs.mscs.MscsServer;

/**
 * Two screens of one customer, each logged in to the edge stand-in and registered through
 * StbManager at the multiscreen control stand-in. Each screen has its own singletons, so the
 * second one runs in its own class loader (sharing only the app registry class).
 */
@RunWith(RobolectricTestRunner.class)
public class StbManagerTest {

	@Test
	public void screensSeeEachOtherPushReportKeyAndLeave() throws Exception {
		MscsServer mscs = new MscsServer(0);
		mscs.start();
		int edgePort;
		// A free port is found by briefly opening a server socket on port 0, and that port is then
		// handed to the edge server.
		try (ServerSocket free = new ServerSocket(0)) {
			edgePort = free.getLocalPort();
		}
		EdgeServer edge = new EdgeServer(edgePort);
		edge.setMultiScreenAddress("http://127.0.0.1:" + mscs.getPort() + "/mscs/");
		edge.start();
		try {
			Screen tablet = new Screen(edgePort, "02:00:00:00:10:01", "1001", "rspass", "ANDROID_TABLET", "Tablet");
			// The next login replaces the JVM's cookie store, so the tablet registers first.
			for (int i = 0; i < 200 && !mscs.isRegistered(SessionDataManager.getInstance().getDeviceId()); i++) {
				Thread.sleep(50);
			}
			// The phone's Screen class belongs to the other loader, so it is built, and later
			// called, through reflection.
			Object phone = secondScreenLoader().loadClass(Screen.class.getName())
					.getConstructor(int.class, String.class, String.class, String.class, String.class, String.class)
					.newInstance(edgePort, "02:00:00:00:10:02", "1002", "ben", "ANDROID_PHONE", "Phone");
			@SuppressWarnings("unchecked")
			BlockingQueue<String> phoneHeard = (BlockingQueue<String>) phone.getClass().getField("heard").get(phone);

			// Each side must hear of the other before any push is sent.
			await(tablet.heard, "itvScreenAdded Phone");
			await(phoneHeard, "itvScreenAdded Tablet");

			tablet.push("Phone", "/api/content/tv/channel/1", 42);
			String push = await(phoneHeard, "pushContent Tablet ");
			// The note reads "pushContent Tablet <id> <uri> <position> <last>", so word 2 is the
			// command id.
			String commandId = push.split(" ")[2];
			if (!push.endsWith(" /api/content/tv/channel/1 42 null")) {
				fail(push);
			}
			// The phone acknowledges with that same id, and the tablet must hear OK for exactly
			// that id.
			phone.getClass().getMethod("status", String.class, int.class).invoke(phone, "Tablet", Integer.parseInt(commandId));
			await(tablet.heard, "onNotificationReceived Phone " + commandId + " OK");

			// The phone has no remote to drive, so it answers the key it got with a rejection.
			tablet.key("Phone");
			// The rejection reaches the tablet with command id 0.
			await(tablet.heard, "onNotificationReceived Phone 0 REQUEST_REJECTED");

			phone.getClass().getMethod("leave").invoke(phone);
			await(tablet.heard, "itvScreenRemoved Phone");
			tablet.leave();
		} finally {
			edge.stop();
			mscs.stop();
		}
	}

	/**
	 * One screen: logs in with its MAC, starts StbManager and notes each call to its player
	 * communicator and screen listener as "method arg ..." (a device by its name).
	 */
	public static class Screen implements InvocationHandler {
		/**
		 * A blocking queue lets the test wait with poll for calls made on StbManager's own
		 * threads.
		 */
		public final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

		public Screen(int edgePort, String mac, String account, String password, String type, String name) throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			// commit() writes synchronously, so the MAC is stored before the login below reads it.
			app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("MAC_ADDRESS", mac).commit();
			// Inside the second loader, SessionDataManager is a separate class with its own
			// instance, so each screen keeps its own session.
			SessionDataManager.newInstance(app, "127.0.0.1", String.valueOf(edgePort), false, R.raw.edgekeystore)
					.login(account, password, SessionDataManager.UsernameType.ACCOUNT_ID, new DeviceFollowData(app));
			StbManager.initialize(app, SessionDataManager.getInstance().getCustomerId(), ItvScreenType.valueOf(type), name);
			StbManager.instantiate(null);
			// Both interfaces are proxied to this handler, so every method the manager calls is
			// recorded without being implemented.
			StbManager.getInstance().setPlayerCommunicator((PlayerManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PlayerManager.class}, this));
			StbManager.getInstance().setOnItvScreenChangeListener((OnItvScreenChangeListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OnItvScreenChangeListener.class}, this));
			// The communicator and the listener are set before start, so the first notices after
			// start already reach them.
			StbManager.getInstance().start(app, R.raw.edgekeystore);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			StringBuilder call = new StringBuilder(method.getName());
			for (Object arg : args == null ? new Object[0] : args) {
				// Devices are written by their name, and other arguments through
				// StringBuilder.append(Object), which gives "null" for null.
				call.append(' ').append(arg instanceof ItvScreenDevice ? ((ItvScreenDevice) arg).getName() : arg);
			}
			heard.add(call.toString());
			// Methods returning boolean get false, because null cannot be unboxed to a primitive.
			// All other methods get null.
			return method.getReturnType() == boolean.class ? false : null;
		}

		/**
		 * Searches only the devices known through the MSCS communicator, and returns null when
		 * none has the name.
		 */
		private ItvScreenDevice device(String name) throws InstantiationException {
			for (ItvScreenDevice device : StbManager.getInstance().getAllDevicesFrom(MSCSHttpCommunicator.class)) {
				if (device.getName().equals(name)) {
					return device;
				}
			}
			return null;
		}

		public void push(String to, String uri, int position) throws Exception {
			ItvCommonObject content = new ItvCommonObject();
			content.setUri(uri);
			StbManager.getInstance().sendPushCommand(device(to), content, position);
		}

		public void status(String to, int commandId) throws Exception {
			StbManager.getInstance().sendStatusUpdate(device(to), PlayStatus.OK.getValue(), commandId);
		}

		public void key(String to) throws Exception {
			StbManager.getInstance().sendKeyCommand(device(to), ItvScreenRemoteKey.OK);
		}

		public void leave() {
			StbManager.release();
		}
	}

	/**
	 * Loads the app's classes anew, but for the app registry (ItvFusionApp, the application's
	 * class) and Singleton, which it stores.
	 */
	public static ClassLoader secondScreenLoader() {
		final ClassLoader parent = StbManagerTest.class.getClassLoader();
		return new ClassLoader(parent) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes outside the app's package, and the two shared ones, go to the parent as
				// usual, so both screens see one ItvFusionApp and one Singleton.
				if (!name.startsWith("com.vallenex.android.") || name.equals("com.vallenex.android.ItvFusionApp")
						|| name.equals("com.vallenex.android.interfaces.Singleton")) {
					return super.loadClass(name, resolve);
				}
				// The per-name lock and the findLoadedClass check ensure this loader defines each
				// class at most once, even with concurrent loads.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded != null) {
						return loaded;
					}
					// The bytes come from the parent's class file, but defining them here makes a
					// distinct class with its own static fields.
					try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] code = in.readAllBytes();
						return defineClass(name, code, 0, code.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
			}
		};
	}

	/**
	 * @return the first call heard within 20 s that starts with the text (earlier ones are dropped)
	 */
	private static String await(BlockingQueue<String> heard, String start) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// The time left is recomputed after each poll, so all the polls together wait at most 20
		// s.
		for (long left = 20000; left > 0; left = end - System.currentTimeMillis()) {
			String call = heard.poll(left, TimeUnit.MILLISECONDS);
			// Calls that don't match are taken off the queue and dropped.
			if (call != null && call.startsWith(start)) {
				return call;
			}
		}
		fail("not heard: " + start);
		// fail throws, so this return only satisfies the compiler.
		return null;
	}
}
