/*
 * Wraps one VideoView and plays one playable at a time. setItvObject ends any current playback,
 * picks the play mode from the playable's type, sets the URI, seeks quietly to a saved position
 * and starts, reporting to the inherited listener and tracking. Overridden pause and seekTo on the
 * VideoView report user actions, and completion and errors come back through MediaPlayer
 * listeners. stop, or a new playable, goes through end, which saves the reached position and
 * bookmarks it. hide and show save and restore the position and play state while the view is gone;
 * the player is active exactly while mPlayable is non-null.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.utils.ItvLog;

/**
 * Plays a playable's URL (HLS or anything else the platform plays) with Android's VideoView,
 * placed in the holder with a media controller and a details overlay along the top.
 * A double tap toggles full screen, a vertical fling is reported as a gesture.
 */
public class HlsPlayer extends MinervaPlayer {
	private static final String TAG = HlsPlayer.class.getSimpleName();

	private final RelativeLayout mHolder;
	private final VideoView mVideo;
	private final MediaController mController;
	private final TextView mOverlay;
	private Playable mPlayable;
	/**
	 * UNKNOWN whenever nothing plays; release resets it.
	 */
	private PlayMode mMode = PlayMode.UNKNOWN;
	/**
	 * Wall-clock start time; release adds the whole seconds since then to tracking, paused time
	 * included.
	 */
	private long mStartedAt;
	// Seeks the player makes itself (start position, return after hiding) are not user seeks.
	private boolean mQuietSeek;
	// A hidden VideoView loses its surface and its media; these bring it back on show().
	private int mHiddenAtMs = -1;
	private boolean mHiddenWhilePlaying;

