package com.vallenex.android.interfaces;

import com.vallenex.android.ParentalControlManager;

/**
 * Interface for objects that have Live TV channel assets
 */
public interface TvChannel extends Playable {
    /**
     * Returns the id of this channel
     */
    int getChannelId();

    /**
     * Returns the channel number of this channel for displaying on the user interface
     */
    String getChannelNumber();

    /**
     * Returns the call sign associated with this channel
     */
    String getCallSign();

    /**
     * Returns the title of this channel.
     */
    @Override
    String getTitle();

    /**
     * Returns whether catchup is enabled for this channel
     * @return true if available
     */
    boolean isCatchupEnabled();

    /**
     * Returns whether NDVR is enabled for this channel
     */
    boolean isNDVREnabled();

    /**
     * Returns the rating data for this channel.
     */
    @Override
    ParentalControlManager.AssetParentalData getRatingData();
}
