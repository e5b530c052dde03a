/*
 * A show browse entry; all parsing is left to ItvCommonObject.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvCommonObject;

import org.json.JSONObject;

/**
 * A show as it is browsed.
 */
public class ItvTvShowItemObject extends ItvCommonObject {
	public ItvTvShowItemObject(JSONObject json) {
		super(json);
	}
}
