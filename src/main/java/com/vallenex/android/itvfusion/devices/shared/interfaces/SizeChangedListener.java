/*
 * A callback interface; implementers receive the new width and height, then the old ones, in
 * pixels.
 */
package com.vallenex.android.itvfusion.devices.shared.interfaces;

/**
 * Told when a fragment's root view changes size, with the same arguments as View.onSizeChanged.
 */
public interface SizeChangedListener {
	void onSizeChanged(int w, int h, int oldw, int oldh);
}
