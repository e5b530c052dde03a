package com.vallenex.android.interfaces;

import android.content.Context;

import com.vallenex.android.constants.Task;

/**
 * Interface for objects that have TV schedule items. Implements and extends base methods.
 */

public interface TvProgram extends CommonInfo {
    /**
     * Returns start date and time of this program.
     */
    long getStartDateTime();

    /**
     * Returns end date and time of this program.
     */
    long getEndDateTime();

    /**
     * Returns the duration of this program.
     */
    int getDuration();

    /**
     * Same signature as in VideoDetails, so a class implementing both needs only one method.
     */
    String getEpisodeTitle();

    TvChannel getChannel();

    /**
     * The channel link is settable after the program is created, and getChannelId is declared
     * separately from it.
     */
    void setChannel(TvChannel channel);

    int getChannelId();

    boolean isCC();

    boolean isHD();

    /**
     * The expiry and catch-up checks take the current time from the caller instead of reading a
     * clock, so they can be evaluated for any instant.
     */
    boolean isCatchupEnabled(long currentTime);

    boolean isExpired(long currentTime);

    long getExpiresDateTime();

    @Override
    boolean isRestricted();

    /**
     * Schedules this program for recording with the given task
     */
    void scheduleForRecording(Task scheduledTask);

    /**
     * If this program has been scheduled for recording returns the associated task Otherwise
     * returns null
     */
    Task isScheduled();

    /**
     * If the effective range of this program covers the current time
     */
    boolean isCurrentlyRunning();

    /**
     * Returns whether restart is enabled for the current program.
     */
    boolean isRestartEnabled();

    /**
     * Returns the formatted season/episode string.
     */
    String getSeasonEpisodeString(Context context, int season, int episode);
}
