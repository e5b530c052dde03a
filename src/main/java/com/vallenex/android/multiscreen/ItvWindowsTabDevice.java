/*
 * Same as the Android tablet device: PUSH and PULL capabilities and the tablet action-bar icon.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.itvfusion.R;

/**
 * A Windows tablet running the companion app.
 */
public class ItvWindowsTabDevice extends ItvScreenDevice {
	public ItvWindowsTabDevice() {
		super(R.drawable.ic_action_androidtablet, ItvScreenCapability.PUSH, ItvScreenCapability.PULL);
	}
}
