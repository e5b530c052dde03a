/*
 * Recording and asset states of a program; ItvProgramObject keeps NONE in place of null.
 */
package com.vallenex.android.constants;

/**
 * Recording state of a program. NONE means not scheduled.
 */
public enum Task {
	NONE, SINGLE_RECORDING, SINGLE_RECORDING_DISABLED, SERIES_RECORDING, SERIES_RECORDING_DISABLED, CONFLICTING_RECORDING,
	SINGLE_ASSET, SERIES_ASSET, FAILED_ASSET
}
