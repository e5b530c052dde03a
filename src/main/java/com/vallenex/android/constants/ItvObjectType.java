/*
 * Defines the kinds of content objects the app handles and maps each kind to the classes and data
 * managers used to work with it. Each constant carries a browseClass, and the mappings below give
 * a data manager and a default object class. valueOfOpt turns a server or stored name into a
 * constant without throwing. getDefaultDataManager and getDefaultClass are plain switches that
 * return null for any constant they do not list, so callers must check for null.
 */
package com.vallenex.android.constants;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieItemObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowItemObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodBundleObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

public enum ItvObjectType {
    GENERIC, VOD, LIVE_TV,
    RECORDING,
    TV_SCHEDULE(ItvProgramObject.class),
    SEASON(ItvTvSeasonItemObject.class),
    EPISODE(ItvTvEpisodeItemObject.class),
    MOVIE(ItvTvMovieItemObject.class),
    SHOW(ItvTvShowItemObject.class),
    TV_CHANNEL(ItvChannelObject.class),
    ASSET, CATEGORY, BUNDLE, TRAILER,
    DVR, FAVORITES, RECOMMENDATION;

    private static final String TAG = ItvObjectType.class.getSimpleName();
    /**
     * Set once per constant. Six constants (TV_SCHEDULE, SEASON, EPISODE, MOVIE, SHOW, TV_CHANNEL)
     * pass their own class, and every other constant gets ItvCommonObject through the no-argument
     * constructor below.
     */
    public final Class<? extends CommonInfo> browseClass;

    ItvObjectType() {
        this(ItvCommonObject.class);
    }

    ItvObjectType(Class<? extends CommonInfo> browseClass) {
        this.browseClass = browseClass;
    }

    /**
     * Matches the exact, case-sensitive constant name, so "MOVIE" gives MOVIE while "Movie" or
     * "vod" is logged at debug level and gives GENERIC. A null name makes Enum.valueOf throw
     * NullPointerException, which this catch does not handle.
     */
    public static ItvObjectType valueOfOpt(String name) {
        ItvObjectType result;

        try {
            result = valueOf(name);
        } catch (IllegalArgumentException e) {
            ItvLog.d(TAG, e.toString());
            result = GENERIC;
        }

        return result;
    }

    /**
     * Returns the shared instance that ItvFusionApp holds for the chosen manager class. GENERIC,
     * VOD, LIVE_TV, DVR and FAVORITES have no case and return null.
     */
    public AbsDataManager getDefaultDataManager() throws InstantiationException {
        AbsDataManager manager = null;

        switch (this) {
            case TV_SCHEDULE:
            case TV_CHANNEL:
                manager = ItvFusionApp.getInstance(EpgDataManager.class);
                break;
            case SHOW:
            case SEASON:
            case MOVIE:
            case EPISODE:
                manager = ItvFusionApp.getInstance(SearchDataManager.class);
                break;
            case CATEGORY:
            case BUNDLE:
            case ASSET:
            case TRAILER:
                manager = ItvFusionApp.getInstance(VodDataManager.class);
                break;
            case RECORDING:
                manager = ItvFusionApp.getInstance(RecordingsDataManager.class);
                break;
            case RECOMMENDATION:
                manager = ItvFusionApp.getInstance(RecommendationsDataManager.class);
                break;
        }

        return manager;
    }

    /**
     * This differs from browseClass. For example, TV_SCHEDULE browses as ItvProgramObject but
     * defaults to ItvTvAssetObject, and CATEGORY uses the base class. RECORDING and RECOMMENDATION
     * get a manager above but null here, as do GENERIC, VOD, LIVE_TV, DVR and FAVORITES.
     */
    public Class<? extends ItvCommonObject> getDefaultClass() {
        Class<? extends ItvCommonObject> cls = null;

        switch (this) {
            case TV_SCHEDULE:
                cls = ItvTvAssetObject.class;
                break;
            case TV_CHANNEL:
                cls = ItvChannelObject.class;
                break;
            case SHOW:
                cls = ItvTvShowObject.class;
                break;
            case SEASON:
                cls = ItvTvSeasonObject.class;
                break;
            case MOVIE:
                cls = ItvTvMovieObject.class;
                break;
            case EPISODE:
                cls = ItvTvEpisodeObject.class;
                break;
            case CATEGORY:
                cls = ItvCommonObject.class;
                break;
            case BUNDLE:
                cls = ItvVodBundleObject.class;
                break;
            case ASSET:
                cls = ItvVodAssetObject.class;
                break;
            case TRAILER:
                cls = ItvTrailerObject.class;
                break;
        }

        return cls;
    }

}
