/*
 * A FrameLayout layer that starts GONE. hold picks which child to reveal, and show makes both that
 * child and the layer visible. A touch that the child does not consume reaches onTouchEvent and
 * hides the layer.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A full-screen layer over the main screen that shows the child it holds. It starts hidden, and a
 * touch outside the held child closes it.
 */
public class OverlayHolder extends FrameLayout {

	private View held;

	public OverlayHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void hold(int childViewId) {
		// The id is looked up among this view's descendants, so call this after inflation. show
		// needs it, because held is null until this runs.
		held = findViewById(childViewId);
	}

	public void show() {
		held.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public boolean isHidden() {
		return getVisibility() != VISIBLE;
	}

	/**
	 * Reached only by touches the held child did not take.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the touch, so views beneath the layer never see it.
		hide();
		return true;
	}
}
