/*
 * Translates soft-remote keys to companion key commands purely by constant name.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;

/**
 * Maps a soft-remote key to the key command sent to the companion screen, by name. Keys the
 * companion has no command for give null.
 */
public class RCMapper {
	public static ItvScreenRemoteKey getKeyFor(RemoteControlLayout.RCListener.Keys key) {
		try {
			// For example, KEY_5 maps only if ItvScreenRemoteKey has a KEY_5 constant; otherwise
			// valueOf throws and the result is null.
			return ItvScreenRemoteKey.valueOf(key.name());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
