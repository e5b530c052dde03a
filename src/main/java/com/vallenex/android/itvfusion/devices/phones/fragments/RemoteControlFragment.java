/*
 * Shows a RemoteControlLayout and listens to it. Each pressed key is mapped through RCMapper to a
 * remote key and sent by StbManager to the parent device. A device StbManager can't find is logged
 * at debug level and a missing manager is logged as a warning; nothing is shown to the user.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

/**
 * The soft remote of the companion device: each key pressed is sent to it as a key command.
 */
public class RemoteControlFragment extends ItvFragment<ItvScreenDevice> implements RemoteControlLayout.RCListener {
	private static final String TAG = RemoteControlFragment.class.getSimpleName();

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.REMOTE;
	}

	@Override
	public View getTitleView(ViewGroup container) {
		return null;
	}

	@Override
	public View getContentView(ViewGroup container) {
		RemoteControlLayout remote = new RemoteControlLayout(getActivity());
		remote.setRCLister(this);
		return remote;
	}

	@Override
	public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys pressedKey) {
		ItvScreenRemoteKey key = RCMapper.getKeyFor(pressedKey);
		// Keys with no remote key are dropped.
		if (key != null) {
			try {
				// The target is the device this page was opened for. Each press sends one command,
				// with no queue or retry here.
				StbManager.getInstance().sendKeyCommand(getParentObject(), key);
			} catch (StbManager.DeviceNotFoundException e) {
				ItvLog.d(TAG, e.getDevice() + " not found");
			} catch (java.lang.InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	}
}
