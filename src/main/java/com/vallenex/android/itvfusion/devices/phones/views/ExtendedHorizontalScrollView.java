/*
 * A phone-package name for the tablet ExtendedHorizontalScrollView that adds nothing. The three
 * constructors only pass through, so the view can be built in code or inflated from XML, with or
 * without a default style.
 */
package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The day-tab scroller of the phone guide. It is the tablet scroller as it is; the nested
 * IScrollStateListener is reached through this name.
 */
public class ExtendedHorizontalScrollView extends com.vallenex.android.itvfusion.devices.tablets.views.ExtendedHorizontalScrollView {

	public ExtendedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExtendedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedHorizontalScrollView(Context context) {
		super(context);
	}
}
