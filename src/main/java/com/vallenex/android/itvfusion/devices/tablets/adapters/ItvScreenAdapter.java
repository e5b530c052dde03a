/*
 * An array adapter that binds each screen device to a row layout given by resource id.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.multiscreen.ItvScreenDevice;

import java.util.List;

/**
 * Lists the screens of the multiscreen overlay: each row shows the device's icon and name and
 * carries the device as its tag.
 */
public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> {

	private final int resource;

	/**
	 * The layout must contain itv_screen_icon and itv_screen_name views, which getView fills.
	 */
	public ItvScreenAdapter(Context context, int resource, List<ItvScreenDevice> devices) {
		super(context, resource, devices);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in place, so the icon, the name and the tag are all set on
		// every call.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ItvScreenDevice device = getItem(position);
		((ImageView) row.findViewById(R.id.itv_screen_icon)).setImageResource(device.getActionBarIconRes());
		((TextView) row.findViewById(R.id.itv_screen_name)).setText(device.getName());
		// Lets click handlers read the device straight from the row.
		row.setTag(device);
		return row;
	}
}
