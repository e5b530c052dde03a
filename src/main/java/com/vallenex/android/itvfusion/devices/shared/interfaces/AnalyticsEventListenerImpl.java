/*
 * Each callback calls add with an event name and alternating key/value arguments. add builds the
 * JSON object and queues it on the AnalyticsDataManager instance, logging instead of throwing when
 * JSON fails or the manager isn't available. subObject turns missing details into a null value,
 * which drops that key. No event is kept or retried here.
 */
package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the screens' analytics callbacks into events queued with AnalyticsDataManager, which
 * AnalyticsManager sends. Each event is a JSON object whose "event" names it; playback events
 * carry the playable's id, the analytics id of the details shown (when any) and the play mode.
 */
public class AnalyticsEventListenerImpl implements AnalyticsEventListener {
	private static final String TAG = AnalyticsEventListenerImpl.class.getSimpleName();

	/**
	 * Queues {"event": name, key1: value1, ...}; a null value leaves its key out.
	 */
	private static void add(String name, Object... keysAndValues) {
		try {
			JSONObject event = new JSONObject().put("event", name);
			// keysAndValues must have an even length, with a String at every even index. Example:
			// ("tab", 3) adds "tab": 3.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				event.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			ItvFusionApp.getInstance(AnalyticsDataManager.class).addEvent(event);
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}
	}

	private static String subObject(CommonInfo details) {
		return details != null ? details.getAnalyticsSubObjectId() : null;
	}

	@Override
	public void onLogin() {
		add("login");
	}

	@Override
	public void onLogout() {
		add("logout");
	}

	@Override
	public void onStartPlayback(Playable playable, CommonInfo details, int playMode) {
		// playMode and the other ints are boxed, and JSONObject stores them as numbers; a missing
		// details object drops subObjectId.
		add("playbackStart", "playableId", playable.getPlayableId(), "subObjectId", subObject(details), "playMode", playMode);
	}

	@Override
	public void onStopPlayback(Playable playable, CommonInfo details, int playMode, boolean completed) {
		// completed is stored as a JSON boolean.
		add("playbackStop", "playableId", playable.getPlayableId(), "subObjectId", subObject(details), "playMode", playMode,
				"completed", completed);
	}

	@Override
	public void onTrickplay(Playable playable, CommonInfo details, int playMode, int kind, int value) {
		add("trickplay", "playableId", playable.getPlayableId(), "subObjectId", subObject(details), "playMode", playMode,
				"kind", kind, "value", value);
	}

	@Override
	public void onTabEnter(int tab) {
		add("tabEnter", "tab", tab);
	}

	@Override
	public void onTabExit(int tab) {
		add("tabExit", "tab", tab);
	}

	@Override
	public void onSearch(int tab, String query) {
		add("search", "tab", tab, "query", query);
	}
}
