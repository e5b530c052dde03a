package com.vallenex.android.interfaces;

import android.content.Context;

/**
 * Interface for video objects that are serialized. Numbered items will belong to a season.
 * They will also have an index for their order inside a season
 */
public interface TvEpisode extends NumberedItem, MultipleSources {
    /**
     * Returns the title of this episode
     */
    String getEpisodeTitle();

    /**
     * Returns season/episode string for the current episode
     */
    String getSeasonEpisodeString(Context context, int season, int episode);

    /**
     * Returns the URI of the season that this episode belongs to
     */
    String getSeasonUri();
}
