/*
 * A checked exception whose message alone records the service, the code and any details; no field
 * keeps them.
 */
package com.vallenex.android.throwables;

/**
 * A failed remote scheduler request: the service called, the HTTP (or own) code and, optionally,
 * what the server reported (for example a recording conflict).
 */
public class RemoteSchedulerException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum Service {
		CREATE_SCHEDULE, REMOVE_SCHEDULE
	}

	public RemoteSchedulerException(Service service, int code) {
		this(service, code, null);
	}

	public RemoteSchedulerException(Service service, int code, Object details) {
		// E.g. REMOVE_SCHEDULE, 404 and null details give "REMOVE_SCHEDULE failed with 404".
		super(service + " failed with " + code + (details != null ? ": " + details : ""));
	}
}
