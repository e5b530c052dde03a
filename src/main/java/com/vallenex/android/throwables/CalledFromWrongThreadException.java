/*
 * An unchecked exception carrying only a message, so thread checks can throw it without throws
 * clauses.
 */
package com.vallenex.android.throwables;

/**
 * Thrown when a call that must run on (or off) the main thread is made from the other one.
 */
public class CalledFromWrongThreadException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CalledFromWrongThreadException(String message) {
		super(message);
	}
}
