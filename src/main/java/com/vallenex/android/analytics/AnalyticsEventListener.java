/*
 * Receives the user actions that analytics reports: login and logout, playback start and stop,
 * trick play, tab entry and exit, and searches. Playback events carry the playable, its details
 * and the play mode.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;

/**
 * Told of the user actions that analytics reports.
 */
public interface AnalyticsEventListener {
	void onLogin();

	void onLogout();

	void onStartPlayback(Playable playable, CommonInfo details, int playMode);

	void onStopPlayback(Playable playable, CommonInfo details, int playMode, boolean completed);

	/**
	 * @param kind 1 fast forward, 2 rewind, 4 pause
	 */
	void onTrickplay(Playable playable, CommonInfo details, int playMode, int kind, int value);

	void onTabEnter(int tab);

	void onTabExit(int tab);

	void onSearch(int tab, String query);
}
