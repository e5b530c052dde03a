/*
 * Robolectric tests for the tablet Guide tab, which drive an EpgView through the base class's
 * logIn, tap, await and menu helpers. Tap coordinates come from the guide's geometry: a 48 px time
 * bar, 48 px rows and a 140 px channel column. The tests check day tabs, the catch-up filter in
 * the corner cell, playing a channel or a programme, the parental lock, and the tab and player
 * full-screen toggles. The last test builds an ExtendedHorizontalScrollView alone to check its
 * delayed initial scroll.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.tablets.views.ExtendedHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Guide tab: days, the catch-up filter, watching a channel, a programme's preview, the
 * parental lock and the full-screen toggles. The guide's rows are 48 px under a 48 px time bar,
 * its channel column 140 px wide.
 */
public class TabletGuideTest extends TabletTestBase {

	/** The guide once laid out. */
	private EpgView guide() {
		// Taps are placed by coordinate, so the guide must have a width before any tap is sent.
		EpgView epg = main.findViewById(R.id.epg_view);
		await("the guide laid out", () -> epg.getWidth() > 0);
		return epg;
	}

	private static List<String> callSigns(EpgView epg) {
		List<String> signs = new ArrayList<String>();
		// Keeps the lineup's order, which is the order of the guide rows.
		for (TvChannel channel : epg.getChannelLineup()) {
			signs.add(channel.getCallSign());
		}
		return signs;
	}

	@Test
	public void dayTabsMoveTheGuideAndTheCornerFiltersCatchUpChannels() {
		logIn("1001", "rspass");
		EpgView epg = guide();
		ViewGroup days = main.findViewById(R.id.live_tv_days_holder);
		// one day back (the customer's reverse guide) and fourteen ahead
		assertEquals(15, days.getChildCount());
		assertEquals("Yesterday Today Tomorrow", ((TextView) days.getChildAt(0)).getText() + " " + ((TextView) days.getChildAt(1)).getText() + " "
				+ ((TextView) days.getChildAt(2)).getText());

		days.getChildAt(2).performClick();
		// Each day tab carries its start timestamp in a view tag.
		long tomorrow = (Long) days.getChildAt(2).getTag(R.id.epg_day_timestamp);
		// Both sides are compared in whole seconds: the guide sits at the day's start second plus
		// one.
		await("the guide at tomorrow's start", () -> epg.getCurrentTime() / 1000 == tomorrow / 1000 + 1 && days.getChildAt(2).isSelected());
		assertFalse(days.getChildAt(1).isSelected());
		// today's tab goes back to now's half hour
		days.getChildAt(1).performClick();
		await("the guide at now", () -> days.getChildAt(1).isSelected() && !days.getChildAt(2).isSelected());
		// Dividing both by 1800000 ms checks that the guide and the clock fall in the same
		// half-hour block.
		assertEquals(System.currentTimeMillis() / 1800000, epg.getCurrentTime() / 1800000);

		// the adult channel is left out while the lock is on
		assertEquals(List.of("NEWS", "DRAMA", "KIDS", "CINE"), callSigns(epg));
		// (20, 20) lies inside both the 48 px time bar and the 140 px channel column, the corner
		// cell, and each tap toggles the filter.
		tap(epg, 20, 20);
		assertEquals(EpgView.ChannelFilter.CATCHUP_ENABLED, epg.getChannelFilter());
		assertEquals(List.of("NEWS", "DRAMA"), callSigns(epg));
		tap(epg, 20, 20);
		assertEquals(EpgView.ChannelFilter.ALL, epg.getChannelFilter());
		assertEquals(List.of("NEWS", "DRAMA", "KIDS", "CINE"), callSigns(epg));
	}

	@Test
	public void aTappedChannelPlaysAndIsTheOneTheNextStartPlays() {
		logIn("1001", "rspass");
		// the first start plays the first channel
		await("channel 1 playing", () -> playing().endsWith("/stream/channel/1.m3u8"));
		EpgView epg = guide();
		// y = 48 + 2 × 48 + 24 = 168 is the middle of the third row, so this taps channel 3 inside
		// the channel column.
		tap(epg, 50, 48 + 2 * 48 + 24);
		await("channel 3 playing", () -> playing().endsWith("/stream/channel/3.m3u8"));
		assertEquals(standIns.edgeAddress() + "/stream/channel/3.m3u8", playing());

		// Closing and logging in again shows that the last channel played is the one the next
		// start plays.
		closeMain();
		logIn("1001", "rspass");
		await("the last channel playing", () -> playing().endsWith("/stream/channel/3.m3u8"));
	}

