package com.vallenex.android.constants;

/**
 * Outcome of a playback request, reported to the screen that sent it by its value.
 */
public enum PlayStatus {
	OK, STANDBY, PARENTAL, NOT_PURCHASED, RESTRICTED, NO_CONTENT, CANNOT_EXECUTE, REQUEST_REJECTED, TECHNICALLY_UNPLAYABLE,
	UNKNOWN_ERROR;

	/**
	 * The value is the ordinal, e.g. OK is 0 and UNKNOWN_ERROR is 9, so reordering the constants
	 * changes the reported values.
	 */
	public int getValue() {
		return ordinal();
	}
}
