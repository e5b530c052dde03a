/*
 * An Android phone screen that offers PUSH and PULL and is listed with the phone action-bar icon.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.itvfusion.R;

/**
 * An Android phone running this app.
 */
public class ItvAndroidPhoneDevice extends ItvScreenDevice {
	public ItvAndroidPhoneDevice() {
		super(R.drawable.ic_action_androidphone, ItvScreenCapability.PUSH, ItvScreenCapability.PULL);
	}
}
