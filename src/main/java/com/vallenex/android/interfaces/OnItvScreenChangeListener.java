/*
 * Callbacks for companion screens found and lost; since they may arrive on any thread, any UI work
 * must be posted to the main thread.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * Told of companion screens appearing, leaving and of a new device list. May be called from any
 * thread.
 */
public interface OnItvScreenChangeListener {
	void itvScreenAdded(ItvScreenDevice device);

	void itvScreenRemoved(ItvScreenDevice device);

	void itvScreenListUpdated(ItvScreenDevice[] devices);
}
