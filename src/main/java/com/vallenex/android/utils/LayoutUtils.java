/*
 * Holds the device's multiscreen type in a static field, which stays phone until initialize picks
 * tablet or phone from its flag.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.vallenex.android.constants.ItvScreenType;

/**
 * Layout facts of the running device, set once its screen is known.
 */
public final class LayoutUtils {
	private LayoutUtils() {}

	/**
	 * The multiscreen type this device announces itself as.
	 */
	public static ItvScreenType deviceType = ItvScreenType.ANDROID_PHONE;

	public static void initialize(Context context, DisplayMetrics metrics, boolean isTablet) {
		// Each call overwrites the earlier value, so the last call wins.
		deviceType = isTablet ? ItvScreenType.ANDROID_TABLET : ItvScreenType.ANDROID_PHONE;
	}
}