	@Test
	public void aTappedProgrammeIsPreviewedAndPlaysFromThePreview() {
		logIn("1001", "rspass");
		await("channel 1 playing", () -> playing().endsWith("/stream/channel/1.m3u8"));
		EpgView epg = guide();
		// now's programme on the second channel, once the guide has its programmes
		await("a preview", () -> {
			// x 145 is just right of the channel column and y 120 is the middle of the second row;
			// the tap repeats until the guide has programmes and a preview opens.
			tap(epg, 140 + 5, 48 + 48 + 24);
			return previewOpen();
		});
		Dialog preview = preview();
		assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_play).getVisibility());
		String title = text(preview, R.id.preview_title);
		// The programme on now depends on the clock, so any of the three titles is accepted.
		assertTrue(title, List.of("Harbour Lights", "Crime Hour", "Late Movie").contains(title));
		preview.findViewById(R.id.preview_play).performClick();
		await("the programme playing", () -> playing().contains("/stream/channel/2.m3u8?start="));
		assertFalse(preview.isShowing());
	}

	@Test
	public void theParentalLockOpensWithThePinOnlyAndLocksAgain() {
		logIn("1001", "rspass");
		EpgView epg = guide();
		assertEquals(main.getString(R.string.unlock), shadowOf(main).getOptionsMenu().findItem(R.id.menu_unlock).getTitle().toString());

		menu(R.id.menu_unlock);
		AlertDialog unlock = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The unlock dialog's view is the PIN field itself.
		EditText pin = (EditText) shadowOf(unlock).getView();
		pin.setText("0000");
		unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A wrong PIN keeps the dialog open, shows the message as the field's hint and leaves the
		// lineup at four channels.
		assertTrue(unlock.isShowing());
		assertEquals(main.getString(R.string.wrong_pin), pin.getHint().toString());
		assertEquals(4, epg.getChannelLineup().length);

		pin.setText("1234");
		unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(unlock.isShowing());
		assertEquals(List.of("NEWS", "DRAMA", "KIDS", "CINE", "LATE"), callSigns(epg));
		assertEquals(main.getString(R.string.lock), shadowOf(main).getOptionsMenu().findItem(R.id.menu_unlock).getTitle().toString());

		// With the lock open, the same menu item locks again at once, without a dialog.
		menu(R.id.menu_unlock);
		assertEquals(4, epg.getChannelLineup().length);
		assertEquals(main.getString(R.string.unlock), shadowOf(main).getOptionsMenu().findItem(R.id.menu_unlock).getTitle().toString());
	}

	@Test
	public void theTabGrowsOverThePlayerAndThePlayerGoesFullScreenUntilBack() {
		logIn("1001", "rspass");
		await("channel 1 playing", () -> playing().endsWith("/stream/channel/1.m3u8"));
		guide();
		View holder = main.findViewById(R.id.main_fragment_holder);
		main.findViewById(R.id.live_tv_size_controller).performClick();
		assertTrue(main.isFragmentFullscreen());
		// Full screen moves the tab holder up to the player's top; the second click puts it back
		// at the player's height.
		await("the tab over the player", () -> holder.getY() == main.findViewById(R.id.main_player_holder).getY());
		main.findViewById(R.id.live_tv_size_controller).performClick();
		assertFalse(main.isFragmentFullscreen());
		await("the tab below the player", () -> holder.getY() == main.findViewById(R.id.main_player_holder).getHeight());

		// a double tap on the video makes the player fill the screen; back restores it
		View video = ((ViewGroup) main.findViewById(R.id.main_player_holder)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// Two taps 100 ms apart, each a down then an up 20 ms later, make the double tap.
		for (long t : new long[] { now, now + 100 }) {
			video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
			video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 50, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, holder.getVisibility());
		assertFalse(main.getActionBar().isShowing());
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, holder.getVisibility());
		assertTrue(main.getActionBar().isShowing());
	}
	/** The day strip keeps the position it is given until it is laid out, though its days come first. */
	@Test
	public void theDayStripScrollsToItsPositionOnceLaidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ExtendedHorizontalScrollView strip = new ExtendedHorizontalScrollView(activity);
		activity.setContentView(strip, new ViewGroup.LayoutParams(200, 50));
		// The position is set before the strip has a child wide enough to scroll, and the draw
		// below is where it must be applied.
		strip.setInitialScrollPosition(300);
		View days = new View(activity);
		days.setMinimumWidth(1000);
		strip.addView(days);
		shadowOf(Looper.getMainLooper()).idle();
		// the first frame, as a screen draws it
		strip.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
		assertEquals(300, strip.getScrollX());
	}
}
