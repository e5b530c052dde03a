package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.interfaces.CommonInfo;

/**
 * A snapshot of what played when a preview opened, for the preview to mark the item shown as
 * playing and to show how far playback had got (playbackTime: wall-clock ms for live TV and
 * programmes, else the player position).
 */
public class DetailedInfoProvider {
	private final MinervaActivity mActivity;
	private final CommonInfo mCurrentlyPlaying;
	private final long mPlaybackTime;

	public DetailedInfoProvider(MinervaActivity activity, CommonInfo currentlyPlaying, long playbackTime) {
		mActivity = activity;
		mCurrentlyPlaying = currentlyPlaying;
		mPlaybackTime = playbackTime;
	}

	public boolean isPlaying(CommonInfo obj) {
		return mCurrentlyPlaying != null && obj != null && mCurrentlyPlaying.getUri() != null
				&& mCurrentlyPlaying.getUri().equals(obj.getUri());
	}

	public long getPlaybackTime() {
		return mPlaybackTime;
	}

	public MinervaActivity getActivity() {
		return mActivity;
	}
}
