/*
 * The kinds of page; reordering the constants changes the ordinal-based analytics tab ids.
 */
package com.vallenex.android.itvfusion.devices.shared.constants;

/**
 * Kinds of fragment pages. name() is the fragment tag and ordinal() the analytics tab id.
 */
public enum ItvFragmentType {
	MAIN, LIVE_TV, VOD, SEARCH, RECORDINGS, DETAILS, REMOTE, MULTISCREEN
}