	public HlsPlayer(Context context, RelativeLayout holder) {
		mHolder = holder;
		// This subclass reports pauses and seeks from any source, media controller included,
		// whenever a playable is set.
		mVideo = new VideoView(context) {
			@Override
			public void pause() {
				super.pause();
				if (mPlayable != null) {
					mListener.onPause(mPlayable, mMode);
				}
			}

			@Override
			public void seekTo(int msec) {
				// The position is read before the seek. Example: from 30000 ms to 90000 ms reports
				// forward by 60 s; integer division truncates, so a 1500 ms jump reports 1 s.
				int from = getCurrentPosition();
				super.seekTo(msec);
				if (mPlayable != null && !mQuietSeek) {
					mListener.onSeek(mPlayable, mMode, msec > from, Math.abs(msec - from) / 1000);
				}
			}
		};
		mController = new MediaController(context);
		mVideo.setMediaController(mController);
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The playable and mode are copied first because release clears them, and onFinish
				// needs the finished values.
				Playable finished = mPlayable;
				PlayMode mode = mMode;
				// release adds play time and stops the video but sets no bookmark, unlike end.
				release();
				mListener.onFinish(finished, mode);
			}
		});
		mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ItvLog.w(TAG, "playback error " + what + "/" + extra);
				mListener.onError(mPlayable, mMode);
				// Returning true marks the error handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});

		final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				try {
					// A double tap flips full screen through the inherited manager; if that
					// manager can't be instantiated, only a debug log follows.
					goFullScreen(!mFullScreenManager.isFullScreen());
				} catch (InstantiationException x) {
					ItvLog.d(TAG, x.toString());
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only mostly vertical flings count: a negative velocity (upward) reports FOCUS_UP
				// and a positive one FOCUS_DOWN. Horizontal flings are swallowed.
				if (Math.abs(velocityY) > Math.abs(velocityX)) {
					mListener.onGesture(velocityY < 0 ? View.FOCUS_UP : View.FOCUS_DOWN);
				}
				return true;
			}
		});
		mVideo.setClickable(true);
		mVideo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestures.onTouchEvent(event);
				// Returning false lets VideoView handle the touch too, so taps still toggle the
				// media controller.
				return false;
			}
		});

		mOverlay = new TextView(context);
		mOverlay.setTextColor(Color.WHITE);
		// Half-transparent black behind white text; it stays hidden until something shows it
		// through getDetailsOverlay.
		mOverlay.setBackgroundColor(0x80000000);
		mOverlay.setVisibility(View.GONE);

		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		holder.addView(mVideo, videoParams);
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		overlayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Added after the video, so RelativeLayout draws it on top, along the holder's top edge.
		holder.addView(mOverlay, overlayParams);
	}

	@Override
	public boolean setItvObject(Playable playable) {
		// A playable with no URL is refused, and whatever is playing keeps playing.
		if (playable == null || playable.getPlaybackUrl() == null) {
			return false;
		}
		if (mPlayable != null) {
			// playbackIsChanging is true here, telling onStop that another playback follows.
			end(false, true);
		}
		ItvLog.d(TAG, "playing " + playable.getPlaybackUrl() + " from " + playable.getPosition() + " s");
		ItvObjectType type = playable.getType();
		// TV_CHANNEL plays as LIVE, TV_SCHEDULE as CATCHUP, and every other type as VOD.
		mMode = type == ItvObjectType.TV_CHANNEL ? PlayMode.LIVE : type == ItvObjectType.TV_SCHEDULE ? PlayMode.CATCHUP : PlayMode.VOD;
		mVideo.setVideoURI(Uri.parse(playable.getPlaybackUrl()));
		if (playable.getPosition() > 0) {
			// Positions are in seconds and VideoView works in ms, so 120 s seeks to 120000. The
			// seek is quiet so the start position is not reported as a user seek.
			quietSeek(playable.getPosition() * 1000);
		}
		mPlayable = playable;
		mVideo.start();
		mStartedAt = System.currentTimeMillis();
		mTracking.addPlayCount(1);
		mListener.onStartPlayback(playable, mMode);
		return true;
	}

	@Override
	public ItvPlayableObject pullPlayable() {
		if (mPlayable == null) {
			return null;
		}
		// A copy carrying the current position, leaving the playing object untouched; for live
		// playback the position is 0.
		ItvPlayableObject pulled = new ItvPlayableObject(mPlayable);
		pulled.setPosition(getPosition());
		return pulled;
	}

	@Override
	public void stop(boolean byParentalControl) {
		if (mPlayable != null) {
			end(byParentalControl, false);
		}
	}

	/**
	 * Keeps the reached position in the playable, bookmarks it against the position it started
	 * from, and reports the stop.
	 */
	private void end(boolean byParentalControl, boolean playbackIsChanging) {
		Playable stopped = mPlayable;
		PlayMode mode = mMode;
		// Example: a VOD started at 120 s and stopped at 300 s stores 300 in the playable and
		// passes 120 with it to setBookmark.
		int oldPosition = stopped.getPosition();
		stopped.setPosition(getPosition());
		// release must come after getPosition, because it resets the mode and stops the video that
		// getPosition reads.
		release();
		mFullScreenManager.setBookmark(stopped, oldPosition);
		mListener.onStop(stopped, mode, byParentalControl, playbackIsChanging);
	}

	private void release() {
		// Whole seconds since setItvObject; any remainder is truncated.
		mTracking.addPlayTime((int) ((System.currentTimeMillis() - mStartedAt) / 1000));
		mPlayable = null;
		mMode = PlayMode.UNKNOWN;
		// Drops a saved hide position, so show will not seek the next item to it.
		mHiddenAtMs = -1;
		mVideo.stopPlayback();
	}

	private void quietSeek(int msec) {
		// The flag is true only for the duration of this synchronous seekTo call, which is what
		// the overridden seekTo checks.
		mQuietSeek = true;
		mVideo.seekTo(msec);
		mQuietSeek = false;
	}

	@Override
	public void start() {
		mVideo.start();
	}

	@Override
	public void pause() {
		mVideo.pause();
	}

	@Override
	public void show() {
		mVideo.setVisibility(View.VISIBLE);
		// Above 0 means a position past the start was saved; -1 or 0 causes no seek.
		if (mHiddenAtMs > 0) {
			quietSeek(mHiddenAtMs);
		}
		if (mHiddenWhilePlaying) {
			mVideo.start();
		}
		// Reset so that a later show without a hide in between does not seek or start again.
		mHiddenAtMs = -1;
		mHiddenWhilePlaying = false;
	}

	@Override
	public void hide() {
		// Saved only while a playable is set and the view is visible, so a second hide keeps the
		// first saved state.
		if (mPlayable != null && mVideo.getVisibility() == View.VISIBLE) {
			mHiddenAtMs = mVideo.getCurrentPosition();
			mHiddenWhilePlaying = mVideo.isPlaying();
		}
		mController.hide();
		mVideo.setVisibility(View.GONE);
	}

	@Override
	public void hideController() {
		mController.hide();
	}

	@Override
	public boolean isActive() {
		return mPlayable != null;
	}

	@Override
	public void resetSurface() {
		mVideo.getHolder().setSizeFromLayout();
		mVideo.requestLayout();
	}

	/**
	 * Live channels have no position: they always resume at the live point.
	 */
	@Override
	public int getPosition() {
		// VideoView gives ms, and the division truncates: 90500 ms becomes 90 s.
		return mMode == PlayMode.LIVE ? 0 : mVideo.getCurrentPosition() / 1000;
	}

	@Override
	public PlayMode getMode() {
		return mMode;
	}

	@Override
	public TextView getDetailsOverlay() {
		return mOverlay;
	}

	@Override
	public boolean onBackPressed() {
		// Back first closes a showing controller and consumes the press; otherwise it returns
		// false and the caller handles it.
		if (mController.isShowing()) {
			mController.hide();
			return true;
		}
		return false;
	}

	@Override
	public void cleanup() {
		// Stops without release or end, so no bookmark, play time or stop event is recorded; both
		// views leave the holder.
		mVideo.stopPlayback();
		mHolder.removeView(mVideo);
		mHolder.removeView(mOverlay);
	}
}
