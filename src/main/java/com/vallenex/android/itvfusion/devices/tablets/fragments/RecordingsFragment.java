/*
 * Builds the recordings tab on the shared vod layouts. onCreateView applies the branded background
 * and the size icon. presentView then fills the title with the parent's title and the content with
 * a single gallery of the recordings RecordingsDataManager holds. A refresh, from that manager's
 * data change or the parental lock hook, rebuilds both from the manager's current list, and a
 * tapped recording opens in the preview.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.SearchResultsAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

/**
 * The recordings tab: one gallery with the recorded assets of the network DVR. Choosing a
 * recording opens its preview.
 */
public class RecordingsFragment extends ItvFragment {
	private static final String TAG = RecordingsFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View recordings = inflater.inflate(R.layout.vod, container, false);
		try {
			// A background of -1 leaves the layout's own background in place.
			int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
			if (background != -1) {
				recordings.setBackgroundColor(background);
			}
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		recordings.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeListener);
		// The icon reflects the current size; when the fragment is detached, the error is logged
		// and the layout's icon stays.
		try {
			((ImageView) recordings.findViewById(R.id.vod_size_controller)).setImageResource(isFullscreen() ? R.drawable.btn_fullscreen_dn : R.drawable.btn_fullscreen_up);
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.getMessage());
		}
		// Called with the inflated view because getView is still null until onCreateView returns.
		presentView(recordings);
		return recordings;
	}

	@Override
	public View getTitleView(ViewGroup container) throws java.lang.InstantiationException {
		TextView title = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, container, false);
		title.setText(getParentObject().getTitle());
		return title;
	}

	@Override
	public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
		// Read from the manager on every call, so each presentView shows the latest recordings.
		ItvList<CommonInfo> recordings = new ItvList<CommonInfo>(ItvFusionApp.getInstance(RecordingsDataManager.class).getRecordings());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View content = inflater.inflate(R.layout.vod_content, container, false);
		LinearLayout galleries = (LinearLayout) content.findViewById(R.id.vod_expanded_galleries);
		View row = inflater.inflate(R.layout.vod_single_category, galleries, false);
		((TextView) row.findViewById(R.id.vod_expanded_single_gallery_title)).setText(R.string.personal_recordings);
		// A single category needs no up button; the no-results view shows only when the list is
		// empty.
		row.findViewById(R.id.vod_expanded_single_gallery_upbtn).setVisibility(View.GONE);
		row.findViewById(R.id.vod_expanded_single_gallery_no_results).setVisibility(recordings.isEmpty() ? View.VISIBLE : View.GONE);
		HorizontalGallery gallery = (HorizontalGallery) row.findViewById(R.id.vod_expanded_single_gallery_gallery);
		gallery.setAdapter(new SearchResultsAdapter(getActivity(), R.layout.tv_assets_item, recordings));
		// Child clicks rely on each gallery item view carrying its CommonInfo as tag.
		gallery.setOnChildClickListener(onChildClickListener);
		galleries.addView(row);
		return content;
	}

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.RECORDINGS;
	}

	/**
	 * Rebuilds the gallery from the recordings as last loaded.
	 */
	@Override
	public void refresh() {
		View view = getView();
		// The view is null before it is created or after it is destroyed, when there is nothing to
		// redraw.
		if (view != null) {
			presentView(view);
		}
	}

	@Override
	public void notifyDataChanged(AbsDataManager source, ItvCommonObject updatedRoot) {
		// Changes from other data managers don't touch the recordings and are ignored.
		if (source instanceof RecordingsDataManager) {
			refresh();
		}
	}

	@Override
	public Bundle saveState() {
		// There is nothing to keep, so both state bundles are empty.
		return new Bundle();
	}

	@Override
	public Bundle saveSettings() {
		return new Bundle();
	}

	@Override
	public void restoreState(Bundle savedState) {
	}

	private View.OnClickListener sizeChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				switchSize();
			} catch (FragmentDetachedException e) {
				ItvLog.e(TAG, e.getMessage());
			}
		}
	};

	private HorizontalGallery.OnChildClickListener onChildClickListener = new HorizontalGallery.OnChildClickListener() {
		@Override
		public void onChildClick(HorizontalGallery parent, View target) {
			try {
				previewDetails((CommonInfo) target.getTag());
			} catch (FragmentDetachedException e) {
				ItvLog.e(TAG, e.getMessage());
			}
		}
	};
}
