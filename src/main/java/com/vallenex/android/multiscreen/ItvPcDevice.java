/*
 * A PC screen that offers PUSH and PULL and is listed with the PC action-bar icon.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.itvfusion.R;

/**
 * A PC running the companion app.
 */
public class ItvPcDevice extends ItvScreenDevice {
	public ItvPcDevice() {
		super(R.drawable.ic_action_pc, ItvScreenCapability.PUSH, ItvScreenCapability.PULL);
	}
}
