/*
 * A trailer playable, either parsed from JSON or, through the no-argument constructor, built from
 * a null string and 0 as the empty trailer.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvPlayableObject;

import org.json.JSONObject;

/**
 * The trailer of an asset; an empty one (no playback URL) stands for a trailer that could not be
 * read.
 */
public class ItvTrailerObject extends ItvPlayableObject {
	public ItvTrailerObject() {
		super((String) null, 0);
	}

	public ItvTrailerObject(JSONObject json) {
		super(json);
	}
}
