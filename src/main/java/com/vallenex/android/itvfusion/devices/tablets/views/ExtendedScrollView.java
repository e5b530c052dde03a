/*
 * Stores a requested vertical offset and applies it on the next layout pass. setScrollPosition
 * records the offset and requests a layout. onLayout lets ScrollView place the child first, then
 * scrolls to the offset and clears it.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose vertical position can be restored while its content is still being added:
 * the position is applied at the next layout, when the content is tall enough to reach it.
 */
public class ExtendedScrollView extends ScrollView {

	/**
	 * -1 means no position is pending.
	 */
	private int scrollPosition = -1;

	public ExtendedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollPosition(int y) {
		// A y of -1 means nothing is pending, so passing it leaves the view where it is.
		scrollPosition = y;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scrollPosition != -1) {
			// This runs after super.onLayout, so the child's new height is already set when
			// scrollTo clamps y to the scrollable range.
			scrollTo(getScrollX(), scrollPosition);
			scrollPosition = -1;
		}
	}
}
