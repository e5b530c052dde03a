/*
 * A detailed episode, parsed like the browse entry, plus the URI of its season, which is null when
 * the key is missing.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.VideoDetails;

import org.json.JSONObject;

/**
 * An episode with its details and its airings.
 */
public class ItvTvEpisodeObject extends ItvTvEpisodeItemObject implements VideoDetails, TvEpisode {
	private final String seasonUri;

	public ItvTvEpisodeObject(JSONObject json) {
		super(json);
		seasonUri = json.optString("seasonUri", null);
	}

	@Override
	public String getSeasonUri() {
		return seasonUri;
	}
}
