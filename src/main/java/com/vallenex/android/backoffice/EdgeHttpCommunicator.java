/*
 * Holds one process-wide EdgeCommunicator in a static field. initialize stores the certificate
 * resource, and each constructor call builds a new EdgeURLCommunicator from it and replaces the
 * one held.
 */
package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.interfaces.EdgeCommunicator;

/**
 * The entry points {@link EdgeCommunicator.Builder} uses. The HTTP work is done by
 * {@link EdgeURLCommunicator}: constructing this class sets one up with the certificate given to
 * {@link #initialize(Context, int)} and makes it the communicator handed out.
 */
public class EdgeHttpCommunicator {
	private static int certificateRes;
	private static EdgeCommunicator communicator;

	public static void initialize(Context context, int certRes) {
		certificateRes = certRes;
	}

	/**
	 * initialize must run first; otherwise certificateRes is still 0 when it is passed on.
	 */
	public EdgeHttpCommunicator(Context context) {
		communicator = EdgeURLCommunicator.instantiate(context, certificateRes);
	}

	/**
	 * Null until an EdgeHttpCommunicator has been constructed.
	 */
	public static EdgeCommunicator getInstance() {
		return communicator;
	}

	/**
	 * The same communicator: it keeps no state per request, and a second one would reset the
	 * session's cookies.
	 */
	public static EdgeCommunicator getNewInstance() {
		return communicator;
	}
}
