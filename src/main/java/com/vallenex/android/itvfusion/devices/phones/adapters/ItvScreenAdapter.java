package com.vallenex.android.itvfusion.devices.phones.adapters;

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
 * Rows of screen devices: icon and name. Each row carries its device as its tag.
 */
public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> {

	private final int resId;

	public ItvScreenAdapter(Context context, int resource, List<ItvScreenDevice> devices) {
		super(context, resource, devices);
		resId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(resId, parent, false);
		}
		ItvScreenDevice device = getItem(position);
		((TextView) view.findViewById(R.id.itv_screen_name)).setText(device.getName());
		((ImageView) view.findViewById(R.id.itv_screen_icon)).setImageResource(device.getActionBarIconRes());
		view.setTag(device);
		return view;
	}
}
