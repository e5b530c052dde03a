/*
 * A detailed season, parsed like its browse entry and typed as VideoDetails.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.VideoDetails;

import org.json.JSONObject;

/**
 * A season with its details.
 */
public class ItvTvSeasonObject extends ItvTvSeasonItemObject implements VideoDetails {
	public ItvTvSeasonObject(JSONObject json) {
		super(json);
	}
}
