/*
 * A detailed show, parsed like its browse entry; it adds only the VideoDetails and MultipleSources
 * types.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.VideoDetails;

import org.json.JSONObject;

/**
 * A show with its details and its airings.
 */
public class ItvTvShowObject extends ItvTvShowItemObject implements VideoDetails, MultipleSources {
	public ItvTvShowObject(JSONObject json) {
		super(json);
	}
}
