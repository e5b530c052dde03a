/*
 * A bundle parsed like a VOD asset, whose contents and playable asset are set afterwards through
 * VodBundle. Playback switches to the playable once that has a URL.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.VodBundle;

import org.json.JSONObject;

/**
 * A VOD bundle. It is bought as one asset and plays through the asset set as its playable.
 */
public class ItvVodBundleObject extends ItvVodAssetObject implements VodBundle {
	private ItvList<CommonInfo> contents;
	private ItvVodAssetObject playable;

	public ItvVodBundleObject(JSONObject json) {
		super(json);
	}

	@Override
	public void setContents(ItvList<CommonInfo> contents) {
		this.contents = contents;
	}

	@Override
	public void setPlayable(ItvVodAssetObject playable) {
		this.playable = playable;
	}

	/**
	 * The playable's URL once it has one, else the bundle's own.
	 */
	@Override
	public String getPlaybackUrl() {
		// Until setPlayable is called, or while the playable has no URL, this returns the bundle's
		// own URL from the parent.
		return playable != null && playable.hasPlaybackUrl() ? playable.getPlaybackUrl() : super.getPlaybackUrl();
	}
}
