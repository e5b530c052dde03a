/*
 * An immutable count of streams that can be transcoded at once, stored as the TRANSCODING value in
 * a device's capability map.
 */
package com.vallenex.android.multiscreen.capabilities;

/**
 * The transcoding a screen offers to the others.
 */
public class Transcode {
	private final int availableStreams;

	public Transcode(int availableStreams) {
		this.availableStreams = availableStreams;
	}

	/**
	 * @return how many streams the screen can transcode at once
	 */
	public int getAvailableStreams() {
		return availableStreams;
	}
}
