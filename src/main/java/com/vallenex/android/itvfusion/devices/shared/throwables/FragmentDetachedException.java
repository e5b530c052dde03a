/*
 * A checked exception for a fragment asked for its page or activity while detached, so every
 * caller must handle that case.
 */
package com.vallenex.android.itvfusion.devices.shared.throwables;

/**
 * Thrown when a fragment page or its activity is asked for while none is attached.
 */
public class FragmentDetachedException extends Exception {
	private static final long serialVersionUID = 1L;

	public FragmentDetachedException(String message) {
		super(message);
	}
}
