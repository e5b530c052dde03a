/*
 * A VOD asset parsed as a playable, plus the price that Purchasable exposes.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;

import org.json.JSONObject;

/**
 * A VOD asset with its details and price.
 */
public class ItvVodAssetObject extends ItvPlayableObject implements VideoDetails, Purchasable {
	private final double price;

	public ItvVodAssetObject(JSONObject json) {
		super(json);
		// A missing price, or one that cannot be read as a number, gives 0.
		price = json.optDouble("price", 0);
	}

	@Override
	public double getPrice() {
		return price;
	}
}
