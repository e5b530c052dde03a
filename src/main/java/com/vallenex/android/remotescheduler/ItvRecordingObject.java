/*
 * Builds a recording from one server JSON entry on top of the TV asset parsing. It then overrides
 * the type and the external source, and takes the server id and bookmark.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

/**
 * A recorded TV asset on the network DVR, read from an entry of the recording server's
 * recordings.recording list. Its server "id" is its playable id and its bookmark
 * ("lastPlaybackPosition", seconds) is its position, so playback resumes there.
 */
public class ItvRecordingObject extends ItvTvAssetObject {

	public ItvRecordingObject(JSONObject json) {
		super(json);
		type = ItvObjectType.RECORDING;
		// Resolved through RecordingsDataManager when played or handed to another screen.
		externalSourceType = ExternalSourceType.NETWORK_RECORDING;
		// optInt gives 0 when a field is missing or not a number, so a recording without a
		// bookmark starts at position 0.
		playableId = json.optInt("id");
		position = json.optInt("lastPlaybackPosition");
	}
}
