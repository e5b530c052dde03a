/*
 * Logs in against the edge server that StandIns runs, as the login screen does. It checks what the
 * session, branding and sub-account managers hold afterwards, plus the keep-alive chain and the
 * tracking upload. Each test builds a new session through the login helper. Static singletons such
 * as the users and tracking managers outlive the test, so teardown releases them and stops the
 * servers. Tests waiting for background work poll against 20 s deadlines instead of sleeping a
 * fixed time.
 */
package com.vallenex.android.backoffice.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.itvfusion.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.StandIns;

/**
 * SessionDataManager.login against the edge stand-in, called as Login's LoginTask calls
 * it, and what the task does after a login (sub-accounts) and the main screen starts (tracking).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Started fresh before each test; its port and its edge record of tracking are read by the
	 * tests.
	 */
	private StandIns standIns;
	private Application app;

	@Before
	public void startStandIns() throws Exception {
		standIns = new StandIns();
		app = RuntimeEnvironment.getApplication();
	}

	/** The registry outlives the test: drop the sub-accounts a later Login screen would read. */
	@After
	public void stopAll() {
		TrackingDataManager.release();
		ItvFusionApp.release(UsersDataManager.class);
		standIns.stop();
	}

	/** A phone with this MAC (the preference DeviceFollowData reads) logs in. */
	private boolean login(String mac, String name, String password, SessionDataManager.UsernameType type) throws Exception {
		// commit writes synchronously, so the value is in place before DeviceFollowData is built
		// on the next line.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("MAC_ADDRESS", mac).commit();
		DeviceFollowData device = new DeviceFollowData(app);
		device.setDeviceName("Phone");
		device.setDeviceType(DeviceFollowData.DeviceType.PHONE);
		// A new session object on every call, pointed at the local edge port.
		return SessionDataManager.newInstance(app, "127.0.0.1", String.valueOf(standIns.edgePort), false, R.raw.edgekeystore)
				.login(name, password, type, device);
	}

	@Test
	public void goodAccountFillsTheSession() throws Exception {
		assertTrue(login("02:00:00:00:10:01", "1001", "rspass", SessionDataManager.UsernameType.UNDEFINED));
		SessionDataManager session = SessionDataManager.getInstance();
		// The expected string joins the account, customer and device IDs with spaces, so one
		// assertion checks all three.
		assertEquals("1001 C1001 1001-1", session.getAccountId() + " " + session.getCustomerId() + " " + session.getDeviceId());
		// Every service flag must be on for account 1001.
		assertTrue(session.hasVod() && session.hasRS() && session.hasSoftRemote() && session.hasRecommendations());
		assertEquals("Operator TV", ItvFusionApp.getInstance(BrandingDataManager.class).getTitle());
		// The edge manager that login registered must hold both roots.
		assertNotNull(ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.VOD));
		assertNotNull(ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.LIVE_TV));
	}

	/** Without a version and an address, the branding bundled with the app is applied. */
	@Test
	public void brandingFromTheAppsAssets() {
		assertEquals("ITV Fusion", BrandingDataManager.instantiate(app, null, null, null).getTitle());
	}

	@Test
	public void subAccountsAreStoredWithTheMasterPin() throws Exception {
		assertTrue(login("02:00:00:00:10:01", "1001", "rspass", SessionDataManager.UsernameType.ACCOUNT_ID));
		// Registered first, because the next line fetches it from the registry.
		UsersDataManager.instantiate(app);
		ItvFusionApp.getInstance(UsersDataManager.class).retrieveAndStoreAccounts(SessionDataManager.getInstance().getMacAddress());
		List<String> names = new ArrayList<String>();
		// read back from the preferences, as the Login screen does at the next start
		for (UserAccountObject account : new UsersDataManager(app).getAccounts()) {
			names.add(account.getName());
		}
		assertEquals(List.of("Alice", "Ben"), names);
		// The current account is the first of the two stored.
		assertEquals("Alice", SessionDataManager.getInstance().getCurrentAccount().getName());
		// The session also holds the master PIN after the accounts are stored.
		assertEquals("1234", SessionDataManager.getInstance().getMasterPassword());
	}

	/** The form body carries a password with spaces and an ampersand as typed. */
	@Test
	public void passwordWithAnAmpersandLogsIn() throws Exception {
		// Uses its own account and MAC, with a password containing characters that form encoding
		// must escape.
		assertTrue(login("02:00:00:00:40:01", "4001", "salt & pepper", SessionDataManager.UsernameType.ACCOUNT_ID));
	}

	/** A reply without the account list leaves no sub-accounts. */
	@Test
	public void replyWithoutAccountListLeavesNoSubAccounts() throws Exception {
		// Only built, never kept: hashClass reports ItvEdgeManager.class and the account request
		// is answered with an empty JSON object, so no server reply reaches UsersDataManager.
		new ItvEdgeManager(app, "127.0.0.1", String.valueOf(standIns.edgePort), false, null, R.raw.edgekeystore) {
			@Override
			public JSONObject doWSGetAccounts(String macAddress) {
				return new JSONObject();
			}

			@Override
			public Class<? extends Singleton> hashClass() {
				return ItvEdgeManager.class;
			}
		};
		UsersDataManager users = new UsersDataManager(app);
		users.retrieveAndStoreAccounts("02:00:00:00:10:01");
		assertTrue(users.getAccounts().isEmpty());
		// Released here because teardown does not release ItvEdgeManager.
		ItvFusionApp.release(ItvEdgeManager.class);
	}

	/** A keep-alive answered 403 logs in again; the new follow-up's keep-alive is then the only one pending. */
	@Test
	public void keepAliveAfterALostSessionLeavesOneChain() throws Exception {
		assertTrue(login("02:00:00:00:10:01", "1001", "rspass", SessionDataManager.UsernameType.ACCOUNT_ID));
		awaitKeepAlives();
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		// Runs every main-looper message due within four hours, including the pending keep-alive.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
		// Exactly one pending message shows the re-login left a single chain, not the old one
		// beside the new.
		assertEquals(1, awaitKeepAlives());
	}

	/** Waits for the keep-alive threads to end; returns the keep-alive messages pending. */
	private static int awaitKeepAlives() throws Exception {
		// Waits at most 20 s, checking every 50 ms.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			boolean running = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				running |= t.isAlive() && t.getClass().getEnclosingClass() == ItvEdgeManager.class;
			if (!running)
				break;
		}
		StringBuilder queue = new StringBuilder();
		// The main looper's dump text includes its queued messages.
		Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
		// Limit -1 keeps trailing empty parts, so n matches always give n + 1 parts; e.g. text
		// ending in its only match splits into two.
		return queue.toString().split("KeepAliveHandler", -1).length - 1;
	}

	/** As the main screen starts it on resume; the last data goes out when it is released. */
	@Test
	public void trackingDataIsSent() throws Exception {
		assertTrue(login("02:00:00:00:10:01", "1001", "rspass", SessionDataManager.UsernameType.ACCOUNT_ID));
		// The provider collects the play counts and play time that tracking reports.
		TrackingDataManager.TrackingInfoProvider played = new TrackingDataManager.TrackingInfoProvider();
		TrackingDataManager.instantiate(app, SessionDataManager.getInstance().getTrackingData(), played, (ItvFusionApp) app);
		// Nothing has been played yet, so the first record is 0 0.
		awaitTracking(0, 0);
		played.addPlayCount(1);
		played.addPlayTime(30);
		// Release sends the last data, so the record then holds the added play.
		TrackingDataManager.release();
		awaitTracking(31, 1);
	}

	/** Polls the edge stand-in for the device's tracking record. */
	private void awaitTracking(int playTime, int counter) throws Exception {
		String want = playTime + " " + counter, last = null;
		// Each poll is formatted as "playTime counter" so one comparison checks both; a missing
		// record stays null.
		for (long end = System.currentTimeMillis() + 20000; !want.equals(last) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			JSONObject sent = standIns.edge.getTracking("1001-1");
			last = sent == null ? null : sent.getInt("playTime") + " " + sent.getInt("counter");
		}
		// Asserting outside the loop shows the last value seen when the deadline passed.
		assertEquals(want, last);
	}
}
