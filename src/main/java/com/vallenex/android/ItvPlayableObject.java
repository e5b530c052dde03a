/*
 * Adds playback fields to the common object, read from the same JSON after super(json). Besides
 * the JSON constructor, an object can be made from a URI and a position, or copied from any
 * Playable or TvChannel. Copies take only what Playable exposes. Playability combines the shared
 * static flags with playableDirectly.
 */
package com.vallenex.android;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONObject;

/**
 * An object the player can start.
 */
public class ItvPlayableObject extends ItvCommonObject implements Playable {
	protected String playbackUrl;
	protected boolean encrypted;
	/**
	 * True both by default and when the JSON lacks the key, so only an explicit false needs a
	 * transcoder.
	 */
	protected boolean playableDirectly = true;
	protected int playableId;
	/** Seconds. */
	protected int position;
	protected boolean adult;

	public ItvPlayableObject(JSONObject json) {
		super(json);
		playbackUrl = json.optString("playbackUrl", null);
		encrypted = json.optBoolean("encrypted");
		playableDirectly = json.optBoolean("playableDirectly", true);
		playableId = json.optInt("playableId");
		position = json.optInt("position");
		adult = json.optBoolean("adult");
	}

	/**
	 * Content known only by its URI, to start at the given position in seconds.
	 */
	public ItvPlayableObject(String uri, int position) {
		// Goes through the no-argument base constructor: type stays GENERIC, number -1 and sources
		// null.
		this.uri = uri;
		this.position = position;
	}

	/**
	 * A copy of the given playable, which the copy's setters leave unchanged.
	 */
	public ItvPlayableObject(Playable playable) {
		// Fields that Playable does not expose, such as description, images, rating and sources,
		// keep their defaults.
		uri = playable.getUri();
		type = playable.getType();
		title = playable.getTitle();
		children = playable.getChildren();
		contentId = playable.getContentId();
		thumbnail = playable.getThumbnail();
		markedAsRestricted = playable.isMarkedAsRestricted();
		externalSourceType = playable.getExternalSourceType();
		playbackUrl = playable.getPlaybackUrl();
		encrypted = playable.isEncrypted();
		playableDirectly = playable.isPlayableDirectly();
		playableId = playable.getPlayableId();
		position = playable.getPosition();
		adult = playable.isAdult();
	}

	/**
	 * A copy of the channel to play here from a transcoder's stream, so it plays directly.
	 */
	public ItvPlayableObject(TvChannel channel) {
		this((Playable) channel);
		// Set after the copy has run, so the channel's own flag is ignored.
		playableDirectly = true;
	}

	@Override
	public String getPlaybackUrl() {
		return playbackUrl;
	}

	public void setPlaybackUrl(String playbackUrl) {
		this.playbackUrl = playbackUrl;
	}

	@Override
	public boolean hasPlaybackUrl() {
		// An empty URL counts as none. The getter is used rather than the field, so a subclass
		// overriding getPlaybackUrl decides.
		return getPlaybackUrl() != null && getPlaybackUrl().length() > 0;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncription(boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public boolean isPlayableDirectly() {
		return playableDirectly;
	}

	/**
	 * Playable when playback is enabled and the content plays directly or a transcoder is there.
	 */
	@Override
	public boolean isTechnicallyPlayable() {
		// With playableDirectly false and a transcoder available this gives true, unless playback
		// is disabled for all objects.
		return super.isTechnicallyPlayable() && (playableDirectly || isTranscoderAvailable());
	}

	@Override
	public int getPlayableId() {
		return playableId;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public boolean isAdult() {
		return adult;
	}
}
