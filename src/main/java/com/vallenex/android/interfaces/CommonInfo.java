package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;

/**
 * Common interface for all Itv objects.
 */
public interface CommonInfo extends ParentalyRestricted, Parcelable {

    /**
     * Gets the URI of the object.
     */
    String getUri();

    /**
     * Gets the type of the object.
     */
    @Override
    ItvObjectType getType();

    /**
     * Gets the title of the item, e.g. channel call sign, VOD item title, etc.
     */
    String getTitle();

    /**
     * Gets the thumbnail of the object.
     */
    String getThumbnail();

    /**
     * Returns the default asset image.
     */
    ItvCommonObject.Image getImage();

    /**
     * Gets the children of the object.
     */
    String getChildren();

    /**
     * Returns the content id of the asset.
     */
    String getContentId();

    /**
     * Checks whether the object is marked as restricted.
     * @return true if restricted.
     */
    boolean isMarkedAsRestricted();

    /**
     * Checks whether the object can technically be played.
     */
    boolean isTechnicallyPlayable();

    /**
     * Checks whether playback is disabled for the object.
     */
    boolean isPlaybackDisabled();

    /**
     * Check if there is a transcoder for playback.
     */
    boolean isTranscoderAvailable();

    /**
     * Gets the sub object id used for analytics.
     */
    String getAnalyticsSubObjectId();

    /**
     * Checks if decryption is disabled for the content.
     */
    boolean isDecryptionDisabled();

    /**
     * Gets the type of the external source.
     */
    ExternalSourceType getExternalSourceType();

    /**
     * Sets the URI of the object.
     */
    void setUri(String uri);

    /**
     * Checks if an image of the required usage is available.
     */
    boolean hasImage(ImageUsage usage);

    /**
     * Gets an image by image usage.
     */
    ItvCommonObject.Image getImage(ImageUsage usage);

    /**
     * Gets the default image usage.
     */
    ImageUsage getDefaultImageUsage();

    /**
     * Checks if the default image is present.
     */
    boolean hasDefaultImage();
}
