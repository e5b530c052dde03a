package com.vallenex.android.interfaces;

import com.vallenex.android.ParentalControlManager;

/**
 * Interface for objects that give extra video details info. Implements and extends base methods.
 */
public interface VideoDetails extends CommonInfo, Credits, Genre {
    /**
     * Redeclared from an extended interface; the same holds for getDirector and getGenre below.
     */
    @Override
    String getCast();

    @Override
    String getDirector();

    @Override
    String getGenre();

    /**
     * Returns the video description.
     * @return The description of this object.
     */
    String getDescription();

    /**
     * Declared with the same signature in TvProgram, so one implementation serves both interfaces.
     */
    String getEpisodeTitle();

    /**
     * Returns the year this video was made.
     */
    String getYear();

    /**
     * Returns the official rating of this video.
     */
    String getRating();

    /**
     * Returns rating object.
     */
    @Override
    ParentalControlManager.AssetParentalData getRatingData();

    /**
     * Returns duration of this program.
     */
    int getDuration();

    /**
     * Returns duration of this program formatted as string.
     */
    String getDurationString();

    /**
     * Returns the start time of this program formatted as string.
     */
    String getStartTimeString();

    /**
     * Returns the start date and time of this asset.
     */
    long getStartDateTime();

    /**
     * Checks if this asset has an associated trailer
     */
    boolean hasTrailer();

    /**
     * Returns the trailer for this asset
     */
    String getTrailer();

    /**
     * Returns whether this program is in high definition.
     * @return true if program is HD.
     */
    boolean isHD();

    /**
     * Returns whether this program has closed captions.
     */
    boolean isCC();

    /**
     * Returns the Facebook id of this asset
     */
    int getFacebookId();
}
