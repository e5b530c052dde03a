/*
 * Drives the tablet UI through three multiscreen journeys. In the first, a set-top box runs as a
 * second app instance in its own class loader; it is listed, pushed to, made companion, sent
 * tapped channels and remote keys, pushes back, stops playback and leaves. The second plays a
 * channel through a TranscodingBox, and the third carries content over NFC both ways. Each step
 * waits on its effect with await from TabletTestBase before the next action, so order comes from
 * those waits. The box's calls arrive as strings in its "heard" queue, read by reflection, and
 * heard() takes the first one that matches.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MSCSHttpCommunicator;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.StbManagerTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.mscs.TranscodingBox;

/**
 * Multiscreen with a set-top box of the same customer (its own app instance in its own class
 * loader), the soft remote, and the NFC hand-over.
 */
public class TabletMultiscreenTest extends TabletTestBase {

	/** What the box heard first that starts with the text, once heard. */
	private static String heard(BlockingQueue<String> heard, String start) {
		// A list is used as a holder the lambda can fill, because a local variable assigned inside
		// a lambda must be effectively final.
		List<String> found = new ArrayList<String>();
		await("the box hearing " + start, () -> {
			// The queue is scanned rather than polled, so calls that don't match stay queued for
			// later checks, unlike StbManagerTest's await, which drops them.
			heard.stream().filter(call -> call.startsWith(start)).findFirst().ifPresent(found::add);
			return !found.isEmpty();
		});
		// Removing the match means a later check for the same start, such as a second pushContent,
		// finds the next call rather than this one again.
		heard.remove(found.get(0));
		return found.get(0);
	}

