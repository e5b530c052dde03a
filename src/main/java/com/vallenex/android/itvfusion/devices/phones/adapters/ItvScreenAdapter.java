/*
 * Phone alias of the tablet screen-device adapter; it only passes the context, row layout and
 * device list through, so rows behave the same on both.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;

import com.vallenex.android.multiscreen.ItvScreenDevice;

import java.util.List;

/**
 * Rows of screen devices on the phone: the tablet's rows as they are (icon and name, the device as
 * the row's tag).
 */
public class ItvScreenAdapter extends com.vallenex.android.itvfusion.devices.tablets.adapters.ItvScreenAdapter {

	public ItvScreenAdapter(Context context, int resource, List<ItvScreenDevice> devices) {
		super(context, resource, devices);
	}
}
