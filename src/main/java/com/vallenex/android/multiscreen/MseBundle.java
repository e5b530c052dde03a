/*
 * An immutable holder for one playback request; all its fields are public and final.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * A playback request: what to play from which position (seconds), and the screen and command id
 * it came with (null for a request of this screen).
 */
public class MseBundle {
	public final CommonInfo playback;
	public final int position;
	public final ItvScreenDevice commandSource;
	/**
	 * An Integer rather than an int, so a request of this screen can carry null.
	 */
	public final Integer commandId;

	public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId) {
		this.playback = playback;
		this.position = position;
		this.commandSource = commandSource;
		this.commandId = commandId;
	}
}
