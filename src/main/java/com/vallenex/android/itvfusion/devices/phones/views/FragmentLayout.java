/*
 * A phone-package name for the tablet FragmentLayout that adds nothing. Its single constructor is
 * the two-argument form that XML inflation uses.
 */
package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of the phone fragment pages: the tablet's fragment root as it is, which tells its
 * SizeChangedListener, if any, when its size changes.
 */
public class FragmentLayout extends com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout {

	public FragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
