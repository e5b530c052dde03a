/*
 * Setters for the parts of a bundle that whoever loads it fills in once parsing is done.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;

/**
 * A VOD bundle: its contents and the asset played for it, both filled in after parsing.
 */
public interface VodBundle {
	void setContents(ItvList<CommonInfo> contents);

	void setPlayable(ItvVodAssetObject playable);
}
