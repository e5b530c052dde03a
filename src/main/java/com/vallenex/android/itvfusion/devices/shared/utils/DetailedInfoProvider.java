/*
 * Remembers what was playing when a preview opened and matches other items against it by URI.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.interfaces.CommonInfo;

/**
 * A snapshot of what played when a preview opened, for the preview to mark the item shown as
 * playing.
 */
public class DetailedInfoProvider {
	private final CommonInfo mCurrentlyPlaying;

	public DetailedInfoProvider(MinervaActivity activity, CommonInfo currentlyPlaying, long playbackTime) {
		mCurrentlyPlaying = currentlyPlaying;
	}

	public boolean isPlaying(CommonInfo info) {
		// False when either item or the playing URI is null; two different objects with equal URIs
		// count as playing.
		return mCurrentlyPlaying != null && info != null && mCurrentlyPlaying.getUri() != null
				&& mCurrentlyPlaying.getUri().equals(info.getUri());
	}
}
