/*
 * Passes each size change of this RelativeLayout on to one optional SizeChangedListener, after the
 * layout's own handling. The owner can then rearrange its content for the new width and height.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;

/**
 * Root of a tablet fragment. It tells its listener when its size changes, so the fragment can lay
 * itself out again after the fragment area grows or shrinks.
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
		// Size changes that happen before setSizeChangedListener are not replayed. That includes
		// the first one, whose oldw and oldh are 0.
		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
