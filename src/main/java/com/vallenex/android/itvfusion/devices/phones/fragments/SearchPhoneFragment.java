/*
 * Shows search results from several search providers as one merged phone list and loads further
 * pages as the user scrolls. getContentView sets up the end-of-results flags and a loading footer,
 * then listSearchResults merges each provider's first results into a SearchListAdapter. Near the
 * bottom of the list, the scroll listener starts a LoadMoreAssets task: it fetches the next page
 * from each unfinished provider in the background, appends the merged pages, rechecks the end
 * flags and removes the footer once every provider is done. loadingMore keeps load tasks from
 * overlapping, and onPause cancels a running one. Tapping a result opens a details or
 * multiple-sources fragment, depending on the object's type.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.SearchListAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.util.List;

/**
 * Search fragment on phones.
 *
 */
public class SearchPhoneFragment extends ItvFragment<ItvRootObject> {
	private static final String TAG = SearchPhoneFragment.class.getSimpleName();

	private SearchListAdapter mAdapter;
	/**
	 * True once every provider reports the end of its results; this stops scroll-triggered
	 * loading.
	 */
	private boolean endOfSearchReached;
	/**
	 * One flag per provider, with the same index as in getParentList(); isEndOfSearchReached fills
	 * it, and the background task reads it to skip providers that are done.
	 */
	private boolean[] endOfSearchProviderReached;
	/**
	 * Set when a load starts and cleared on completion or cancellation, so a new load starts only
	 * after the previous one ends.
	 */
	private boolean loadingMore;
	private View noResults;
	private View footer;
	/**
	 * Kept so that onPause can cancel it; it is cleared after a successful load.
	 */
	private AsyncTask<AbsListView, Void, ListView> runningTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance) {
		FragmentLayout root = (FragmentLayout) inflater.inflate(
				R.layout.vod, container, false);

		try {
			int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
			if (background != -1) {
				root.setBackgroundColor(background);
			}

		} catch (java.lang.InstantiationException ie) {
			ItvLog.w(TAG, ie.toString());
		}

		root.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);

    	presentView(root);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (FragmentDetachedException fde) {
			ItvLog.w(TAG, fde.toString());
		}
	}

	private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				switchSize();
			} catch (FragmentDetachedException fde) {
				ItvLog.w(TAG, fde.toString());
			}
		}
	};

	@Override
	public Bundle saveSettings() {
		return null;
	}

	@Override
	public void restoreState(Bundle savedState) {
	}

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.SEARCH;
	}

	@Override
	public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
		View content = LayoutInflater.from(getActivity()).inflate(
				R.layout.vod_content_phone,
				container,
				false);

		noResults = content.findViewById(R.id.vod_expanded_single_gallery_no_results);
		
		ListView list = (ListView) content.findViewById(R.id.vod_content_phone_list);

		// Must be allocated before isEndOfSearchReached writes into it, with one slot per
		// provider.
		endOfSearchProviderReached = new boolean[getParentList().size()];

		endOfSearchReached = isEndOfSearchReached();
		if (!endOfSearchReached) {
			footer = LayoutInflater.from(getActivity()).inflate(R.layout.search_footer, list, false);
			// Adding the footer before listSearchResults sets the adapter makes ListView wrap that
			// adapter in a HeaderViewListAdapter, which onPostExecute casts to; without a footer,
			// endOfSearchReached is already true and no load ever starts.
			list.addFooterView(footer, null, false);
		}		

		listSearchResults(list);

		list.setOnItemClickListener(clickListener);

		return content;
	}

	private void listSearchResults(ListView list) throws java.lang.InstantiationException {

		int searchProvidersCount = getParentList().size();
		@SuppressWarnings("unchecked")
		ItvList<CommonInfo>[] searchProvidersResult = new ItvList[searchProvidersCount];

		// Index i of the results array matches provider i of the parent list.
		for (int i = 0; i < searchProvidersCount; i++) {
			//list the results of each search provider
			searchProvidersResult[i] = ItvFusionApp.getInstance(
					SearchDataManager.class)
					.getSearchResults(getParentList().get(i));
		}

		//combine results in a single list
		List<CommonInfo> results = ListUtils.combineLists(
				2, searchProvidersResult);

		//create adapter and set it to list
		mAdapter = new SearchListAdapter(getActivity(), R.layout.search_phone_asset, results);
		list.setAdapter(mAdapter);
		list.setOnScrollListener(scrollListener);

		// The no-results view is shown only when all providers together returned nothing.
		if (results.size() == 0) {
			noResults.setVisibility(View.VISIBLE);
		} else {
			noResults.setVisibility(View.GONE);
		}

	}

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			// The row tag holds the result object; ASSET, RECORDING, BUNDLE and TV_SCHEDULE open
			// DetailsFragment, SHOW, MOVIE and SEASON open MultipleSourcesFragment, and any other
			// type is ignored.
			ItvCommonObject itvObject = (ItvCommonObject) view.getTag();

			try {
				switch (itvObject.getType()) {
				case ASSET:
				case RECORDING:
				case BUNDLE:
				case TV_SCHEDULE:
					getMainActivity().presentNewFragment(
							ItvFragment.newInstance(DetailsFragment.class, itvObject).setActionBarTitle(itvObject.getTitle()));

					break;
					
				case SHOW:
				case MOVIE:
				case SEASON:
					getMainActivity().presentNewFragment(
							ItvFragment.newInstance(MultipleSourcesFragment.class, itvObject).setActionBarTitle(itvObject.getTitle()));
					break;

				default:
					break;
				}
			} catch (FragmentDetachedException fde) {
				ItvLog.w(TAG, fde.toString());
			}

		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			//do nothing

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Loading starts once the last visible row is within 25 items of the end; for example,
			// with totalItemCount 60 and 6 visible rows, firstVisibleItem 30 gives 36 > 35 and
			// starts a load, while 29 gives 35 and does not.
			if (!endOfSearchReached && !loadingMore
					&& (firstVisibleItem + visibleItemCount) > (totalItemCount - 25)) {
				loadingMore = true;
				runningTask = new LoadMoreAssets(getParentList()).exec(view);
			}

		}
	};

	@Override
	public void onPause() {
		super.onPause();
		if (runningTask != null) {
			// Cancelling with interruption ends in onCancelled, which clears loadingMore so that a
			// later scroll can start loading again.
			runningTask.cancel(true);
		}
	}

	@Override
	public Bundle saveState() {
		//no settings
		return new Bundle();
	}

	@Override
	public View getTitleView(ViewGroup container) {
		// not using a title view
		return null;
	}

	private class LoadMoreAssets extends ParallelTask<AbsListView, Void, ListView> {

		List<ItvRootObject> root;
		List<CommonInfo>[] nextPage;

		public LoadMoreAssets(List<ItvRootObject> root) {
			this.root = root;

			// One page slot per provider, filled in doInBackground and merged in onPostExecute.
			nextPage = new ItvList[root.size()];
		}

		@Override
		protected void onPreExecute() {
			ItvLog.d(TAG, "requesting more results");
		}

		@SuppressWarnings("unchecked")
		@Override
		protected ListView doInBackground(AbsListView... params) {


			for (int i = 0; i < root.size(); i++) {
				try {

					// A provider that is already done gets an empty list, so its slot still adds
					// nothing when merged; if SearchDataManager cannot be created, that slot stays
					// unset and the error is only logged.
					if (!endOfSearchProviderReached[i]) {
						nextPage[i] = ItvFusionApp.getInstance(SearchDataManager.class)
								.getNextPage(root.get(i));
					} else {
						nextPage[i] = new ItvList<CommonInfo>();
					}
				} catch (java.lang.InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				}
			}

			// The list is passed through unchanged so that onPostExecute, which runs on the UI
			// thread, can update it.
			return (ListView) params[0];
		}

		@Override
		protected void onPostExecute(ListView listView) {

			ItvLog.d(TAG, "Previous results count: " + listView.getCount());

			((SearchListAdapter)((HeaderViewListAdapter) listView
					.getAdapter()).getWrappedAdapter())
					.addAll(ListUtils.combineLists(2, nextPage));

			ItvLog.d(TAG, "Results count: " + listView.getCount());

			loadingMore = false;

			try {
				// If the end state cannot be checked, the search is treated as ended, which stops
				// further loads and removes the footer.
				endOfSearchReached = isEndOfSearchReached();
			} catch (java.lang.InstantiationException ie) {
				endOfSearchReached = true;
			}

			if (endOfSearchReached) {
				listView.removeFooterView(footer);
			}

			runningTask = null;
		}

		@Override
		protected void onCancelled(ListView result) {
			ItvLog.d(TAG, getClass().getSimpleName() + " cancelled");
			loadingMore = false;
		}

	}

	/**
	 * Refreshes every provider's flag as a side effect and returns true only when all of them have
	 * ended; for example, flags [ended, not ended] give false, and an empty provider list gives
	 * true.
	 */
	private boolean isEndOfSearchReached() throws java.lang.InstantiationException {

		// end of search is reached only when all search providers have no more results.
		boolean allEnded = true;

		int count = getParentList().size();
		for (int i = 0; i < count; i++) {
			endOfSearchProviderReached[i] = ItvFusionApp.getInstance(
					SearchDataManager.class).isEndOfResultsReached(
							getParentList().get(i));
			if (!endOfSearchProviderReached[i]) {
				allEnded = false;
			}
		}

		return allEnded;
	}

	@Override
	protected void refresh() {
		// Does nothing before getContentView has created the adapter.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
