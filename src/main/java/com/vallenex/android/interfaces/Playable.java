/*
 * The playback side of CommonInfo: position, ids, flags and a URL, whose absence DetailsFragment
 * takes to mean a purchasable item is not bought yet.
 */
package com.vallenex.android.interfaces;

/**
 * Content that the player can start.
 */
public interface Playable extends CommonInfo {
	/**
	 * Playback position in seconds.
	 */
	int getPosition();

	void setPosition(int position);

	int getPlayableId();

	boolean isEncrypted();

	/**
	 * False when the content has to go through a transcoder first.
	 */
	boolean isPlayableDirectly();

	boolean hasPlaybackUrl();

	String getPlaybackUrl();

	boolean isAdult();
}
