/*
 * Horizontal scroll view that tells one listener when the scroll position reaches or leaves either
 * end, and of every position change. It can also hold a scroll offset until the view has a size to
 * scroll in. Calling scrollTo with a flag, or notifyListener, mutes or unmutes these reports. A
 * pending offset is applied by the first draw, or by a layout request once the view is laid out,
 * and is then cleared to -1.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ExtendedHorizontalScrollView extends HorizontalScrollView {
	
	private IScrollStateListener scrollStateListener;
	
	/**
	 * Stays as last set, so muting the reports for one scroll also mutes every later scroll until
	 * it is set to true again.
	 */
	private boolean notifyScrollListener = true;
	
	/**
	 * -1 means no offset is pending. The field starts at 0, so unless another value is set, the
	 * first draw scrolls to 0.
	 */
	private int initialScrollPosition;

	public ExtendedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExtendedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedHorizontalScrollView(Context context) {
		super(context);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (notifyScrollListener && scrollStateListener != null) {
			if (l == 0 && oldl != 0) {
				scrollStateListener.onScrollMostLeft(this);
			} else if (l != 0 && oldl == 0) {
				scrollStateListener.onScrollFromMostLeft(this);
			}
			
			// Rightmost scroll offset is the last child's width minus the viewport width, e.g.
			// 1200 - 800 = 400. onScrollMostRight fires on every change at or past that offset,
			// not only on arriving there.
			int mostRightL = getChildAt(getChildCount() - 1).getWidth() - getWidth();
			if (l >= mostRightL) {
				scrollStateListener.onScrollMostRight(this);
			} 
			if (oldl >= mostRightL && l < mostRightL) {
				scrollStateListener.onScrollFromMostRight(this);
			}

			scrollStateListener.onScrollChanged(l);
		}
	}

	@Override
	public int getSolidColor() {
		return Color.argb(0xff, 0, 0, 0);
	}

	public void setScrollStateListener(IScrollStateListener scrollStateListener) {
		this.scrollStateListener = scrollStateListener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (initialScrollPosition != -1) {
			scrollTo(initialScrollPosition, 0);
			initialScrollPosition = -1;
		}
	}
	
	public void scrollTo(int x, int y, boolean notifyListener) {
		notifyScrollListener = notifyListener;
		super.scrollTo(x, y);
	}
	
	public void notifyListener(boolean notify) {
		notifyScrollListener = notify;
	}
	
	public void setInitialScrollPosition(int initialScrollPosition) {
		this.initialScrollPosition = initialScrollPosition;
	}
	
	@Override
	public void requestLayout() {
		super.requestLayout();
		// Whichever of layout request or draw runs first once laid out applies the pending scroll
		// and clears it; before that the widths are 0 and the scroll would be clamped to 0.
		if (initialScrollPosition != -1 && isLaidOut()) {
			scrollTo(initialScrollPosition, 0);
			initialScrollPosition = -1;
		}
	}
	
	public interface IScrollStateListener {
		public void onScrollMostLeft(View v);
		public void onScrollMostRight(View v);
		public void onScrollFromMostLeft(View v);
		public void onScrollFromMostRight(View v);
		public void onScrollChanged(int scrollX);
	}
}
