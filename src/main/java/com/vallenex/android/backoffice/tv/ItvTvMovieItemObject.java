/*
 * A browse entry for a TV movie; all parsing is left to ItvCommonObject.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvCommonObject;

import org.json.JSONObject;

/**
 * A movie aired on TV, as it is browsed.
 */
public class ItvTvMovieItemObject extends ItvCommonObject {
	public ItvTvMovieItemObject(JSONObject json) {
		super(json);
	}
}
