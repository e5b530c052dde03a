/*
 * Main phone screen of the app: it hosts a stack of fragments above a player area, drives one
 * MinervaPlayer, applies parental control to everything it plays, and relays play, push, pull and
 * transcode requests between this phone and other screens through StbManager. Requests from menus,
 * fragments, NFC, remote devices and timers all reach startPlaybackOf. It resolves the item on a
 * background task, then plays it, blocks it, sends it to a companion device or reports a status
 * back. PlayerHandler and the parental scheduler run follow-up work on the main looper: analytics
 * events, auto-tune to a queued item, command results and parental rechecks. State such as
 * currentPlayable, companionDevice, fragmentFullScreen and menuHandle is shared across these
 * paths, and onCreateOptionsMenu must have stored the menu before the parental lock or unlock
 * paths run.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.TimeInterpolator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdate;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MainFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.SearchPhoneFragment;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer.PlayMode;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice.ItvScreenCapability;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.ItvRecordingObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.visualon.OSMPUtils.voLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends MinervaActivity implements NfcAdapter.CreateNdefMessageCallback
{
    private static final String TAG = MainActivity.class.getSimpleName();

    // Parental rechecker message handler
    private Handler parentalControlScheduler = new Handler()
    {

        // Runs when a parental recheck scheduled by startPlaybackOf comes due; msg.obj is the item
        // that was playing. It is replayed locally without force. If it is still allowed and its
        // URI is still current, playback is not restarted and only an analytics stop and start
        // pair is sent. If it is now blocked, the player stops and the parental overlay appears.
        // Example: a permission expiring 5,000 ms after scheduling produces this message after
        // 6,000 ms.
        @Override
        public void handleMessage(Message msg)
        {
            startPlaybackOf((ItvCommonObject) msg.obj, true);
        }

    };
    /**
     * True when the fragment holder fills the space between the two action bars and the player
     * area is hidden; false in the half-screen layout where the holder sits below the player.
     * restoreSize, startPlaybackOf and the search view read it to decide whether to stop the
     * player, go full screen or expand the fragment.
     */
    private boolean fragmentFullScreen;
    private PendingIntent pendingIntent;
    /**
     * Device object for this phone, built in onCreate by createDevice. Companion checks compare by
     * identity (==), so only this exact instance means local playback. onResume and the
     * multiscreen menu set it to null when the session has no playback rights, which makes this
     * phone count as unavailable rather than local.
     */
    private ItvScreenDevice THIS_SCREEN;
    private NfcAdapter mAdapter;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;

    /**
     * Receives the player's lifecycle callbacks once InitCompleteRunnable registers it. The stop,
     * finish and error paths each cancel a start event that is still waiting and queue a stop
     * event on playerHandler, where arg1 0 reports a completed playback and 1 an interrupted one.
     * Finish and stop then queue AUTOTUNE so that a queued next item can start.
     */
    private PlayerListener playerListener = new PlayerListener()
    {

        @Override
        public void onStartPlayback(Playable playback, PlayMode playMode)
        {
            if (playback != null)
            {
                ItvLog.d(TAG, "Listener notified of Start at " + playback.getPosition());
                // Anything other than a live channel (assets, recordings, schedules) is forced to
                // sensor landscape as soon as it starts; channels keep the current orientation so
                // they can play in the half-screen layout.
                if (playback.getType() != ItvObjectType.TV_CHANNEL)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                try
                {
                    // Passes currentPlayable, not the callback argument, so the fragment sees the
                    // item that startPlaybackOf recorded.
                    getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                }
                catch (FragmentDetachedException e)
                {
                    // we have no damn interest into this
                }
            }
        }

        @Override
        public void onError(Playable playable, PlayMode playMode)
        {
            // Locks portrait first; enableOrientation(false) also clears
            // enableOrientationOnPortrait, so the orientation listener cannot turn sensor rotation
            // back on after the error.
            enableOrientation(false);

            if (playable != null)
            {
                // Clearing nextPlayable keeps AUTOTUNE from starting a queued channel after a
                // failure. Removing the waiting start event means a live channel that fails within
                // its 30-second delay is never reported as started.
                playerHandler.nextPlayable = null;
                playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
                playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 1, 0,
                        new AnalyticsBundle(playable, detailsHandler.getDisplayedDetails(), playMode.ordinal())));
                // Stopping the player, resizing and showing the dialog go through runOnUiThread,
                // so they run on the UI thread whatever thread delivered the error.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            ItvFusionApp.getInstance(MinervaPlayer.class).stop();
                            if (playerManager.isFullScreen())
                            {
                                playerManager.restoreSize();
                            }
                        }
                        catch (InstantiationException e)
                        {
                        }
                        AlertDialog error = new AlertDialog.Builder(getContext()).create();
                        error.setTitle(null);
                        error.setMessage(getContext().getResources().getString(R.string.playback_error));
                        error.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                                {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        try
                                        {
                                            // Checked again at click time because the layout may
                                            // have changed while the dialog was open.
                                            if (playerManager.isFullScreen())
                                            {
                                                playerManager.restoreSize();
                                            }
                                        }
                                        catch (InstantiationException e)
                                        {
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        error.show();
                    }
                });
            }
        }

        @Override
        public void onFinish(Playable playable, PlayMode playMode)
        {
            enableOrientation(false);
            if (playable != null)
            {
                // we have a stop event
                playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
                playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 0, 0,
                        new AnalyticsBundle(playable, detailsHandler.getDisplayedDetails(), playMode.ordinal())));
                try
                {
                    if (playerManager != null)
                    {
                        // Resetting both the position and the stored bookmark to 0 makes the
                        // finished item start from the beginning next time instead of resuming at
                        // its end.
                        playable.setPosition(0);
                        playerManager.setBookmark(playable, 0);
                        if (playerManager.isFullScreen())
                        {
                            playerManager.restoreSize();
                        }
                    }
                }
                catch (InstantiationException e)
                {
                }

                // Must be cleared before AUTOTUNE is queued below: the handler starts nextPlayable
                // only while currentPlayable is null.
                currentPlayable = null;

                try
                {
                    // Only assets can become the last-seen recommendation; showRecommendations
                    // also requires a position past its threshold.
                    if (playable.getType() == ItvObjectType.ASSET)
                    {
                        showRecommendations(new ItvPlayableObject(playable));
                    }
                }
                catch (InstantiationException e)
                {
                    ItvLog.d(TAG, e.toString());
                }
                // Example: after a TV_SCHEDULE item finishes, nextPlayable holds its channel, and
                // this message tunes to that channel live.
                playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.AUTOTUNE));
            }
        }

        @Override
        public void onStop(Playable playable, PlayMode playMode, boolean byParentalControl, boolean playbackIsChanging)
        {
            enableOrientation(false);

            if (playable != null)
            {
                // we have a stop event
                playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
                playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 1, 0,
                        new AnalyticsBundle(playable, detailsHandler.getDisplayedDetails(), playMode.ordinal())));
                // A stop caused by parental control keeps currentPlayable, the layout and the
                // details, so the blocked item stays the one later rechecks compare against. Any
                // other stop clears them.
                if (!byParentalControl)
                {
                    currentPlayable = null;
                    // When playbackIsChanging is true, the player is left at its current size.
                    if (!playbackIsChanging)
                    {
                        try
                        {
                            playerManager.restoreSize();
                        }
                        catch (InstantiationException e)
                        {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                    // Moves the fragment back over the whole area between the action bars and
                    // hides the player.
                    setInstantFullscreen();
                    try
                    {
                        getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                    }
                    catch (FragmentDetachedException e)
                    {
                        // we're in the middle of an update
                    }
                    // Clears the details overlay of the stopped item.
                    detailsHandler.displayDetails(null);
                }
                try
                {
                    if (playable.getType() == ItvObjectType.ASSET)
                    {
                        showRecommendations(new ItvPlayableObject(playable));
                    }
                }
                catch (InstantiationException e)
                {
                    ItvLog.d(TAG, e.toString());
                }
                playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.AUTOTUNE));
                // Removes every pending parental recheck, since they all refer to the item that
                // just stopped.
                parentalControlScheduler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onPause(Playable playback, PlayMode playMode)
        {
            if (playback != null)
            {
                ItvLog.d(TAG, "Listener notified of Pause at " + playback.getPosition());
                // 4: pause trickplay event
                getAnalyticsListener().onTrickplay(playback, detailsHandler.getDisplayedDetails(), playMode.ordinal(),
                        4, playback.getPosition());
            }
        }

        @Override
        public void onSeek(Playable playback, PlayMode playMode, boolean forward, int secondsToSeek)
        {
            if (playback != null)
            {
                ItvLog.d(TAG, "Listener notified of Seek at " + playback.getPosition());
                try
                {
                    getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                }
                catch (FragmentDetachedException e)
                {
                    // we don't really have to know
                }
                // 1: fast forward, 2: rewind trickplay event
                getAnalyticsListener().onTrickplay(playback, detailsHandler.getDisplayedDetails(), playMode.ordinal(),
                        forward ? 1 : 2, secondsToSeek);
            }
        }

        @Override
        public void onGesture(int gesture)
        {
            try
            {
                // Channel zapping by gesture applies only in full-screen playback of a live
                // channel; in any other state the gesture is ignored.
                if (playerManager.isFullScreen() && currentPlayable != null
                        && currentPlayable.getType() == ItvObjectType.TV_CHANNEL)
                {
                    int currentChannel = getInstance(EpgDataManager.class).findChannel((ItvChannelObject) currentPlayable);

                    switch (gesture)
                    {
                    // FOCUS_UP moves to the next playable channel and FOCUS_DOWN to the previous
                    // one, each going through tuneToChannel for a parental check first.
                    case View.FOCUS_UP:
                        tuneToChannel(getInstance(EpgDataManager.class).getNextPlayableChannel(currentChannel, true));
                        break;
                    case View.FOCUS_DOWN:
                        tuneToChannel(getInstance(EpgDataManager.class).getPrevPlayableChannel(currentChannel, true));
                        break;
                    }
                }
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }

        }
    };

    /**
     * Checks the permissions of the channel's current program off the UI thread, then plays the
     * channel locally or asks for the PIN first. Any InstantiationException or EdgeCommException
     * leaves currentProgramAllowed false, so a failed lookup leads to the unlock dialog rather
     * than to playback.
     */
    private void tuneToChannel(final TvChannel tvChannel)
    {
        (new ParallelTask<TvChannel, Void, TvChannel>()
        {

            // Written in doInBackground and read in onPostExecute; the task passes the channel
            // itself through as its result.
            boolean currentProgramAllowed = false;

            @Override
            protected TvChannel doInBackground(TvChannel... params)
            {
                try
                {
                    currentProgramAllowed = getInstance(ParentalControlManager.class).getPermissions(
                            getInstance(EpgDataManager.class).getCurrentProgram(params[0])).isAllowed();
                }
                catch (InstantiationException e)
                {
                }
                catch (EdgeCommException e)
                {
                }
                return params[0];
            }

            @Override
            protected void onPostExecute(final TvChannel channel)
            {
                if (currentProgramAllowed)
                {
                    startPlaybackOf(channel, true);
                }
                else
                {
                    // After a correct unlock the same channel is started locally.
                    showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startPlaybackOf(channel, true);
                        }
                    });
                }
            }

        }).exec(tvChannel);
    }

    /**
     * PlayerManager handed to the player for full-screen control and, in onResume, to StbManager
     * for remote commands. The remote entry points do not play directly: they wrap the request in
     * an MSEBundle and send it through playerHandler, with the command id in arg1 and the position
     * in arg2, so playback starts from the handler's looper.
     */
    private PlayerManager playerManager = new PlayerManager()
    {
        @Override
        public void goFullScreen() throws InstantiationException
        {
            // Fails before touching any view when no player exists, so callers that catch the
            // exception keep the layout unchanged.
            if (!ItvFusionApp.isInstantiated(MinervaPlayer.class))
            {
                throw new InstantiationException("MinervaPlayer is not instantiated");
            }
            // The visibility of main_fragment_holder is what isFullScreen reads: INVISIBLE here
            // means full screen, and restoreSize sets it back to VISIBLE.
            findViewById(R.id.main_fragment_holder).setVisibility(View.INVISIBLE);

            findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_itvscreen_list).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_action_bar).setVisibility(View.GONE);
            findViewById(R.id.main_action_bar_bottom).setVisibility(View.GONE);
            // The player holder's layout params are captured only on the first call, so
            // restoreSize can put the holder back where the layout placed it; capturing on later
            // calls would save the MATCH_PARENT params set below instead.
            if (playerLayoutParams == null)
            {
                playerLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_player_holder).getLayoutParams();
            }
            // While the parental overlay sits inside the player holder, the player is not shown,
            // so the overlay stays visible in full screen.
            if (findViewById(R.id.parental_alert_view) == null)
            {
                ItvFusionApp.getInstance(MinervaPlayer.class).show();
            }
            findViewById(R.id.main_player_holder).setLayoutParams(
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // resetSurface is posted so it runs after the new MATCH_PARENT params have been laid
            // out, and the surface is rebuilt at the full-screen size.
            findViewById(R.id.main_player_holder).post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
                    }
                    catch (InstantiationException e)
                    {
                        // nothing to do here
                    }
                }
            });
            // LOW_PROFILE dims the system bars; isStatusBarHidden compares against this exact
            // flag.
            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            getActionBar().hide();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @Override
        public void restoreSize() throws InstantiationException
        {
            findViewById(R.id.main_fragment_holder).setVisibility(View.VISIBLE);

            findViewById(R.id.main_details).setVisibility(View.VISIBLE);
            findViewById(R.id.main_action_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.main_action_bar_bottom).setVisibility(View.VISIBLE);
            // Restores the params captured by goFullScreen; if goFullScreen never ran, the holder
            // keeps its current params.
            if (playerLayoutParams != null)
            {
                findViewById(R.id.main_player_holder).setLayoutParams(playerLayoutParams);
            }
            // Hides the controller and rebuilds the surface after the holder has been laid out at
            // its restored size.
            findViewById(R.id.main_player_holder).post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ItvFusionApp.getInstance(MinervaPlayer.class).hideController();
                        ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
                    }
                    catch (InstantiationException e)
                    {
                        // nothing to do here
                    }
                }
            });
            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getActionBar().show();
            try
            {
                // The fragment is told its layout again because it was invisible while the player
                // covered the screen.
                getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
            }
            catch (FragmentDetachedException e)
            {

            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // With the fragment in its full-screen layout there is no half-screen player area to
            // return to, so an active player is stopped and hidden; nextPlayable is cleared first
            // so a later AUTOTUNE does not start a queued item. In the half-screen layout the
            // player keeps running and the orientation listener waits for the device to reach
            // portrait before allowing rotation again.
            if (fragmentFullScreen)
            {
                if (ItvFusionApp.getInstance(MinervaPlayer.class).isActive())
                {
                    playerHandler.nextPlayable = null;
                    ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
                }
                ItvFusionApp.getInstance(MinervaPlayer.class).hide();
            }
            else
            {
                orientationListener.enable();
            }
        }

        // Player holder params saved by the first goFullScreen and reused by restoreSize; null
        // until then.
        RelativeLayout.LayoutParams playerLayoutParams = null;
        
        @Override
        public boolean isFullScreen()
        {
            // Full screen is inferred from the fragment holder's visibility alone, so anything
            // else that makes the holder INVISIBLE would also read as full screen.
            return findViewById(R.id.main_fragment_holder).getVisibility() == RelativeLayout.INVISIBLE;
        }

        @Override
        public void showStatusBar()
        {
            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        @Override
        public void hideStatusBar()
        {
            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        @Override
        public boolean isStatusBarHidden()
        {
            // Exact comparison: a visibility value combining LOW_PROFILE with other flags reads as
            // not hidden.
            return findViewById(R.id.main_player_holder).getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        @Override
        public void lockBrightness(boolean locked)
        {
        }

        @Override
        public boolean pushContent(ItvScreenDevice stb, int commandID, String uri, int position, String externalSource)
        {
            // Called when another device pushes content here. The URI and parsed source type
            // become an ItvCommonObject, and the device is kept in the bundle so startPlaybackOf
            // can send the result back under commandID. The request is queued and the method
            // returns false.
            ItvLog.d(TAG, uri);
            ItvLog.d(TAG, position + "");
            ItvCommonObject playable = new ItvCommonObject();
            playable.setUri(uri);
            playable.setExternalSourceType(ExternalSourceType.parse(externalSource));
            MSEBundle bundle = new MSEBundle();
            bundle.playable = playable;
            bundle.device = stb;
            playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.START_PLAYBACK, commandID, position, bundle));
            return false;
        }

        @Override
        public void stopPlayback(int commandId)
        {
            // arg1 carries commandId; the STOP_PLAYBACK case stops whatever is playing.
            playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.STOP_PLAYBACK, commandId, 0));
        }

        @Override
        public Playable pullContent() throws InstantiationException
        {
            // Returns the item the player holds now; createNdefMessage uses it to hand the current
            // item to another phone.
            return ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable();
        }

        @Override
        public void availableContent(ItvScreenDevice stb, int commandID, String uri, String playbackUrl)
                throws InstantiationException
        {
            // Called when a transcoder device reports that converted content is ready. The result
            // is marked TRANSCODED_CONTENT with the playback URL it supplied, and startPlaybackOf
            // maps its URI back to a channel and plays that URL unencrypted. The position is sent
            // as 0.
            ItvLog.d(
                    TAG,
                    "received transcoded content from " + stb.getName() + " uri: " + uri + " url: "
                            + playbackUrl);
            ItvPlayableObject playable = new ItvPlayableObject(uri, 0);
            playable.setUri(uri);
            playable.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
            playable.setPlaybackUrl(playbackUrl);
            MSEBundle bundle = new MSEBundle();
            bundle.playable = playable;
            bundle.device = stb;
            playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.START_PLAYBACK, commandID, 0, bundle));
        }

        @Override
        public void setBookmark(final Playable playable, final int oldPos)
        {
            // Saves the resume position on a background task. Assets and scheduled TV go to
            // ItvEdgeManager, recordings to RecordingsDataManager together with oldPos; any other
            // type returns before the success log. Failures are only logged, so the caller is not
            // told whether the bookmark was stored.
            ItvLog.d(TAG,
                    "Setting bookmark... ID: " + playable.getPlayableId() + " Position: " + playable.getPosition());
            (new ParallelTask<Playable, Void, Void>()
            {

                @Override
                protected Void doInBackground(Playable... params)
                {
                    ItvLog.d(TAG, "setting bookmark of " + params[0].getType().name() + " content type");
                    try
                    {
                        switch (params[0].getType())
                        {
                        case ASSET:
                        case TV_SCHEDULE:
                            getInstance(ItvEdgeManager.class).setBookmark(params[0]);
                            break;
                        case RECORDING:
                            getInstance(RecordingsDataManager.class).setBookmark("Network DVR", params[0], oldPos);
                            break;
                        default:
                            return null;
                        }
                        ItvLog.d(TAG, "Setting bookmark succeded");
                    }
                    catch (Exception e)
                    {
                        ItvLog.w(TAG, "Setting bookmark failed with exception " + e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    // The fragment is told to refresh only when its holder is visible, that is,
                    // not while the player covers the screen.
                    if (findViewById(R.id.main_fragment_holder).getVisibility() == View.VISIBLE)
                    {
                        try
                        {
                            getCurrentFragment().notifyPlayableUpdated();
                        }
                        catch (FragmentDetachedException e)
                        {
                            ItvLog.w(TAG, e.toString());
                        }

                    }
                }
            }).exec(playable);
        }

        @Override
        public void onNotificationReceived(final ItvScreenDevice stb, final int commandId, final PlayStatus status)
        {
            ItvLog.d(TAG, "Notification received from " + (stb != null ? stb.getName() : null) + " result " + status.toString());
            // Maps a command result to a user message and shows it as a toast through
            // playerHandler. OK maps to no message, so success is silent, and a null device or a
            // device without a name shows nothing. When the device is THIS_SCREEN, the placeholder
            // ##STB_NAME## becomes the lower-cased your_device string; otherwise it becomes the
            // device's own name.
            String message = null;
            switch (status)
            {
            case STANDBY: // message to notify the user device is on standby
                message = getString(R.string.push_failed_standby);
                break;

            case PARENTAL: // message to notify the parental has blocked the
                           // playable
                message = getString(R.string.push_failed_parental);
                break;

            case NOT_PURCHASED: // message to notify the tvod has not been
                                // purchased
                message = getString(R.string.push_failed_not_purchased);
                break;

            case RESTRICTED: // message to notify the asset is legally restricted
                message = getString(R.string.push_failed_legal);
                break;

            case NO_CONTENT: // message to notify the Pull request found no
                             // content
                message = getString(R.string.pull_failed_no_content);
                break;

            case CANNOT_EXECUTE: // message to notify the device is busy
                message = getString(R.string.push_failed_device_busy);
                break;

            case REQUEST_REJECTED: // message to notify the device rejects the
                                   // received request
                message = getString(R.string.command_failed_rejected);
                break;
            case TECHNICALLY_UNPLAYABLE:
                message = getString(R.string.push_failed_technically_unplayable);
                break;

            case UNKNOWN_ERROR: // message to notify an unlisted problem that has
                                // occurred
                message = getString(R.string.command_failed_unknown);
                break;
            case OK:
                // no message here, just showing for the sake of completeness
                break;
            }
            if (message != null && stb != null && stb.getName() != null)
            {
                String deviceNane = null;
                if (stb == THIS_SCREEN)
                {
                    deviceNane = getString(R.string.your_device).toLowerCase();
                }
                else
                {
                    deviceNane = stb.getName();
                }
                // Sent as a message so the toast is shown from the handler's looper, whatever
                // thread reported the result.
                playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.NOTIFY_MSE_COMMAND_STATUS,
                        message.replace("##STB_NAME##", deviceNane)));
            }
        }

        @Override
        public boolean isHalfscreenSupported()
        {
            try
            {
                // Half-screen playback is offered only while the live TV fragment is on top and a
                // channel is playing; no attached fragment counts as not supported.
                return getCurrentFragment().getType() == ItvFragmentType.LIVE_TV && currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL;
            }
            catch (FragmentDetachedException e)
            {
                return false;
            }
        }
    };

    /**
     * Screen-list events from StbManager are posted to playerHandler, so menu and fragment updates
     * happen on its looper.
     */
    private OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener()
    {

        @Override
        public void itvScreenAdded(final ItvScreenDevice stb)
        {
            playerHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }

        @Override
        public void itvScreenListUpdated(final ItvScreenDevice[] stbs)
        {
            playerHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onMultiscreenUpdate(stbs);
                }
            });
        }

        @Override
        public void itvScreenRemoved(final ItvScreenDevice stb)
        {
            playerHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Losing the selected companion shows a toast and falls back to THIS_SCREEN;
                    // removal of any other device is ignored here.
                    if (stb.equals(companionDevice))
                    {
                        showCompanionDeviceUnavailable();
                    }
                }
            });
        }
    };

    private void showMseCommandStatus(String message)
    {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the parental overlay from the player holder and reports whether it was there.
     * startPlaybackOf uses the result to force a restart, because the blocked item may still be
     * currentPlayable and would otherwise count as already playing.
     */
    private boolean clearParentalOverlay()
    {
        boolean parentalHasBeenOn = false;
        if (findViewById(R.id.parental_alert_view) != null)
        {
            ((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.parental_alert_view));
            parentalHasBeenOn = true;
        }
        return parentalHasBeenOn;
    }

    /**
     * Pairs an item with the device that asked for it. The device is null for requests made on
     * this phone, and startPlaybackOf reports a status back only when both a device and a command
     * id are present.
     */
    private class MSEBundle
    {
        CommonInfo playable;
        ItvScreenDevice device;
    }

    /**
     * Handler() binds to the looper of the creating thread, and the activity and its fields are
     * constructed on the main thread, so these messages run there. It orders playback requests,
     * analytics events, toasts, auto-tune and pull tokens.
     */
    private class PlayerHandler extends Handler
    {
        /**
         * Codes for msg.what. SEND_START_PLAY_EVENT and SEND_STOP_PLAY_EVENT carry an
         * AnalyticsBundle in obj, START_PLAYBACK an MSEBundle or ItvCommonObject,
         * NOTIFY_MSE_COMMAND_STATUS a String, and PULL_COMMAND_SENT the token in arg1.
         */
        public final int START_PLAYBACK = 0;
        public final int STOP_PLAYBACK = 1;
        public final int SEND_START_PLAY_EVENT = 3;
        public final int SEND_STOP_PLAY_EVENT = 4;
        public final int NOTIFY_MSE_COMMAND_STATUS = 5;
        public final int AUTOTUNE = 6;
        public final int PULL_COMMAND_SENT = 7;

        /**
         * Item that AUTOTUNE starts once nothing is current. It is set to the channel of a
         * TV_SCHEDULE item when that item plays, and cleared at the start of each startPlaybackOf,
         * on errors, on leaving live TV and before restoreSize stops the player.
         */
        private MSEBundle nextPlayable;
        /**
         * Tokens of pull commands this phone has sent. A playback request arriving with one of
         * these ids answers our own pull, so its status is shown here as a toast and the sending
         * device just receives OK.
         */
        private ArrayList<Integer> commandList = new ArrayList<Integer>();

        @Override
        public void handleMessage(Message msg)
        {
            // Defaults to true and is cleared only for stop events whose arg1 is non-zero.
            boolean completed = true;
            switch (msg.what)
            {
            case STOP_PLAYBACK:
                if (ItvFusionApp.isInstantiated(MinervaPlayer.class))
                {
                    try
                    {
                        ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
                        ItvFusionApp.getInstance(MinervaPlayer.class).hide();
                    }
                    catch (InstantiationException e)
                    {
                        // i haven't a clue why this would really happen
                    }
                    currentPlayable = null;
                    try
                    {
                        getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                    }
                    catch (FragmentDetachedException e)
                    {
                        // we are in the middle of an update
                    }
                }
                break;
            case START_PLAYBACK:
                // A bundle comes from another device (pushContent, availableContent) and plays
                // locally, forced, with arg2 as position and arg1 boxed as the command id for
                // status replies. A bare ItvCommonObject is started with startLocally false, so it
                // may go to the companion device, also forced, from arg2.
                if (msg.obj instanceof MSEBundle)
                {
                    startPlaybackOf(((MSEBundle) msg.obj), true, true, msg.arg2, msg.arg1);
                }
                else if (msg.obj instanceof ItvCommonObject)
                {
                    startPlaybackOf(((ItvCommonObject) msg.obj), false, true, msg.arg2);
                }
                break;
            case SEND_START_PLAY_EVENT:
                AnalyticsBundle startBundle = (AnalyticsBundle) msg.obj;
                getAnalyticsListener().onStartPlayback(startBundle.playable, startBundle.subObject,
                        startBundle.playMode);
                break;
            case SEND_STOP_PLAY_EVENT:
                AnalyticsBundle stopBundle = (AnalyticsBundle) msg.obj;
                if (msg.arg1 != 0)
                {
                    completed = false;
                }
                getAnalyticsListener().onStopPlayback(stopBundle.playable, stopBundle.subObject, stopBundle.playMode,
                        completed);
                break;
            case NOTIFY_MSE_COMMAND_STATUS:
                showMseCommandStatus((String) msg.obj);
                break;
            case AUTOTUNE:
                // What was queued to follow plays once nothing else does.
                if (nextPlayable != null && currentPlayable == null)
                {
                    // Starts locally from position 0 with no command id, so no status is sent
                    // anywhere.
                    startPlaybackOf(nextPlayable, true, false, 0, null);
                }
                break;
            case PULL_COMMAND_SENT:
                // Tokens are added here and removed by invalidatePullCommand; msePullCommandSent
                // only sends this message.
                commandList.add(msg.arg1);
                break;
            }
        }

        /**
         * Passing an Integer selects List.remove(Object), which removes the matching token; an int
         * would remove by index instead. It returns true only the first time a given token is
         * answered, so each pull is matched once.
         */
        public boolean invalidatePullCommand(Integer command)
        {
            return commandList.remove(command);
        }
    }

    /**
     * Set by the expand and shrink animator listeners; while true, expandFragment, shrinkFragment
     * and setInstantHalfscreen do nothing, so a second toggle cannot start during an animation.
     */
    private boolean animationRunning = false;

    private PlayerHandler playerHandler = new PlayerHandler();
    /**
     * The object resolved for playback (playbackInfoCarrier), recorded by startPlaybackOf even
     * when parental control blocked it and cleared on stop, finish and STOP_PLAYBACK. Its URI
     * decides whether a new request is the same item.
     */
    private CommonInfo currentPlayable;
    /**
     * The parental and details object that goes with currentPlayable (for a channel, the program
     * airing); null when it could not be resolved. setParentalIconState reads both to decide
     * whether a lock change needs a replay.
     */
    private CommonInfo currentPlayableDetails;
    /**
     * Guards startPlaybackOf against overlapping requests. It is set on entry and cleared once the
     * route is decided, for local playback only in the task's onPostExecute. Requests arriving
     * meanwhile are dropped, though they still clear nextPlayable.
     */
    private boolean startPlaybackLocked = false;

    /**
     * Loads the native ViewRightWebClient library once, when the class is initialized, before any
     * instance exists.
     */
    static
    {
        voLog.v(TAG, "Befor loadLibrary, libViewRightWebClient");
        System.loadLibrary("ViewRightWebClient");
        voLog.v(TAG, "After loadLibrary, libViewRightWebClient");

    }

    /**
     * Created in onCreate and given the player's details overlay once InitCompleteRunnable has
     * built the player.
     */
    private DetailsHandler detailsHandler;

    /**
     * Shown non-cancelable in onCreate and dismissed by InitCompleteRunnable.
     */
    private ProgressDialog pd;
    /**
     * Item to restart on the next resume: saved from the player in onPause, replaced by an NFC
     * handover in onNewIntent, or built from the launching intent's NFC extras.
     */
    private ItvCommonObject resumePlayable;

    /**
     * Pending completion step of Initialize. It is nulled once run, so it runs once, either from
     * onPostExecute or from the next onResume.
     */
    private InitCompleteRunnable initializationComplete;

    // Menu handling
    private Menu menuHandle;
    /**
     * Roots that Search queries; set through setSearchProviders.
     */
    private List<ItvRootObject> searchProviders;
    /**
     * Target for playback that is not forced local. THIS_SCREEN (by identity) means play here and
     * null means no target. It is set in onResume, on device loss and through setCompanionDevice.
     */
    private ItvScreenDevice companionDevice;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Created on the first resume that finds the core managers; enabled by restoreSize and
     * disabled in onPause.
     */
    private DeviceOrientationListener orientationListener;
    /**
     * True while the orientation listener is enabled and nothing has locked orientation since.
     * When the device reaches portrait, the listener turns sensor rotation on only if this is
     * still true.
     */
    private boolean enableOrientationOnPortrait;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The analytics listener is set first because later steps, including Initialize, report
        // through getAnalyticsListener().
        setAnalyticsEventListener(new AnalyticsEventListenerImpl());

        // release() sets this to true so that onDestroy skips manager teardown.
        emergencyRelease = false;
        enableOrientation(false);

        // Without the edge and branding managers there is no session. super.onCreate is still
        // called, as every Activity must, but with an empty Bundle so no saved fragments are
        // restored, and release() then returns to the initializer.
        if (!(isInstantiated(ItvEdgeManager.class) && isInstantiated(BrandingDataManager.class)))
        {
            super.onCreate(new Bundle());
            release();
            return;
        }
        // Built before the menu or the multiscreen code can compare against it.
        THIS_SCREEN = createDevice();

        isInstantiated(RecordingsDataManager.class);

        ItvLog.d(
                TAG,
                getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_width) + ":"
                        + getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_height));

        // Starts in portrait; later orientation changes go through enableOrientation or the
        // setRequestedOrientation override.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);

        resumingFromPause = false;

        getActionBar().setDisplayShowHomeEnabled(false);

        // FLAG_FULLSCREEN hides the status bar for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Recommendations and the analytics worker are started only when the session enables those
        // features.
        if (SessionDataManager.getInstance().hasRecommendations())
        {
            try
            {
                RecommendationsDataManager.instantiate(SessionDataManager.getInstance().getRecommendationsData(),
                        getString(R.string.recommendations_title), getString(R.string.recommendation_for_last_seen),
                        (ItvFusionApp) getApplication());
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }
        }
        if (SessionDataManager.getInstance().hasAnalytics())
        {
            AnalyticsManager.startWorkerThread();
        }

        detailsHandler = new DetailsHandler(this, null);

        // Stays up until InitCompleteRunnable dismisses it.
        pd = ProgressDialog.show(this, "", getApplicationContext().getText(R.string.initializing), false);

        chacheFragmentLayout();

        // getDefaultAdapter returns null on devices without NFC, and every NFC call here and in
        // onResume and onPause checks for that.
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP makes foreground dispatch deliver NFC intents to onNewIntent of
        // this running instance instead of starting a new one.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Setup an intent filter for the app's NDEF MIME type
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        try
        {
            // This MIME type matches the records createNdefMessage writes, so beams from another
            // phone running the app are routed here.
            ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            ItvLog.w(TAG, e.toString());
        }

        intentFiltersArray = new IntentFilter[] { ndef };
        // Foreground dispatch also receives NfcF tags.
        techListsArray = new String[][] { new String[] { NfcF.class.getName() } };
        if (mAdapter != null)
        {
            // With this callback registered, Android Beam asks createNdefMessage for the payload
            // when another device comes into range.
            mAdapter.setNdefPushMessageCallback(this, this);
        }

        // The search view is built before Initialize runs; if SearchDataManager does not exist
        // yet, its stored query cannot be read and only a warning is logged.
        initSearchView();

        // setup an initializer to initialize the app concurrently with other task but wait for them to finish it
        new Initialize().exec();

        // super.onCreate runs last, after the layout, NFC and search view are set up.
        super.onCreate(savedInstanceState);
    }

    /**
     * False until the first onResume completes its setup. After that, each resume also re-locks
     * parental control, resumes recordings, restarts StbManager and replays resumePlayable.
     */
    private boolean resumingFromPause;

    private class InitCompleteRunnable implements Runnable
    {
        /**
         * Set at the end of Initialize's background work; lets onResume run the step if
         * onPostExecute did not.
         */
        private boolean initTaskCompleted = false;

        @Override
        public void run()
        {
            // Dismisses the progress dialog and puts the first fragment in the full-screen layout;
            // the player does not exist yet.
            pd.dismiss();
            fragmentFullScreen = true;

            if (isInstantiated(BrandingDataManager.class))
            {
                try
                {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // The main fragment receives the edge root list and the branding title and is
                    // tagged with ItvFragmentType.MAIN's name.
                    ft.replace(R.id.main_fragment_holder,
                            ItvFragment.newInstance(MainFragment.class, getInstance(ItvEdgeManager.class).getRootList())
                                    .setActionBarTitle(getInstance(BrandingDataManager.class).getTitle()), ItvFragmentType.MAIN.name());
                    ft.commit();
                }
                catch (InstantiationException e)
                {
                    ItvLog.w(TAG, e.toString());
                }
            }
            // The half-screen layout, below the player and above the bottom bar, that the shrink
            // animation applies when it ends; expandFragment only captures the holder's params
            // when this is still null.
            restoreParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            restoreParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
            restoreParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);

            if (SessionDataManager.getInstance().hasPlayback())
            {
            
                try
                {
                    // The player class name comes from the hls_player string resource, and the
                    // class must have a (Context, RelativeLayout) constructor. It is built inside
                    // the player holder and registered as the app-wide MinervaPlayer singleton. A
                    // reflection failure is logged and leaves no player.
                    Class<MinervaPlayer> cls = (Class<MinervaPlayer>) Class.forName(getString(R.string.hls_player));
                    Constructor<MinervaPlayer> cons = cls.getDeclaredConstructor(Context.class, RelativeLayout.class);

                    
                    MinervaPlayer player = cons.newInstance(getContext(), ((RelativeLayout) findViewById(R.id.main_player_holder)));
                    ItvFusionApp.onSingletonInstantiated(MinervaPlayer.class, player);

                    detailsHandler.setDetailsOverlay(ItvFusionApp.getInstance(MinervaPlayer.class).getDetailsOverlay());
                }
                catch (final ClassNotFoundException e)
                {
                    ItvLog.e(TAG, "error creating player: " + e.toString());
                }
                catch (final InstantiationException e)
                {
                    ItvLog.e(TAG, "error creating player: " + e.toString());
                }
                catch (final IllegalAccessException e)
                {
                    ItvLog.e(TAG, "error creating player: " + e.toString());
                }
                catch (final IllegalArgumentException e)
                {
                    ItvLog.e(TAG, "error creating player: " + e.toString());
                }
                catch (final InvocationTargetException e)
                {
                    ItvLog.e(TAG, "error creating player: " + e.toString());
                }
                catch (final NoSuchMethodException e)
                {
                    ItvLog.e(TAG, "error creating player: " + e.toString());
                }
            }

            try
            {
                // Without a player, getInstance throws and this wiring is skipped; otherwise the
                // player gets the full-screen manager and listener and starts paused and hidden.
                ItvFusionApp.getInstance(MinervaPlayer.class).setFullScreenManager(playerManager);
                ItvFusionApp.getInstance(MinervaPlayer.class).setPlayerListener(playerListener);
                ItvFusionApp.getInstance(MinervaPlayer.class).pause();
                ItvFusionApp.getInstance(MinervaPlayer.class).hide();
            }
            catch (InstantiationException e)
            {
                // nothing to do here
            }

            // A launch from an NFC tag carries NFC_URI and NFC_POSITION as strings; the position
            // is parsed as an integer (for example "125" gives 125) and playback starts locally,
            // forced, from there.
            if (getIntent().getStringExtra("NFC_URI") != null)
            {
                resumePlayable = new ItvPlayableObject(getIntent().getStringExtra("NFC_URI"), Integer
                        .valueOf(getIntent().getStringExtra("NFC_POSITION")));
                startPlaybackOf(resumePlayable, true, true, ((Playable) resumePlayable).getPosition());
            }

            if (SessionDataManager.getInstance().hasMultiScreen())
            {
                try
                {
                    // StbManager is instantiated if needed and started with the edgekeystore raw
                    // resource.
                    if (StbManager.getInstance() == null)
                    {
                        StbManager.instantiate((ItvFusionApp) getApplication());
                    }
                    StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
                }
                catch (InstantiationException e)
                {
                }
            }
            // Each completed start-up begins with parental control locked; this needs menuHandle,
            // which onCreateOptionsMenu stores.
            lockParental(menuHandle.findItem(R.id.menu_unlock));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        try
        {
            // Only an active player reacts: landscape makes it full screen, portrait restores it,
            // and resetSurface then matches the surface to the new size.
            if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && ItvFusionApp.getInstance(MinervaPlayer.class).isActive())
            {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    ItvFusionApp.getInstance(MinervaPlayer.class).goFullScreen(true);
                }
                else
                {
                    ItvFusionApp.getInstance(MinervaPlayer.class).goFullScreen(false);
                }

                ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
            }
        }
        catch (InstantiationException e)
        {
            ItvLog.e(TAG, e.toString());
        }
    }

    /**
     * Background start-up of the data managers after login. onPreExecute takes a wake lock and
     * creates the completion step. doInBackground builds the managers in order; each failure is
     * logged and skipped, except that a failure of the edge managers calls release().
     * onPostExecute runs the completion step only when releaseWakeLock returns true.
     */
    private class Initialize extends ParallelTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            initializationComplete = new InitCompleteRunnable();

            ((ItvFusionApp) getApplication()).acquireWakeLock();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                instantiateEdgeDataManagers();
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
                release();
            }

            try
            {
                // Accounts are fetched for the session's MAC address and stored, and the users
                // manager is released right after.
                getInstance(UsersDataManager.class).retrieveAndStoreAccounts(
                        ItvFusionApp.getInstance(SessionDataManager.class).getMacAddress());
                release(UsersDataManager.class);
            }
            catch (InstantiationException e)
            {
                ItvLog.e(TAG, "InstantiationException!");
            }
            

            if (SessionDataManager.getInstance().hasRS())
            {
                try
                {
                    RecordingsDataManager.instantiate((ItvFusionApp) getApplication());
                }
                catch (InstantiationException e)
                {
                    ItvLog.w(TAG, e.toString());
                }
            }

            try
            {
                SearchDataManager.instantiate((ItvFusionApp) getApplication());
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }

            if (SessionDataManager.getInstance().hasAnalytics())
            {
                try
                {
                    AnalyticsManager.instantiate(getContext(), SessionDataManager.getInstance().getAnalyticsData(),
                            R.raw.edgekeystore);
                }
                catch (JSONException e)
                {
                    ItvLog.w(TAG, "Analytics: " + e.toString());
                }
                catch (InstantiationException e)
                {
                    ItvLog.w(TAG, "Analytics: " + e.toString());
                }

            }

            // onLogin is reported even when some managers failed.
            getAnalyticsListener().onLogin();

            // Marking completion here lets onResume run the step if onPostExecute does not.
            initializationComplete.initTaskCompleted = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // If releaseWakeLock returns false, the step stays pending and the next onResume runs
            // it, because initTaskCompleted is already true.
            if (initializationComplete != null && ((ItvFusionApp) getApplication()).releaseWakeLock())
            {
                initializationComplete.run();
                initializationComplete = null;
            }
        }
    }

    public void release()
    {
        // Returns to the start flow when the session's managers are gone. It writes LOGGED_IN "NO"
        // to the preferences file named after Login, sets emergencyRelease so onDestroy leaves the
        // managers alone, and starts the activity for the action built below with LOGGED_IN false
        // before finishing.
        ItvLog.w(TAG, "ItvEdgeManager has died");

        SharedPreferences prefs = getSharedPreferences(com.vallenex.android.itvfusion.devices.phones.Login.class
                .getName(), MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("LOGGED_IN", "NO");
        prefsEditor.commit();

        emergencyRelease = true;

        // The initializer is addressed by an action string made from the package name plus
        // ".Initializer".
        final String CLASSNAME = getPackageName() + ".Initializer";
        ItvLog.d(TAG, CLASSNAME);

        Intent initializer = new Intent(CLASSNAME);
        initializer.putExtra("LOGGED_IN", false);
        startActivity(initializer);
        finish();
        ItvLog.w(TAG, "Emergency release");
    }

    private boolean emergencyRelease;

    @Override
    public void onResume()
    {
        ItvLog.d(TAG, "onResume() called");
        super.onResume();
        // Every resume starts in portrait with sensor rotation off.
        enableOrientation(false);

        // Registers this activity with the data managers; onPause sets it back to null.
        AbsDataManager.setMinervaActivity(this);

        ItvLog.d(TAG, "super.onResume() passed");

        // Runs a completion step that was left pending while the activity was not in front.
        if (initializationComplete != null && initializationComplete.initTaskCompleted)
        {
            initializationComplete.run();
            initializationComplete = null;
        }

        if (isInstantiated(AnalyticsManager.class))
        {
            try
            {
                AnalyticsManager.resume();
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }
        }

        // onPause releases StbManager, so it is recreated here when multiscreen is on.
        if (SessionDataManager.getInstance().hasMultiScreen() && !StbManager.isInstantiated())
        {
            StbManager.instantiate((ItvFusionApp) getApplication());
        }

        // With the core managers present the resume setup continues; otherwise release() returns
        // to the initializer.
        if (isInstantiated(ItvEdgeManager.class) && isInstantiated(BrandingDataManager.class))
        {
            LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));

            if (mAdapter != null)
            {
                // Foreground dispatch is enabled only while resumed; onPause disables it.
                mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
            }

            // Without playback rights this phone cannot be a target, so THIS_SCREEN becomes null
            // and the companion set below becomes null too, which getCompanionScreenType reports
            // as UNAVAILABLE.
            if (!SessionDataManager.getInstance().hasPlayback())
            {
                THIS_SCREEN = null;
            }

            // Each resume resets the target to this phone, dropping any companion chosen before
            // the pause.
            setCompanionDevice(THIS_SCREEN);

            if (SessionDataManager.getInstance().hasMultiScreen())
            {
                try
                {
                    // StbManager forwards remote commands to playerManager and screen-list changes
                    // to itvScreenChangeListener.
                    StbManager.getInstance().setPlayerCommunicator(playerManager);
                    StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
                }
                catch (InstantiationException e)
                {
                    // nothing to do here
                }
            }

            try
            {
                if (isInstantiated(RecommendationsDataManager.class))
                {
                    getInstance(RecommendationsDataManager.class).initializeLastSeenAsset(this);
                }
            }
            catch (InstantiationException e)
            {
                // nothing to do here
            }

            if (resumingFromPause)
            {
                try
                {
                    // A pause re-locks parental control if it had been unlocked.
                    if (!getInstance(ParentalControlManager.class).isLocked())
                    {
                        lockParental(menuHandle.findItem(R.id.menu_unlock));
                    }
                }
                catch (InstantiationException e)
                {
                    ItvLog.e(TAG, e.toString());
                }

                try
                {
                    getInstance(RecordingsDataManager.class).resume();
                }
                catch (InstantiationException e)
                {
                    ItvLog.w(TAG, e.toString());
                }

                if (SessionDataManager.getInstance().hasMultiScreen())
                {
                    try
                    {
                        StbManager.getInstance().start(this, R.raw.edgekeystore);
                    }
                    catch (InstantiationException e)
                    {
                        // nothing to do here
                    }
                }

                if (resumePlayable != null)
                {
                    // Posted so the replay runs after onResume returns; it starts locally, forced,
                    // at the saved position.
                    playerHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startPlaybackOf(resumePlayable, true, true, ((Playable) resumePlayable).getPosition());
                        }
                    });
                }
            }

            // TrackingDataManager is released in onPause and rebuilt here once a player exists,
            // using the player's tracking provider.
            if (!TrackingDataManager.isInstantiated() && ItvFusionApp.isInstantiated(MinervaPlayer.class))
            {
                try
                {
                    TrackingDataManager.instantiate(this, SessionDataManager.getInstance()
                            .getTrackingData(), ItvFusionApp.getInstance(MinervaPlayer.class).getTrackingProvider(),
                            (ItvFusionApp) getApplication());
                }
                catch (InstantiationException e)
                {
                    ItvLog.d(TAG, e.toString());
                }
            }

            // From here on, later resumes take the resumingFromPause branch.
            resumingFromPause = true;

            if (orientationListener == null)
            {
                orientationListener = new DeviceOrientationListener(this);
            }
        }
        else
        {
            release();
            return;
        }
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // A restart without the edge manager means the session is gone, so release() returns to
        // the initializer.
        if (!isInstantiated(ItvEdgeManager.class))
        {
            release();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        ItvLog.d(TAG, intent.toString());
        // Receives beams and tags through foreground dispatch. The message needs at least four
        // records in the layout createNdefMessage writes: local flag, customer id, URI and
        // position. Only a local event for this customer id is accepted; it sets resumePlayable,
        // which the following onResume replays. Android pauses the activity before onNewIntent, so
        // this replaces the item onPause saved.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage))
        {
            return;
        }
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        NdefRecord[] records = msg.getRecords();
        if (records == null || records.length < 4)
        {
            return;
        }
        // Boolean.valueOf accepts "true" in any letter case; any other payload, including "false",
        // ends handling here.
        boolean isLocalEvent = Boolean.valueOf(new String(records[0].getPayload()));
        if (isLocalEvent)
        {
            String customerId = new String(records[1].getPayload());
            if (customerId.equals(SessionDataManager.getInstance().getCustomerId()))
            {
                try
                {
                    // A non-numeric position is logged and leaves resumePlayable unchanged.
                    resumePlayable = new ItvPlayableObject(new String(records[2].getPayload()), Integer
                            .valueOf(new String(records[3].getPayload())));
                }
                catch (NumberFormatException e)
                {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    }

    private ItvScreenDevice createDevice()
    {
        // Describes this phone as a local screen with JSON support and no capabilities. Its name
        // is the your_device string, a line break and StbManager.deviceName, and its identifier is
        // the session's device id. onCreate calls this for THIS_SCREEN, and the multiscreen menu
        // builds a fresh one when playback is off.
        ItvScreenDevice deviceDefinition = new ItvAndroidPhoneDevice()
        {

            @Override
            public boolean supportsJSON()
            {
                return true;
            }

            public ItvScreenCapability[] getCapability()
            {
                return new ItvScreenDevice.ItvScreenCapability[] {};
            }

            @Override
            public boolean isLocal()
            {
                return true;
            }
        };
        deviceDefinition.setName(getString(R.string.your_device) + System.getProperty("line.separator") + StbManager.deviceName);
        deviceDefinition.setIdentifier(SessionDataManager.getInstance().getDeviceId());
        return deviceDefinition;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        // Builds the beam payload that onNewIntent reads: four MIME records (local flag, customer
        // id, URI, position) and an application record for the app package, which makes the
        // receiving Android open this app. If nothing can be pulled from the player, any
        // exception, including from a null playable, produces "false", "NO_CUSTOMER", "NULL" and
        // "0", which the receiver ignores because the flag is false.
        String uri = null;
        String startTime = null;
        String customerId = null;
        boolean isLocalEvent;
        try
        {
            Playable playable = playerManager.pullContent();
            uri = playable.getUri();
            startTime = String.valueOf(playable.getPosition());
            customerId = SessionDataManager.getInstance().getCustomerId();
            isLocalEvent = true;
        }
        catch (Exception e)
        {
            isLocalEvent = false;
            uri = "NULL";
            startTime = "0";
            customerId = "NO_CUSTOMER";
            ItvLog.i(TAG, "No playable for NFC");
        }
        // Record order is part of the format: the receiver reads records[0] to records[3] by
        // index.
        return new NdefMessage(new NdefRecord[] {
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", String.valueOf(isLocalEvent).getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", customerId.getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", uri.getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", startTime.getBytes()), NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices") });
    }

    /**
     * Creates a custom MIME type encapsulated in an NDEF record
     * 
     * @param mimeType
     */
    public NdefRecord createMimeRecord(String mimeType, byte[] payload)
    {
        // The type is encoded as US-ASCII and the id is empty; the payload bytes are passed as
        // given.
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }

    public void setNavigationUpEnabled(String title)
    {
        // Shows the up arrow with the given title; android.R.id.home in onOptionsItemSelected then
        // pops the whole back stack.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(title);
    }

    public void setNavigationUpDisabled()
    {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setTitle(R.string.app_name);
    }

    private Context getContext()
    {
        return this;
    }

    private ItvPlayableObject currentAssetPlayable;

    public ItvPlayableObject getCurrentAssetPlayable()
    {
        try
        {
            // Refreshes currentAssetPlayable from the item the player holds before returning it.
            // If that item is not an asset past the threshold, the previously stored asset is
            // returned unchanged; without a player the error is logged and the old value returned.
            showRecommendations(ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable());
        }
        catch (InstantiationException e)
        {
            ItvLog.e(TAG, e.toString());
        }
        return currentAssetPlayable;
    }

    private void showRecommendations(ItvPlayableObject playable) throws InstantiationException
    {
        // An asset counts as seen once its position exceeds the threshold times 60; for example, a
        // threshold of 10 needs a position above 600. The threshold is only fetched for assets,
        // and a missing RecommendationsDataManager throws InstantiationException to the caller.
        if (playable != null && playable.getType() == ItvObjectType.ASSET
                && playable.getPosition() > getInstance(RecommendationsDataManager.class).getTimeThreshold() * 60)
        {
            // The seen asset's title and id are kept in the default shared preferences under
            // LAST_SEEN_ASSET_TITLE and LAST_SEEN_ASSET_ID.
            currentAssetPlayable = playable;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("LAST_SEEN_ASSET_TITLE", currentAssetPlayable.getTitle());
            editor.putInt("LAST_SEEN_ASSET_ID", currentAssetPlayable.getPlayableId());
            editor.commit();
        }
    }

    public void startPlaybackOf(ItvCommonObject playable)
    {
        // Defaults to startLocally false, so a companion target receives the item.
        startPlaybackOf(playable, false);
    }

    public void startPlaybackOf(CommonInfo playable, boolean startLocally)
    {
        startPlaybackOf(playable, startLocally, false);
    }

    public void startPlaybackOf(CommonInfo playable, boolean startLocally, boolean forceStartPlayback)
    {
        // Position 0 is applied in the background step, so these overloads start the item from the
        // beginning.
        startPlaybackOf(playable, startLocally, forceStartPlayback, 0);
    }

    public void startPlaybackOf(CommonInfo playable, boolean startLocally, boolean forcePlayback, int position)
    {
        // No device and no command id, so no status is sent back anywhere.
        MSEBundle bundle = new MSEBundle();
        bundle.playable = playable;
        startPlaybackOf(bundle, startLocally, forcePlayback, position, null);
    }

    /**
     * Starts playback of the bundled playable, either locally or by pushing it to the companion device.
     * When the request came from a remote device (<code>commandId</code> not null), the result is reported back to it.
     */
    public void startPlaybackOf(final MSEBundle bundle, final boolean startLocally, final boolean forcePlayback,
            final int position, final Integer commandId)
    {
        // Clearing nextPlayable first means any new request cancels a queued auto-tune, even one
        // the lock below then drops.
        playerHandler.nextPlayable = null;
        if (!startPlaybackLocked)
        {
            startPlaybackLocked = true;
            CommonInfo playable = bundle.playable;
            // A null item counts as a playback error; with a null playable the listener only locks
            // portrait. A requesting device, if any, is sent -1 as the status.
            if (playable == null)
            {
                playerListener.onError(null, PlayMode.UNKNOWN);
                if (bundle.device != null && commandId != null)
                {
                    try
                    {
                        StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId);
                    }
                    catch (StbManager.DeviceNotFoundException e)
                    {
                        ItvLog.d(TAG, e.getDevice() + " not found");
                    }
                    catch (InstantiationException e)
                    {
                    }
                }
                startPlaybackLocked = false;
            }
            else if (!startLocally && companionDevice != THIS_SCREEN)
            {
                // The companion route applies when the caller did not insist on local playback and
                // the target is not this phone. The push runs now if allowed, or after a correct
                // PIN from the unlock dialog; a lost device shows the companion-lost toast and
                // falls back to THIS_SCREEN.
                final Runnable sendToCompanion = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            StbManager.getInstance().sendPushCommand(companionDevice, bundle.playable, position);
                        }
                        catch (StbManager.DeviceNotFoundException e)
                        {
                            showCompanionDeviceUnavailable();
                        }
                        catch (InstantiationException e)
                        {
                        }
                    }
                };
                // For channels, the rating of the current scheduled program decides. If the EPG
                // has not been collected, nothing is sent and only a warning is logged.
                if (bundle.playable.getType() == ItvObjectType.TV_CHANNEL)
                {
                    try
                    {
                        if (getInstance(ParentalControlManager.class).getPermissions(
                                getInstance(EpgDataManager.class).getCurrentScheduledProgram(
                                        (ItvChannelObject) bundle.playable)).isAllowed())
                        {
                            sendToCompanion.run();
                        }
                        else
                        {
                            ItvLog.d(TAG, "sending restricted programs is not allowed");
                            playerHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), sendToCompanion);
                                }
                            });
                        }
                    }
                    catch (EpgDataManager.EpgNotCollectedException e)
                    {
                        ItvLog.w(TAG, e.toString());
                    }
                    catch (InstantiationException e)
                    {
                        ItvLog.w(TAG, e.toString());
                    }
                }
                else if (!bundle.playable.isRestricted())
                {
                    // Items other than channels carry their own restriction flag.
                    sendToCompanion.run();
                }
                else
                {
                    // Posted to playerHandler so the dialog opens from the handler's looper.
                    playerHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), sendToCompanion);
                        }
                    });
                }
                // Released at once on this route because the push needs no background resolution.
                startPlaybackLocked = false;
            }
            else
            {
                // Local route. An overlay on screen means the previous attempt was blocked, so
                // this one is forced even for the same URI. Pending rechecks (what 0) are dropped
                // because the resolved item schedules its own.
                boolean parentalHasBeenOn = clearParentalOverlay();
                final boolean forceStartPlayback = forcePlayback || parentalHasBeenOn;
                parentalControlScheduler.removeMessages(0);
                (new ParallelTask<CommonInfo, Void, CommonInfo>()
                {
                    // What will actually play. The task's return value is the parental info for it
                    // (for a channel, the program airing now), so the two can differ.
                    private CommonInfo playbackInfoCarrier = null;

                    @Override
                    protected CommonInfo doInBackground(CommonInfo... params)
                    {
                        try
                        {
                            // Recordings play as passed in, with the position applied when it is 0
                            // or more, and also serve as their own parental info.
                            if (params[0] instanceof ItvRecordingObject)
                            {
                                playbackInfoCarrier = params[0];
                                if (position >= 0)
                                {
                                    ItvLog.d(TAG, "setting playable position to " + position);
                                    ((Playable) playbackInfoCarrier).setPosition(position);
                                }
                                return params[0];
                            }

                            ItvLog.d(TAG, "Getting object at " + params[0].getUri());
                            // Playables other than ItvPlayableObject are used as they are;
                            // ItvPlayableObject instances, such as those built from NFC data, fall
                            // through to be resolved by source type or URI.
                            if (params[0] instanceof Playable && !(params[0] instanceof ItvPlayableObject))
                            {
                                playbackInfoCarrier = params[0];
                            }
                            else if (params[0].getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING
                                    || params[0].getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING)
                            {
                                playbackInfoCarrier = getInstance(RecordingsDataManager.class).get(params[0]);
                            }
                            else if (params[0].getExternalSourceType() == ExternalSourceType.TRANSCODED_CONTENT)
                            {
                                // For transcoded content the URI names the original channel. A new
                                // object for that channel plays the URL the transcoder supplied,
                                // unencrypted, and the channel's current program is returned as
                                // parental info. This branch returns before the position step.
                                Playable transcoded = (Playable) params[0];
                                TvChannel channel = getInstance(EpgDataManager.class).getChannelByUri(transcoded.getUri());
                                playbackInfoCarrier = new ItvPlayableObject(channel);
                                ((ItvPlayableObject) playbackInfoCarrier).setPlaybackUrl(transcoded.getPlaybackUrl());
                                ((ItvPlayableObject) playbackInfoCarrier).setEncription(false);
                                return getInstance(EpgDataManager.class).getCurrentProgram(channel);
                            }
                            else
                            {
                                // Everything else is looked up by URI; a null result ends the task
                                // with nothing to play.
                                playbackInfoCarrier = AbsDataManager.get(params[0].getUri());
                            }

                            if (playbackInfoCarrier == null)
                            {
                                return null;
                            }
                            // The position is applied whenever it is 0 or more, so the default 0
                            // restarts an item from the beginning; a negative value keeps the
                            // item's own position.
                            if (position >= 0)
                            {
                                ((Playable) playbackInfoCarrier).setPosition(position);
                            }
                            // For channels the parental info is the program airing now, found
                            // through the channel with the same URI.
                            if (playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL)
                            {
                                TvChannel channel = getInstance(EpgDataManager.class).getChannelByUri(
                                        playbackInfoCarrier.getUri());
                                return getInstance(EpgDataManager.class).getCurrentProgram(channel);
                            }
                            return playbackInfoCarrier;
                        }
                        catch (Exception e)
                        {
                            // Any failure returns null parental info; playbackInfoCarrier may
                            // already be set and is still judged in onPostExecute.
                            ItvLog.w(TAG, e.toString());
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(final CommonInfo parentalInfoCarrier)
                    {
                        boolean scheduleSwitch = false;
                        // Cleared before any outcome, so the next request is accepted even if this
                        // one ends early.
                        startPlaybackLocked = false;
                        // Nothing resolved: UNKNOWN_ERROR. This branch and those below follow one
                        // pattern. If the command id is one of our own pull tokens, the status is
                        // shown here as a toast and the sender gets OK; otherwise the sender gets
                        // the failure status. Requests without a device and command id get no
                        // report.
                        if (playbackInfoCarrier == null)
                        {
                            if (bundle.device != null && commandId != null)
                            {
                                if (playerHandler.invalidatePullCommand(commandId))
                                {
                                    playerManager.onNotificationReceived(THIS_SCREEN, commandId, PlayStatus.UNKNOWN_ERROR);
                                    try
                                    {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device, PlayStatus.OK.getValue(), commandId);
                                    }
                                    catch (StbManager.DeviceNotFoundException e)
                                    {
                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                    }
                                    catch (InstantiationException e)
                                    {
                                    }
                                }
                                else
                                {
                                    try
                                    {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                PlayStatus.UNKNOWN_ERROR.getValue(), commandId);
                                    }
                                    catch (StbManager.DeviceNotFoundException e)
                                    {
                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                    }
                                    catch (InstantiationException e)
                                    {
                                    }
                                }
                            }
                        }
                        else if (playbackInfoCarrier.isTechnicallyPlayable()
                                && !((Playable) playbackInfoCarrier).isPlayableDirectly())
                        {
                            // content has to be transcoded by another device first
                            try
                            {
                                // Playable only after conversion: the first device offering
                                // TRANSCODING is asked to convert it, and its answer arrives later
                                // through availableContent. With no transcoder listed the method
                                // returns without a message; the not-playable toast appears only
                                // when StbManager or the device lookup throws.
                                List<ItvScreenDevice> transcoders = StbManager.getInstance().getDevicesWithCapability(
                                        ItvScreenCapability.TRANSCODING);
                                if (transcoders != null && !transcoders.isEmpty())
                                {
                                    ItvScreenDevice transcoder = transcoders.get(0);
                                    ItvLog.d(TAG, "found available transcoder " + transcoder.getName());
                                    StbManager.getInstance().sendTranscodeCommand(transcoder, playbackInfoCarrier.getUri(),
                                            playbackInfoCarrier.getExternalSourceType());
                                }
                                return;
                            }
                            catch (InstantiationException e)
                            {
                                e.printStackTrace();
                            }
                            catch (StbManager.DeviceNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            displayNotTechnicallyPlayable();
                        }
                        else if (!playbackInfoCarrier.isTechnicallyPlayable())
                        {
                            // Not playable at all: a remote request gets TECHNICALLY_UNPLAYABLE,
                            // or the toast for our own pull; a request with no device or from
                            // THIS_SCREEN gets the not-playable toast.
                            if (bundle.device != null && commandId != null)
                            {
                                if (playerHandler.invalidatePullCommand(commandId))
                                {
                                    playerManager.onNotificationReceived(THIS_SCREEN, commandId,
                                            PlayStatus.TECHNICALLY_UNPLAYABLE);
                                    try
                                    {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device, PlayStatus.OK.getValue(), commandId);
                                    }
                                    catch (StbManager.DeviceNotFoundException e)
                                    {
                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                    }
                                    catch (InstantiationException e)
                                    {
                                    }
                                }
                                else
                                {
                                    try
                                    {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                PlayStatus.TECHNICALLY_UNPLAYABLE.getValue(), commandId);
                                    }
                                    catch (StbManager.DeviceNotFoundException e)
                                    {
                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                    }
                                    catch (InstantiationException e)
                                    {
                                    }
                                }
                            }
                            else if (bundle.device == null || bundle.device == THIS_SCREEN)
                            {
                                displayNotTechnicallyPlayable();
                            }
                        }
                        else if (!((Playable) playbackInfoCarrier).hasPlaybackUrl())
                        {
                            // No playback URL: the requesting device is told NOT_PURCHASED.
                            if (bundle.device != null && commandId != null)
                            {
                                if (playerHandler.invalidatePullCommand(commandId))
                                {
                                    playerManager.onNotificationReceived(THIS_SCREEN, commandId, PlayStatus.NOT_PURCHASED);
                                    try
                                    {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device, PlayStatus.OK.getValue(), commandId);
                                    }
                                    catch (StbManager.DeviceNotFoundException e)
                                    {
                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                    }
                                    catch (InstantiationException e)
                                    {
                                    }
                                }
                                else
                                {
                                    try
                                    {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                PlayStatus.NOT_PURCHASED.getValue(), commandId);
                                    }
                                    catch (StbManager.DeviceNotFoundException e)
                                    {
                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                    }
                                    catch (InstantiationException e)
                                    {
                                    }
                                }
                            }
                        }
                        else if (!playbackInfoCarrier.isTechnicallyPlayable())
                        {
                            if (bundle.device != null && commandId != null)
                            {
                                if (playerHandler.invalidatePullCommand(commandId))
                                {
                                    playerManager.onNotificationReceived(THIS_SCREEN, commandId, PlayStatus.UNKNOWN_ERROR);
                                    try
                                    {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device, PlayStatus.OK.getValue(), commandId);
                                    }
                                    catch (StbManager.DeviceNotFoundException e)
                                    {
                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                    }
                                    catch (InstantiationException e)
                                    {
                                    }
                                }
                                else
                                {
                                    try
                                    {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                PlayStatus.UNKNOWN_ERROR.getValue(), commandId);
                                    }
                                    catch (StbManager.DeviceNotFoundException e)
                                    {
                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                    }
                                    catch (InstantiationException e)
                                    {
                                    }
                                }
                            }
                        }
                        else
                        {
                            ItvLog.d(TAG, "will attempt to play locally");
                            ParentalControlManager.Response parentalControl = null;
                            try
                            {
                                // Permissions come from the parental info, not the played object;
                                // a missing ParentalControlManager leaves parentalControl null,
                                // which counts as not allowed.
                                parentalControl = getInstance(ParentalControlManager.class).getPermissions(parentalInfoCarrier);
                            }
                            catch (InstantiationException e)
                            {
                                ItvLog.e(TAG, e.toString());
                            }
                            if (parentalControl != null && parentalControl.isAllowed())
                            {
                                // Same URI as the current item without force: no restart. The old
                                // session's stop is reported as completed and scheduleSwitch sends
                                // the new start event without delay. A parental recheck on a
                                // channel takes this path, so at a program boundary the channel
                                // keeps playing and only the analytics change programs.
                                if (!forceStartPlayback && currentPlayable != null
                                        && currentPlayable.getUri().equals(playbackInfoCarrier.getUri()))
                                {
                                    if (currentPlayable.getUri().equals(playbackInfoCarrier.getUri()))
                                    {
                                        getAnalyticsListener().onStopPlayback((Playable) playbackInfoCarrier,
                                                detailsHandler.getDisplayedDetails(), PlayMode.LIVE.ordinal(), true);
                                        scheduleSwitch = true;
                                    }
                                }
                                else
                                {
                                    ItvLog.d(TAG, "Starting playback of " + ((Playable) playbackInfoCarrier).getPlaybackUrl()
                                            + " from " + ((Playable) playbackInfoCarrier).getPosition() + " sec");
                                    try
                                    {
                                        // If the player does not accept the item, a remote request
                                        // is told UNKNOWN_ERROR.
                                        if (ItvFusionApp.getInstance(MinervaPlayer.class).setItvObject(
                                                (Playable) playbackInfoCarrier))
                                        {
                                            try
                                            {
                                                // Recorded before the checks below because
                                                // isHalfscreenSupported reads currentPlayable to see
                                                // that a channel is playing.
                                                currentPlayable = playbackInfoCarrier;
                                                if (playerManager.isHalfscreenSupported())
                                                {
                                                    setInstantHalfscreen();
                                                }
                                                getCurrentFragment().notifyPlaybackChanged(playbackInfoCarrier);
                                            }
                                            catch (FragmentDetachedException e)
                                            {
                                            }
                                            if (bundle.device != null && commandId != null)
                                            {
                                                if (playerHandler.invalidatePullCommand(commandId))
                                                {
                                                    playerManager.onNotificationReceived(THIS_SCREEN, commandId, PlayStatus.OK);
                                                    try
                                                    {
                                                        StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                                PlayStatus.OK.getValue(), commandId);
                                                    }
                                                    catch (StbManager.DeviceNotFoundException e)
                                                    {
                                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                                    }
                                                    catch (InstantiationException e)
                                                    {
                                                    }
                                                }
                                                else
                                                {
                                                    try
                                                    {
                                                        StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                                PlayStatus.OK.getValue(), commandId);
                                                    }
                                                    catch (StbManager.DeviceNotFoundException e)
                                                    {
                                                        ItvLog.d(TAG, e.getDevice() + " not found");
                                                    }
                                                    catch (InstantiationException e)
                                                    {
                                                    }
                                                }
                                            }
                                            // Full screen follows when the fragment holds the
                                            // full-screen layout, or for a request from another
                                            // device that is not a transcoded stream. Example: a
                                            // channel in the live TV fragment first switches to
                                            // half screen, which clears fragmentFullScreen, so it
                                            // stays there; an asset picked from a full-screen
                                            // fragment goes full screen.
                                            if (playbackInfoCarrier.isTechnicallyPlayable()
                                                    && (fragmentFullScreen || bundle.device != null
                                                            && bundle.playable.getExternalSourceType() != ExternalSourceType.TRANSCODED_CONTENT))
                                            {
                                                try
                                                {
                                                    playerManager.goFullScreen();
                                                }
                                                catch (InstantiationException e)
                                                {
                                                    ItvLog.w(TAG, e.toString());
                                                }
                                            }
                                        }
                                        else if (bundle.device != null && commandId != null)
                                        {
                                            if (playerHandler.invalidatePullCommand(commandId))
                                            {
                                                playerManager.onNotificationReceived(THIS_SCREEN, commandId,
                                                        PlayStatus.UNKNOWN_ERROR);
                                                try
                                                {
                                                    StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                            PlayStatus.OK.getValue(), commandId);
                                                }
                                                catch (StbManager.DeviceNotFoundException e)
                                                {
                                                    ItvLog.d(TAG, e.getDevice() + " not found");
                                                }
                                                catch (InstantiationException e)
                                                {
                                                }
                                            }
                                            else
                                            {
                                                try
                                                {
                                                    StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                            PlayStatus.UNKNOWN_ERROR.getValue(), commandId);
                                                }
                                                catch (StbManager.DeviceNotFoundException e)
                                                {
                                                    ItvLog.d(TAG, e.getDevice() + " not found");
                                                }
                                                catch (InstantiationException e)
                                                {
                                                }
                                            }
                                        }
                                    }
                                    catch (InstantiationException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else
                            {
                                // Blocked. A request that may go to a companion (startLocally
                                // false) gets the unlock dialog, and after a correct PIN the whole
                                // call repeats with the same arguments; nothing else changes until
                                // then.
                                if (!startLocally)
                                {
                                    playerHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    startPlaybackOf(bundle, startLocally, forcePlayback, position, commandId);
                                                }
                                            });
                                        }
                                    });
                                    return;
                                }
                                // A blocked remote request is reported as PARENTAL and is not
                                // shown here.
                                if (bundle.device != null && commandId != null)
                                {
                                    if (playerHandler.invalidatePullCommand(commandId))
                                    {
                                        playerManager.onNotificationReceived(THIS_SCREEN, commandId, PlayStatus.PARENTAL);
                                        try
                                        {
                                            StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                    PlayStatus.OK.getValue(), commandId);
                                        }
                                        catch (StbManager.DeviceNotFoundException e)
                                        {
                                            ItvLog.d(TAG, e.getDevice() + " not found");
                                        }
                                        catch (InstantiationException e)
                                        {
                                        }
                                    }
                                    else
                                    {
                                        try
                                        {
                                            StbManager.getInstance().sendStatusUpdate(bundle.device,
                                                    PlayStatus.PARENTAL.getValue(), commandId);
                                        }
                                        catch (StbManager.DeviceNotFoundException e)
                                        {
                                            ItvLog.d(TAG, e.getDevice() + " not found");
                                        }
                                        catch (InstantiationException e)
                                        {
                                        }
                                    }
                                    return;
                                }
                                // Blocked local playback: the player stops and the overlay covers
                                // its area. Execution continues into the scheduling below, so the
                                // block is rechecked when the rating changes, and the blocked item
                                // becomes currentPlayable.
                                ItvLog.d(TAG, "Stopping player due to parental control");
                                try
                                {
                                    ItvFusionApp.getInstance(MinervaPlayer.class).stop(true);
                                }
                                catch (InstantiationException e)
                                {
                                }
                                displayParentalAlert();
                            }

                            // A scheduled TV item queues its channel as nextPlayable for AUTOTUNE.
                            // Otherwise a permission with an expiry time schedules a replay one
                            // second after it; for example, an expiry 5,000 ms from now gives a
                            // delay of 6,000 ms.
                            if (playbackInfoCarrier.getType() == ItvObjectType.TV_SCHEDULE)
                            {
                                TvChannel channel = ((ItvTvAssetObject) playbackInfoCarrier).getChannel();
                                ItvLog.d(TAG, "setting next playable to " + channel.getCallSign());
                                playerHandler.nextPlayable = new MSEBundle();
                                playerHandler.nextPlayable.playable = (ItvCommonObject) channel;
                            }
                            else if (parentalControl.getExpireTime() >= 0L)
                            {
                                ItvLog.i(TAG, "Scheduling parental control for end time");
                                parentalControlScheduler.sendMessageDelayed(
                                        parentalControlScheduler.obtainMessage(0, playbackInfoCarrier),
                                        parentalControl.getExpireTime() - System.currentTimeMillis() + 1000L);
                            }
                            else if (parentalInfoCarrier == null && playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL
                                    && isInstantiated(EpgDataManager.class))
                            {
                                // A channel whose current program could not be resolved is
                                // rechecked one second after the next program starts; a start
                                // 120,000 ms away gives a delay of 121,000 ms. No recheck is set
                                // when the start time is not positive.
                                try
                                {
                                    TvChannel onChannel = getInstance(EpgDataManager.class).getChannelByUri(
                                            playbackInfoCarrier.getUri());
                                    long nextScheduleBegins = getInstance(EpgDataManager.class).getNextProgramStartTime(onChannel);
                                    if (nextScheduleBegins > 0L)
                                    {
                                        ItvLog.i(TAG, "Scheduling parental control for next begin time " + nextScheduleBegins);
                                        parentalControlScheduler.sendMessageDelayed(
                                                parentalControlScheduler.obtainMessage(0, playbackInfoCarrier),
                                                nextScheduleBegins - System.currentTimeMillis() + DateUtils.SECOND_IN_MILLIS);
                                    }
                                }
                                catch (InstantiationException e)
                                {
                                    ItvLog.w(TAG, e.toString());
                                }
                            }

                            // Recorded for allowed and blocked items alike; setParentalIconState
                            // replays currentPlayable when a lock change may alter the verdict.
                            currentPlayable = playbackInfoCarrier;
                            currentPlayableDetails = parentalInfoCarrier;
                            detailsHandler.displayDetails(parentalInfoCarrier);

                            // live channels are reported to analytics only after 30 seconds of watching
                            long analyticsDelay = 0L;
                            // A same-URI switch (scheduleSwitch) is sent at once because its stop
                            // was just reported.
                            if (playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL && !scheduleSwitch)
                            {
                                analyticsDelay = 30000L;
                            }
                            try
                            {
                                // The event carries the player's current mode; without a player no
                                // start event is sent.
                                PlayMode mode = ItvFusionApp.getInstance(MinervaPlayer.class).getMode();
                                playerHandler.sendMessageDelayed(playerHandler.obtainMessage(
                                        playerHandler.SEND_START_PLAY_EVENT,
                                        new AnalyticsBundle((Playable) playbackInfoCarrier, parentalInfoCarrier,
                                                mode.ordinal())), analyticsDelay);
                            }
                            catch (InstantiationException e)
                            {
                            }
                        }
                    }
                }).exec(playable);
            }
        }
    }

    @Override
    protected void playbackNonExistent(MseBundle bundle)
    {
    }

    @Override
    protected void requestTranscoding(Playable playable, ParentalyRestricted parental)
    {
    }

    @Override
    protected void playbackTechnicallyUnavailable(MseBundle bundle)
    {
    }

    @Override
    protected void playbackNotPurchased(MseBundle bundle)
    {
    }

    @Override
    protected void playbackRestricted(MseBundle bundle)
    {
    }

    @Override
    protected void play(MseBundle bundle, Playable playable, ParentalyRestricted parental)
    {
    }

    @Override
    protected void stopPlayback()
    {
    }

    @Override
    protected void scheduleParentalRecheck(long leaseTime, Playable playable)
    {
    }

    @Override
    protected void setPlaybackDetails(CommonInfo details)
    {
    }

    private void displayParentalAlert()
    {
        // Adds the parental overlay to the player holder at most once, filling it and centred.
        // clearParentalOverlay removes it, and goFullScreen keeps the player hidden while it is
        // present.
        if (findViewById(R.id.parental_alert_view) == null)
        {
            RelativeLayout.LayoutParams parentalAlertParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            parentalAlertParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((RelativeLayout) findViewById(R.id.main_player_holder)).addView(
                    LayoutInflater.from(this).inflate(R.layout.parental_overlay, null), parentalAlertParams);
        }
    }

    private void displayNotTechnicallyPlayable()
    {
        Toast.makeText(this, getString(R.string.technically_unplayable), Toast.LENGTH_SHORT).show();
    }

    public CommonInfo getCurrentPlayback()
    {
        // Reports the local item only while this phone is the target; with a companion or no
        // target it returns null.
        if (companionDevice != null && companionDevice == THIS_SCREEN)
        {
            return currentPlayable;
        }
        else
        {
            return null;
        }
    }

    @Override
    /**
     * Called when the user presses Back Button
     * @see Activity#onBackPressed()
     */
    public void onBackPressed()
    {
        try
        {
            // Back goes, in order, to the player, then to full-screen playback (restored), then to
            // the search fragment (its data cleared), then to the main fragment (opens the options
            // menu instead of leaving); otherwise the top fragment is popped.
            if (ItvFusionApp.isInstantiated(MinervaPlayer.class))
            {
                // A true return means the player consumed the key, so nothing else handles it.
                if (ItvFusionApp.getInstance(MinervaPlayer.class).onBackPressed())
                {
                    return;
                }

            }
        }
        catch (InstantiationException e)
        {
        }

        try
        {
            if (playerManager.isFullScreen())
            {
                playerManager.restoreSize();
                return;
            }
        }
        catch (InstantiationException e)
        {
            // nothing to do here
        }

        try
        {
            if (getCurrentFragment().getType() == ItvFragmentType.SEARCH)
            {
                try
                {
                    ItvFusionApp.getInstance(SearchDataManager.class).clear();
                }
                catch (InstantiationException e)
                {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
        catch (FragmentDetachedException e)
        {
            // nothing to do, we have no fragment pages
        }

        try
        {
            if (getCurrentFragment().getType() == ItvFragmentType.MAIN)
            {
                openOptionsMenu();
                return;
            }
        }
        catch (FragmentDetachedException e)
        {
            // nothing to do, we have no fragment pages
        }
        dismissFragment();
    }

    public void setInstantFullscreen()
    {
        // Expands the fragment between the two action bars without animation and hides the player.
        // Outside live TV the player is also paused; inside it, it is only hidden. Ends with
        // portrait locked.
        try
        {
            if (!isInLiveTv())
            {
                ItvFusionApp.getInstance(MinervaPlayer.class).pause();
            }
            ItvFusionApp.getInstance(MinervaPlayer.class).hide();
        }
        catch (InstantiationException e)
        {
            // nothing to do here
        }

        ItvLog.d(TAG, "EXPANDING FRAGMENT");
        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        fullScreenParams.addRule(RelativeLayout.BELOW, R.id.main_action_bar);
        fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);
        fragmentFullScreen = true;
        findViewById(R.id.main_fragment_holder).setLayoutParams(fullScreenParams);
        try
        {
            getCurrentFragment().notifyLayoutChanged(true);
        }
        catch (FragmentDetachedException e)
        {

        }

        enableOrientation(false);
    }

    public void setInstantHalfscreen()
    {
        try
        {
            // Places the fragment below the player without animation and shows the player, but
            // only with playback rights, this phone as target, the fragment currently full and no
            // animation running. enableOrientation(true) runs after the check in every case.
            if (SessionDataManager.getInstance().hasPlayback() && companionDevice == THIS_SCREEN && fragmentFullScreen
                    && !animationRunning)
            {
                ItvLog.d(TAG, "SHRINKING FRAGMENT");
                RelativeLayout.LayoutParams halfScreenParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                halfScreenParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
                halfScreenParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);
                fragmentFullScreen = false;
                findViewById(R.id.main_fragment_holder).setLayoutParams(halfScreenParams);
                try
                {
                    getCurrentFragment().notifyLayoutChanged(false);
                }
                catch (FragmentDetachedException e)
                {

                }
                ItvFusionApp.getInstance(MinervaPlayer.class).show();
            }
        }
        catch (InstantiationException e)
        {
            ItvLog.w(TAG, e.toString());
        }
        enableOrientation(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Without the edge manager, no app menu is inflated and menuHandle stays unset.
        if (!isInstantiated(ItvEdgeManager.class))
        {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // lockParental, showUnlockDialog, setCompanionDevice and the fragment callbacks find the
        // lock, device and remote items through this.
        menuHandle = menu;

        // Re-applies the current target to the new menu's device title, icon and remote item.
        setCompanionDevice(companionDevice);

        if (!SessionDataManager.getInstance().hasMultiScreen())
        {
            menuHandle.findItem(R.id.menu_mse).setEnabled(false);
            // Disabled items are dimmed with icon alpha 100 of 255; enabled ones use full alpha.
            menuHandle.findItem(R.id.menu_mse).getIcon().setAlpha(100);
        }
        else
        {
            menuHandle.findItem(R.id.menu_mse).setEnabled(true);
            menuHandle.findItem(R.id.menu_mse).getIcon().setAlpha(255);
        }
        // The remote item needs a target with REMOTE and the soft-remote feature.
        if (companionDevice != null && companionDevice.hasCapability(ItvScreenCapability.REMOTE)
                && SessionDataManager.getInstance().hasSoftRemote())
        {
            menuHandle.findItem(R.id.menu_remote).setEnabled(true);
            menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(255);

        }
        else
        {
            menuHandle.findItem(R.id.menu_remote).setEnabled(false);
            menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
        }
        setParentalIconState(menuHandle.findItem(R.id.menu_unlock));
        return super.onCreateOptionsMenu(menu);
    }

    private void initSearchView()
    {
        // Builds the SearchView placed in the action bar as its custom view, hidden until the
        // search item shows it. Its query is refilled from SearchDataManager each time it opens,
        // submitting runs Search, and closing or losing focus hides the keyboard and collapses it.
        searchView = new SearchView(this);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getResources().getString(R.string.search));
        try
        {
            searchView.setQuery(ItvFusionApp.getInstance(SearchDataManager.class).getQuery(), false);
        }
        catch (InstantiationException e)
        {
            ItvLog.w(TAG, e.toString());
        }
        searchView.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Once focus leaves, the view is made unfocusable.
                if (!hasFocus)
                {
                    searchView.setFocusable(false);
                }
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    searchView.setQuery(ItvFusionApp.getInstance(SearchDataManager.class).getQuery(), false);
                }
                catch (InstantiationException e)
                {
                    ItvLog.w(TAG, e.toString());
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // Detached while setIconified(true) runs, because collapsing calls the close
                // listener and would re-enter this method; it is attached again afterwards.
                searchView.setOnCloseListener(null);
                searchView.setIconified(true);
                searchView.setVisibility(View.GONE);
                searchMenuItem.setVisible(true);
                searchView.setOnCloseListener(this);
                return true;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    searchView.clearFocus();
                    searchView.setIconified(true);
                }
                else
                {
                    // Focusing the query in the half-screen layout expands the fragment over the
                    // player area.
                    if (!fragmentFullScreen)
                    {
                        switchFragmentSize();
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            // Typing does nothing; only submission searches.
            public boolean onQueryTextChange(String newText)
            {
                return true;
            }

            public boolean onQueryTextSubmit(String query)
            {
                (new Search()).exec(query);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();
                searchView.setIconified(true);
                return true;
            }
        });
        searchView.setVisibility(View.GONE);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(searchView);

    }

    /**
     * Runs a query against searchProviders in the background, then presents the search fragment.
     * The title comes from phone_search_title with "##QUERY##" replaced by the stored query, and
     * presenting with the SEARCH tag replaces any earlier search fragment on the stack.
     */
    private class Search extends ParallelTask<String, Void, String>
    {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute()
        {
            pd = ProgressDialog.show(getContext(), null, getString(R.string.purchase_dialog_message), false, false);
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                ItvFusionApp.getInstance(SearchDataManager.class).search(params[0], searchProviders);
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
                return null;
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(String query)
        {
            try
            {
                pd.dismiss();
                getAnalyticsListener().onSearch(ItvFragmentType.SEARCH.ordinal(), query);
                presentNewFragment(ItvFragment.newInstance(SearchPhoneFragment.class, searchProviders).setActionBarTitle(
                        getResources().getString(R.string.phone_search_title).replace("##QUERY##",
                                ItvFusionApp.getInstance(SearchDataManager.class).getQuery())), ItvFragmentType.SEARCH.toString());
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.menu_logout:
            logout();
            handled = true;
            break;
        case R.id.menu_remote:
            // The remote item disables itself while its fragment is shown;
            // notifyFragmentDestroyed(REMOTE) enables it again.
            if (item.isEnabled())
            {
                item.getIcon().setAlpha(100);
                item.setEnabled(false);
                presentNewFragment(
                        ItvFragment.newInstance(RemoteControlFragment.class, companionDevice).setActionBarTitle(
                                getString(R.string.remote)), ItvFragmentType.REMOTE.name());
            }
            handled = true;
            break;
        case R.id.menu_search:
            // Kept so closing the search view can make the item visible again.
            searchMenuItem = item;
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
            handled = true;
            break;
        case R.id.menu_mse:

            // Disabled until notifyFragmentDestroyed(MULTISCREEN) enables it. The list starts with
            // this phone: THIS_SCREEN when playback is allowed, otherwise a fresh device object,
            // with THIS_SCREEN set to null so no selection can match it by identity.
            item.setEnabled(false);

            ArrayList<ItvScreenDevice> mseList = new ArrayList<ItvScreenDevice>();
            if (SessionDataManager.getInstance().hasPlayback())
            {
                mseList.add(THIS_SCREEN);
            }
            else
            {
                mseList.add(createDevice());
                // so we know we're not for real
                THIS_SCREEN = null;
            }
            try
            {
                // Then every known device with push, pull or remote capability; without StbManager
                // nothing is shown and the item falls through with handled false.
                mseList.addAll(StbManager.getInstance().getDevicesWithAnyCapability(ItvScreenCapability.PUSH,
                        ItvScreenCapability.PULL, ItvScreenCapability.REMOTE));
                presentNewFragment(ItvFragment.newInstance(MultiscreenFragment.class, mseList).setActionBarTitle(
                        getString(R.string.devices)), ItvFragmentType.MULTISCREEN.name());
                handled = true;
            }
            catch (InstantiationException e)
            {
                // we'll let this unhandled instead
            }

            break;
        // The lock item toggles: while locked it opens the PIN dialog, while unlocked it locks
        // again.
        case R.id.menu_unlock:
            try
            {
                if (getInstance(ParentalControlManager.class).isLocked())
                {
                    showUnlockDialog(item, null);
                }
                else
                {
                    lockParental(item);
                }
            }
            catch (InstantiationException e)
            {
                ItvLog.e(TAG, e.toString());
            }

            handled = true;
            break;

        case android.R.id.home:
            // Up pops the back stack one entry at a time, counting from its size down to 1, then
            // clears search results and tells the remaining fragment it is shown.
            for (int i = getFragmentManager().getBackStackEntryCount(); i > 0; i--)
            {
                ItvLog.d(TAG, "requesting pop " + i);
                getFragmentManager().popBackStackImmediate();
            }

            try
            {
                ItvFusionApp.getInstance(SearchDataManager.class).clear();
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }

            try
            {
                getCurrentFragment().onFragmentShown();
            }
            catch (FragmentDetachedException e)
            {
                ItvLog.w(TAG, e.toString());
            }

            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // Stops listening so the orientation listener cannot change orientation while paused.
        orientationListener.disable();

        // Data managers stop calling back into this activity until onResume registers it again.
        AbsDataManager.setMinervaActivity(null);
        try
        {
            getCurrentFragment().onPause();
        }
        catch (FragmentDetachedException e)
        {
            // we need no knowledge
        }
        ItvLog.d(TAG, "onPause() called");
        if (isInstantiated(AnalyticsManager.class))
        {
            try
            {
                AnalyticsManager.pause();
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }
        }
        if (mAdapter != null)
        {
            mAdapter.disableForegroundDispatch(this);
        }
        // Drops the pending parental recheck; the resume replay evaluates the item again.
        parentalControlScheduler.removeMessages(0);
        try
        {
            // An active player's item is saved in resumePlayable and the player stopped, and
            // onResume replays it; an idle player clears resumePlayable.
            if (ItvFusionApp.isInstantiated(MinervaPlayer.class)
                    && ItvFusionApp.getInstance(MinervaPlayer.class).isActive())
            {
                resumePlayable = ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable();
                ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
            }
            else
            {
                resumePlayable = null;
            }

        }
        catch (InstantiationException e)
        {

            // nothing to do here
        }
        if (isInstantiated(RecordingsDataManager.class))
        {
            try
            {
                getInstance(RecordingsDataManager.class).pause();
            }
            catch (InstantiationException e)
            {
                // nothing to do here
            }
        }
        // Tracking and StbManager are released on every pause and rebuilt in onResume; the wake
        // lock taken by Initialize is released as well.
        TrackingDataManager.release();
        StbManager.release();
        ((ItvFusionApp) getApplication()).releaseWakeLock();
        ItvLog.d(TAG, "onPause() finished");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ItvLog.d(TAG, "onDestroy() called");
        // After release() (emergencyRelease) the managers are left alone. Otherwise the image
        // cache is purged, analytics stopped, the EPG, VOD and edge managers released, the player
        // cleaned up, and the recommendation and recording managers released.
        if (isInstantiated(ItvEdgeManager.class) && !emergencyRelease)
        {
            ItvLog.d(TAG, "onDestroy() releasing managers");
            try
            {
                getInstance(ItvEdgeManager.class).getImageManager().purgeCache();
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }
            if (isInstantiated(AnalyticsManager.class))
            {
                try
                {
                    AnalyticsManager.stop();
                }
                catch (CalledFromWrongThreadException e)
                {
                    // nothing to do here
                }
                catch (InstantiationException e)
                {
                    // nothing to do here
                }
            }
            release(EpgDataManager.class);
            release(VodDataManager.class);
            release(ItvEdgeManager.class);
            try
            {
                ItvFusionApp.getInstance(MinervaPlayer.class).cleanup();
            }
            catch (InstantiationException e)
            {
                // nothing to do here
            }
            release(RecommendationsDataManager.class);
            if (isInstantiated(RecordingsDataManager.class))
            {
                release(RecordingsDataManager.class);
            }
        }
        ItvLog.d(TAG, "onDestroy() finished");
    }

    private void logout()
    {
        // A user logout is reported to analytics and opens the login screen without a message.
        getAnalyticsListener().onLogout();
        logout(null);
    }

    private void logout(String message)
    {
        // Clears the image hard cache, marks the session logged out and opens Login with
        // LOGIN_MESSAGE set to the message: null for a user logout, the comm_error text from
        // onEdgeCommError.
        try
        {
            getInstance(ItvEdgeManager.class).getImageManager().clearHardCache();
        }
        catch (InstantiationException e)
        {
            ItvLog.w(TAG, e.toString());
        }
        // The Login-named file, as release() writes it: the file Login reads.
        SharedPreferences prefs = getSharedPreferences(Login.class.getName(), MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("LOGGED_IN", "NO");
        prefsEditor.commit();

        Intent login = new Intent(this, Login.class);
        login.putExtra("LOGGED_IN", false);
        login.putExtra("LOGIN_MESSAGE", message);
        startActivity(login);
        finish();
    }

    public long getCurrentPlaybackDateTime() throws InstantiationException
    {
        // Wall-clock time of the moment playing in a TV asset: its start time plus the player
        // position times 1000. For example, a start of 1,000,000 ms and a position of 90 give
        // 1,090,000. Returns -1 when nothing plays, no player exists or the item is not an
        // ItvTvAssetObject.
        long time = -1;
        if (currentPlayable != null)
        {
            if (ItvFusionApp.isInstantiated(MinervaPlayer.class) && (currentPlayable instanceof ItvTvAssetObject))
            {
                ItvLog.d(TAG, "current playable is a tv asset");
                time = ((ItvTvAssetObject) currentPlayable).getStartDateTime()
                        + ItvFusionApp.getInstance(MinervaPlayer.class).getPosition() * DateUtils.SECOND_IN_MILLIS;
            }
            else
            {
                ItvLog.d(TAG, "current playable is " + currentPlayable.getClass().getName());
            }
        }

        return time;
    }

    private ItvFragment<?> getCurrentFragment() throws FragmentDetachedException
    {
        // The fragment in the holder is the current page; callers catch FragmentDetachedException
        // to skip their notification when there is none.
        ItvFragment<?> currentFragment = (ItvFragment<?>) getFragmentManager().findFragmentById(R.id.main_fragment_holder);
        if (currentFragment == null)
        {
            throw new FragmentDetachedException("No fragment attached");
        }
        return currentFragment;
    }

    private void chacheFragmentLayout()
    {
    }

    private void expandFragment()
    {
        // Only from half screen with no animation running. The player is paused outside live TV
        // and hidden in any case, then the holder animates up to the player's top so it covers the
        // player. Sensor rotation is turned off.
        if (!fragmentFullScreen && !animationRunning)
        {
            if (!isInLiveTv())
            {
                try
                {
                    ItvFusionApp.getInstance(MinervaPlayer.class).pause();
                }
                catch (InstantiationException e)
                {
                    // nothing to do here
                }
            }

            try
            {
                ItvFusionApp.getInstance(MinervaPlayer.class).hide();
            }
            catch (InstantiationException e)
            {
                // nothing to do here
            }

            fragmentFullScreen = true;
            // Captures the holder's params only if InitCompleteRunnable has not already set
            // restoreParams.
            if (restoreParams == null)
            {
                restoreParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_fragment_holder).getLayoutParams();
            }

            findViewById(R.id.main_fragment_holder).animate().y(findViewById(R.id.main_player_holder).getY())
                    .setListener(expandListener);

            enableOrientation(false);
        }
    }

    private RelativeLayout.LayoutParams restoreParams;
    private final AnimatorListener shrinkListener = new AnimatorListener()
    {

        @Override
        public void onAnimationStart(Animator animation)
        {
            // Marks the animation as running so toggles are ignored, and tells the fragment the
            // shrink has begun.
            animationRunning = true;
            try
            {
                getCurrentFragment().notifyShrinkStarted();
            }
            catch (FragmentDetachedException e)
            {
                //nothing to do here
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            try
            {
                getCurrentFragment().setSizeChangedListener(sizeListener);
            }
            catch (FragmentDetachedException e)
            {
                //nothing to do here
                
            }
            
            // After the shrink, a posted step clears animationRunning, moves the holder's Y back
            // to the action bar's height and applies restoreParams, so the half-screen layout
            // rules, not the animated position, keep the holder below the player.
            if (restoreParams != null)
            {
                findViewById(R.id.main_fragment_holder).post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        
                        animationRunning = false;
                        
                        
                        
                        findViewById(R.id.main_fragment_holder).setY(findViewById(R.id.main_action_bar).getHeight());
                        findViewById(R.id.main_fragment_holder).setLayoutParams(restoreParams);
                        try
                        {
                            getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
                        }
                        catch (FragmentDetachedException e)
                        {
                            //it's not like we care
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                });
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }
    };

    private final AnimatorListener expandListener = new AnimatorListener()
    {

        @Override
        public void onAnimationStart(Animator animation)
        {
            // At the start of the expand, a posted step makes the holder tall enough for both
            // areas, its current height plus the player's height (for example 600 + 400 gives 1000
            // px), between the two action bars, while the animation moves it up into the player's
            // place.
            animationRunning = true;
            try
            {
                if (getCurrentFragment() != null)
                {
                    findViewById(R.id.main_fragment_holder).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                getCurrentFragment().setSizeChangedListener(sizeListener);
                            }
                            catch (FragmentDetachedException e)
                            {
                                //nothing to do here
                                
                            }
                            RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, findViewById(R.id.main_fragment_holder).getHeight() + findViewById(R.id.main_player_holder).getHeight());
                            fullScreenParams.addRule(RelativeLayout.BELOW, R.id.main_action_bar);
                            fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);
                            
                            findViewById(R.id.main_fragment_holder).setLayoutParams(fullScreenParams);
                            try
                            {
                                getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
                            }
                            catch (FragmentDetachedException e)
                            {
                                ItvLog.w(TAG, e.toString());
                            }
                        }
                    });
                }
            }
            catch (FragmentDetachedException e)
            {
                //nothing to do here
            }
            
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Cleared only when the animation ends, so toggles are ignored while it moves.
            animationRunning = false;
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }
    };

    private SizeChangedListener sizeListener = new SizeChangedListener()
    {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            //nothing to do here
            
        }
    };

    private final TimeInterpolator interpolator = new AccelerateInterpolator();

    private void shrinkFragment()
    {
        // Only from full screen, with playback rights, this phone as target, no animation running
        // and something current to show. The holder slides down to just below the player with an
        // accelerating interpolator while the player is shown and started; sensor rotation is
        // allowed again.
        if (fragmentFullScreen && SessionDataManager.getInstance().hasPlayback() && companionDevice == THIS_SCREEN
                && !animationRunning && currentPlayable != null)
        {
            

            fragmentFullScreen = false;

            findViewById(R.id.main_fragment_holder).animate()
                    .y(findViewById(R.id.main_player_holder).getY() + findViewById(R.id.main_player_holder).getHeight())
                    .setInterpolator(interpolator).setListener(shrinkListener);

            try
            {
                ItvFusionApp.getInstance(MinervaPlayer.class).show();
                ItvFusionApp.getInstance(MinervaPlayer.class).start();
            }
            catch (InstantiationException e)
            {
                // nothing to do here
            }

            enableOrientation(true);
        }
    }

    public void switchFragmentSize()
    {
        if (fragmentFullScreen)
        {
            ItvLog.d(TAG, "Fragment fullscreen, shrinking");
            shrinkFragment();
        }
        else
        {
            ItvLog.d(TAG, "Fragment halfscreen, expanding");
            expandFragment();
        }
    }

    /**
     * Last value passed to setRequestedOrientation, kept by the override at the end of the class;
     * enableOrientation reads it to tell whether sensor rotation was on.
     */
    private int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    
    /**
     * @return true if sensor orientation was enabled before this call, false otherwise 
     */
    private boolean enableOrientation(boolean enable)
    {
        // Enabling asks for SENSOR and disabling for PORTRAIT; disabling also clears
        // enableOrientationOnPortrait. Example: after a SENSOR request, enableOrientation(false)
        // returns true, and enableOrientation(true) from portrait returns false. A
        // SENSOR_LANDSCAPE request from goFullScreen also reads as not enabled.
        ItvLog.d(TAG, "enableOrientation: " + enable);
        int prevOrientation = mLastRequestedOrientation;
        setRequestedOrientation(enable ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
               enableOrientationOnPortrait = enableOrientationOnPortrait && enable;
        return prevOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ;
    }

    public boolean isFragmentFullscreen()
    {
        return fragmentFullScreen;
    }

    public void presentNewFragment(ItvFragment<?> newFragment)
    {
        presentNewFragment(newFragment, null);
    }

    
    public void presentNewFragment(final ItvFragment<?> newFragment, final String tag)
    {
        // A fragment whose parent object is restricted opens only after a correct PIN; any other
        // opens at once.
        Object detailsObject = newFragment.getParentObject();

        if (detailsObject != null && detailsObject instanceof CommonInfo && ((CommonInfo) detailsObject).isRestricted())
        {
            Runnable present = new Runnable()
            {
                @Override
                public void run()
                {
                    presentFragment(newFragment, tag);
                }
            };
            showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), present);            
        }
        else
        {
            presentFragment(newFragment, tag);
        }
    }

    
    private void presentFragment(ItvFragment<?> newFragment, String tag)
    {
        FragmentManager fm = getFragmentManager();

        // A tagged fragment first pops the earlier entry with the same tag and everything above
        // it, so a new search replaces the old one; untagged fragments just stack.
        if (tag != null)
        {
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ItvFragment<?> currentFragment = null;
        try
        {
            currentFragment = getCurrentFragment();
            // The current fragment is told it is hidden before the new one is added over it.
            currentFragment.onFragmentHidden();
        }
        catch (FragmentDetachedException e)
        {
            ItvLog.d(TAG, e.toString());
        }

        // Custom animations for enter, exit, pop-enter and pop-exit; the transaction is put on the
        // back stack under the tag so Back and dismissFragment can undo it.
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.fragment_in, R.animator.fragment_out, R.animator.fragment_pop_in, R.animator.fragment_pop_out);
        ft.add(R.id.main_fragment_holder, newFragment, tag);
        
        ItvLog.d(TAG, "Adding fragment with tag: " + tag);
        ft.addToBackStack(tag);
        ft.commit();
        
    }

    public void dismissFragment()
    {
        // Pops immediately, so the new top can be told it is shown in the same call.
        boolean poped = getFragmentManager().popBackStackImmediate();

        ItvLog.d(TAG, "Fragment poped: " + poped);
        try
        {
            getCurrentFragment().onFragmentShown();
        }
        catch (FragmentDetachedException e)
        {
            ItvLog.w(TAG, "no fragment found");
        }
    }

    public void dismissFragment(String tag, boolean inclusive)
    {
        ItvLog.d(TAG, "Trying to pop fragment with tag " + tag + " inclusive " + inclusive);
        boolean poped = false;

        boolean exists = false;

        Fragment fragment = getFragmentManager().findFragmentByTag(tag);

        if (fragment != null)
        {
            exists = true;
        }
        // Inclusive pops the tagged entry too; otherwise the tagged entry stays on top. exists is
        // only logged.
        if (inclusive)
        {
            poped = getFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else
        {
            poped = getFragmentManager().popBackStackImmediate(tag, 0);
        }

        ItvLog.d(TAG, "Fragment found: " + exists);
        ItvLog.d(TAG, "Fragment poped: " + poped);

        try
        {
            getCurrentFragment().onFragmentShown();
        }
        catch (FragmentDetachedException e)
        {
            ItvLog.w(TAG, "no fragment found");
        }
    }

    public void notifyFragmentDestroyed(ItvFragmentType type, boolean onTabExit)
    {
        boolean remoteAvailable = false;
        ItvLog.d(TAG, "Fragment destroyed " + type + " count " + getFragmentManager().getBackStackEntryCount());

        switch (type)
        {
        case REMOTE:
            // The remote item is enabled again only if the target still supports REMOTE.
            if (companionDevice != null && companionDevice.hasCapability(ItvScreenCapability.REMOTE))
            {
                remoteAvailable = true;
            }
            if (remoteAvailable)
            {
                menuHandle.findItem(R.id.menu_remote).setEnabled(true);
                menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(255);
            }
            break;
        case MULTISCREEN:
            menuHandle.findItem(R.id.menu_mse).setEnabled(true);
            // A new target without REMOTE closes any open remote fragment, and the screen listener
            // is set on StbManager again.
            if (companionDevice != null && !companionDevice.hasCapability(ItvScreenCapability.REMOTE))
            {
                Fragment remoteFragment = getFragmentManager().findFragmentByTag(ItvFragmentType.REMOTE.name());
                if (remoteFragment != null)
                {
                    dismissFragment(ItvFragmentType.REMOTE.name(), true);
                }
            }
            try
            {
                if (StbManager.getInstance() != null)
                {
                    StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
                }
            }
            catch (InstantiationException e)
            {
                // nothing to do here
            }
            break;
        case LIVE_TV:
            try
            {
                // Leaving live TV stops playback with no queued auto-tune, returns to the
                // full-screen fragment layout and removes the parental overlay, then continues
                // into the VOD case.
                playerHandler.nextPlayable = null;
                playerManager.stopPlayback(0);
                setInstantFullscreen();
                clearParentalOverlay();
            }
            catch (InstantiationException e)
            {
                //nothing to do here
            }
            // falls through to report the tab exit
        case VOD:            
            if (onTabExit)
            {
                getAnalyticsListener().onTabExit(type.ordinal());
            }
            break;
        case SEARCH:
            ItvLog.d(TAG, "Search notified activity for destroyed");
            Fragment liveTvFragment = getFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name());
            if (liveTvFragment != null)
            {
                ItvLog.i(TAG, "Resuming TV playback");
            }
            break;
        }
    }

    private boolean isInLiveTv()
    {
        // Live TV counts only while its fragment exists and no search fragment is on top;
        // setInstantFullscreen and expandFragment pause the player only outside it.
        return getFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null
                && getFragmentManager().findFragmentByTag(ItvFragmentType.SEARCH.name()) == null;
    }

    public void onEdgeCommError()
    {
        // A communication failure with the edge server ends the session and shows the comm_error
        // text on the login screen.
        logout(getResources().getString(R.string.comm_error));
    }

    public void notifyFragmentForPlayable()
    {
        try
        {
            // Gives the fragment the current item, which may be null.
            getCurrentFragment().setPlayableObject(currentPlayable);
        }
        catch (FragmentDetachedException e)
        {

        }
    }

    @Override
    protected void showUnlockDialog(Runnable onUnlockedRunnable)
    {
        // Uses the lock item from menuHandle, so the menu must exist.
        showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), onUnlockedRunnable);
    }

    /**
     * This method brings up the dialog and runs <code>runOnUnlock</code> if the pass is correct.
     * If the pass is wrong, the dialog will persist and a wrong pass message will be displayed.
     * 
     * @param item
     * The item that gets changed on lock state change
     * @param runOnUnlock
     * Runnable to run should the pass be correct, may be null.
     */
    private void showUnlockDialog(MenuItem item, final Runnable runOnUnlock)
    {
        // With no master password there is nothing to unlock, so runOnUnlock runs directly.
        // Otherwise portrait is locked while the dialog is open, and the previous sensor state is
        // restored on dismiss.
        if (SessionDataManager.getInstance().getMasterPassword() == null)
        {
            runOnUnlock.run();
        }
        else
        {
            final boolean orientationEnabled = enableOrientation(false);
            AlertDialog.Builder parentalDialog = new AlertDialog.Builder(this);
            parentalDialog.setTitle(R.string.unlock_title);

            final EditText edit = new EditText(this);
            int hint = 0;
            try
            {
                // Servers at SERVER_60 or above get a PIN hint, older ones a password hint;
                // without the edge manager the hint stays 0.
                if (getInstance(ItvEdgeManager.class).getApiLevel() >= ItvEdgeManager.SERVER_60)
                {
                    hint = R.string.pin_hint;
                }
                else
                {
                    hint = R.string.password_hint;
                }
            }
            catch (InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }
            edit.setHint(hint);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            parentalDialog.setView(edit);
            // Both buttons get null listeners here; onShow replaces the positive one with a
            // listener that dismisses only on success, so a wrong entry keeps the dialog open.
            parentalDialog.setPositiveButton(R.string.unlock, null);
            parentalDialog.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = parentalDialog.create();
            edit.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        // Keeps the keyboard up while the field has focus.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            final MenuItem finalItem = item;
            dialog.setOnShowListener(new OnShowListener()
            {
                @Override
                public void onShow(DialogInterface d)
                {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            boolean unlocked = unlockParental(edit.getEditableText().toString(), finalItem, runOnUnlock);
                            if (unlocked)
                            {
                                dialog.dismiss();
                            }
                            else
                            {
                                int hint = 0;
                                try
                                {
                                    if (getInstance(ItvEdgeManager.class).getApiLevel() >= ItvEdgeManager.SERVER_60)
                                    {
                                        hint = R.string.wrong_pin;
                                    }
                                    else
                                    {
                                        hint = R.string.wrong_password;
                                    }
                                }
                                catch (InstantiationException e)
                                {
                                    ItvLog.w(TAG, e.toString());
                                }
                                // After a wrong entry the hint switches to the wrong-PIN or
                                // wrong-password text and the field is cleared; unlockParental has
                                // already locked again.
                                edit.setHint(hint);
                                edit.setText("");
                            }
                        }
                    });
                    edit.requestFocus();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // On any dismissal, rotation returns to its earlier state; if control is still
                    // locked (cancel or failed entry), the layout returns to the full-screen
                    // fragment.
                    enableOrientation(orientationEnabled);
                    try
                    {
                        if (!getInstance(ParentalControlManager.class).isLocked())
                        {
                            return;
                        }
                    }
                    catch (InstantiationException e)
                    {
                        ItvLog.e(TAG, e.toString());
                    }
                    setInstantFullscreen();
                }
            });

            dialog.show();
        }
    }

    /**
     * Locks parental control and updates the current fragment and the menu item accordingly
     * 
     * @param item
     */
    private void lockParental(MenuItem item)
    {
        // Locks the manager, lets the fragment refresh restricted content and updates the menu
        // item, which through setParentalIconState may replay current playback.
        try
        {
            getInstance(ParentalControlManager.class).lock();
        }
        catch (InstantiationException e)
        {
            ItvLog.e(TAG, e.toString());
        }

        try
        {
            getCurrentFragment().notifyParentalLockChanged();
        }
        catch (FragmentDetachedException e)
        {
        }
        setParentalIconState(item);
    }

    /**
     * Unlock parental control using the <code>password</code> and change the UI state accordingly
     * 
     * @param password
     * The password as per return from editText
     * @param item
     * The menu item in the action bar
     * @return
     * True if the password was a match. False otherwise.
     */
    private boolean unlockParental(String password, MenuItem item, Runnable runOnUnlock)
    {
        try
        {
            // A correct password refreshes the fragment, runs runOnUnlock, then updates the icon;
            // a wrong one locks again. A missing manager counts as wrong.
            boolean passwordIsRight = getInstance(ParentalControlManager.class).unlock(password);
            if (passwordIsRight)
            {
                try
                {
                    getCurrentFragment().notifyParentalLockChanged();
                }
                catch (FragmentDetachedException e)
                {
                }
                if (runOnUnlock != null)
                {
                    runOnUnlock.run();
                }
                setParentalIconState(item);
            }
            else
            {
                lockParental(item);
            }
            return passwordIsRight;
        }
        catch (InstantiationException e)
        {
            return false;
        }
    }

    /**
     * Sets the parental control menu item state to one appropriate for the current state of the parental control service
     * 
     * @param item
     * the item to change state on
     */
    private void setParentalIconState(MenuItem item)
    {
        // No master password hides the item; otherwise its enabled state, icon and title follow
        // the manager's state.
        if (SessionDataManager.getInstance().getMasterPassword() == null)
        {
            item.setVisible(false);
        }
        else
        {
            item.setVisible(true);
            try
            {
                if (ItvFusionApp.getInstance(ParentalControlManager.class).isDisabled())
                {
                    item.setEnabled(false);
                    item.getIcon().setAlpha(100);
                }
                else
                {
                    item.setEnabled(true);
                    item.getIcon().setAlpha(255);

                }
                if (getInstance(ParentalControlManager.class).isLocked())
                {
                    item.setIcon(R.drawable.ic_action_locked);
                    item.setTitle(R.string.unlock);
                            }
                else
                {
                    item.setIcon(R.drawable.ic_action_unlocked);
                    item.setTitle(R.string.lock);
                }
            }
            catch (InstantiationException e)
            {
                ItvLog.e(TAG, e.toString());
            }

            // Saved before the replays below can change the displayed details.
            CommonInfo detailsToRedisplay = detailsHandler.getDisplayedDetails();
            // A lock change may alter the verdict on what is playing. An item whose details are
            // marked restricted is replayed locally and forced, so it is blocked or unblocked
            // under the new state. A playing item with no details is also replayed when unrated
            // content is not allowed; otherwise the saved details are shown again.
            if (currentPlayable != null && currentPlayableDetails != null && currentPlayableDetails.isMarkedAsRestricted())
            {
                startPlaybackOf(currentPlayable, true, true);
            }
            else
            {
                try
                {
                    if (currentPlayable == null || currentPlayableDetails != null
                            || getInstance(ParentalControlManager.class).isNotRatedAllowed())
                    {
                        detailsHandler.displayDetails(detailsToRedisplay);
                    }
                    else
                    {
                        startPlaybackOf(currentPlayable, true, true);
                    }
                }
                catch (InstantiationException e)
                {
                    ItvLog.e(TAG, e.toString());
                }
            }
        }
    }

    private void showCompanionDeviceUnavailable()
    {
        Toast.makeText(getContext(), R.string.companion_lost, Toast.LENGTH_SHORT).show();
        setCompanionDevice(THIS_SCREEN);
    }

    public ItvScreenDevice getCompanionDevice()
    {
        return companionDevice;
    }

    public void setCompanionDevice(ItvScreenDevice device)
    {
        // Stores the target and, once the menu exists, shows its name and icon on the device item;
        // the remote item follows the soft-remote feature and the device's REMOTE capability. A
        // null device resets the title and icon and disables remote.
        companionDevice = device;
        if (menuHandle != null)
        {
            MenuItem menuItem = menuHandle.findItem(R.id.menu_mse);
            if (device == null)
            {
                menuItem.setTitle(R.string.mse_list_title);
                menuItem.setIcon(R.drawable.ic_action_androidphone);
                menuHandle.findItem(R.id.menu_remote).setEnabled(false);
                menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
            }
            else
            {
                menuItem.setTitle(device.getName());
                menuItem.setIcon(device.getActionBarIconRes());
                if (SessionDataManager.getInstance().hasSoftRemote() && device.hasCapability(ItvScreenCapability.REMOTE))
                {
                    menuHandle.findItem(R.id.menu_remote).setEnabled(true);
                    menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(255);
                }
                else
                {
                    menuHandle.findItem(R.id.menu_remote).setEnabled(false);
                    menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
                }
            }
        }
    }

    @Override
    public CompanionScreenType getCompanionScreenType()
    {
        // null gives UNAVAILABLE, identity with THIS_SCREEN gives LOCAL, anything else COMPANION;
        // when THIS_SCREEN is null, the local case cannot arise.
        return companionDevice == null ? CompanionScreenType.UNAVAILABLE : companionDevice == THIS_SCREEN ? CompanionScreenType.LOCAL
                : CompanionScreenType.COMPANION;
    }

    private class DeviceOrientationListener extends OrientationEventListener
    {
        /**
         * Tolerance in degrees around upright portrait: readings below 30 or above 330 count as
         * portrait, so 15 and 345 do while 45 does not.
         */
        private static final int SAFE_ZONE = 30;

        public DeviceOrientationListener(Context context)
        {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            // Once the device is held upright, sensor rotation is turned back on if still wanted
            // and the listener stops. So after leaving full screen the screen does not rotate back
            // while the phone is still sideways.
            if (orientation < SAFE_ZONE || orientation > (360 - SAFE_ZONE))
            {
                if (enableOrientationOnPortrait)
                {
                    enableOrientation(true);
                }
                disable();
            }
        }

        @Override
        public void enable()
        {
            // enable and disable keep the flag in step with listening; enableOrientation(false)
            // also clears it.
            enableOrientationOnPortrait = true;
            super.enable();
        }

        @Override
        public void disable()
        {
            enableOrientationOnPortrait = false;
            super.disable();
        }
    }

    public void setSearchProviders(List<ItvRootObject> itvRootList)
    {
        searchProviders = itvRootList;
        if (searchProviders.size() == 0)
        {
        }
    }

    @Override
    public void onDataManagerUpdate(AbsDataManager mgr, ItvCommonObject object)
    {
        try
        {
            // Forwards data manager updates to the current fragment; ignored when there is none.
            getCurrentFragment().notifyDataChanged(mgr, object);
        }
        catch (FragmentDetachedException e)
        {
        }
    }

    public void msePullCommandSent(int token)
    {
        // Records a pull token through playerHandler. When content for that pull comes back with
        // the same id, startPlaybackOf shows its result here instead of sending the status to the
        // other device.
        playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.PULL_COMMAND_SENT, token, 0));
    }

    @Override
    public void onDataUpdate(DataUpdate update)
    {
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation)
    {
        // Every request is remembered, including those from goFullScreen and onStartPlayback, for
        // enableOrientation's return value.
        mLastRequestedOrientation = requestedOrientation;
        super.setRequestedOrientation(requestedOrientation);
    }
}
