/*
 * Tests of the phone MainActivity after login: the branded home list, analytics, the guide,
 * channel playback, full-screen switching, rotation, Back and Up, NFC handover and logout. Each
 * test logs in, or opens a Login and reaches MainActivity from the intent it starts. The screen is
 * then driven by touches on the EpgView, menu items and lifecycle steps on mainController. watch()
 * taps a channel row in the guide at a position derived from the channel's index and waits until
 * that channel's URI is the current playback. Playback is checked through the video URL, the
 * current playback object and the fragment holder's visibility.
 */
package com.vallenex.android.itvfusion.devices.phones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.AnalyticsHttpCommunicator;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.DetailsFragment;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone main screen: start-up, the guide, watching a channel, the size button,
 * rotation, Back and Up, the NFC message and logging out.
 */
public class MainScreenTest extends PhoneTestBase {

	@Test
	public void startUpShowsTheBrandedHomeListAndAHiddenPlayer() throws Exception {
		MainActivity main = logIn();
		assertEquals("Operator TV", main.getActionBar().getTitle());
		// The home list is the first child of the top page's content holder; its items are the row
		// labels themselves.
		ListView home = (ListView) ((ViewGroup) top(main).getView().findViewById(R.id.fragment_content)).getChildAt(0);
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < home.getCount(); i++) {
			rows.add(home.getItemAtPosition(i));
		}
		assertEquals(Arrays.asList("Live TV", "Movies & More"), rows);
		// Before anything is watched, the shared player is not active.
		assertFalse(ItvFusionApp.getInstance(MinervaPlayer.class).isActive());
		// Parental control starts locked.
		assertEquals(main.getString(R.string.unlock), shadowOf(main).getOptionsMenu().findItem(R.id.menu_unlock).getTitle());
	}

	/** With analytics in the follow data, the login event reaches the collector on the next resume. */
	@Test
	public void analyticsEventsReachTheCollector() throws Exception {
		standIns.edge.setAnalytics(true);
		logIn();
		// The controller returns itself, so pause and resume chain; the resume is what sends the
		// queued event.
		mainController.pause().resume();
		waitFor("the login event", () -> standIns.edge.getAnalyticsEvents().toString().contains("\"event\":\"login\""));
		// Field "3" of the first event received holds the session's device id.
		assertEquals(SessionDataManager.getInstance().getDeviceId(), standIns.edge.getAnalyticsEvents().get(0).getString("3"));
	}

	/** The analytics client hands on a reply without a body, as to a HEAD request. */
	@Test
	public void analyticsClientTakesAReplyWithoutABody() throws Exception {
		// The client is initialized with the edge key store from raw resources before an instance
		// is made and fetched.
		AnalyticsHttpCommunicator.initialize(RuntimeEnvironment.getApplication(), R.raw.edgekeystore);
		new AnalyticsHttpCommunicator(RuntimeEnvironment.getApplication());
		HttpHead head = new HttpHead(standIns.edgeAddress() + "/AnalyticsWS/eventApp/rest/processEvent/getUUID");
		// A HEAD reply carries no body; a 200 status shows the client passed it on.
		assertEquals(200, AnalyticsHttpCommunicator.getInstance().execute(head).getStatusLine().getStatusCode());
	}

	/** A second analytics client asks while the first one's reply is still unread. */
	@Test
	public void analyticsClientsAskWhileAReplyIsUnread() throws Exception {
		AnalyticsHttpCommunicator.initialize(RuntimeEnvironment.getApplication(), R.raw.edgekeystore);
		new AnalyticsHttpCommunicator(RuntimeEnvironment.getApplication());
		String uuid = standIns.edgeAddress() + "/AnalyticsWS/eventApp/rest/processEvent/getUUID";
		// This reply is never read, so the second client's request is made while it is still
		// unread.
		AnalyticsHttpCommunicator.getInstance().execute(new HttpGet(uuid));
		assertEquals(200, AnalyticsHttpCommunicator.getNewInstance().execute(new HttpGet(uuid)).getStatusLine().getStatusCode());
	}

	/** A main screen without a session goes back to the start, and the remembered login is forgotten. */
	@Test
	public void mainScreenWithoutASessionReturnsToTheStart() {
		Login login = openLogin(null);
		// LOGGED_IN is set to "YES" first, so returning to the start must also reset it.
		login.getPreferences(0).edit().putString("LOGGED_IN", "YES").commit();
		// MainActivity is created with no session in place.
		assertBackAtTheStart(Robolectric.buildActivity(MainActivity.class).create().get(), login);
	}

	@Test
	public void guideShowsTheDayTabsAndTheLineupWithoutTheAdultChannelAndOpensAProgramme() {
		MainActivity main = logIn();
		Fragment guide = openHomeRow(main, "Live TV");
		// The guide page is added under the tag "LIVE_TV".
		assertEquals("LIVE_TV", guide.getTag());
		assertEquals("Live TV", main.getActionBar().getTitle());
		ViewGroup days = (ViewGroup) guide.getView().findViewById(R.id.live_tv_days_holder);
		// 14 days ahead and the one day of reverse guide.
		assertEquals(15, days.getChildCount());
		// Index 0 is the reverse-guide day, so Today is index 1 and is selected at first.
		assertEquals("Yesterday Today Tomorrow", label(days, 0) + " " + label(days, 1) + " " + label(days, 2));
		assertTrue(days.getChildAt(1).isSelected());
		List<String> lineup = new ArrayList<String>();
		for (TvChannel channel : epg(guide).getChannelLineup()) {
			lineup.add(channel.getCallSign());
		}
		// The lineup excludes the adult channel and keeps the remaining channels in order.
		assertEquals(Arrays.asList("NEWS", "DRAMA", "KIDS", "CINE"), lineup);

		// The screen is laid out before the tap so the day tab and the guide have sizes.
		showOnScreen(main);
		days.getChildAt(2).performClick();
		showOnScreen(main);
		assertTrue(days.getChildAt(2).isSelected());
		assertFalse(days.getChildAt(1).isSelected());

		// A programme opens its details, once tomorrow's page has come in.
		waitFor("a programme's details", () -> {
			// The touch is repeated on every poll because tomorrow's programmes arrive
			// asynchronously. y = 72 is the row that watch() computes for the first channel (24 +
			// 48 × 1), and x = 300 lies right of the channel column. That is why the details
			// belong to channel 1.
			touch(epg(guide), 300, 72);
			idle();
			return top(main) instanceof DetailsFragment;
		});
		Fragment details = top(main);
		assertTrue(((DetailsFragment) details).getParentObject().getUri().startsWith("/api/content/channel/1/program/"));
	}

	@Test
	public void tappedChannelPlaysItsStreamAboveTheGuide() {
		MainActivity main = logIn();
		EpgView epg = epg(openHomeRow(main, "Live TV"));
		// Channel 2 is index 1 of the lineup, so its URI is compared with getChannelLineup()[1].
		watch(main, epg, 2);
		assertEquals(standIns.edgeAddress() + "/stream/channel/2.m3u8", videoUrl(main));
		assertEquals(epg.getChannelLineup()[1].getUri(), main.getCurrentPlayback().getUri());
		// Watching from the guide keeps the player above the guide rather than full screen.
		assertFalse(main.isFragmentFullscreen());
	}

	@Test
	public void sizeButtonRotationBackAndUpNavigate() throws Exception {
		MainActivity main = logIn();
		Fragment guide = openHomeRow(main, "Live TV");
		watch(main, epg(guide), 1);
		// Each press of the size button flips full screen, and the screen is laid out before each
		// check.
		guide.getView().findViewById(R.id.live_tv_size_controller).performClick();
		showOnScreen(main);
		assertTrue(main.isFragmentFullscreen());
		guide.getView().findViewById(R.id.live_tv_size_controller).performClick();
		showOnScreen(main);
		assertFalse(main.isFragmentFullscreen());

		// Turned to landscape the player fills the screen; turned back it is above the guide again.
		RuntimeEnvironment.setQualifiers("+land");
		mainController.configurationChange();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_fragment_holder).getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		mainController.configurationChange();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_fragment_holder).getVisibility());
		// Rotating both ways keeps the same player active.
		assertTrue(ItvFusionApp.getInstance(MinervaPlayer.class).isActive());

		// Back leaves the guide, which stops live TV.
		main.onBackPressed();
		// Back from the guide returns to the page tagged "MAIN" and clears the current playback.
		assertEquals("MAIN", top(main).getTag());
		assertEquals(null, main.getCurrentPlayback());

		// Up from two pages deep goes home.
		Fragment vod = openHomeRow(main, "Movies & More");
		ListView categories = (ListView) vod.getView().findViewById(R.id.vod_content_phone_list);
		// Row 1 of the categories opens a second page, so the back stack holds two entries.
		categories.performItemClick(null, 1, 1);
		top(main);
		assertEquals(2, main.getFragmentManager().getBackStackEntryCount());
		// android.R.id.home is the Up item. Up empties the back stack and restores the home title.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("MAIN", top(main).getTag());
		assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
		assertEquals("Operator TV", main.getActionBar().getTitle());
	}

	/**
	 * The message names the customer, what plays and where; a phone that receives it resumes
	 * that playback.
	 */
	@Test
	public void nfcMessageCarriesWhatPlaysAndAReceivedOneIsResumed() {
		MainActivity main = logIn();
		EpgView epg = epg(openHomeRow(main, "Live TV"));
		watch(main, epg, 1);
		NdefRecord[] records = main.createNdefMessage(null).getRecords();
		// The records are, in order, a "true" flag, "C" followed by the customer id, and the URI
		// of what plays.
		assertEquals("true", new String(records[0].getPayload()));
		assertEquals("C1001", new String(records[1].getPayload()));
		assertEquals(epg.getChannelLineup()[0].getUri(), new String(records[2].getPayload()));

		NdefMessage message = new NdefMessage(records);
		// Switching to channel 3 first makes the later switch to channel 1 come only from the
		// received message.
		watch(main, epg, 3);
		// The activity is paused before the new intent and resumed after it, the order in which
		// Android delivers a new intent to a running activity.
		mainController.pause();
		mainController.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message }));
		mainController.resume();
		waitFor("the channel of the message", () -> (standIns.edgeAddress() + "/stream/channel/1.m3u8").equals(videoUrl(main)));
	}

	@Test
	public void logoutReturnsToALoginThatDoesNotLogInByItself() throws Exception {
		Login login = openLogin(null);
		((CheckBox) login.findViewById(R.id.login_save)).setChecked(true);
		MainActivity main = openMain(shadowOf(tap(login, "1001", "rspass", R.id.login_button)).getNextStartedActivity());
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_logout));
		// Logout sets LOGGED_IN to "NO" in the Login's preferences, finishes the main screen and
		// starts a Login.
		assertEquals("NO", login.getPreferences(0).getString("LOGGED_IN", null));
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), back.getComponent().getClassName());
		assertTrue(main.isFinishing());
		mainController.pause().stop().destroy();
		// Destroying the main screen after logout releases the edge manager.
		assertFalse(ItvFusionApp.isInstantiated(ItvEdgeManager.class));

		// Dialogs shown so far are counted, so only dialogs opened by the new Login would change
		// the count.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Login again = openLogin(back);
		// The saved password is still filled in, yet no dialog appears: the new Login does not log
		// in by itself.
		assertEquals("rspass", ((TextView) again.findViewById(R.id.login_pass)).getText().toString());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Taps the channel column at the row of the n-th channel and waits for its playback.
	 */
	private void watch(MainActivity main, EpgView epg, int n) {
		showOnScreen(main);
		// n counts from 1, so the lineup index is n - 1.
		final String uri = epg.getChannelLineup()[n - 1].getUri();
		// x = 50 lies in the channel column, and each row sits 48 pixels below the last from an
		// offset of 24. For example, n = 2 gives y = 120.
		touch(epg, 50, 24 + 48 * n);
		// A playback of a different channel does not end the wait; only the tapped channel's URI
		// does.
		waitFor("channel " + n + " to play", () -> main.getCurrentPlayback() != null && uri.equals(main.getCurrentPlayback().getUri()));
	}

	private static EpgView epg(Fragment guide) {
		return (EpgView) guide.getView().findViewById(R.id.epg_view);
	}

	private static String label(ViewGroup days, int i) {
		return ((TextView) days.getChildAt(i)).getText().toString();
	}
}
