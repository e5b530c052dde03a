/*
 * A detailed TV movie, parsed like its browse entry; it adds only the VideoDetails and
 * MultipleSources types.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.VideoDetails;

import org.json.JSONObject;

/**
 * A movie aired on TV, with its details and its airings.
 */
public class ItvTvMovieObject extends ItvTvMovieItemObject implements VideoDetails, MultipleSources {
	public ItvTvMovieObject(JSONObject json) {
		super(json);
	}
}
