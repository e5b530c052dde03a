/*
 * Defines the one playback engine both main screens drive. A subclass does the actual playing
 * through the abstract controls. This base keeps three things: the screen's PlayerManager for
 * full-screen changes, the PlayerListener that receives playback events, and one tracking provider
 * per player. The screen must hand over its manager and listener through the setters before
 * full-screen switches or events can reach it.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.widget.TextView;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;

/**
 * The player both main screens share. The concrete class is named by R.string.hls_player and
 * built by reflection with a public (Context, RelativeLayout holder) constructor; it is then
 * registered under MinervaPlayer.class. Positions are in seconds.
 */
public abstract class MinervaPlayer implements Singleton {

	/**
	 * What kind of playback runs; the ordinal goes to analytics.
	 */
	public enum PlayMode {
		/**
		 * Constants are reported by ordinal, so adding or reordering them changes the numbers
		 * analytics receives; UNKNOWN is 0 and VOD is 3.
		 */
		UNKNOWN, LIVE, CATCHUP, VOD
	}

	/**
	 * Null until setFullScreenManager runs, so that call must come before goFullScreen.
	 */
	protected PlayerManager mFullScreenManager;
	protected PlayerListener mListener;
	protected final TrackingDataManager.TrackingInfoProvider mTracking = new TrackingDataManager.TrackingInfoProvider();

	/**
	 * Starts playing the playable's URL from its position. False when it cannot be started.
	 */
	public abstract boolean setItvObject(Playable playable);

	/**
	 * The item now loaded, with its current position, or null when nothing is loaded.
	 */
	public abstract ItvPlayableObject pullPlayable();

	public abstract void stop(boolean byParentalControl);

	/**
	 * The plain stop reports that the player was stopped for a reason other than parental control.
	 */
	public void stop() {
		stop(false);
	}

	public abstract void start();
	public abstract void pause();
	public abstract void show();
	public abstract void hide();
	public abstract void hideController();
	public abstract boolean isActive();
	public abstract void resetSurface();
	public abstract int getPosition();
	public abstract PlayMode getMode();
	public abstract TextView getDetailsOverlay();

	/**
	 * True when the player used the back key itself.
	 */
	public abstract boolean onBackPressed();

	public void goFullScreen(boolean fullScreen) {
		try {
			if (fullScreen) {
				mFullScreenManager.goFullScreen();
			} else {
				mFullScreenManager.restoreSize();
			}
		} catch (InstantiationException e) {
			// the screen has no player area to resize
		}
	}

	public void setFullScreenManager(PlayerManager manager) {
		mFullScreenManager = manager;
	}

	public void setPlayerListener(PlayerListener listener) {
		mListener = listener;
	}

	public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
		return mTracking;
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		// Every subclass answers with the base class, so the player is found under
		// MinervaPlayer.class whichever concrete class was built.
		return MinervaPlayer.class;
	}
}
