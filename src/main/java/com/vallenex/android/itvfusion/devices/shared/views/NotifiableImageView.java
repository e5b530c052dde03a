/*
 * Extends ImageView so that whoever sets bitmaps on it can react to each one through a listener.
 * It also lets a bound row view and the last styled object type travel with the image.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.vallenex.android.constants.ItvObjectType;

/**
 * An ImageView that tells its listener about every bitmap set on it, null included, and keeps the
 * row view it belongs to and the object type its background was last styled for.
 */
public class NotifiableImageView extends ImageView {

	public interface OnBitmapSetListener {
		void onBitmapSet(NotifiableImageView image, Bitmap bmp);
	}

	private View mHolder;
	private OnBitmapSetListener mListener;
	private ItvObjectType mObjectType;

	public NotifiableImageView(Context context) {
		super(context);
	}

	public NotifiableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NotifiableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The listener runs after the bitmap is applied; images set through setImageDrawable or
		// setImageResource are not reported.
		super.setImageBitmap(bm);
		if (mListener != null) {
			mListener.onBitmapSet(this, bm);
		}
	}

	public void setOnBitmapSetListener(OnBitmapSetListener listener) {
		mListener = listener;
	}

	public void setHolder(View holder) {
		mHolder = holder;
	}

	public View getHolder() {
		return mHolder;
	}

	/**
	 * Stores the new type and returns the one stored before (null the first time).
	 */
	public ItvObjectType setObjectType(ItvObjectType type) {
		// Comparing the returned type with the argument tells a caller whether the background
		// needs restyling.
		ItvObjectType previous = mObjectType;
		mObjectType = type;
		return previous;
	}
}
