/*
 * Runs a search across a fixed set of searchable root objects and keeps, for each root, the
 * results gathered so far and a flag saying whether its last page has been reached. The roots are
 * collected once, at construction, from the edge manager and the remote scheduler. `search` resets
 * paging and then fetches the first page for each requested root, and `getNextPage` fetches
 * further pages. Pages for LIVE_TV and VOD roots come from `ItvEdgeManager` and pages for DVR
 * roots from `RemoteSchedulerManager`. `get` loads full details for seasons, episodes, movies and
 * shows through the edge manager and passes every other type to that type's default data manager.
 */
package com.vallenex.android;

import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.ItvRecordingObject;
import com.vallenex.android.remotescheduler.RemoteSchedulerManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SearchDataManager extends AbsDataManager{
	
	private static final String TAG = SearchDataManager.class.getSimpleName();
    /**
     * Set by `instantiate`, which also registers the new object with `ItvFusionApp`.
     */
    private static SearchDataManager mInstance;


    /**
     * Filled only in the constructor, so roots that appear later are never searched or reset.
     */
    private ItvList<ItvRootObject> rootObjectList = new ItvList<ItvRootObject>();
    /**
     * Accumulates every page fetched for a root since the last reset; `getNextPage` appends to
     * these lists rather than replacing them.
     */
    private HashMap<ItvRootObject, ItvList<CommonInfo>> results;
    /**
     * True once a root returned a short page; cleared only by `resetSearch`.
     */
    private HashMap<ItvRootObject, Boolean> endOfResultsReached;

    /**
     * Used by `getNextPage(rootObject)` for follow-up pages; it is null again after `clear`.
     */
    private String currentQuery;
    
    public static void instantiate(ItvFusionApp app) throws InstantiationException{
    	mInstance = new SearchDataManager();
		ItvFusionApp.onSingletonInstantiated(mInstance);
    }
    
    /**
     * Each source contributes roots only if its manager was already instantiated, so those
     * managers must be created before this one or their roots are left out; failures are logged
     * and skipped.
     */
    protected SearchDataManager(){
    	if(ItvFusionApp.isInstantiated(ItvEdgeManager.class)){
    		try {
				rootObjectList.addAll(ItvFusionApp.getInstance(ItvEdgeManager.class).getRootSearchables());
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
    	}
    	
    	if(RemoteSchedulerManager.isInstantiated()){
    		try {
				rootObjectList.addAll(RemoteSchedulerManager.getInstance().getRootSearchables());
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
    	}
    	
    	results = new HashMap<ItvRootObject, ItvList<CommonInfo>>();
    	endOfResultsReached = new HashMap<ItvRootObject, Boolean>();
    	
    	// Seeds both maps for every root so that lookups by a known root always find an entry.
    	for (ItvRootObject rootObject : rootObjectList){
			results.put(rootObject, new ItvList<CommonInfo>());
			endOfResultsReached.put(rootObject, false);
		}
    	
    }
    
    
    /**
     * Resets every known root, not just the ones about to be searched; roots of other types only
     * get their maps cleared.
     */
    private void resetSearch() throws InstantiationException{
    	ItvLog.d(TAG, "Search reset requested");
    	for (ItvRootObject rootObject : rootObjectList){
			switch (rootObject.getType()) {
			case LIVE_TV:
			case VOD:
				ItvFusionApp.getInstance(ItvEdgeManager.class).resetPagingForSearch(rootObject);
				break;
			case DVR:
				RemoteSchedulerManager.getInstance().resetPagingForSearch(rootObject);
				break;
			default:
				break;
			}
			// Installs new lists, so a list obtained earlier through `peekSearchResults` stops
			// receiving pages.
			results.put(rootObject, new ItvList<CommonInfo>());
			endOfResultsReached.put(rootObject, false);
		}
    }
    
    public void clear() throws InstantiationException {
    	resetSearch();
    	currentQuery = null;
    }
    
    public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query) throws InstantiationException{
    	return search(query, rootObjectList);
    }
    
	/**
	 * A null first element means "all roots".
	 */
	public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query, ItvRootObject... list) throws InstantiationException{
		if(list[0] == null){
			return search(query, rootObjectList);
		}
		else {
			return search(query, new ItvList<ItvRootObject>(list));
		}
	}
	
	/**
	 * Every root is reset, but only those in `list` get a first page, so the others stay empty.
	 * The returned map is the live `results` field.
	 */
	public HashMap<ItvRootObject, ItvList<CommonInfo>> search(String query, List<ItvRootObject> list) throws InstantiationException{
    	currentQuery = query;
    	
    	resetSearch();
    	
    	for (ItvRootObject rootObject : list){
    		ItvLog.d(TAG, "New result added " + rootObject.getTitle());
			results.put(rootObject, getNextPage(query, rootObject));
		}
    	
    	return results;
    }
	
	public boolean isEmpty(ItvRootObject rootObject){
		return getSearchResults(rootObject).isEmpty();
	}
	
	
	public String getQuery() {
		return currentQuery;
	}
	
	
	/**
	 * Returns the stored list itself, which keeps growing as pages arrive until the next reset.
	 */
	public ItvList<? extends CommonInfo> peekSearchResults(ItvRootObject rootObject){
		return results.get(rootObject);
	}
	
	public ItvList<CommonInfo> getSearchResults(ItvRootObject rootObject){
		return new ItvList<CommonInfo>(results.get(rootObject));
	}
	
	
	/**
	 * Walks the keys of `results`, so it also covers roots that `getNextPage` added outside
	 * `rootObjectList`, and uses `currentQuery`.
	 */
	public HashMap<ItvRootObject, ItvList<CommonInfo>> getNextPage() throws InstantiationException{
		HashMap<ItvRootObject, ItvList<CommonInfo>> result = new HashMap<ItvRootObject, ItvList<CommonInfo>>();
		for (ItvRootObject rootObject : results.keySet()){
			result.put(rootObject, getNextPage(rootObject));
		}
		return result;
	}
	
	public ItvList<CommonInfo> getNextPage(ItvRootObject rootObject) throws InstantiationException{
		return getNextPage(currentQuery, rootObject);
	}
	
	
	/**
	 * Once a root is flagged as ended, no request is made and an empty page is returned; that
	 * empty page appends nothing and sets the flag again.
	 */
	public ItvList<CommonInfo> getNextPage(String query ,ItvRootObject rootObject) throws InstantiationException{
		ItvList<CommonInfo> nextPage = null;
		
		if(!isEndOfResultsReached(rootObject)) {
			try {
				switch (rootObject.getType()) {
					
				case LIVE_TV:
					nextPage = new ItvList<CommonInfo>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextSearchPage(query, rootObject));
					// Live TV items get their channel attached only when the EPG manager exists;
					// items other than `TvProgram` are left alone.
					if(ItvFusionApp.isInstantiated(EpgDataManager.class)){
						for (CommonInfo item : nextPage){
							if (item instanceof TvProgram){
								ItvFusionApp.getInstance(EpgDataManager.class).setChannelForProgram((TvProgram) item);
							}
						}
					}
					break;
					
				case VOD:
					nextPage = new ItvList<CommonInfo>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextSearchPage(query, rootObject), ItvCommonObject.class);
					break;
					
				case DVR:
					nextPage = new ItvList<CommonInfo>().parseFromJSONArray(RemoteSchedulerManager.getInstance().getNextSearchPage(query, rootObject), ItvRecordingObject.class);
					break;
					
				default:
					break;
				}
			} catch (EdgeCommException e) {
				ItvLog.w(TAG, e.toString());
				URI uri = e.getUri();
				if(uri != null) {
					ItvLog.d(TAG, "failed " + uri.toString());
				}
			}
		}
		else {
			ItvLog.i(TAG, "executed request on finalized list - skipping execution of the service...");
		}
		
		if(nextPage == null){
			nextPage = new ItvList<CommonInfo>();
		}
		else {
			ItvLog.d(TAG, "received " + nextPage.size() + " results");
		}
		
		// Example with a page size of 50: a first page of 50 leaves 50 stored items and the flag
		// false; a second page of 20 brings the total to 70 and sets the flag.
		if(results.containsKey(rootObject)){
			results.get(rootObject).addAll(nextPage);
		}
		else {
			results.put(rootObject, nextPage);
		}
		
		
		//a page with fewer than 50 items marks the end of the results
		if(nextPage.size() < ItvEdgeManager.REQUEST_PAGE_SIZE ){
			endOfResultsReached.put(rootObject, true);
		}
		
		return nextPage;
	}
	
	
	
	/**
	 * Unboxes the stored flag.
	 */
	public boolean isEndOfResultsReached(ItvRootObject rootObject){
		return endOfResultsReached.get(rootObject);
	}

	/**
	 * Returns true at the first searchable root and false for an empty list.
	 */
	public boolean isAnySearchable(List<ItvRootObject> rootList) {
		for (ItvRootObject rootObject : rootList) {
			if(rootObject.isSearchable()){
				return true;
			}
		}
		return false;
	}
	
    public ItvList<ItvRootObject> getRootObjects() {
		return rootObjectList;
	}
    
	@SuppressWarnings({ "unchecked" })
	@Override
	public <T extends CommonInfo> T get(CommonInfo parent)
			throws InstantiationException, EdgeCommException {
		T result = null;
		
		// For the four detail types, the `break` inside `try` leaves the switch on success. Any
		// reflection exception is logged and falls through to `result = null`. `EdgeCommException`
		// and `InstantiationException` propagate to the caller.
		switch (parent.getType()) {
		case SEASON:
			try {
				result = (T) ItvJSONParser.parse(ItvTvSeasonObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(parent));
				break;
			} catch (NoSuchMethodException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalAccessException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalArgumentException e) {
				ItvLog.e(TAG, e.toString());
			} catch (InvocationTargetException e) {
				ItvLog.e(TAG, e.toString());
			}
			result = null;
			break;
		case EPISODE:
			try {
				result = (T) ItvJSONParser.parse(ItvTvEpisodeObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(parent));
				// Passes the episode's sources to the EPG manager; unlike the live TV search path,
				// there is no check that the EPG manager is instantiated.
				ItvFusionApp.getInstance(EpgDataManager.class).setChannelForProgram(((TvEpisode) result).getSources());
				break;
			} catch (NoSuchMethodException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalAccessException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalArgumentException e) {
				ItvLog.e(TAG, e.toString());
			} catch (InvocationTargetException e) {
				ItvLog.e(TAG, e.toString());
			}
			result = null;
			break;
		case MOVIE:
			try {
				result = (T) ItvJSONParser.parse(ItvTvMovieObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(parent));
				ItvFusionApp.getInstance(EpgDataManager.class).setChannelForProgram(((MultipleSources) result).getSources());
				break;
			} catch (NoSuchMethodException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalAccessException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalArgumentException e) {
				ItvLog.e(TAG, e.toString());
			} catch (InvocationTargetException e) {
				ItvLog.e(TAG, e.toString());
			}
			result = null;
			break;
		case SHOW:
			try {
				result = (T) ItvJSONParser.parse(ItvTvShowObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(parent));
				ItvFusionApp.getInstance(EpgDataManager.class).setChannelForProgram(((MultipleSources) result).getSources());
				break;
			} catch (NoSuchMethodException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalAccessException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalArgumentException e) {
				ItvLog.e(TAG, e.toString());
			} catch (InvocationTargetException e) {
				ItvLog.e(TAG, e.toString());
			}
			result = null;
			break;
		default:
			// Every other type is handled by its own default data manager.
			result = parent.getType().getDefaultDataManager().get(parent);
			break;
		}
		
		
		return result;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public <T extends ItvCommonObject> T parse(JSONObject json) {
		//no ops
		return null;
	}

	@Override
	public void putThumbnail(CommonInfo asset, int width, int height,
			ImageView imageView) throws InstantiationException {
		// Uses the asset's own default image usage.
		putThumbnail(asset, asset.getDefaultImageUsage(), width, height, imageView);
	}
	
	
	
	public void putThumbnail(CommonInfo asset, ImageUsage usage, int width, int height, ImageView imageView) throws InstantiationException{
			// Image loading and display are handed to the edge manager's image manager.
			ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().displayImage(asset, usage, width, height, imageView);
	}
}
