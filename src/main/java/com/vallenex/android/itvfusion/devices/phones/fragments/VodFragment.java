/*
 * Builds one VOD page in one of two modes, picked by the parent's type. For the VOD root, the rows
 * are filled at once: the recommendations root first, when that manager exists, then all root
 * categories. For any other category, the type's default data manager, cast to LoadableCategory,
 * loads the first page through LoadPage. The scroll listener then starts one more LoadPage at a
 * time as the end nears, guarded by loading and stopped once isEndOfCategoryReached is true. Every
 * load ends by updating the no-results view and clearing loading; both are shared between the
 * listener and the task.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.VodListAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The VOD catalogue page. Opened for the VOD root it lists the recommendations root and the root
 * categories; opened for a category it lists the category's content, loaded page by page while
 * scrolling. A category opens a new page, an asset or bundle its details.
 */
public class VodFragment extends ItvFragment<CommonInfo> {
	private static final String TAG = VodFragment.class.getSimpleName();

	private VodListAdapter<CommonInfo> mAdapter;
	/**
	 * Stays null on the root page, where no scroll listener is installed and no LoadPage runs.
	 */
	private LoadableCategory manager;
	private View noContent;
	/**
	 * Set while a page is loading, so scrolling starts no second load.
	 */
	private boolean loading;

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.VOD;
	}

	@Override
	public View getTitleView(ViewGroup container) {
		return null;
	}

	@Override
	public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
		final CommonInfo category = getParentObject();
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content_phone, container, false);
		noContent = content.findViewById(R.id.vod_expanded_single_gallery_no_results);
		ListView list = (ListView) content.findViewById(R.id.vod_content_phone_list);
		mAdapter = new VodListAdapter<CommonInfo>(getActivity(), R.layout.search_phone_asset, new ArrayList<CommonInfo>(), category);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(clickListener);

		// The root page needs no network call: its rows come from managers already set up, so it
		// returns before any task or scroll listener is created.
		if (category.getType() == ItvObjectType.VOD) {
			if (ItvFusionApp.isInstantiated(RecommendationsDataManager.class)) {
				mAdapter.add(ItvFusionApp.getInstance(RecommendationsDataManager.class).getVodRecommendationsRoot());
			}
			// A missing VOD manager throws InstantiationException, which getContentView declares,
			// so the page build fails rather than showing an empty list.
			mAdapter.addAll(ItvFusionApp.getInstance(VodDataManager.class).getAllRootCategories());
			noContent.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			return content;
		}

		// Recommendations follow the asset watched last.
		if (category.getType() == ItvObjectType.RECOMMENDATION) {
			try {
				ItvPlayableObject lastSeen = getMainActivity().getCurrentAssetPlayable();
				if (lastSeen != null) {
					ItvFusionApp.getInstance(RecommendationsDataManager.class).setLastSeenAsset(lastSeen);
				}
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
		manager = (LoadableCategory) category.getType().getDefaultDataManager();
		// Set before the first task starts, so scroll callbacks during the first layout do not
		// start a second load alongside it.
		loading = true;
		new LoadPage(true).exec(category);

		// A page is loaded when fewer than 25 rows are left below the last visible one.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with 60 rows and 10 visible, first row 20 gives 30 > 35, which is
				// false, so nothing loads. First row 30 gives 40 > 35, which is true, so the next
				// page loads with 20 rows left below.
				if (!loading && firstVisibleItem + visibleItemCount > totalItemCount - 25
						&& !manager.isEndOfCategoryReached(category)) {
					loading = true;
					new LoadPage(false).exec(category);
				}
			}
		});
		return content;
	}

	/**
	 * Loads the category and returns its content, or the next page of it.
	 */
	private class LoadPage extends ParallelTask<CommonInfo, Void, List<CommonInfo>> {
		private final boolean firstPage;

		LoadPage(boolean firstPage) {
			this.firstPage = firstPage;
		}

		@Override
		protected List<CommonInfo> doInBackground(CommonInfo... params) {
			try {
				if (firstPage) {
					// First page: the sub-category is loaded, then its current content is copied
					// into a new list that the adapter fills from.
					manager.loadSubCategory(params[0]);
					return new ArrayList<CommonInfo>(manager.getCategory(params[0], true));
				}
				// Later pages are appended by onPostExecute to the rows the adapter already holds.
				return manager.getNextPage(params[0]);
			} catch (EdgeCommException | java.lang.InstantiationException e) {
				ItvLog.w(TAG, e.toString());
				// Null leaves the rows unchanged; onPostExecute still clears loading, so the next
				// scroll past the threshold tries again.
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<CommonInfo> items) {
			if (items != null) {
				mAdapter.addAll(items);
			}
			noContent.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			// Cleared last, after the rows are added, so the scroll check sees the new
			// totalItemCount before another load can start.
			loading = false;
		}
	}

	private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			CommonInfo item = mAdapter.getItem(position);
			try {
				switch (item.getType()) {
				case CATEGORY:
				case RECOMMENDATION:
					// Categories and the recommendations root open another VodFragment, which
					// takes the paging path rather than the root path.
					getMainActivity().presentNewFragment(
							ItvFragment.newInstance(VodFragment.class, item).setActionBarTitle(item.getTitle()));
					break;
				case ASSET:
				case BUNDLE:
					getMainActivity().presentNewFragment(
							ItvFragment.newInstance(DetailsFragment.class, item).setActionBarTitle(item.getTitle()));
					break;
				// Rows of any other type do nothing when clicked.
				default:
					break;
				}
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	};

	@Override
	protected void refresh() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
