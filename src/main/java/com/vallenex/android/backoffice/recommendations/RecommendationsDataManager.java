/*
 * Serves recommendation categories to a category browser. There is a fixed root recommendations
 * category built from config JSON, and a per-asset subcategory whose uri is the trimmed
 * recommendations path plus the asset's id. The root object, the one-slot subcategory list and the
 * two loaded recommendation lists are instance state shared by every method. loadSubCategory and
 * loadRecommendations fetch a first page through the edge manager and store it, and the getters
 * then read those stored lists. The subcategory is exposed only after initializeLastSeenAsset or
 * setLastSeenAsset succeeds.
 */
package com.vallenex.android.backoffice.recommendations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.throwables.EdgeCommException;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsDataManager extends AbsDataManager implements LoadableCategory
{
    private static final String TAG = RecommendationsDataManager.class.getSimpleName();

    /**
     * isRootCategory and getCategory test this object by identity, so callers must pass the
     * instance returned by getVodRecommendationsRoot.
     */
    private final ItvCommonObject ROOT_VOD_RECOMMENDATIONS;
    /**
     * Template for recommendation categories; the URI placeholder appears twice, in uri and
     * children, and every replacement fills both.
     */
    private final static String RECO_ROOT =
        "{\"uri\":\"##RECOMENDATIONS_URI##\", " +
          "\"contentType\":\"RECOMMENDATION\"," +
          "\"children\":\"##RECOMENDATIONS_URI##\"," +
          "\"title\":\"##RECOMENDATIONS_TITLE##\", " +
          "\"contentId\":\"-1\"" +
        "}";

    /**
     * Sits in slot 0 of vodRecoSubCategories and is replaced wholesale by createDummyCategory
     * rather than changed in place.
     */
    private ItvRatedObject dummyCategory;
    private ItvList<CommonInfo> vodRecoSubCategories;
    private ItvList<ItvRatedObject> vodRecommendations;
    private String mRecommendationsUri;
    private String categoryTitle;
    private int timeThreshold;
    /**
     * Gates exposure of the subcategory; it stays false until createDummyCategory completes.
     */
    private boolean lastSeenAssetSet = false;
    private ItvList<ItvRatedObject> assetRecommendations;

    protected RecommendationsDataManager(	JSONObject evidonJSON,
                                            String rootRecommendationsName,
                                            String categoryTitle
                                        ) throws InstantiationException
    {
        try
        {
            mRecommendationsUri = evidonJSON.getString("vodRecommendationsPath");
            timeThreshold = evidonJSON.getInt("timeThreshold");
            //remove the last part of the uri, and add it later.
            int lastUriPartIndex = mRecommendationsUri.lastIndexOf("/");
            // Keeps everything up to and including the last slash, e.g. "path/to/list" becomes
            // "path/to/", so an asset id can be appended. With no slash, or a slash only at index
            // 0, the path stays as given.
            if (lastUriPartIndex > 0)
            {
                mRecommendationsUri = mRecommendationsUri.substring(0, lastUriPartIndex +1);
            }

            // The root uses the untrimmed path, and the title is substituted as-is inside the
            // template's own quotes.
            ROOT_VOD_RECOMMENDATIONS = ItvJSONParser.parse(ItvCommonObject.class,
                    new JSONObject( RECO_ROOT.replaceAll(	"##RECOMENDATIONS_URI##",
                            evidonJSON.getString("vodRecommendationsPath"))
                                            .replace(	"##RECOMENDATIONS_TITLE##",
                                                        rootRecommendationsName))
                                                    );
        }
        catch (JSONException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }
        catch (NoSuchMethodException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }
        catch (IllegalAccessException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }
        catch (IllegalArgumentException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }
        catch (InvocationTargetException e)
        {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }

        vodRecoSubCategories = new ItvList<>();

        this.categoryTitle = categoryTitle;
        // Placeholder so that index 0 exists for the set call in createDummyCategory; it stays
        // hidden while lastSeenAssetSet is false.
        dummyCategory = new ItvRatedObject(ItvObjectType.RECOMMENDATION);

        vodRecoSubCategories.add(dummyCategory);
    }

    private void createDummyCategory(String title, int id) throws JSONException
    {
        try {
            // The placeholder is replaced together with its quotes by a JSON-quoted title, so a
            // title containing quotes still parses. For example, categoryTitle "More like" and
            // title "X" give "More like X", and id 42 gives the uri mRecommendationsUri followed
            // by 42.
            JSONObject dummyCategoryJson = new JSONObject( RECO_ROOT.replaceAll(	"##RECOMENDATIONS_URI##",
                                                                                    mRecommendationsUri +
                                                                                            id)
                                                                     .replace(	"\"##RECOMENDATIONS_TITLE##\"",
                                                                                JSONObject.quote(categoryTitle + " " + title)));
            dummyCategory = ItvJSONParser.parse(ItvRatedObject.class,dummyCategoryJson);

        } catch (NoSuchMethodException e) {
            // Reflection failures from the parser are rewrapped as JSONException, so callers
            // handle a single exception type.
            throw new JSONException(e.toString());
        } catch (InstantiationException e) {
            throw new JSONException(e.toString());
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.toString());
        } catch (InvocationTargetException e)
        {
            throw new JSONException(e.toString());
        }
        // Reached only when parsing succeeded, so a failed call leaves both the previous
        // subcategory and the flag unchanged.
        vodRecoSubCategories.set(0, dummyCategory);
        lastSeenAssetSet = true;
    }

    public void initializeLastSeenAsset(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastSeenAssetTitle = prefs.getString("LAST_SEEN_ASSET_TITLE", null);
        // The value -1 marks a missing id; both keys must be present for the subcategory to be
        // restored.
        int lastSeenAssetId = prefs.getInt("LAST_SEEN_ASSET_ID", -1);

		if( (lastSeenAssetTitle!=null) && (lastSeenAssetId!=-1) )
		{
			try {
				// Parse errors are dropped here, leaving the subcategory hidden or as it was
				// before.
				createDummyCategory(lastSeenAssetTitle, lastSeenAssetId);
			} catch (JSONException e)
			{}
		}
    }

    public void setLastSeenAsset(ItvPlayableObject lastSeenAsset)
    {
		if (lastSeenAsset!=null)
		{
			try {
				// Uses the asset's title and playable id, the same pair that
				// initializeLastSeenAsset reads back from preferences.
				createDummyCategory(lastSeenAsset.getTitle(), lastSeenAsset.getPlayableId());
			} catch (JSONException e)
			{}
		}
    }

    public static void instantiate( JSONObject evidonJSON,
                                    String rootRecommendationsName,
                                    String categoryTitle,
                                    ItvFusionApp app
                                  ) throws InstantiationException
    {
        // Unlike PromoDataManager, no static reference is kept; the new instance is handed only to
        // the app's singleton registry.
        ItvFusionApp.onSingletonInstantiated(new RecommendationsDataManager(evidonJSON,
                                                                            rootRecommendationsName,
                                                                            categoryTitle));
    }

    public ItvCommonObject getVodRecommendationsRoot()
    {
        return ROOT_VOD_RECOMMENDATIONS;
    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo assetInfo) throws EdgeCommException
    {
        return null;
    }

    @Override
    public <T extends ItvCommonObject> T parse(JSONObject jsonObject) throws EdgeCommException
    {
        return null;
    }

    @Override
    public void putThumbnail(CommonInfo commonInfo, int width, int height, ImageView imageView) throws InstantiationException
    {

    }

    @Override
    public ItvList<CommonInfo> getNextPage(CommonInfo itvCommonObject)
    {
        // Always empty, because recommendations are fetched as a single page.
        return new ItvList<>();
    }

    @Override
    public void cleanup()
    {

    }

    @Override
    public void loadSubCategory(CommonInfo category) throws EdgeCommException
    {
        try {
			// When equals matches the root, its page fills vodRecommendations; the first page of
			// any other category replaces assetRecommendations.
			if( category.equals(ROOT_VOD_RECOMMENDATIONS) )
            {
                vodRecommendations = new ItvList<ItvRatedObject>().parseFromJSONArray(
                        ItvFusionApp.getInstance(ItvEdgeManager.class).getPage(category, 0),
                        ItvRatedObject.class );
            }
            else
            {
                assetRecommendations = new ItvList<ItvRatedObject>().parseFromJSONArray(
                        ItvFusionApp.getInstance(ItvEdgeManager.class).getPage(category, 0),
                        ItvRatedObject.class );
            }
        } catch (InstantiationException e) {
            // Failures from list parsing are wrapped so callers see only EdgeCommException.
            throw new EdgeCommException(e);
        }
    }

    @Override
    public ItvList<CommonInfo> getAllSubCategories(CommonInfo category)
    {
	// Returns the shared list itself, not a copy, and it holds only the one subcategory.
	return lastSeenAssetSet ? vodRecoSubCategories : new ItvList<CommonInfo>();
    }

    @Override
    public ItvList<CommonInfo> getCategory(CommonInfo category,	boolean doFilter)
    {
        ItvList<CommonInfo> categoryAndPlayables = new ItvList<>();

	// Uses reference comparison, so only the exact root object gets the subcategory prepended
	// before its playables.
	if (lastSeenAssetSet && (category==ROOT_VOD_RECOMMENDATIONS))
		categoryAndPlayables.add(dummyCategory);

        categoryAndPlayables.addAll(getCategoryPlayables(category, doFilter));
        return categoryAndPlayables;
    }

    @Override
    public ItvList<ItvRatedObject> getCategoryPlayables(CommonInfo category, boolean filter)
    {
        ItvList<ItvRatedObject> toReturn = new ItvList<>();

        // Reads whatever the last load stored; the matching list must be loaded first by
        // loadSubCategory or loadRecommendations.
        if (category.equals(ROOT_VOD_RECOMMENDATIONS))
        {
            toReturn.addAll(vodRecommendations);
        }
        else
        {
            toReturn.addAll(assetRecommendations);
        }
        return toReturn;
    }

    @Override
    public boolean isEndOfCategoryReached(CommonInfo category)
    {
        // Always true, since only page 0 is ever fetched and nothing further is paged.
        return true;
    }

    @Override
    public boolean isRootCategory(CommonInfo category)
    {
        boolean toReturn = false;
        // Identity, not equals, decides the root, so an equal but distinct object returns false.
        if (category == ROOT_VOD_RECOMMENDATIONS)
        {
            toReturn = true;
        }
        return toReturn;
    }

    public void loadRecommendations(Playable playableObject) throws EdgeCommException
    {
        try
        {
            // Builds a temporary category for this asset, with uri mRecommendationsUri plus its
            // playable id, only to request its first page from the edge manager.
            ItvCommonObject recommendationsRoot = ItvJSONParser.parse(ItvCommonObject.class,
                                                    new JSONObject( RECO_ROOT .replace(	"##RECOMENDATIONS_URI##",
                                                                                        mRecommendationsUri +
                                                                                                playableObject.getPlayableId())
                                                                                .replace(	"\"##RECOMENDATIONS_TITLE##\"",
                                                                                            JSONObject.quote(playableObject.getTitle()))));
            // Overwrites the same list that loadSubCategory fills for non-root categories.
            assetRecommendations = new ItvList<ItvRatedObject>().parseFromJSONArray(
                    ItvFusionApp.getInstance(ItvEdgeManager.class).getPage(recommendationsRoot, 0),
                    ItvRatedObject.class);
        }
        catch (JSONException e)
        {
            throw new EdgeCommException(e);
        }
        catch (InstantiationException e)
        {
            throw new EdgeCommException(e);
        } catch (NoSuchMethodException e) {
            throw new EdgeCommException(e);
        } catch (IllegalAccessException e) {
            throw new EdgeCommException(e);
        } catch (IllegalArgumentException e) {
            throw new EdgeCommException(e);
        } catch (InvocationTargetException e) {
            throw new EdgeCommException(e);
        }
    }

    public ItvList<ItvRatedObject> getRecommendations(Playable playableObject)
    {
        // The argument is not consulted; this returns the list from the most recent asset load, or
        // null if none has run.
        return assetRecommendations;
    }

    /**
     * Read from the config JSON at construction; nothing else in this class uses it.
     */
    public int getTimeThreshold() { return this.timeThreshold; }
}
