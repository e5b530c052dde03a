/*
 * Formats one line for the item shown and writes it to whichever of two text views exist: a pane
 * it creates in the given container, and an overlay attached later. The last item passed in is
 * kept, so setDetailsOverlay can replay it into a newly attached overlay without the caller
 * passing it again.
 */
package com.vallenex.android.itvfusion.devices.shared.handlers;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the details of what plays: its title (or "restricted" when the title is withheld) and,
 * for a programme, its start and end, in the screen's details pane and in the player's overlay.
 * Either may be missing. null clears both.
 */
public class DetailsHandler {
	private final Context mContext;
	private final TextView mPane;
	private TextView mOverlay;
	/**
	 * The last item given, null included; it is replayed whenever the overlay changes.
	 */
	private CommonInfo mDisplayed;

	public DetailsHandler(Context context, FrameLayout container) {
		mContext = context;
		if (container != null) {
			mPane = new TextView(context);
			container.addView(mPane);
		} else {
			mPane = null;
		}
	}

	public void displayDetails(CommonInfo details) {
		mDisplayed = details;
		// Both views get this empty text when details is null.
		String text = "";
		if (details != null) {
			text = details.getTitle() != null ? details.getTitle() : mContext.getString(R.string.restricted);
			if (details instanceof TvProgram) {
				// The time format follows the device's 12- or 24-hour setting; start and end are
				// epoch milliseconds, as Date takes them. Example: a programme titled News gives
				// "News  20:00 - 21:00".
				DateFormat time = android.text.format.DateFormat.getTimeFormat(mContext);
				text += "  " + time.format(new Date(((TvProgram) details).getStartDateTime()))
						+ " - " + time.format(new Date(((TvProgram) details).getEndDateTime()));
			}
		}
		if (mPane != null) {
			mPane.setText(text);
		}
		if (mOverlay != null) {
			mOverlay.setText(text);
			// With no item, the pane stays in place with empty text while the overlay is hidden.
			mOverlay.setVisibility(details == null ? View.GONE : View.VISIBLE);
		}
	}

	public CommonInfo getDisplayedDetails() {
		return mDisplayed;
	}

	public void setDetailsOverlay(TextView overlay) {
		mOverlay = overlay;
		// Replays the current item so a new overlay shows it at once. Passing null detaches the
		// overlay and leaves the pane as it is.
		displayDetails(mDisplayed);
	}
}
