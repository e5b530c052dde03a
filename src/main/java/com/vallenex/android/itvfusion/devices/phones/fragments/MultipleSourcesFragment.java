/*
 * Shows a parent item's sources in an expandable list. getContentView starts a background task
 * whose result builds mAdapter. For a season, the task parses the edge manager's children into
 * episode objects. For anything else, it fetches the full item from its type's default data
 * manager and takes its sources. A click on a group that is not an episode opens that item's
 * details. A click on an episode marks the group loading, expands it and fetches the episode in
 * the background; the episode then becomes the group's sources, or the group collapses if the
 * fetch fails. A child click opens the child's details.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.itvfusion.devices.phones.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

/**
 * The airings of a show or movie, or the episodes of a season. Opening an episode loads its
 * airings under it; an airing opens its details.
 */
public class MultipleSourcesFragment extends ItvFragment<CommonInfo>
		implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	private static final String TAG = MultipleSourcesFragment.class.getSimpleName();

	/**
	 * Kept as a field so the task callbacks can collapse a group after the view has been returned.
	 */
	private ExpandableListView list;
	/**
	 * Null until the first load succeeds; rows, and so clicks, only exist once it is set.
	 */
	private MultipleEpisodesAdapter mAdapter;

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.DETAILS;
	}

	@Override
	public View getTitleView(ViewGroup container) {
		return null;
	}

	@Override
	public View getContentView(ViewGroup container) {
		list = new ExpandableListView(getActivity());
		list.setOnGroupClickListener(this);
		list.setOnChildClickListener(this);
		new ParallelTask<CommonInfo, Void, CommonInfo[]>() {

			@Override
			protected CommonInfo[] doInBackground(CommonInfo... params) {
				try {
					// The episodes of a season are its children.
					if (params[0].getType() == ItvObjectType.SEASON) {
						// The array is typed as episode objects and returned as CommonInfo[], so
						// each parsed child becomes one top-level group.
						return new ItvList<CommonInfo>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class)
								.getAll(params[0])).toArray(new ItvTvEpisodeItemObject[0]);
					}
					// For shows and movies, the full item fetched from the type's default manager
					// carries the airings as its sources.
					return ((MultipleSources) params[0].getType().getDefaultDataManager().get(params[0])).getSources();
				} catch (EdgeCommException | java.lang.InstantiationException e) {
					ItvLog.w(TAG, e.toString());
					// Null marks a failed load; onPostExecute then leaves the list without an
					// adapter.
					return null;
				}
			}

			@Override
			protected void onPostExecute(CommonInfo[] items) {
				// The fragment may have been detached while the task ran; getActivity() is then
				// null and nothing is built.
				if (items != null && getActivity() != null) {
					mAdapter = new MultipleEpisodesAdapter(getActivity(), items);
					list.setAdapter(mAdapter);
				}
			}
		}.exec(getParentObject());
		return list;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
		CommonInfo group = mAdapter.getGroup(groupPosition);
		if (group.getType() != ItvObjectType.EPISODE) {
			showDetails(group);
			return true;
		}
		// Returning false lets the list collapse an expanded episode in its usual way, with no
		// reload.
		if (parent.isGroupExpanded(groupPosition)) {
			return false;
		}
		// The group expands at once, before the episode arrives; setLoading gives the adapter that
		// state to draw in the meantime.
		mAdapter.setLoading(groupPosition);
		parent.expandGroup(groupPosition);
		// groupPosition is final so this task can collapse exactly that group if the fetch fails.
		new ParallelTask<CommonInfo, Void, CommonInfo>() {

			@Override
			protected CommonInfo doInBackground(CommonInfo... params) {
				try {
					return params[0].getType().getDefaultDataManager().get(params[0]);
				} catch (EdgeCommException | java.lang.InstantiationException e) {
					ItvLog.w(TAG, e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(CommonInfo episode) {
				if (episode == null) {
					// A failed fetch undoes the expansion made before the task started.
					list.collapseGroup(groupPosition);
				} else {
					mAdapter.setSources((TvEpisode) episode);
				}
			}
		}.exec(group);
		// True consumes the click, so the list does not toggle the group a second time.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		showDetails(mAdapter.getChild(groupPosition, childPosition));
		return true;
	}

	private void showDetails(CommonInfo item) {
		try {
			getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, item).setActionBarTitle(item.getTitle()));
		} catch (FragmentDetachedException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
}
