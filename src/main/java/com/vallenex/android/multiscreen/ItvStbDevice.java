/*
 * Adds REMOTE to PUSH and PULL. After the base constructor runs, it replaces the TRANSCODING value
 * with a Transcode allowing one stream.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.multiscreen.capabilities.Transcode;

/**
 * A set-top box: takes pushes, gives its content to a pull, takes remote keys and transcodes one
 * stream for the other screens.
 */
public class ItvStbDevice extends ItvScreenDevice {
	public ItvStbDevice() {
		super(R.drawable.ic_action_stb, ItvScreenCapability.PUSH, ItvScreenCapability.PULL, ItvScreenCapability.REMOTE);
		capabilities.put(ItvScreenCapability.TRANSCODING, new Transcode(1));
	}
}
