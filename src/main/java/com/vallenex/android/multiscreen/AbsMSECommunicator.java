/*
 * Base class for the communicators that carry JSON commands between screens. Subclasses send
 * through sendCommandDelayed and report what arrives to the single static listener.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.Singleton;

/**
 * A way to reach other screens. Every command received is handed to {@link #mListener}.
 */
public abstract class AbsMSECommunicator implements Singleton {

	/**
	 * Set by StbManager.start; static, as the read threads reach it without an instance.
	 */
	protected static OnCommandReceivedListener mListener;

	/**
	 * Sends the command to the recipient.
	 */
	public abstract void sendCommandDelayed(ItvScreenDevice recipient, String command, boolean waitForResponse, int delay);

	@Override
	public Class<? extends Singleton> hashClass() {
		// Returns the runtime subclass, not AbsMSECommunicator, as the singleton's class.
		return getClass();
	}
}
