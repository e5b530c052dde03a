/*
 * A season browse entry; parsing is left to ItvCommonObject, and it is typed as a NumberedItem.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.interfaces.NumberedItem;

import org.json.JSONObject;

/**
 * A season of a show as it is browsed; its number is the season number.
 */
public class ItvTvSeasonItemObject extends ItvCommonObject implements NumberedItem {
	public ItvTvSeasonItemObject(JSONObject json) {
		super(json);
	}
}
