/*
 * Shared through ItvFusionApp, which registers it at start-up. Producers call addEvent, a flusher
 * takes the whole queue with flush, and onUpdateServerTime sets the offset that later time stamps
 * use. Every method that touches state is synchronized on the instance, so events from several
 * threads queue in the order they arrive.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.Singleton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects analytics events until AnalyticsManager flushes them to the analytics server. Events
 * are kept only once an analytics server is configured, each stamped with the server's time.
 */
public class AnalyticsDataManager implements Singleton {

	private ArrayList<JSONObject> mEvents = new ArrayList<JSONObject>();
	private JSONObject mServerData;
	private long mServerTimeOffset;

	/**
	 * The analytics server's settings from the follow-up; from now on events are kept.
	 */
	public synchronized void setServerData(JSONObject serverData) {
		mServerData = serverData;
	}

	/**
	 * @param serverTime the server's current time, in seconds
	 * @return the server's offset from this device's clock, in seconds
	 */
	public synchronized long onUpdateServerTime(long serverTime) {
		// A server time of 1,000,100 s with the device at 1,000,000 s gives 100, which addEvent
		// then adds to the device time.
		mServerTimeOffset = serverTime - System.currentTimeMillis() / 1000;
		return mServerTimeOffset;
	}

	/**
	 * Queues the event, stamped under "time" with the server time in seconds. Ignored while no
	 * analytics server is configured.
	 */
	public synchronized void addEvent(JSONObject event) {
		if (mServerData == null) {
			return;
		}
		try {
			// Writes into the caller's own object, replacing any earlier "time" value; if the put
			// fails, the event is dropped.
			event.put("time", System.currentTimeMillis() / 1000 + mServerTimeOffset);
		} catch (JSONException e) {
			return;
		}
		mEvents.add(event);
	}

	/**
	 * @return the queued events; the queue starts empty again
	 */
	public synchronized ArrayList<JSONObject> flush() {
		ArrayList<JSONObject> events = mEvents;
		// The queue is swapped rather than copied, so the caller owns the returned list and later
		// events go to the new one.
		mEvents = new ArrayList<JSONObject>();
		return events;
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return getClass();
	}

	@Override
	public synchronized void cleanup() {
		// Only drops queued events. Server data and offset stay, so collection carries on.
		mEvents.clear();
	}
}
