/*
 * Shows a preview dialog for a content item and fills it with details loaded in the background.
 * present opens a fresh dialog through SinglePanePreviewHandler or TwoPanePreviewHandler, chosen
 * by item type. morph hands the current dialog to a new TwoPanePreviewHandler. Each handler
 * becomes the dismiss listener of the dialog it fills, holds one GetDetailedInfoTask, and cancels
 * that task when the dialog is dismissed.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.FrameLayout;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailedInfoProvider;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

public abstract class AbsPreviewHandler implements DialogInterface.OnDismissListener {
  private static final String TAG = AbsPreviewHandler.class.getSimpleName();
  protected final ContextThemeWrapper mContext;
  protected Dialog previewDialog = null;
  /**
   * Derived values: 60, 3600 (60 * 60) and 86400 (24 * 3600).
   */
  private static final int MIN_DURATION = 60, HR_DURATION = 60 * MIN_DURATION, DAY_DURATION = 24 * HR_DURATION;

  protected AsyncTask<?, ?, ?> task = null;

  protected final static int MINUTE = 0, HOUR = 1, DAY = 2;
  protected CommonInfo mCurrentlyPlaying;
  protected long mPlaybackTime;
  protected DetailedInfoProvider mInfoProvider;

  public AbsPreviewHandler(MinervaActivity activity) {
    mContext = new ContextThemeWrapper(activity, R.style.Minerva_Popup);
  }

  /**
   * Child handlers share the parent's themed context. A null item leaves previewDialog null until
   * showDialog is called, while a non-null item takes over the parent's dialog at once.
   */
  protected AbsPreviewHandler(AbsPreviewHandler parent, CommonInfo item) {
    mContext = parent.mContext;
    if (item != null) {
      setViewToDialog(parent.previewDialog, item);
    }
    // else previewDialog remains null
  }

  protected final MinervaActivity getActivity() {
    return mContext != null ? (MinervaActivity) mContext.getBaseContext() : null;
  }

  protected final AbsPreviewHandler showDialog(CommonInfo item) {
    Dialog d = new Dialog(mContext);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return setViewToDialog(d, item);
  }

  /**
   * The layout resource must be set on the ViewStub before it is inflated. The dialog is shown
   * before the content is inflated and laid out. previewDialog must be set before the task starts,
   * because its onPreExecute runs inside exec and reads previewDialog.
   */
  protected final AbsPreviewHandler setViewToDialog(Dialog dialog, CommonInfo item) {
    mCurrentlyPlaying = ((MainActivity) getActivity()).getCurrentPlayback();
    mPlaybackTime = ((MainActivity) getActivity()).getCurrentPlaybackDateTime();
    mInfoProvider = new DetailedInfoProvider(getActivity(), mCurrentlyPlaying, mPlaybackTime);
    ItvLog.d(TAG, "received playback position " + mPlaybackTime);

    View v = LayoutInflater.from(mContext).inflate(R.layout.preview, null);
    int layoutResId = getDialogContentLayoutResource();
    ((ViewStub) v.findViewById(R.id.preview_content)).setLayoutResource(layoutResId);

    setDisplayedDilaog(dialog);
    dialog.setContentView(v);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    v.setLayoutParams(getDialogLayoutParams());
    ((ViewStub) v.findViewById(R.id.preview_content)).inflate();
    task = new GetDetailedInfoTask().exec(item);
    return this;
  }

  private void setDisplayedDilaog(Dialog dialog) {
    previewDialog = dialog;
    // When a dialog passes to a new handler, that handler replaces the old one as the dialog's
    // dismiss listener.
    previewDialog.setOnDismissListener(this);
  }

  protected boolean stopTaskIfRunning() {
    // Returns true whenever a task reference was held, whether or not it had already finished.
    boolean stopped = false;
    if (task != null) {
      task.cancel(true);
      task = null;
      stopped = true;
    }
    return stopped;
  }

  public final AbsPreviewHandler present(CommonInfo item) throws InstantiationException {
    AbsPreviewHandler instance;
    switch (item.getType()) {
      case ASSET:
      case TV_SCHEDULE:
      case RECORDING:
      case BUNDLE:
        // The new handler is built with a null item so it opens its own dialog through showDialog.
        // This handler is returned unchanged for types it cannot preview.
        instance = new SinglePanePreviewHandler(this, null).showDialog(item);
        break;
      case MOVIE:
      case SEASON:
        instance = new TwoPanePreviewHandler(this, null).showDialog(item);
        break;
      default:
        instance = this;
    }
    return instance;
  }

  public final AbsPreviewHandler morph(CommonInfo item) throws InstantiationException {
    AbsPreviewHandler instance;
    switch (item.getType()) {
      case EPISODE:
      case MOVIE:
      case SEASON:
        // this handler's load would otherwise fill the dialog the new one takes over
        stopTaskIfRunning();
        // The new handler fills this handler's existing dialog rather than opening another.
        instance = new TwoPanePreviewHandler(this, item);
        break;
      default:
        instance = this;
    }
    return instance;
  }

  public final void dismiss() {
    if (previewDialog != null) {
      previewDialog.dismiss();
    }
  }

  protected boolean isTechnicallyPlayable(CommonInfo item) {
    boolean isPlayable;
    CompanionScreenType companionState = ((MainActivity) mContext.getBaseContext()).getCompanionScreenType();
    // A companion screen counts any item as playable, local playback defers to the item, and an
    // unavailable or unknown state counts nothing as playable.
    switch (companionState) {
      case COMPANION:
        isPlayable = true;
        break;
      case LOCAL:
        isPlayable = item.isTechnicallyPlayable();
        break;
      case UNAVAILABLE:
      default:
        isPlayable = false;
    }

    return isPlayable;
  }

  protected void displayError(int resourceId) {
    if (mContext != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setMessage(resourceId);
      builder.setTitle(R.string.error);
      builder.setPositiveButton(R.string.ok, null);
      // The alert can only be closed with its OK button, which has no action of its own.
      builder.setCancelable(false);
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  protected abstract void showDetails(VideoDetails details, ViewGroup container);

  protected abstract void clearDetails(ViewGroup container);

  protected abstract int getDialogContentLayoutResource();
  protected abstract FrameLayout.LayoutParams getDialogLayoutParams();

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Clearing the dialog first makes any load that still finishes skip the view updates in
    // onPostExecute.
    previewDialog = null;
    stopTaskIfRunning();
  }

  protected class GetDetailedInfoTask extends ParallelTask<CommonInfo, Void, VideoDetails> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      clearDetails((ViewGroup) previewDialog.findViewById(R.id.preview_content));
    }

    @Override
    protected VideoDetails doInBackground(CommonInfo... params) {
      CommonInfo item = params[0];
      VideoDetails details = null;
      try {
        // Each item type supplies the data manager that fetches its details. The result is cast to
        // VideoDetails.
        details = (VideoDetails) item.getType().getDefaultDataManager().get(item);
      } catch (InstantiationException | EdgeCommException e) {
        // details stay null, onPostExecute shows the error view
      }

      return details;
    }

    @Override
    protected void onPostExecute(VideoDetails details) {
      // Views are touched only if the task was not cancelled and its dialog is still open.
      // Progress is hidden in both cases; then either the error view or the filled content is
      // shown.
      if (!isCancelled() && previewDialog != null) {
        if (details == null) {
          previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
          previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
          previewDialog.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
        } else {
          previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
          previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
          previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
          showDetails(details, (ViewGroup) previewDialog.findViewById(R.id.preview_content));
        }
      }
    }
  }

}
