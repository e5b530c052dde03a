/*
 * An episode list entry, parsed by ItvCommonObject, plus the sources it can be played from.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.NumberedItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An episode as it is browsed; its number is the episode number within the season.
 */
public class ItvTvEpisodeItemObject extends ItvCommonObject implements NumberedItem, MultipleAvailableSources {
	private final Source[] availableSources;

	public ItvTvEpisodeItemObject(JSONObject json) {
		super(json);
		JSONArray sourceNames = json.optJSONArray("availableSources");
		// A missing array gives an empty array, never null. Each name must match a Source constant
		// exactly, since valueOf throws IllegalArgumentException for any other and the constructor
		// then fails.
		availableSources = new Source[sourceNames != null ? sourceNames.length() : 0];
		for (int i = 0; i < availableSources.length; i++)
			availableSources[i] = Source.valueOf(sourceNames.optString(i));
	}

	@Override
	public Source[] getAvailableSources() {
		return availableSources;
	}
}
