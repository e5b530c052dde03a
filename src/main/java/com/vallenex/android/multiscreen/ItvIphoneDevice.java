/*
 * Same capabilities and icon as the Android phone: PUSH and PULL, with the phone icon.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.itvfusion.R;

/**
 * An iPhone running the companion app.
 */
public class ItvIphoneDevice extends ItvScreenDevice {
	public ItvIphoneDevice() {
		super(R.drawable.ic_action_androidphone, ItvScreenCapability.PUSH, ItvScreenCapability.PULL);
	}
}
