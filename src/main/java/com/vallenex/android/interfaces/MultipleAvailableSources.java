/*
 * Lets an object report which playback sources it offers.
 */
package com.vallenex.android.interfaces;

public interface MultipleAvailableSources {
    enum Source { LIVE_TV, CATCHUP_TV, RECORDINGS }

    Source[] getAvailableSources();
}