	@Test
	public void aBoxIsListedPushedToDrivenByRemoteAndPushesBack() throws Exception {
		logIn("1001", "rspass");
		await("channel 1 playing", () -> playing().endsWith("/stream/channel/1.m3u8"));
		// Registration is awaited before the box is built, so the box, once started, finds the
		// tablet already present.
		await("the tablet registered", () -> standIns.mscs.isRegistered("1001-1"));
		// The box records devices by name, so this name is what its calls are matched against.
		String tablet = StbManager.deviceName;
		// The box's Screen class comes from secondScreenLoader, which gives it its own StbManager
		// and session singletons. It is not the Screen class of this loader, so it can only be
		// built and called through reflection. The constructor takes the edge port, MAC, account,
		// password, screen type and display name.
		Object box = StbManagerTest.secondScreenLoader().loadClass(StbManagerTest.Screen.class.getName())
				.getConstructor(int.class, String.class, String.class, String.class, String.class, String.class)
				.newInstance(standIns.edgePort, "02:00:00:00:10:02", "1002", "ben", "STB", "Living room");
		@SuppressWarnings("unchecked")
		BlockingQueue<String> boxHeard = (BlockingQueue<String>) box.getClass().getField("heard").get(box);
		// This proves the box has seen the tablet before the UI list is consulted.
		heard(boxHeard, "itvScreenAdded " + tablet);

		// the list: this tablet and the box; the box gets what plays here
		menu(R.id.menu_mse);
		ListView screens = (ListView) ((ViewGroup) main.findViewById(R.id.main_mse_flipper)).getChildAt(0);
		// The list shows two rows: this tablet and the box.
		await("two screens", () -> screens.getCount() == 2);
		screens.performItemClick(null, 1, 0);
		main.findViewById(R.id.mse_list_push).performClick();
		// A pushContent note is the sender, a command id, the uri, the position and one more
		// argument. Only its tail is checked here: channel 1's uri at position 0.
		assertTrue(heard(boxHeard, "pushContent " + tablet).endsWith(" /api/content/channel/1 0 null"));

		// as the companion, the box gets the channels tapped and the remote's keys
		menu(R.id.menu_mse);
		screens.performItemClick(null, 1, 0);
		main.findViewById(R.id.mse_list_companion).performClick();
		// Once the box is companion, the multiscreen menu item is titled with the box's name and
		// the remote item is enabled.
		assertEquals("Living room", shadowOf(main).getOptionsMenu().findItem(R.id.menu_mse).getTitle().toString());
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_remote).isEnabled());
		EpgView epg = main.findViewById(R.id.epg_view);
		tap(epg, 50, 48 + 48 + 24);
		// As companion, the tapped channel goes to the box, while the tablet keeps playing channel
		// 1, as the next line checks.
		assertTrue(heard(boxHeard, "pushContent " + tablet).contains(" /api/content/channel/2 "));
		// The URL is compared from "/stream" on, because its host part belongs to the edge server
		// and varies.
		assertEquals("/stream/channel/1.m3u8", playing().substring(playing().indexOf("/stream")));
		menu(R.id.menu_remote);
		ViewGroup remote = main.findViewById(R.id.main_remote_control);
		remote.getChildAt(7).performClick(); // OK
		// the box in this test has no remote of its own to drive, and says so
		await("the box's answer", () -> main.getString(R.string.command_failed_rejected).replace("##STB_NAME##", "Living room").equals(ShadowToast.getTextOfLatestToast()));

		// a push from the box plays here, and the box is told it did
		box.getClass().getMethod("push", String.class, String.class, int.class).invoke(box, tablet, "/api/content/channel/3", 0);
		await("channel 3 playing", () -> playing().endsWith("/stream/channel/3.m3u8"));
		// After playing what the box pushed, the tablet reports OK back to the box.
		assertTrue(heard(boxHeard, "onNotificationReceived " + tablet).endsWith(" OK"));
		// a stop from the box stops what plays here
		for (ItvScreenDevice device : StbManager.getInstance().getAllDevicesFrom(MSCSHttpCommunicator.class)) {
			if (device.getName().equals("Living room")) {
				StbManager.getInstance().onCommandReceived(null, "{\"Command\":\"Stop\",\"DeviceID\":\"" + device.getIdentifier() + "\",\"CommandID\":9}",
						MSCSHttpCommunicator.class);
			}
		}
		VideoView video = (VideoView) ((ViewGroup) main.findViewById(R.id.main_player_holder)).getChildAt(0);
		// The player's video view is the first child of the holder. A Stop command leaves it in
		// the STOP state.
		await("playback stopped", () -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.STOP);

		// Releasing the box's StbManager makes the tablet lose its companion. The tablet shows a
		// toast and its screen list shrinks to itself.
		box.getClass().getMethod("leave").invoke(box);
		await("the companion lost", () -> main.getString(R.string.companion_lost).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, screens.getCount());
	}

	/**
	 * A channel that cannot be played directly goes to the customer's transcoding set-top box,
	 * and the stream it answers with plays here.
	 */
	@Test
	public void aChannelNeedingTranscodingPlaysTheBoxsStream() throws Exception {
		// The box is created before the login so it is already there when the tablet starts, and
		// it is left in the finally block so it never outlives a failing test.
		TranscodingBox box = new TranscodingBox("http://127.0.0.1:" + standIns.mscs.getPort() + "/mscs/", "C1001", "stb-1", "Living room");
		try {
			logIn("1001", "rspass");
			await("channel 1 playing", () -> playing().endsWith("/stream/channel/1.m3u8"));
			EpgView epg = main.findViewById(R.id.epg_view);
			// the box is known once the guide shows the channel as playable
			await("the box as transcoder", () -> epg.getChannelLineup()[3].isTechnicallyPlayable());
			tap(epg, 50, 48 + 3 * 48 + 24);
			// The URL is the box's transcoded path for the channel's content uri, not the
			// channel's own /stream/channel/ URL.
			await("the transcoded stream", () -> playing().equals("http://127.0.0.1/stb-1/transcoded/api/content/channel/5.m3u8"));
		} finally {
			box.leave();
		}
	}

	@Test
	public void nfcCarriesWhatPlaysAndPlaysWhatItBrings() {
		logIn("1001", "rspass");
		await("channel 1 playing", () -> playing().endsWith("/stream/channel/1.m3u8"));
		List<String> payloads = new ArrayList<String>();
		// Each record's payload is read as text, in the order the activity built the message.
		for (NdefRecord record : main.createNdefMessage(null).getRecords()) {
			payloads.add(new String(record.getPayload()));
		}
		// The first four records carry a "true" flag, the customer id, the playing content's uri
		// and the position. Any later records are not checked.
		assertEquals(List.of("true", "C1001", "/api/content/channel/1", "0"), payloads.subList(0, 4));

		// The incoming message mirrors that layout under the app's MIME type, with channel 3's
		// uri.
		NdefMessage other = new NdefMessage(new NdefRecord[] { main.createMimeRecord("application/com.vallenex.android.itvfusion.devices", "true".getBytes()),
				main.createMimeRecord("application/com.vallenex.android.itvfusion.devices", "C1001".getBytes()),
				main.createMimeRecord("application/com.vallenex.android.itvfusion.devices", "/api/content/channel/3".getBytes()),
				main.createMimeRecord("application/com.vallenex.android.itvfusion.devices", "0".getBytes()) });
		// the platform hands a tag's message over between a pause and a resume
		mainController.pause().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { other }))
				.resume();
		await("channel 3 playing", () -> playing().endsWith("/stream/channel/3.m3u8"));
	}
}
