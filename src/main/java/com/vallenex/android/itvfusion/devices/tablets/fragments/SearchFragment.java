/*
 * Runs a search screen for tablets: a SearchView submit starts the background Search task, which
 * has the shared SearchDataManager search every provider from getParentList() and then calls
 * presentView on the fragment view again. getContentView builds one horizontal gallery per
 * provider from the manager's stored results, and getTitleView builds a title from the manager's
 * current query. As a gallery nears its end, LoadMoreFederatedAssets fetches the next page for
 * that provider. The loadingNextPage array holds one flag per gallery index, so each gallery has
 * at most one page load in flight.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.SearchResultsAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class SearchFragment extends ItvFragment {
  private static final String TAG = SearchFragment.class.getSimpleName();
  private SearchDataManager manager;
  /**
   * A value of -1 means branding supplied no colour; both colours are applied only when not -1.
   */
  private int providerTextColor = -1;
  private int titleTextColor = -1;
  /**
   * Indexed by the gallery's R.id.index tag, which is its provider's position in getParentList().
   */
  private boolean[] loadingNextPage;     // keeps track which galleries are loading their next page

  private String query;
  private int selectedCategory;

  @Override
  public Bundle saveSettings() {
    Bundle settings = new Bundle();

    settings.putString("QUERY", query);
    settings.putInt("CATEGORY", selectedCategory);

    return settings;
  }

  @Override
  public void restoreState(Bundle savedState) {
    // Reads the same keys saveSettings writes; a missing category falls back to 0.
    query = savedState.getString("QUERY");
    selectedCategory = savedState.getInt("CATEGORY", 0);
  }

  @Override
  public ItvFragmentType getType() {
    return ItvFragmentType.SEARCH;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      // If the lookup fails the error is only logged and manager stays unset, so later calls that
      // use it depend on this succeeding.
      manager = ItvFusionApp.getInstance(SearchDataManager.class);
    } catch (java.lang.InstantiationException e) {
      ItvLog.w(TAG, e.toString());
    }

    View searchFragment = inflater.inflate(R.layout.search, container, false);

    try {
      BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);

      int background = branding.getBackground();
      if (background != -1) {
        searchFragment.setBackgroundColor(background);
      }

      // Provider gallery titles take the branded title colour, while the page title in
      // getTitleView takes the non-selected tab colour.
      providerTextColor = branding.getTitleTextColor();
      titleTextColor = branding.getNonselectedTabTextColor();

    } catch (java.lang.InstantiationException e) {
      ItvLog.w(TAG, e.toString());
    }

    searchFragment.findViewById(R.id.search_size_controller).setOnClickListener(sizeChangeListener);
    ((SearchView) searchFragment.findViewById(R.id.search_query)).setOnQueryTextListener(queryListener);

    try {
      // The size button shows the "down" icon while fullscreen and the "up" icon otherwise, so it
      // reflects the state a click in sizeChangeListener will leave.
      if (isFullscreen()) {
        ((ImageView) searchFragment.findViewById(R.id.search_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
      } else {
        ((ImageView) searchFragment.findViewById(R.id.search_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
      }
    } catch (FragmentDetachedException e) {
      ItvLog.e(TAG, e.getMessage());
    }

    presentView(searchFragment);
    return searchFragment;
  }

  @Override
  public View getContentView(ViewGroup container) throws InstantiationException {
    String query = manager.getQuery();
    // With no query yet, an empty placeholder view is returned and no flags array is made.
    if (query == null || query.equals("")) {
      return new View(getActivity());
    }

    List<? extends CommonInfo> contentRoot = getParentList();
    // One flag per provider, all false, so every gallery may start its first next-page load.
    loadingNextPage = new boolean[contentRoot.size()];
    return getMultipleSearchContent(container, contentRoot);
  }

  private View getMultipleSearchContent(ViewGroup container, List<? extends CommonInfo> rootObjectList) {
    loadingNextPage = new boolean[rootObjectList.size()];

    View parentView = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content, container, false);
    LinearLayout parentContainer = (LinearLayout) parentView.findViewById(R.id.vod_expanded_galleries);
    for (CommonInfo searchProvider : getParentList()) {
      RelativeLayout searchProviderResults = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vod_single_category, container, false);
      View noResults = searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_no_results);

      int searchProviderName = -1;
      int layoutResId = -1;

      // The up button of the shared category layout is hidden for every search gallery.
      searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_upbtn).setVisibility(View.GONE);

      // The provider type picks both the heading string and the item layout: VOD uses the
      // on-demand layout, while LIVE_TV and DVR share the TV layout. Any other type keeps both at
      // -1 and is only logged.
      switch (searchProvider.getType()) {
        case VOD:
          searchProviderName = R.string.on_demand;
          layoutResId = R.layout.vod_assets_item;
          break;
        case LIVE_TV:
          searchProviderName = R.string.guide;
          layoutResId = R.layout.tv_assets_item;
          break;
        case DVR:
          searchProviderName = R.string.personal_recordings;
          layoutResId = R.layout.tv_assets_item;
          break;
        default:
          ItvLog.w(TAG, "unknown search provider " + searchProvider.getType().name());
          break;
      }

      TextView searchProviderTitle = (TextView) searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_title);
      searchProviderTitle.setText(searchProviderName);
      if (providerTextColor != -1) {
        searchProviderTitle.setTextColor(providerTextColor);
      }

      HorizontalGallery gallery = (HorizontalGallery) searchProviderResults.findViewById(R.id.vod_expanded_single_gallery_gallery);
      gallery.setOnVisibleItemsChangeListener(onVisibleItemChangedListener);
      // Tags the gallery with its provider and index so the visible-items listener can find the
      // provider to page and the flag to set, e.g. the third provider gets index 2.
      gallery.setTag(R.id.vod_category, searchProvider);
      gallery.setTag(R.id.index, getParentList().indexOf(searchProvider));
      gallery.setInitialPosition(100);

      // Results come from what the last search stored in the manager for this provider; a page
      // load later appends to this same adapter.
      ItvList<CommonInfo> results = manager.getSearchResults((ItvRootObject) searchProvider);
      SearchResultsAdapter searchResults = new SearchResultsAdapter(getActivity(), layoutResId, results);
      gallery.setAdapter(searchResults);
      gallery.setOnChildClickListener(onChildClickListener);

      parentContainer.addView(searchProviderResults);

      // An empty result list shows the no-results view; any result hides it.
      if (results.size() == 0) {
        noResults.setVisibility(View.VISIBLE);
      } else {
        noResults.setVisibility(View.GONE);
      }
    }
    return parentView;
  }

  @Override
  public View getTitleView(ViewGroup container) throws InstantiationException {
    TextView titleView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, container, false);
    titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    if (this.titleTextColor != -1) {
      titleView.setTextColor(titleTextColor);
    }

    String query = manager.getQuery();
    if (query != null && !query.equals("")) {
      String titleText;
      // With several providers a federated title is used. With exactly one, the title says whether
      // that provider has results and names it by type.
      if (getParentList().size() > 1) {

        titleText = getActivity().getString(R.string.federated_search_results);

      } else {
        if (manager.isEmpty((ItvRootObject) getParentList().get(0))) {
          titleText = getActivity().getString(R.string.no_search_results);
        } else {
          titleText = getActivity().getString(R.string.search_results);
        }

        // Only LIVE_TV maps to the guide name; every other type, DVR included, is named as on
        // demand.
        int resId = getParentList().get(0).getType() == ItvObjectType.LIVE_TV ? R.string.guide : R.string.on_demand;
        titleText = titleText.replace("##CONTENT_ROOT##", getActivity().getResources().getString(resId));

      }

      // E.g. a query "news" on a single LIVE_TV provider with results: ##CONTENT_ROOT## becomes
      // the guide string, then ##QUERY## becomes "news".
      titleView.setText(titleText.replace("##QUERY##", query));
    } else {
      titleView.setText(R.string.submit_query);
    }

    return titleView;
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

  private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String submitted) {
      new Search().exec(submitted);
      // Returning false leaves the SearchView to run its own submit handling after the search
      // starts.
      return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      // Returning true consumes each text change, so typing starts no search; only submit does.
      return true;
    }
  };

  /**
   * Searches every provider of this tab for the submitted query, then rebuilds the title and the
   * galleries from the results.
   */
  private class Search extends ParallelTask<String, Void, String> {

    @SuppressWarnings("unchecked")
    @Override
    protected String doInBackground(String... params) {
      try {
        // The provider list is cast unchecked to ItvRootObject, and the manager searches all
        // providers with one query.
        manager.search(params[0], (List<ItvRootObject>) getParentList());
      } catch (java.lang.InstantiationException e) {
        ItvLog.w(TAG, e.toString());
      }
      // The query is passed on so onPostExecute can report it to analytics along with this
      // fragment type's ordinal.
      return params[0];
    }

    @Override
    protected void onPostExecute(String searched) {
      try {
        getMainActivity().getAnalyticsListener().onSearch(getType().ordinal(), searched);
        presentView(getView());
      } catch (FragmentDetachedException e) {
        ItvLog.e(TAG, e.getMessage());
      }
    }
  }

  private HorizontalGallery.OnChildClickListener onChildClickListener = new HorizontalGallery.OnChildClickListener() {
    @Override
    public void onChildClick(HorizontalGallery parent, View target) {
      // Each gallery child carries its CommonInfo item as its view tag, and that item is what the
      // preview shows.
      CommonInfo item = (CommonInfo) target.getTag();
      ItvLog.d(TAG, item.getType().name());

      try {
        previewDetails(item);
      } catch (FragmentDetachedException e) {
        ItvLog.e(TAG, e.getMessage());
      }
    }
  };

  private HorizontalGallery.OnVisibleItemsChangeListener onVisibleItemChangedListener = new HorizontalGallery.OnVisibleItemsChangeListener() {
    // The number of items from the end at which the next page is requested.
    final static int OFFSET = 25;

    @Override
    public void onVisibleItemsChange(HorizontalGallery parent, int firstVisibleItem, int lastVisibleItem, int totalItemsLoaded) {
      int index = (Integer) parent.getTag(R.id.index);
      ItvRootObject searchProvider = (ItvRootObject) parent.getTag(R.id.vod_category);

      // check if the gallery is near the end: if so, load the next page
      if (index < loadingNextPage.length && lastVisibleItem > totalItemsLoaded - OFFSET && !loadingNextPage[index] && !manager.isEndOfResultsReached(searchProvider)) {
        // Set before the task starts so scroll events that arrive during the load do not start a
        // second one for this gallery.
        loadingNextPage[index] = true;
        new LoadMoreFederatedAssets().exec(parent);
      }
    }

    @Override
    public void onScroll(int scrollX) {

    }
  };

  private class LoadMoreFederatedAssets extends ParallelTask<HorizontalGallery, Void, HorizontalGallery> {

    private ItvList<CommonInfo> nextPage;
    private String requestedQuery = "";
    // the flags of the search that started this load; a new search has its own
    private final boolean[] loading = loadingNextPage;

    @Override
    protected HorizontalGallery doInBackground(HorizontalGallery... params) {
      // Captures the query at load time so onPostExecute can drop the page if a new search has
      // replaced it.
      requestedQuery = manager.getQuery();
      try {
        nextPage = manager.getNextPage(requestedQuery, (ItvRootObject) params[0].getTag(R.id.vod_category));
      } catch (java.lang.InstantiationException e) {
        ItvLog.w(TAG, e.toString());
      }
      return params[0];
    }

    @Override
    protected void onPostExecute(HorizontalGallery target) {
      // The page is appended only while the manager's query is still the one this load used;
      // otherwise the results are left as they are.
      if (requestedQuery == manager.getQuery()) {
        SearchResultsAdapter adapter = (SearchResultsAdapter) target.getAdapter();
        adapter.addAll(nextPage);
        target.notifyDataSetChanged();
      }
      // The flag is cleared even when the page was dropped, so this gallery can page again.
      loading[(Integer) target.getTag(R.id.index)] = false;
    }
  }

  @Override
  public Bundle saveState() {
    return new Bundle();
  }

  @Override
  public void refresh() {
    // Does nothing before the view exists. Otherwise every gallery in the container has its data
    // marked invalid.
    View parentView = getView();
    if (parentView != null) {
      LinearLayout parentContainer = (LinearLayout) parentView.findViewById(R.id.vod_expanded_galleries);
      int count = parentContainer.getChildCount();
      for (int i = 0; i < count; i++) {
        View categoryContainer = parentContainer.getChildAt(i);
        HorizontalGallery gallery = (HorizontalGallery) categoryContainer.findViewById(R.id.vod_expanded_single_gallery_gallery);
        if (gallery != null) {
          gallery.notifyDataSetInvalid();
        }
      }
    }
  }
}
