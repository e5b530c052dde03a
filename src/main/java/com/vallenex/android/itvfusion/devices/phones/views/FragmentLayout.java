package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;

/**
 * Root of the phone fragment pages. It tells its SizeChangedListener, if any, when its size
 * changes.
 */
public class FragmentLayout extends RelativeLayout {

	private SizeChangedListener sizeChangedListener;

	public FragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSizeChangedListener(SizeChangedListener listener) {
		sizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
