/*
 * Same capabilities as the Android tablet, PUSH and PULL, and the same tablet icon.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.itvfusion.R;

/**
 * An iPad running the companion app.
 */
public class ItvIpadDevice extends ItvScreenDevice {
	public ItvIpadDevice() {
		super(R.drawable.ic_action_androidtablet, ItvScreenCapability.PUSH, ItvScreenCapability.PULL);
	}
}
