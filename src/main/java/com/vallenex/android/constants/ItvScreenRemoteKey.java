/*
 * Soft remote keys; since the constant name is what gets sent, renaming a constant changes the key
 * the other screen receives.
 */
package com.vallenex.android.constants;

/**
 * The keys a soft remote control sends to a companion screen; the constant name is the key sent.
 */
public enum ItvScreenRemoteKey {
	KEY_0, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7, KEY_8, KEY_9,
	UP, DOWN, LEFT, RIGHT, OK, BACK, MENU, GUIDE, INFO,
	CHANNEL_UP, CHANNEL_DOWN, VOLUME_UP, VOLUME_DOWN, MUTE,
	PLAY_PAUSE, STOP, REWIND, FAST_FORWARD, RECORD, POWER
}
