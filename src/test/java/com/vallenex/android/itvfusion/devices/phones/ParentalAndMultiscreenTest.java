/*
 * Drives the phone's main screen through the parental PIN, a restricted asset and the multiscreen
 * features, using PhoneTestBase's login, navigation and looper helpers. Each test logs in to
 * account 1001, opens a home row and inspects the fragment on top, idling the main looper after
 * taps so that posted work runs. The two multiscreen tests first start a second-screen device and
 * end it in a finally block, so it never outlives the test. knownScreens polls the StbManager
 * singleton until that device is registered, and both await and waitFor give up after 20 seconds.
 */
package com.vallenex.android.itvfusion.devices.phones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.multiscreen.ItvScreenDevice.ItvScreenCapability;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.StbManagerTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.mscs.TranscodingBox;

/**
 * The parental PIN and the companion screens of the phone.
 */
public class ParentalAndMultiscreenTest extends PhoneTestBase {

	/**
	 * The same menu item both unlocks and locks, and its title flips between the unlock and lock
	 * strings; the guide's lineup shows the effect each time.
	 */
	@Test
	public void pinUnlocksTheAdultChannelAndLockHidesItAgain() {
		MainActivity main = logIn();
		Fragment guide = openHomeRow(main, "Live TV");
		// Looked up once and reused, so the title checks below read the same item the activity
		// updates.
		MenuItem lock = shadowOf(main).getOptionsMenu().findItem(R.id.menu_unlock);
		main.onOptionsItemSelected(lock);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText pin = (EditText) shadowOf(dialog).getView();
		// A wrong PIN keeps the dialog open, puts the wrong_pin text in the field's hint and
		// leaves the lineup at four channels.
		pin.setText("0000");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.wrong_pin), pin.getHint().toString());
		assertEquals(4, lineup(guide).size());

		// The accepted PIN closes the dialog, and "LATE" then appears as the fifth entry, at index
		// 4.
		pin.setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(main.getString(R.string.lock), lock.getTitle());
		assertEquals("LATE", lineup(guide).get(4));

		// Locking asks for no PIN: one selection restores the unlock title and removes "LATE" from
		// the lineup.
		main.onOptionsItemSelected(lock);
		idle();
		assertEquals(main.getString(R.string.unlock), lock.getTitle());
		assertFalse(lineup(guide).contains("LATE"));
	}

	/**
	 * A restricted asset opens only once the PIN is given.
	 */
	@Test
	public void restrictedAssetAsksForThePin() {
		MainActivity main = logIn();
		Fragment vod = openHomeRow(main, "Movies & More");
		ListView roots = (ListView) vod.getView().findViewById(R.id.vod_content_phone_list);
		// Each tap pushes a new list page, so every list is looked up again on the page now on
		// top.
		roots.performItemClick(null, 1, 1);
		ListView movies = (ListView) top(main).getView().findViewById(R.id.vod_content_phone_list);
		// The category lists fill in the background, so the test idles until rows arrive instead
		// of reading the count at once.
		waitFor("the Movies category", () -> movies.getCount() > 0);
		movies.performItemClick(null, 0, 0);
		ListView drama = (ListView) top(main).getView().findViewById(R.id.vod_content_phone_list);
		waitFor("the Drama category", () -> drama.getCount() > 1);
		Fragment dramaPage = top(main);
		drama.performItemClick(null, 1, 1);
		// Tapping the restricted row opens no page: the Drama page stays on top while the PIN
		// dialog is shown.
		assertEquals(dramaPage, top(main));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("1234");
		// Only after the PIN is accepted does the details page open, titled with the asset's name.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("DetailsFragment", top(main).getClass().getSimpleName());
		assertEquals("Hidden Road", main.getActionBar().getTitle());
	}

	/**
	 * A set-top box of the customer, logged in in its own class loader, is listed; once chosen,
	 * a channel tapped in the guide is pushed to it and the remote's keys reach it (it answers
	 * them with a rejection, having no key handling).
	 */
	@Test
	public void chosenSetTopBoxGetsThePushAndTheRemoteKeys() throws Exception {
		// The screen class is loaded through secondScreenLoader and built by reflection, so its
		// statics are separate from the app's; the arguments are the edge port, its MAC, account
		// 1001, the password, the type and the name.
		Object stb = StbManagerTest.secondScreenLoader().loadClass(StbManagerTest.Screen.class.getName())
				.getConstructor(int.class, String.class, String.class, String.class, String.class, String.class)
				.newInstance(standIns.edgePort, "02:00:00:00:10:02", "1001", "rspass", "STB", "Living Room");
		try {
			@SuppressWarnings("unchecked")
			BlockingQueue<String> stbHeard = (BlockingQueue<String>) stb.getClass().getField("heard").get(stb);
			// The phone gets a different MAC from the box, so the two count as separate devices of
			// one account.
			setMac("02:00:00:00:10:01");
			MainActivity main = logIn();
			// (the device list page lists what the phone knows when it opens)
			waitFor("the set-top box", () -> knownScreens() == 1);
			MenuItem mse = shadowOf(main).getOptionsMenu().findItem(R.id.menu_mse);
			main.onOptionsItemSelected(mse);
			ListView devices = (ListView) ((ViewGroup) top(main).getView().findViewById(R.id.fragment_content)).getChildAt(0);
			// The device list has two rows, and the box is row 1.
			assertEquals(2, devices.getCount());
			// Rows become child views only after layout; without it getChildAt(1) would be null.
			layout(devices);
			devices.performItemClick(devices.getChildAt(1), 1, 1);
			idle();
			// Choosing the box puts its name on the menu item and enables the remote.
			assertEquals("Living Room", mse.getTitle());
			assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_remote).isEnabled());

			Fragment guide = openHomeRow(main, "Live TV");
			showOnScreen(main);
			// Rows are 48 px high under a 48 px time bar, so y = 72 is the middle of the first
			// row, channel 1, and x = 50 lies in the channel column.
			touch(guide.getView().findViewById(R.id.epg_view), 50, 72);
			String push = await(stbHeard, "pushContent ");
			// The push carries channel 1's URI, position 0 and null; nothing plays on the phone
			// itself.
			assertTrue(push, push.endsWith(" /api/content/channel/1 0 null"));
			assertNull(videoUrl(main));

			main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_remote));
			ViewGroup keys = (ViewGroup) ((ViewGroup) top(main).getView().findViewById(R.id.fragment_content)).getChildAt(0);
			keys.getChildAt(7).performClick();
			// The failure text names the box through its ##STB_NAME## placeholder, and the toast
			// arrives asynchronously, hence waitFor.
			String rejected = main.getString(R.string.command_failed_rejected).replace("##STB_NAME##", "Living Room");
			waitFor("the answer to the key", () -> rejected.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// leave is also reached by reflection, and in finally, so the box is ended even when
			// an assertion fails.
			stb.getClass().getMethod("leave").invoke(stb);
		}
	}

	/**
	 * Content that cannot be played directly is sent to the customer's transcoding set-top box,
	 * and the stream it answers with plays here.
	 */
	@Test
	public void channelNeedingTranscodingPlaysTheBoxsStream() throws Exception {
		// The box registers with the mscs service for customer C1001 under id stb-1, so it joins
		// the phone's device list.
		TranscodingBox box = new TranscodingBox("http://127.0.0.1:" + standIns.mscs.getPort() + "/mscs/", "C1001", "stb-1", "Living Room");
		try {
			MainActivity main = logIn();
			waitFor("the set-top box", () -> knownScreens() == 1);
			Fragment guide = openHomeRow(main, "Live TV");
			showOnScreen(main);
			// y = 24 + 48 * 4 = 216 is the middle of the fifth row, channel 5.
			touch(guide.getView().findViewById(R.id.epg_view), 50, 24 + 48 * 4);
			waitFor("the transcoded stream", () -> "http://127.0.0.1/stb-1/transcoded/api/content/channel/5.m3u8".equals(videoUrl(main)));
			// The stream played is the box's URL, while the current playback still reports the
			// channel's own URI.
			assertEquals("/api/content/channel/5", main.getCurrentPlayback().getUri());
		} finally {
			box.leave();
		}
	}

	/**
	 * Counts devices offering REMOTE; while the manager cannot be created yet this returns 0, so
	 * waitFor keeps polling rather than failing.
	 */
	private static int knownScreens() {
		try {
			return StbManager.getInstance().getDevicesWithAnyCapability(ItvScreenCapability.REMOTE).size();
		} catch (InstantiationException e) {
			return 0;
		}
	}

	/**
	 * Call signs in the guide's current lineup order, so index checks reflect position in the
	 * guide.
	 */
	private static List<String> lineup(Fragment guide) {
		List<String> callSigns = new ArrayList<String>();
		for (TvChannel channel : ((EpgView) guide.getView().findViewById(R.id.epg_view)).getChannelLineup()) {
			callSigns.add(channel.getCallSign());
		}
		return callSigns;
	}

	/**
	 * @return the first call heard within 20 s that starts with the text
	 */
	private static String await(BlockingQueue<String> heard, String start) throws InterruptedException {
		// The main looper is idled between polls so that the app can send its calls; calls that do
		// not match are kept only for the failure message.
		long end = System.currentTimeMillis() + 20000;
		List<String> others = new ArrayList<String>();
		while (System.currentTimeMillis() < end) {
			idle();
			String call = heard.poll(50, TimeUnit.MILLISECONDS);
			if (call != null && call.startsWith(start)) {
				return call;
			} else if (call != null) {
				others.add(call);
			}
		}
		throw new AssertionError("not heard: " + start + ", only " + others);
	}
}
