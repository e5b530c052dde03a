/*
 * Parses the recording server's JSON text into model objects.
 */
package com.vallenex.android.remotescheduler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds recording-server objects from its JSON answers.
 */
public class RecFactory {

	/**
	 * Reads the login answer {"user":{"username":U,"accountId":A}}; a body without a user throws.
	 */
	public static RSUser createRSUser(String json) throws JSONException {
		// A missing username throws JSONException, while a missing accountId falls back to null.
		final JSONObject user = new JSONObject(json).getJSONObject("user");
		return new RSUser(user.getString("username"), user.optString("accountId", null));
	}
}
