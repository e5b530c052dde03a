/*
 * Tests the shared HlsPlayer and EpgView alone, in a bare Robolectric activity on SDK 35. Every
 * player and guide callback is recorded as a string in one events list, so each test asserts the
 * order and content of what was reported. The player test fires the VideoView's completion and
 * error listeners by hand through the shadow; the guide test hands EpgView one EpgPage
 * synchronously from onScrollStopped and taps at pixel points worked out from the slot and row
 * sizes.
 */
package com.vallenex.android.itvfusion.devices.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer.PlayMode;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.multiscreen.ItvScreenDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The player reports finish and errors and bookmarks on stop; the guide places
 * programmes in their time slots and reports the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackAndGuideTest {
	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<String>();

	/** What the screens' tests do not see: a finish, an error, and a stop that bookmarks first. */
	@Test
	public void playerReportsFinishAndErrorsAndBookmarksBeforeItStops() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout holder = new RelativeLayout(activity);
		activity.setContentView(holder);
		// The player places its VideoView as child 0 of the holder, which is where the shadow is
		// read from below.
		MinervaPlayer player = new HlsPlayer(activity, holder);
		player.setPlayerListener(listener);
		player.setFullScreenManager(manager);

		assertTrue(player.setItvObject(new ItvPlayableObject(new JSONObject().put("uri", "/vod/7").put("contentType", "ASSET")
				.put("playbackUrl", "http://127.0.0.1:9/movie.m3u8"))));
		ShadowVideoView video = shadowOf((VideoView) holder.getChildAt(0));
		// The completion listener is called directly with no MediaPlayer; the finish is the second
		// event recorded.
		video.getOnCompletionListener().onCompletion(null);
		// contentType ASSET is reported in VOD mode; after finishing, the player is inactive and
		// has nothing to hand over.
		assertEquals("finish /vod/7 VOD", events.get(1));
		assertFalse(player.isActive());
		assertNull(player.pullPlayable());

		// A second object reuses the same VideoView, so the shadow taken earlier still reaches its
		// listeners.
		assertTrue(player.setItvObject(new ItvChannelObject(new JSONObject().put("uri", "/tv/1").put("contentType", "TV_CHANNEL")
				.put("playbackUrl", "http://127.0.0.1:9/live.m3u8"))));
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// contentType TV_CHANNEL is reported in LIVE mode.
		assertEquals("error /tv/1 LIVE", events.get(3));
		player.stop(false);
		// The bookmark, at position 0, comes before the stop, whose two flags are both false here.
		assertEquals(Arrays.asList("bookmark /tv/1 0", "stop /tv/1 LIVE false false"), events.subList(4, 6));
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
	}

	@Test
	public void guideLaysOutProgrammesInTheirSlotsAndReportsTheClickedOne() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The session manager is created before the EpgView, in both guide tests.
		SessionDataManager.newInstance(activity.getApplication(), "127.0.0.1", "9", false, R.raw.edgekeystore);
		// Rounds down to a half hour: 1800000 ms is 30 minutes, so a clock at 10:47 gives 10:30.
		long begin = System.currentTimeMillis() / 1800000L * 1800000L;
		final TvChannel[] lineup = { channel(1), channel(2), channel(3) };
		// Channel 2: A for the first hour, then B for half an hour.
		final TvProgram a = program("/epg/a", begin, begin + 3600000L);
		// B runs from 60 to 90 minutes after begin.
		final TvProgram b = program("/epg/b", begin + 3600000L, begin + 5400000L);
		b.scheduleForRecording(Task.SINGLE_RECORDING);
		final ItvList<TvProgram> row = new ItvList<TvProgram>();
		row.add(a);
		row.add(b);

		EpgView epg = new EpgView(activity, null);
		epg.setEpgListener(new EpgView.EpgListener() {
			@Override public void onScrollStopped(Rect visibleArea, TvChannel[] channels, EpgView.EpgHandler handler) {
				// The page covers every channel from begin, but only row 1, the second channel,
				// gets programmes; the message goes back through the guide's own handler.
				EpgPage page = new EpgPage(0, channels.length, begin);
				page.set(1, row);
				handler.sendMessage(handler.obtainMessage(-1, new EpgView.EpgData(visibleArea, page)));
			}
			@Override public void onScroll(int firstVisibleChannel, long visibleTime) {}
			@Override public void needChannelThumbnail(TvChannel channel, int width, int height, Message msg) {}
			@Override public void onClick(CommonInfo item) { events.add(item == null ? "none" : item.getUri()); }
			@Override public void onLongClick(CommonInfo item, int x, int y) {}
			@Override public void onFilterClick(EpgView epgView, EpgView.ChannelFilter channelFilter) {}
		});
		// 96 slots of 30 minutes cover 48 hours.
		epg.setMaxSlots(96);
		// No slots before begin, so begin is the left edge of the programme area.
		epg.setReverseEpgSlots(0);
		epg.setBeginTime(begin);
		epg.setChannelLineup(lineup, EpgView.ChannelFilter.ALL);
		// 140 px of channel column and 4 slots of 30 minutes: 200 px for each half hour.
		epg.measure(View.MeasureSpec.makeMeasureSpec(940, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		epg.layout(0, 0, 940, 400);
		// Idling runs the page message sent from onScrollStopped, and one draw follows before any
		// tap.
		shadowOf(Looper.getMainLooper()).idle();
		epg.draw(new Canvas(Bitmap.createBitmap(940, 400, Bitmap.Config.ARGB_8888)));

		// Rows are 48 px under a 48 px time bar; channel 2's row is centred at y = 120.
		tap(epg, 140 + 100, 120);   // 15 minutes in
		// 500 px / 200 px × 30 min = 75 minutes, inside B (60–90).
		tap(epg, 140 + 500, 120);   // 75 minutes in
		// 790 px is 118.5 minutes, after B ends at 90, so the click reports null and "none" is
		// recorded.
		tap(epg, 140 + 790, 120);   // 1 h 58 in: after B, nothing
		// x = 50 is in the 140 px channel column; y = 168 = 48 + 2 × 48 + 24 is the middle of the
		// third row, so the channel's own URI is reported.
		tap(epg, 50, 168);          // the channel column, third row
		assertEquals(Arrays.asList("/epg/a", "/epg/b", "none", "/tv/3"), events);
	}

	/** A guide made with a style attribute reads its slot settings (30 minutes by default) too. */
	@Test
	public void guideMadeWithAStyleTakesItsBeginTime() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SessionDataManager.newInstance(activity.getApplication(), "127.0.0.1", "9", false, R.raw.edgekeystore);
		// The three-argument constructor, the path that reads style attributes.
		EpgView epg = new EpgView(activity, null, 0);
		epg.setBeginTime(System.currentTimeMillis() / 1800000L * 1800000L);
		// A begin on a half-hour boundary leaves the first scroll position at 0.
		assertEquals(0, epg.getScrollPositions()[0]);
	}

	/**
	 * Channel n gets URI /tv/n, number n and call sign CHn.
	 */
	private static ItvChannelObject channel(int n) throws Exception {
		return new ItvChannelObject(new JSONObject().put("uri", "/tv/" + n).put("contentType", "TV_CHANNEL")
				.put("channelNumber", "" + n).put("callSign", "CH" + n));
	}

	private static ItvProgramObject program(String uri, long start, long end) throws Exception {
		// The title repeats the URI; the start and end are epoch milliseconds.
		return new ItvProgramObject(new JSONObject().put("uri", uri).put("contentType", "TV_SCHEDULE").put("title", uri)
				.put("startDateTime", start).put("endDateTime", end));
	}

	private static void tap(View view, float x, float y) {
		// Idling a simulated second first handles anything posted by the previous tap or by the
		// page load; the events then go to the view's own onTouchEvent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Each event is recorded as a verb, the URI and the mode; stop also adds its byParental and
	 * changing flags.
	 */
	private final PlayerListener listener = new PlayerListener() {
		@Override public void onStartPlayback(Playable p, PlayMode mode) { events.add("start " + p.getUri() + " " + mode); }
		@Override public void onStop(Playable p, PlayMode mode, boolean byParental, boolean changing) {
			events.add("stop " + p.getUri() + " " + mode + " " + byParental + " " + changing);
		}
		@Override public void onFinish(Playable p, PlayMode mode) { events.add("finish " + p.getUri() + " " + mode); }
		@Override public void onError(Playable p, PlayMode mode) { events.add("error " + p.getUri() + " " + mode); }
		@Override public void onPause(Playable p, PlayMode mode) {}
		@Override public void onSeek(Playable p, PlayMode mode, boolean forward, int seconds) {}
		@Override public void onGesture(int gesture) {}
	};

	private final PlayerManager manager = new PlayerManager() {
		// Records the playable's current position, not oldPosition.
		@Override public void setBookmark(Playable p, int oldPosition) { events.add("bookmark " + p.getUri() + " " + p.getPosition()); }
		@Override public boolean isStatusBarHidden() { return false; }
		@Override public void showStatusBar() {}
		@Override public void hideStatusBar() {}
		@Override public void lockBrightness(boolean lock) {}
		@Override public void goFullScreen() {}
		@Override public void restoreSize() {}
		@Override public boolean isFullScreen() { return false; }
		@Override public boolean isHalfscreenSupported() { return true; }
		// Offers no other screens: pushes fail and there is no content to pull.
		@Override public boolean pushContent(ItvScreenDevice from, int id, String uri, int position, String source) { return false; }
		@Override public void stopPlayback(int commandId) {}
		@Override public Playable pullContent() { return null; }
		@Override public void availableContent(ItvScreenDevice from, int id, String uri, String url) {}
		@Override public void onNotificationReceived(ItvScreenDevice from, int id, PlayStatus status) {}
	};
}
