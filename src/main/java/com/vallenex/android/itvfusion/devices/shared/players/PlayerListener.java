/*
 * Callbacks a player raises toward its screen: each playback event carries the item and its
 * PlayMode, and onSeek adds the direction and the number of seconds moved.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.Playable;

/**
 * Playback events a player reports to its screen. onGesture receives View.FOCUS_UP or
 * View.FOCUS_DOWN for a vertical swipe over the video.
 */
public interface PlayerListener {
	void onStartPlayback(Playable playback, MinervaPlayer.PlayMode mode);
	void onStop(Playable playback, MinervaPlayer.PlayMode mode, boolean byParentalControl, boolean playbackIsChanging);
	void onFinish(Playable playback, MinervaPlayer.PlayMode mode);
	void onError(Playable playback, MinervaPlayer.PlayMode mode);
	void onPause(Playable playback, MinervaPlayer.PlayMode mode);
	void onSeek(Playable playback, MinervaPlayer.PlayMode mode, boolean forward, int seconds);
	void onGesture(int gesture);
}
