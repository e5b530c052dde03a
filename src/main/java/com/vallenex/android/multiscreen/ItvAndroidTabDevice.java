/*
 * An Android tablet screen that offers PUSH and PULL and is listed with the tablet action-bar
 * icon.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.itvfusion.R;

/**
 * An Android tablet running this app.
 */
public class ItvAndroidTabDevice extends ItvScreenDevice {
	public ItvAndroidTabDevice() {
		super(R.drawable.ic_action_androidtablet, ItvScreenCapability.PUSH, ItvScreenCapability.PULL);
	}
}
