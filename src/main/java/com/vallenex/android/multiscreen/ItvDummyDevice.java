/*
 * Passes no capabilities, so hasCapability is false for every one; it uses the tablet icon.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.itvfusion.R;

/**
 * A screen of unknown kind: listed, but offers nothing.
 */
public class ItvDummyDevice extends ItvScreenDevice {
	public ItvDummyDevice() {
		super(R.drawable.ic_action_androidtablet);
	}
}
