/*
 * The type and rating data are what parental control judges an item by, and isRestricted is the
 * verdict it gives back for that item.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;

/**
 * Content that parental control rules apply to. isRestricted() reports the verdict of
 * ParentalControlManager.getPermissions for the item, so getPermissions must not call it.
 */
public interface ParentalyRestricted {
	ItvObjectType getType();

	/**
	 * Whether parental control currently refuses this item.
	 */
	boolean isRestricted();

	/**
	 * The item's rating; its rating is null when the item is not rated.
	 */
	ParentalControlManager.AssetParentalData getRatingData();
}
