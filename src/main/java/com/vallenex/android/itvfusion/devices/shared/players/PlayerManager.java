/*
 * Lets a player and the multiscreen layer reach the screen that hosts them. The player uses it to
 * resize, and the multiscreen layer uses it to push, pull, stop or transcode content by command id
 * and to report command results.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * What a screen offers its player (full screen, status bar, bookmarks) and the multiscreen layer
 * (content pushed, pulled, stopped or transcoded by another screen, and command results).
 */
public interface PlayerManager {
	boolean isStatusBarHidden();
	void showStatusBar();
	void hideStatusBar();
	void lockBrightness(boolean lock);
	/**
	 * The InstantiationException of these methods means the screen has no player area;
	 * MinervaPlayer.goFullScreen catches it and does nothing.
	 */
	void goFullScreen() throws InstantiationException;
	void restoreSize() throws InstantiationException;
	boolean isFullScreen() throws InstantiationException;
	boolean isHalfscreenSupported();
	void setBookmark(Playable playback, int oldPosition);
	boolean pushContent(ItvScreenDevice from, int commandId, String uri, int position, String externalSource);
	void stopPlayback(int commandId) throws InstantiationException;
	Playable pullContent() throws InstantiationException;
	void availableContent(ItvScreenDevice from, int commandId, String uri, String playbackUrl) throws InstantiationException;
	void onNotificationReceived(ItvScreenDevice from, int commandId, PlayStatus status);
}
