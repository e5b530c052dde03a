package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.rs.RsServer;

/**
 * Network DVR login, recordings, search, bookmarks and session expiry against the stand-in
 * recording server.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	private RsServer server;
	private JSONObject mobileRs;

	@Before
	public void setUp() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new RsServer(port);
		server.start();
		// These are the settings a login receives. Tests change a copy of them, never this object
		// itself.
		mobileRs = new JSONObject().put("endPoint", "http://127.0.0.1:" + port + "/rs/").put("userName", "rsuser").put("password", "rspass");
	}

	@After
	public void tearDown() {
		server.stop();
		RemoteSchedulerManager.release();
		ItvFusionApp.release(RecordingsDataManager.class);
	}

	private boolean login(JSONObject rs) throws Throwable {
		// A login the server refuses throws instead of returning false, as the first test shows.
		return RemoteSchedulerManager.intantiate(RuntimeEnvironment.getApplication(), R.raw.edgekeystore, rs, "1001");
	}

	@Test
	public void loginChecksThePassword() throws Throwable {
		try {
			// Copying through toString leaves mobileRs unchanged for the logins that follow.
			login(new JSONObject(mobileRs.toString()).put("password", "wrong"));
			fail("wrong password accepted");
		} catch (RemoteSchedulerManager.RemoteSchedulerCommException e) {
			assertEquals(401, e.getCode());
		}
		// A failed login leaves no instance behind.
		assertFalse(RemoteSchedulerManager.isInstantiated());
		assertTrue(login(mobileRs));
		// the automatic login after the edge login sends the account id and its password
		assertTrue(login(new JSONObject(mobileRs.toString()).put("accountId", "1001")));
	}

	@Test
	public void recordingsSearchBookmarksAndExpiredSession() throws Throwable {
		assertTrue(login(mobileRs));
		// prepare must run before instantiate, and the instance is then taken from the app
		// registry.
		RecordingsDataManager.prepare();
		RecordingsDataManager.instantiate((ItvFusionApp) RuntimeEnvironment.getApplication());
		RecordingsDataManager recordings = ItvFusionApp.getInstance(RecordingsDataManager.class);
		assertTrue(recordings.hasNDVR());
		assertEquals(3, recordings.getRecordings().size());

		RemoteSchedulerManager rsm = RemoteSchedulerManager.getInstance();
		rsm.resetPagingForSearch(recordings.getRoot());
		ItvList<CommonInfo> found = new ItvList<CommonInfo>().parseFromJSONArray(
				rsm.getNextSearchPage("news", recordings.getRoot()), ItvRecordingObject.class);
		assertEquals(2, found.size());
		assertEquals("Morning News", found.get(1).getTitle());

		ItvRecordingObject nature = recordings.getRecordings().get(1);
		nature.setPosition(754);
		recordings.setBookmark("Network DVR", nature, 0);
		// as another screen asks for it: by uri only
		assertEquals(754, recordings.get(new ItvPlayableObject(nature.getUri(), 0)).getPosition());

		// The login count is read before the session is expired, so each renewal adds exactly one
		// login.
		int logins = server.getLogins();
		server.expireSessions();
		// The read still answers after the expiry, and the server counts one more login: the
		// manager logged in again and repeated the request.
		assertEquals(2, recordings.get(nature).getPlayableId());
		assertEquals(logins + 1, server.getLogins());

		server.expireSessions();
		nature.setPosition(99);
		// Writing a bookmark after an expiry also logs in again, and the new position is stored.
		recordings.setBookmark("Network DVR", nature, 754);
		assertEquals(logins + 2, server.getLogins());
		assertEquals(99, recordings.get(nature).getPosition());
	}

	@Test
	public void searchTextWithAnAmpersandIsSearchedWhole() throws Throwable {
		assertTrue(login(mobileRs));
		RemoteSchedulerManager rsm = RemoteSchedulerManager.getInstance();
		// The reset is done without a root, and the search below passes null for it too.
		rsm.resetPagingForSearch();
		// no title holds "Nature & Wildlife"; cut at the '&', "Nature " finds Nature Hour
		assertEquals(0, rsm.getNextSearchPage("Nature & Wildlife", null).length());
	}

	@Test
	public void scheduleCarriesTheGivenChannelType() throws Throwable {
		assertTrue(login(mobileRs));
		assertTrue(RemoteSchedulerManager.getInstance().createSchedule("ndvr-1001", 3, "ANALOG", "Cartoon Club", "2030-01-01T08:00:00Z", 1800, ""));
		// The server keeps each schedule it receives, and the first one's matchingChannelIds must
		// carry the type that was passed in.
		assertEquals("ANALOG", server.getSchedules().get(0).getJSONObject("matchingChannelIds").getString("type"));
	}
}
