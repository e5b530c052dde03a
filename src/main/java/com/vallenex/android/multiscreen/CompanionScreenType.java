/*
 * Three playback targets, with no data or behaviour of their own.
 */
package com.vallenex.android.multiscreen;

/**
 * Where playback goes: nowhere, to this screen or to the chosen companion screen.
 */
public enum CompanionScreenType {
	UNAVAILABLE, LOCAL, COMPANION
}
