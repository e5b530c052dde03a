/*
 * Builds the soft remote in code: one button per Keys constant, in declaration order, laid out
 * three columns wide.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * A soft remote: one button per key, three to a row, each reporting its key to the listener.
 */
public class RemoteControlLayout extends GridLayout {

	public interface RCListener {
		/**
		 * Declaration order is grid order, so each line of three constants forms one row; moving a
		 * constant moves its button.
		 */
		enum Keys {
			POWER, MUTE, MENU,
			VOLUME_UP, UP, CHANNEL_UP,
			LEFT, OK, RIGHT,
			VOLUME_DOWN, DOWN, CHANNEL_DOWN,
			BACK, GUIDE, INFO,
			REWIND, PLAY_PAUSE, FAST_FORWARD,
			KEY_1, KEY_2, KEY_3,
			KEY_4, KEY_5, KEY_6,
			KEY_7, KEY_8, KEY_9,
			STOP, KEY_0, RECORD
		}

		void onRCKeyPressed(Keys key);
	}

	private RCListener mListener;

	public RemoteControlLayout(Context context) {
		this(context, null);
	}

	public RemoteControlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColumnCount(3);
		for (final RCListener.Keys key : RCListener.Keys.values()) {
			Button button = new Button(context);
			// Labels drop the KEY_ prefix and turn underscores into spaces: KEY_5 shows 5, and
			// PLAY_PAUSE shows PLAY PAUSE.
			button.setText(key.name().replace("KEY_", "").replace('_', ' '));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Presses made before a listener is set are dropped.
					if (mListener != null) {
						mListener.onRCKeyPressed(key);
					}
				}
			});
			addView(button);
		}
	}

	public void setRCLister(RCListener listener) {
		mListener = listener;
	}
}
