/*
 * Builds and caches the VOD catalogue tree fetched through ItvEdgeManager. Construction loads the
 * top-level categories under the VOD root and maps each to that root. loadSubCategory then pulls
 * pages for a category until a page is not wholly categories, splitting each page into
 * sub-categories and playables, and getNextPage appends later pages of playables. Detail lookups
 * (get, parse, getTrailer) turn edge JSON into asset, trailer or bundle objects, and purchase
 * posts a filled-in JSON template and returns fresh details. All methods share the maps below, and
 * cleanup empties them.
 */
package com.vallenex.android.backoffice.vod;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VodDataManager extends AbsDataManager implements LoadableCategory{

	private static final String TAG = VodDataManager.class.getSimpleName();

	/**
	 * Starts as the root categories and grows with every sub-category found by
	 * getSubCategoriesFromList; getCategoryByUri searches only this list.
	 */
	private ItvList<CommonInfo> categoriesList;
	
	private ItvRootObject rootObject;
	
	/**
	 * Playables per category: replaced by getSubCategoriesFromList when a page holds playables,
	 * then extended by getNextPage.
	 */
	private HashMap<CommonInfo, ItvList<CommonInfo>> categoriesDataPlayable;
	/**
	 * Sub-categories accumulated per category; having a key here is what makes loadSubCategory
	 * skip a category it already loaded.
	 */
	private HashMap<CommonInfo, ItvList<CommonInfo>> categoriesDataSubCategories;
	/**
	 * Set true after a short page or a failed fetch; categories with no entry read as not ended.
	 */
	private HashMap<CommonInfo, Boolean> categoryEndReached;
	/**
	 * Child-to-parent links for upward navigation; top-level categories point at rootObject, and
	 * sub-categories point at the category they were loaded under.
	 */
	private HashMap<CommonInfo, CommonInfo> upNavigationRootMap;
    private CommonInfo[] vodCategories;

	public static void instantiate(SessionDataManager sessionDataManager, ItvFusionApp itvFusionApp) throws InstantiationException {
		
		// The check runs before construction, so the constructor's ItvEdgeManager calls never run
		// on the main looper's thread.
		if(Looper.myLooper() == Looper.getMainLooper()){
			throw new InstantiationException(VodDataManager.class.getSimpleName() + " must not be instantiated on the main thread");
		}
		
		if(!sessionDataManager.hasVod()){
			throw new InstantiationException("User has no VOD service");
		}
		
		// The new instance is handed to ItvFusionApp rather than returned to the caller.
		ItvFusionApp.onSingletonInstantiated(new VodDataManager());
	}

	protected VodDataManager() throws InstantiationException {
        rootObject = ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.VOD);

        try {
            // The root's children are fetched as one list; on an edge failure the manager is still
            // built, with no root categories.
            vodCategories = new ItvList<CommonInfo>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getAll(rootObject), ItvCommonObject.class).toArray();
        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
            vodCategories = new ItvList<CommonInfo>().toArray();
        }
        categoriesList = new ItvList<CommonInfo>(vodCategories);

		if (rootObject==null) {
			throw new InstantiationException("Could not find VOD root object");
		}

		categoriesDataPlayable = new HashMap<CommonInfo, ItvList<CommonInfo>>();
		categoriesDataSubCategories  = new HashMap<CommonInfo, ItvList<CommonInfo>>();
		categoryEndReached = new HashMap<CommonInfo, Boolean>();
		upNavigationRootMap = new HashMap<CommonInfo, CommonInfo>();
		
		// Mapping each top-level category to rootObject is what makes isRootCategory true for it.
		for(int i = 0; i < vodCategories.length; i++) {
			upNavigationRootMap.put(vodCategories[i], rootObject);
		}
		
		ItvFusionApp.getInstance(SessionDataManager.class).onDataManagerInstantiated(rootObject);
	}
	
	@Override
	public void loadSubCategory(CommonInfo category) throws EdgeCommException, InstantiationException {
		// Runs only on the first call per category; later playable pages come through getNextPage.
		if(!categoriesDataSubCategories.containsKey(category)){
		
			ItvList<CommonInfo> subCategoryArrayElements;
			
			try {
				// A failed fetch marks the category as ended, so paging stops, and the exception
				// still reaches the caller.
				subCategoryArrayElements = new ItvList<CommonInfo>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextPage(category), ItvCommonObject.class);		
			} catch (EdgeCommException e) {		
				ItvLog.e(TAG, e.toString());
				categoryEndReached.put(category, true);
				throw e;
			}
			
			boolean fullPageOfCategories = false;
			fullPageOfCategories =  getSubCategoriesFromList(category, subCategoryArrayElements);
			// A page that is entirely categories may be followed by more categories, so fetching
			// continues. With a page size of 20: a first page of 20 categories fetches again, then
			// a page of 5 categories and 10 playables stops the loop.
			while(fullPageOfCategories) {
				try {
					subCategoryArrayElements = new ItvList<CommonInfo>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextPage(category), ItvCommonObject.class);
				} catch (EdgeCommException e) {
					ItvLog.e(TAG, e.toString());
					categoryEndReached.put(category, true);
					throw e;
				}
				fullPageOfCategories = getSubCategoriesFromList(category, subCategoryArrayElements); 
			}
			
			// The end flag comes from the last page only: 15 items against a page size of 20 sets
			// it true, and a full 20 sets it false.
			if(subCategoryArrayElements.size() < ItvEdgeManager.REQUEST_PAGE_SIZE)
	        	categoryEndReached.put(category, true);
	        else
	        	categoryEndReached.put(category, false);
		}	
	}
	
	/**
	 * Makes the category top-level for isRootCategory and getRootForCategory.
	 */
	public void setAsRootCategory(CommonInfo category) {
		ItvLog.d(TAG,"Setting root mapping for " + category.getTitle() + " to " + rootObject.getTitle());
		upNavigationRootMap.put(category, rootObject);
	}
	
	public void setParentForCategory(CommonInfo subCategory, CommonInfo rootCategory) {
		ItvLog.d(TAG,"Setting root mapping for " + subCategory.getTitle() + " to " + rootCategory.getTitle());
		upNavigationRootMap.put(subCategory, rootCategory);
	}
	
	public CommonInfo getParentForCategory(CommonInfo category) {
		return upNavigationRootMap.get(category);
	}
	
	/**
	 * Linear scan that returns the first category with an equal URI, or null. It covers only
	 * categories loaded so far.
	 */
	public CommonInfo getCategoryByUri(String uri) {
		CommonInfo result = null;
		Iterator<CommonInfo> it = categoriesList.iterator();
		while(it.hasNext()) {
			CommonInfo info = it.next();
			if(info.getUri().equals(uri)) {
				result = info;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Follows parent links upward until it reaches a category whose parent is rootObject, and
	 * returns that category. For C under B under A under the root, it returns A. A chain that
	 * breaks, or that reaches rootObject itself, gives null.
	 */
	public CommonInfo getRootForCategory(CommonInfo subCategory) {
		CommonInfo result = subCategory;
		while(!isRootCategory(result)) {
			result = getParentForCategory(result);
			if(result == null || result == rootObject) {
				result = null;
				break;
			}
		}
		return result;
	}
	
	@Override
	public boolean isRootCategory(CommonInfo category) {
		// containsKey comes first so getParentForCategory is only called for mapped categories,
		// and the parent is compared with equals.
		if(upNavigationRootMap.containsKey(category) && getParentForCategory(category).equals(rootObject)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Splits one page: the leading run of CATEGORY items becomes sub-categories and the rest
	 * becomes playables. Counting stops at the first non-category, so a category appearing after a
	 * playable in the same page is stored as a playable. Returns true only when the whole page
	 * size was categories.
	 */
	private boolean getSubCategoriesFromList(CommonInfo category, ItvList<CommonInfo> subCategoryArrayElements) {

		int i = 0;

		ItvList<CommonInfo> subCategoriesArray = new ItvList<CommonInfo>();
		// Get the sub category data, first loop to set the sub category list in the represented category
		while (subCategoryArrayElements.size()>i) {
			if(subCategoryArrayElements.get(i).getType()!=ItvObjectType.CATEGORY) break;
			categoriesList.add(subCategoryArrayElements.get(i));
			upNavigationRootMap.put(subCategoryArrayElements.get(i), category);
			subCategoriesArray.add(subCategoryArrayElements.get(i));
			i++;
		}
		
		if(!categoriesDataSubCategories.containsKey(category)) {
			categoriesDataSubCategories.put(category, new ItvList<CommonInfo>());
		}
		// Sub-categories are appended across pages, unlike playables, which are replaced below.
		ItvList<CommonInfo> subCategories = categoriesDataSubCategories.get(category); 
		subCategories.addAll(subCategoriesArray);
		categoriesDataSubCategories.put(category, subCategories);
		
		boolean fullPageOfCategories = true;
		// For example, i = 5 with a page size of 20 stores items 5 onward as the playables and
		// ends the loading loop.
		if (i!=ItvEdgeManager.REQUEST_PAGE_SIZE) { // Not a full page of sub-categories: the rest of the list holds playables
			ItvList<CommonInfo> playables = new ItvList<CommonInfo>(subCategoryArrayElements.subList(i, subCategoryArrayElements.size()));
			ItvLog.d(TAG, "Adding " + playables.size() + " playables to " + category.getTitle());
			categoriesDataPlayable.put(category, playables);
			fullPageOfCategories = false;
		}
		
		return fullPageOfCategories;
	}
	
	@Override
	public ItvList<CommonInfo> getAllSubCategories(CommonInfo rootCategory) {
		return categoriesDataSubCategories.get(rootCategory);
	}
	
	@Override
	public ItvList<CommonInfo> getCategory(CommonInfo category, boolean includeExplicit) {
		ItvList<CommonInfo> returnList = new ItvList<CommonInfo>(); 
		if(categoriesDataSubCategories.containsKey(category)) {
			returnList.addAll(getAllSubCategories(category));
		}
		if(categoriesDataPlayable.containsKey(category)) {
			returnList.addAll(getCategoryPlayables(category, includeExplicit));
		}
		return returnList;
	}
	
	@Override
	public ItvList<CommonInfo> getNextPage(CommonInfo category) throws EdgeCommException, InstantiationException {
		
		ItvList<CommonInfo> nextPage = new ItvList<CommonInfo>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextPage(category), ItvCommonObject.class);
		
		ItvList<CommonInfo> data = categoriesDataPlayable.get(category);
		data.addAll(nextPage);
		
		categoriesDataPlayable.put(category, data);
		
        if(nextPage.size() < ItvEdgeManager.REQUEST_PAGE_SIZE)
        	categoryEndReached.put(category, true);
        else
        	categoryEndReached.put(category, false);
        
        return nextPage;
	}
	
	@Override
	public boolean isEndOfCategoryReached(CommonInfo category) {
		// A category that has never been loaded reports false, so callers keep paging.
		return 	categoryEndReached.containsKey(category) ? categoryEndReached.get(category) : false;
	}
	
	public CommonInfo[] getAllRootCategories() {
		// Returns the internal array itself, which cleanup replaces with an empty one.
		return vodCategories;
	}

	@Override
	public ItvList<CommonInfo> getCategoryPlayables(CommonInfo category, boolean includeExplicit) {
		ItvList<CommonInfo> returnList = new ItvList<CommonInfo>();

		if (includeExplicit)
			returnList.addAll(categoriesDataPlayable.get(category));
		else
			returnList.addAll(categoriesDataPlayable.get(category).getAllNonRestricted());
		
		return returnList;
	}
	
	/**
	 * Parses the edge details into the default class of the asset's type. A bundle also gets its
	 * contents and its first playable. Reflection failures are logged, and the method returns
	 * whatever was assigned so far, which is null if the parse itself failed.
	 */
	private VideoDetails getDetailedAsset(CommonInfo asset) throws EdgeCommException, InstantiationException {
		
		VideoDetails result = null;
		try {
			result = (VideoDetails) ItvJSONParser.parse(asset.getType().getDefaultClass(), ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(asset));
			if (result instanceof VodBundle) {
				((VodBundle)result).setContents(getBundleContents(result));
				((VodBundle)result).setPlayable(ItvJSONParser.parse(ItvVodAssetObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getFirstPlayable(result)));
			}
		} catch (NoSuchMethodException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		return result;
	}

	/**
	 * A bundle's contents are its getAll children, parsed as plain common objects.
	 */
	public ItvList<CommonInfo> getBundleContents(CommonInfo asset) throws EdgeCommException, InstantiationException {
		return new ItvList<CommonInfo>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getAll(asset), ItvCommonObject.class);
	}

	@Override
	public void putThumbnail(CommonInfo category, int width, int height, ImageView view) throws InstantiationException {
		// Uses the category's own default image usage.
		putThumbnail(category, category.getDefaultImageUsage(), width, height, view);
	}
	
	public void putThumbnail(CommonInfo thumbnailObject, ImageUsage imageUsage, int width, int height, ImageView view) throws InstantiationException {
		// A null object or null view silently does nothing.
		if(thumbnailObject!=null && view !=null)
			ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().displayImage(thumbnailObject, imageUsage, width, height, view);	
	}

	/**
	 * Fills a JSON template from the app assets with the item's URI and price, posts it, and on
	 * success returns fresh details through get.
	 */
	public VideoDetails purchase(Context context, Purchasable asset) throws EdgeCommException, InstantiationException {
        CommonInfo itvObject = (CommonInfo) asset;
		JSONObject jsonAsset = null;

		try {
			InputStream is = context.getAssets().open("vod-purchase.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String jsonString = new String(buffer, "UTF-8");

			// An empty URI ends the purchase with null before anything is sent.
			if (itvObject.getUri().equals("")) {
				return null;
			}

			jsonString = jsonString.replace("##contentURI##", itvObject.getUri());
            jsonString = jsonString.replace("##price##", String.valueOf(asset.getPrice()));
            jsonAsset = new JSONObject(jsonString);
		} catch (Exception e) {
			ItvLog.d(TAG, e.toString());
		}

        if (jsonAsset == null) {
            return null;
        }

		String purchaseResponse = ItvFusionApp.getInstance(ItvEdgeManager.class).purchase(jsonAsset, itvObject.getType(),
				asset.getPlayableId(), false, asset.getPrice());
		ItvLog.d(TAG, purchaseResponse);

		JSONObject jsonResponse = null;
		try {
			jsonResponse = new JSONObject(purchaseResponse);
			// An error response still counts as success when its message is "ContentItem already
			// purchased", compared ignoring case; any other error returns null.
			if (jsonResponse.has("errorMessage")) {
				if (!jsonResponse.getJSONObject("errorMessage").getString("message").equalsIgnoreCase("ContentItem already purchased"))
					return null;
			}
		} catch (JSONException e) {
			ItvLog.e(TAG, "Purchasing failed " + e.toString());
			return null;
		}

		// Details are fetched again after purchasing rather than reused from the asset.
		return get(itvObject);
	}
	
	/**
	 * Reflection failures give an empty trailer object rather than null.
	 */
	private ItvTrailerObject getTrailerObject(ItvVodAssetObject asset) throws EdgeCommException, InstantiationException {
		try {
			return ItvJSONParser.parse(ItvTrailerObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getTrailer(asset));
		} catch (NoSuchMethodException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		return new ItvTrailerObject();
	}
	
	public ItvTrailerObject getTrailer(ItvVodAssetObject asset) throws EdgeCommException, InstantiationException {
		// Null is returned only for a null asset.
		return asset != null ? getTrailerObject(asset) : null;
	}

	public ItvRootObject getRoot(){
		return rootObject;
	}

	@Override
	public VideoDetails get(CommonInfo object) throws EdgeCommException, InstantiationException {
		return object != null ? getDetailedAsset(object) : null;
	}

	@Override
	public ItvCommonObject parse(JSONObject jsonObject) throws EdgeCommException, InstantiationException {
		ItvCommonObject result = null;
		try {
			switch(ItvObjectType.valueOf(jsonObject.getString("contentType"))){
			case ASSET:
				result = ItvJSONParser.parse(ItvVodAssetObject.class, jsonObject);
				break;
			case TRAILER:
				result = ItvJSONParser.parse(ItvTrailerObject.class, jsonObject);
				break;
			case BUNDLE:
				result = ItvJSONParser.parse(ItvVodBundleObject.class, jsonObject);
				((VodBundle)result).setContents(getBundleContents(result));
				((ItvVodBundleObject)result).setPlayable(ItvJSONParser.parse(ItvVodAssetObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getFirstPlayable(result)));
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (NoSuchMethodException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.w(TAG, e.toString());
		}
				
		return result;
	}

	@Override
	public void cleanup() {
		rootObject = null;
        vodCategories = new ItvCommonObject[0];
		categoriesDataPlayable.clear();
		categoriesDataSubCategories.clear();
		categoryEndReached.clear();
		upNavigationRootMap.clear();
		categoriesList.clear();
	}
}
