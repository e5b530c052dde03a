/*
 * Shows one item's details page. getContentView draws the parent's title at once and loads the
 * full item in the background through its type's default data manager. show then fills in text,
 * poster and buttons and keeps the item in details, which both button listeners read. A purchase
 * goes through VodDataManager and redraws the page with the item it returns.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

/**
 * Details of one item (asset, bundle, recording, schedule item), loaded from the data manager of
 * its type. A playable item is played through MainActivity, here or on the companion device; an
 * item without a playback URL that can be bought is offered for purchase instead.
 */
public class DetailsFragment extends ItvFragment<CommonInfo> {
	private static final String TAG = DetailsFragment.class.getSimpleName();

	/**
	 * Kept so that the background task and show can find views after getContentView has returned.
	 */
	private View content;
	/**
	 * Null until the load finishes; a successful purchase replaces it.
	 */
	private CommonInfo details;

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.DETAILS;
	}

	@Override
	public View getTitleView(ViewGroup container) {
		return null;
	}

	@Override
	public View getContentView(ViewGroup container) {
		content = LayoutInflater.from(getActivity()).inflate(R.layout.details, container, false);
		((TextView) content.findViewById(R.id.details_title)).setText(getParentObject().getTitle());
		content.findViewById(R.id.details_play).setOnClickListener(playListener);
		content.findViewById(R.id.details_purchase).setOnClickListener(purchaseListener);
		new ParallelTask<CommonInfo, Void, CommonInfo>() {

			@Override
			protected CommonInfo doInBackground(CommonInfo... params) {
				try {
					// Runs off the UI thread; a communication or instantiation failure is logged
					// and turned into null.
					return params[0].getType().getDefaultDataManager().get(params[0]);
				} catch (EdgeCommException | java.lang.InstantiationException e) {
					ItvLog.w(TAG, e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(CommonInfo result) {
				// onPostExecute runs on the UI thread, so views can be changed here.
				if (result == null) {
					((TextView) content.findViewById(R.id.details_description)).setText(R.string.comm_error);
				} else {
					show(result);
				}
			}
		}.exec(getParentObject());
		return content;
	}

	private void show(CommonInfo item) {
		details = item;
		((TextView) content.findViewById(R.id.details_title)).setText(item.isRestricted() ? content.getContext().getString(R.string.restricted) : item.getTitle());
		if (item instanceof VideoDetails) {
			((TextView) content.findViewById(R.id.details_description)).setText(((VideoDetails) item).getDescription());
		}
		// Without a playback URL a purchasable item is not bought yet.
		boolean unpaid = item instanceof Purchasable && !((Playable) item).hasPlaybackUrl();
		// Play shows for playables that are already paid for or not purchasable, and purchase only
		// for unpaid ones, so at most one of the two buttons is visible. The cast above needs
		// every Purchasable shown here to also be a Playable.
		content.findViewById(R.id.details_play).setVisibility(item instanceof Playable && !unpaid ? View.VISIBLE : View.GONE);
		content.findViewById(R.id.details_purchase).setVisibility(unpaid ? View.VISIBLE : View.GONE);
		try {
			// The poster is sized from the list poster dimensions; if the data manager cannot be
			// created, the poster is only left empty.
			item.getType().getDefaultDataManager().putThumbnail(item,
					content.getResources().getDimensionPixelSize(R.dimen.poster_list_width),
					content.getResources().getDimensionPixelSize(R.dimen.poster_list_height),
					(ImageView) content.findViewById(R.id.details_poster));
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	private final View.OnClickListener playListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// details is the loaded item, not the parent object, so the full item is what gets
				// played.
				getMainActivity().startPlaybackOf(details, false, false, -1);
			} catch (FragmentDetachedException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	};

	private final View.OnClickListener purchaseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taken at click time, so the dialog and the toast use the activity in which the
			// button was pressed.
			final Context context = getActivity();
			new ParallelTask<Purchasable, Void, CommonInfo>() {
				private ProgressDialog pd;

				@Override
				protected void onPreExecute() {
					// An indeterminate dialog shown on the UI thread before the background
					// purchase starts.
					pd = ProgressDialog.show(context, null, context.getString(R.string.purchase_dialog_message), true);
				}

				@Override
				protected CommonInfo doInBackground(Purchasable... params) {
					try {
						return ItvFusionApp.getInstance(VodDataManager.class).purchase(context, params[0]);
					} catch (EdgeCommException | java.lang.InstantiationException e) {
						ItvLog.w(TAG, e.toString());
						return null;
					}
				}

				@Override
				protected void onPostExecute(CommonInfo bought) {
					// The dialog is dismissed in both outcomes before the result is shown.
					pd.dismiss();
					if (bought == null) {
						Toast.makeText(context, R.string.purchase_failed, Toast.LENGTH_LONG).show();
					} else {
						// Redraws with the bought item; if that now has a playback URL, the
						// purchase button gives way to play.
						show(bought);
					}
				}
			}.exec((Purchasable) details);
		}
	};
}
