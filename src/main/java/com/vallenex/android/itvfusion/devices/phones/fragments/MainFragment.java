/*
 * Builds the phone home page from the parent list of roots. getContentView keeps only the live TV
 * and VOD roots whose data manager is instantiated, shows their titles in a plain ListView, and
 * records the kept roots in pages in the same order. The click listener maps a row position back
 * through pages and opens a LiveTvFragment or a VodFragment for that root, tagged with the
 * fragment type's name. Building the view also passes the search manager's roots to the main
 * activity. If the fragment is detached or that manager can't be had, this step is only logged and
 * the list is still returned.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page: one row for each edge root that has a phone page, i.e. the live TV guide and the
 * VOD catalogue when their data managers run. It also hands the roots the search manager knows to
 * MainActivity for the action-bar search.
 */
public class MainFragment extends ItvFragment<ItvRootObject> {
	private static final String TAG = MainFragment.class.getSimpleName();

	/**
	 * Roots shown, in row order: entry i is the root behind row i, so it must be filled in step
	 * with titles.
	 */
	private final List<ItvRootObject> pages = new ArrayList<ItvRootObject>();

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.MAIN;
	}

	@Override
	public View getTitleView(ViewGroup container) {
		return null;
	}

	@Override
	public View getContentView(ViewGroup container) {
		List<String> titles = new ArrayList<String>();
		for (ItvRootObject root : getParentList()) {
			// Java's && binds tighter than ||, so each type is paired with its own manager check.
			// A VOD root is dropped when only the EPG manager is running.
			if (root.getType() == ItvObjectType.LIVE_TV && ItvFusionApp.isInstantiated(EpgDataManager.class)
					|| root.getType() == ItvObjectType.VOD && ItvFusionApp.isInstantiated(VodDataManager.class)) {
				pages.add(root);
				titles.add(root.getTitle());
			}
		}
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(clickListener);

		try {
			getMainActivity().setSearchProviders(ItvFusionApp.getInstance(SearchDataManager.class).getRootObjects());
		} catch (FragmentDetachedException | java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		return list;
	}

	private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The adapter holds titles only, so the clicked position is looked up in pages to get
			// the root.
			ItvRootObject root = pages.get(position);
			try {
				if (root.getType() == ItvObjectType.LIVE_TV) {
					getMainActivity().presentNewFragment(ItvFragment.newInstance(LiveTvFragment.class, root)
							.setActionBarTitle(root.getTitle()), ItvFragmentType.LIVE_TV.name());
				} else {
					getMainActivity().presentNewFragment(ItvFragment.newInstance(VodFragment.class, root)
							.setActionBarTitle(root.getTitle()), ItvFragmentType.VOD.name());
				}
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	};
}
