/*
 * Builds poster tiles for a list of VOD items from one layout, the resource id given to the
 * constructor. A row is inflated only when no recycled view is supplied, and is then rebound for
 * each position: the poster is hidden before its thumbnail is requested, the tint marks
 * unrestricted items that are not technically playable, and the title shows only when the item has
 * no thumbnail. Each row is tagged with its item and its position, and gets the key listener when
 * one is set. Every child shares one layout params object with poster width and margins of half
 * the list spacing.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class VodAssetsAdapter<T extends CommonInfo> extends MinervaArrayAdapter<T> {
	
	private int posterWidth = 0;
	private ChildLayoutParams defaultParams;
	private View.OnKeyListener listener;
	
	/**
	 * Color.WHITE is -1 as an int, so while this default is kept, getView skips setting the tint
	 * background.
	 */
	private int unplayableTintColor = Color.WHITE;
	
	private static final int VIEW_TYPE_COUNT = 1;
	private int resId;
	
	public VodAssetsAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
		initializeAdapter(context);
	}
	
	private void initializeAdapter(Context context) {
		posterWidth = (int) context.getResources().getDimension(R.dimen.poster_width);
		
		try {
			unplayableTintColor = ItvFusionApp.getInstance(BrandingDataManager.class).getUnplayableTintColor();
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}
		updateHolderProperties();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Setup done only at inflation: the title is limited to two lines and the tint is
			// colored once.
			v = vi.inflate(resId, null);
			((TextView) v.findViewById(R.id.assets_subcat_title)).setMaxLines(2);
			if (unplayableTintColor != -1) {
				v.findViewById(R.id.assets_item_tint).setBackgroundColor(unplayableTintColor);
			}
		}
		// The poster is made invisible before the thumbnail is requested, so a recycled row does
		// not show its previous image.
		v.findViewById(R.id.assets_item_poster).setVisibility(View.INVISIBLE);
		// Items must be ItvCommonObject for this cast.
		final ItvCommonObject result = (ItvCommonObject) getItem(position);
		// For example, a restricted item that is not playable gets GONE, and an unrestricted item
		// that is not playable gets VISIBLE.
		final int tintVisibility = result.isTechnicallyPlayable() ? View.GONE : (result.isRestricted() ? View.GONE : View.VISIBLE);
		v.findViewById(R.id.assets_item_tint).setVisibility(tintVisibility);
		final TextView assetTitle = (TextView) v.findViewById(R.id.assets_subcat_title);
		
		if (ItvFusionApp.isInstantiated(VodDataManager.class)) {
			try {
				// DETAILS image at poster width by poster height. Missing resources or an
				// unavailable manager are logged, and binding continues.
				ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(
					result, 
					ImageUsage.DETAILS, 
					(int) getContext().getResources().getDimension(R.dimen.poster_width),
					(int) getContext().getResources().getDimension(R.dimen.poster_height), 
					(ImageView) v.findViewById(R.id.assets_item_poster));
			} catch (Resources.NotFoundException e) {
				ItvLog.w(TAG, e.toString());
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
		// The title text shows only when the item has no thumbnail.
		if (result.getThumbnail() == null) {
			v.findViewById(R.id.assets_subcat_title).setVisibility(View.VISIBLE);
			final String title = result.getTitle();
			// A null title is shown as the restricted string.
			if (title != null) {
				assetTitle.setText(title);
			} else {
				assetTitle.setText(R.string.restricted);
			}
		} else {
			v.findViewById(R.id.assets_subcat_title).setVisibility(View.GONE);
		}
		if (result.isNotAllowedForPlayback()) {
		}
		v.setTag(result);
		// The position is stored under R.id.index, apart from the item tag, for code that handles
		// the row later.
		v.setTag(R.id.index, position);
		// The key listener is attached only when one is set.
		if (listener != null) {
			v.setOnKeyListener(listener);
		}
		return v;
	}

	@Override
	public int getChildWidth(int index) {
		return  posterWidth;
	}
	
	@Override
	public MinervaArrayAdapter<T>.ChildLayoutParams getChildLayoutParams(int index) {
		// The same shared params object is returned for every index.
		return defaultParams;
	}

	@Override
	public void onSpacingChanged() {
		// Half the spacing goes to each side, and integer division drops an odd pixel.
		defaultParams.leftMargin = getSpacing() / 2;
		defaultParams.rightMargin = getSpacing() / 2;
	}
	
	@Override
	public void createChildLayoutParameters() {
		// Must run before onSpacingChanged, which writes to this object.
		defaultParams = new ChildLayoutParams(posterWidth, ViewGroup.LayoutParams.FILL_PARENT);
	}
	
	@Override
	public int getItemViewType(int position) {			

		// Every item uses the single layout, which matches VIEW_TYPE_COUNT of 1.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

}
