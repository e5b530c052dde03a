/*
 * Implements every AnalyticsEventListener method with an empty body, so any event passed to it is
 * dropped. A subclass overrides only the events it reports and inherits the empty bodies for all
 * the rest.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;

/**
 * A listener that reports nothing: the stand-in until an activity sets its own, and a base for
 * listeners that handle only some events.
 */
public class SimpleAnalyticsEventListener implements AnalyticsEventListener {
	@Override
	public void onLogin() {}

	@Override
	public void onLogout() {}

	@Override
	public void onStartPlayback(Playable playable, CommonInfo details, int playMode) {}

	@Override
	public void onStopPlayback(Playable playable, CommonInfo details, int playMode, boolean completed) {}

	@Override
	public void onTrickplay(Playable playable, CommonInfo details, int playMode, int kind, int value) {}

	@Override
	public void onTabEnter(int tab) {}

	@Override
	public void onTabExit(int tab) {}

	@Override
	public void onSearch(int tab, String query) {}
}
