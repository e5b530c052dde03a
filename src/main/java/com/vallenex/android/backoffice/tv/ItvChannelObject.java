/*
 * Parses a live channel on top of the playable fields: numeric id, display number, call sign, and
 * the catch-up and network-recording flags. All of these are fixed at construction and exposed
 * through TvChannel.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONObject;

/**
 * A live TV channel; its children path lists its schedule.
 */
public class ItvChannelObject extends ItvPlayableObject implements TvChannel {
	private final int channelId;
	private final String channelNumber;
	private final String callSign;
	private final boolean catchupEnabled;
	private final boolean ndvrEnabled;

	public ItvChannelObject(JSONObject json) {
		super(json);
		// Missing keys give 0 for the id, null for the strings and false for both flags, so such a
		// channel reads as having neither catch-up nor network recording.
		channelId = json.optInt("channelId");
		channelNumber = json.optString("channelNumber", null);
		callSign = json.optString("callSign", null);
		catchupEnabled = json.optBoolean("catchupEnabled");
		ndvrEnabled = json.optBoolean("ndvrEnabled");
	}

	@Override
	public int getChannelId() {
		return channelId;
	}

	@Override
	public String getChannelNumber() {
		return channelNumber;
	}

	@Override
	public String getCallSign() {
		return callSign;
	}

	@Override
	public boolean isCatchupEnabled() {
		return catchupEnabled;
	}

	@Override
	public boolean isNDVREnabled() {
		return ndvrEnabled;
	}
}
