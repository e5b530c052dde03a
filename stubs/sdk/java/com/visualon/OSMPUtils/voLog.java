/*
 * A stand-in for the logging class of the commercial player SDK, which cannot be had here. It has
 * only the member the main screens call and writes to Android's log.
 */
package com.visualon.OSMPUtils;

import android.util.Log;

public class voLog {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
