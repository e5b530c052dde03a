/*
 * Items that can be bought: their price and playable id.
 */
package com.vallenex.android.interfaces;

public interface Purchasable {
	double getPrice();

	int getPlayableId();
}
