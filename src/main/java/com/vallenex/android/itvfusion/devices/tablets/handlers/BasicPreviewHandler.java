/*
 * The root preview handler, built from the activity alone, with all behaviour inherited from
 * SinglePanePreviewHandler.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import com.vallenex.android.MinervaActivity;

/**
 * The main screen's presenter. It shows no dialog of its own: present opens each preview in a new
 * handler that shares its context.
 */
public class BasicPreviewHandler extends SinglePanePreviewHandler {

	public BasicPreviewHandler(MinervaActivity activity) {
		super(activity);
	}
}
