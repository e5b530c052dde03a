/*
 * A program parsed exactly as ItvProgramObject; it only adds the VideoDetails type, so callers can
 * treat it as a detailed item.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.VideoDetails;

import org.json.JSONObject;

/**
 * A program with its full details.
 */
public class ItvTvAssetObject extends ItvProgramObject implements VideoDetails {
	public ItvTvAssetObject(JSONObject json) {
		super(json);
	}
}
