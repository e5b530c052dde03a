/*
 * A checked exception whose message repeats the unmatched type string, so callers must handle or
 * declare it.
 */
package com.vallenex.android.throwables;

/**
 * Thrown for a multiscreen device type string that no ItvScreenType matches.
 */
public class UnknownScreenTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownScreenTypeException(String typeStr) {
		super("Unknown screen type " + typeStr);
	}
}
