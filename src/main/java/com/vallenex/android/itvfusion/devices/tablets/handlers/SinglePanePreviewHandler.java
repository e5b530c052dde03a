/*
 * Renders a single-item preview from loaded VideoDetails. showDetails fills the title, a joined
 * facts line and the description, then decides between a Purchase and a Play button. Purchase runs
 * PurchaseTask, whose result is fed back through showDetails on the same container, so a bought
 * item is redrawn with its playback URL. Play dismisses the dialog and asks MainActivity to start
 * playback.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

/**
 * Preview of a single item: its title, a line of facts and its description, with Play for what
 * can play here and is not already playing, and Purchase for a purchasable item that has no
 * playback URL yet.
 */
public class SinglePanePreviewHandler extends AbsPreviewHandler {
	private static final String TAG = SinglePanePreviewHandler.class.getSimpleName();

	/**
	 * Protected, so only subclasses build a root handler from the activity; previews of an item
	 * use the parent constructor.
	 */
	protected SinglePanePreviewHandler(MinervaActivity activity) {
		super(activity);
	}

	public SinglePanePreviewHandler(AbsPreviewHandler parent, CommonInfo item) {
		super(parent, item);
	}

	@Override
	protected void showDetails(final VideoDetails details, final ViewGroup container) {
		((TextView) container.findViewById(R.id.preview_title)).setText(details.getTitle());
		((TextView) container.findViewById(R.id.preview_info)).setText(getInfo(details));
		((TextView) container.findViewById(R.id.preview_description)).setText(details.getDescription());

		TextView play = (TextView) container.findViewById(R.id.preview_play);
		TextView purchase = (TextView) container.findViewById(R.id.preview_purchase);
		// Both buttons are hidden first because PurchaseTask redraws into the same container,
		// where stale buttons would otherwise survive.
		play.setVisibility(View.GONE);
		purchase.setVisibility(View.GONE);
		// The edge tells whether purchases may be offered at all, and free ones separately.
		if (details instanceof Purchasable && !((Playable) details).hasPlaybackUrl()) {
			// Only a purchasable item still lacking a playback URL reaches this branch, so it
			// never also gets Play.
			double price = ((Purchasable) details).getPrice();
			// With purchases off but free ones on, a price of 0 still shows a button: the purchase
			// string, a space and 0.0.
			if (ItvEdgeManager.PURCHASE_ALLOWED || (ItvEdgeManager.FREE_PURCHASE_ALLOWED && price == 0)) {
				purchase.setText(mContext.getString(R.string.purchase) + " " + price);
				purchase.setVisibility(View.VISIBLE);
				purchase.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new PurchaseTask(container).exec((Purchasable) details);
					}
				});
			}
		} else if (isTechnicallyPlayable(details) && !mInfoProvider.isPlaying(details)) {
			// Play needs an item that can play on this device and that the preview snapshot does
			// not mark as already playing.
			play.setVisibility(View.VISIBLE);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play(details);
				}
			});
		}
	}

	/**
	 * Hides the details until the loaded ones are shown.
	 */
	@Override
	protected void clearDetails(ViewGroup container) {
		container.setVisibility(View.INVISIBLE);
	}

	@Override
	protected int getDialogContentLayoutResource() {
		return R.layout.preview_single_pane;
	}

	@Override
	protected FrameLayout.LayoutParams getDialogLayoutParams() {
		// A fixed width from resources; the height follows the content.
		return new FrameLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.preview_single_pane_width),
				FrameLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Closes the preview and plays the item where the main screen plays, from its bookmark.
	 */
	protected void play(CommonInfo item) {
		// Dismissing first closes the dialog before the main screen starts playback.
		dismiss();
		// Items that are not Playable start at 0.
		int position = item instanceof Playable ? ((Playable) item).getPosition() : 0;
		((MainActivity) getActivity()).startPlaybackOf(item, false, false, position);
	}

	private String getInfo(VideoDetails details) {
		StringBuilder info = new StringBuilder();
		// Empty or null parts are skipped and the rest joined by a bar. For example, duration 90
		// min and rating PG, with every other part empty, give 90 min | PG.
		for (String part : new String[] { details.getStartTimeString(), details.getDurationString(), details.getGenre(), details.getYear(), details.getRating() }) {
			if (!TextUtils.isEmpty(part)) {
				if (info.length() > 0) {
					info.append(" | ");
				}
				info.append(part);
			}
		}
		return info.toString();
	}

	/**
	 * Buys the item; the details read back afterwards carry its playback URL. A refused purchase
	 * shows an error and leaves the preview as it was.
	 */
	private class PurchaseTask extends ParallelTask<Purchasable, Void, VideoDetails> {
		private final ViewGroup container;

		private PurchaseTask(ViewGroup container) {
			this.container = container;
		}

		@Override
		protected VideoDetails doInBackground(Purchasable... params) {
			// Stays null when the call fails, which onPostExecute turns into the error message.
			VideoDetails purchased = null;
			try {
				purchased = ItvFusionApp.getInstance(VodDataManager.class).purchase(mContext, params[0]);
			} catch (EdgeCommException | InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			return purchased;
		}

		@Override
		protected void onPostExecute(VideoDetails purchased) {
			if (purchased == null) {
				displayError(R.string.purchase_failed);
			} else {
				// showDetails is virtual, so a two-pane preview also rebuilds its sources pane
				// here.
				showDetails(purchased, container);
			}
		}
	}
}
