package com.vallenex.android.itvfusion.devices.tablets;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AbsPlaybackHandler;
import com.vallenex.android.DataUpdate;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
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
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.itvfusion.devices.tablets.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.tablets.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecordingsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFragment;
import com.vallenex.android.itvfusion.devices.tablets.handlers.AbsPreviewHandler;
import com.vallenex.android.itvfusion.devices.tablets.handlers.BasicPreviewHandler;
import com.vallenex.android.itvfusion.devices.tablets.views.OverlayHolder;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.ListUtils;
import com.visualon.OSMPUtils.voLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends MinervaActivity implements NfcAdapter.CreateNdefMessageCallback {

    private static final String TAG = MainActivity.class.getSimpleName();

    static {
        voLog.v(TAG, "Befor loadLibrary, libViewRightWebClient");
        // Loading happens in the static initializer, so the native library's methods are bound
        // before any instance of the activity exists; if the library cannot be found, class
        // initialization fails with UnsatisfiedLinkError and the activity cannot start at all.
        System.loadLibrary("ViewRightWebClient");
        voLog.v(TAG, "After loadLibrary, libViewRightWebClient");
    }

    /**
     * Holds one listener per action-bar tab, in the order the tabs were added, so a tab's position
     * is its index here. It stays null until InitCompleteRunnable runs, so presentFragment and
     * onBackPressed depend on initialization having completed.
     */
    private List<TabListener> tabListeners;

    /**
     * Shows the details of what is playing. The player listener also reads its displayed details
     * to attach them to analytics reports.
     */
    private DetailsHandler detailsHandler;
    /**
     * Replaced by the handler each present call returns, so later calls and dismiss in onPause
     * always act on the latest presenter.
     */
    private AbsPreviewHandler previewPresenter;

    private MseFlipper mseFlipper;
    /**
     * Overlay holding the multiscreen flipper. It is hidden whenever a tab changes, the menu opens
     * or the player goes full screen.
     */
    private OverlayHolder mseHolder;
    private RemoteControlLayout remoteControl;
    /**
     * Overlay holding the soft remote. Like mseHolder, it holds its view only when the session has
     * multiscreen.
     */
    private OverlayHolder rcHolder;

    /**
     * Shown from onCreate until InitCompleteRunnable dismisses it at the end of initialization.
     */
    private ProgressDialog progressDialog;

    /**
     * Set by play once the player accepts an item and cleared by the player listener's onStop.
     * Gestures, fragment notifications, parental rechecks and the date-time lookup all read it.
     */
    private CommonInfo currentPlayable;
    /**
     * Where playback goes: null means no target (getCompanionScreenType returns UNAVAILABLE),
     * THIS_SCREEN means play on this device, and any other device means push to that device.
     * onResume resets it to THIS_SCREEN each time.
     */
    private ItvScreenDevice companionDevice;
    private PlayerManager playerManager;
    private PlayerListener playerListener;
    /**
     * Holo Light themed context used for every dialog and toast, so they look the same whatever
     * the activity's own theme is.
     */
    private ContextThemeWrapper mWrapper;

    /**
     * True while the fragment area has been animated up over the player. expandFragment and
     * shrinkFragment flip it before they animate.
     */
    private boolean fragmentFullScreen = false;
    /**
     * Type of the root fragment of the most recently selected tab, returned by
     * getRootFragmentType.
     */
    private ItvFragmentType mFragmentType = null;

    /**
     * False on the first onResume after onCreate and set true at the end of every onResume. Later
     * resumes therefore relock parental control, restart multiscreen, resume recordings and
     * analytics, and restart the playable that onPause captured.
     */
    private boolean resumingFromPause;
    /**
     * Set by release() so that onDestroy skips its cleanup after an emergency exit to the
     * initializer.
     */
    private boolean emergencyRelease;

    /**
     * Last asset watched past the recommendations threshold. showRecommendations sets it and
     * getCurrentAssetPlayable returns it.
     */
    private ItvPlayableObject currentAssetPlayable;
    /**
     * What to play again on the next resume. onPause captures it from the player; onNewIntent
     * replaces it with an item received over NFC, or clears it.
     */
    private ItvPlayableObject resumePlayable;

    /**
     * Null until onCreateOptionsMenu runs. The many findItem calls on it, including the one in
     * InitCompleteRunnable, depend on the menu having been created first.
     */
    private Menu menuHandle;

    /**
     * Static, so one handler is shared across instances and replaced by every onCreate. Messages
     * sent from player callbacks and from multiscreen threads all funnel through it.
     */
    private static PlaybackHandler playbackHandler;

    /**
     * Created by Initialize.onPreExecute. It is run and then cleared by whichever comes first
     * after the background work finishes: onPostExecute (when the wake lock release is the last
     * one) or onResume.
     */
    private InitCompleteRunnable initializationComplete;

    /**
     * Null on devices without NFC; every NFC call below checks this first.
     */
    private NfcAdapter nfcAdapter;

    /**
     * Relaunches this activity as single-top, so NFC intents caught by foreground dispatch arrive
     * in onNewIntent of the running instance instead of starting a new one.
     */
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFiltersArray;
    private String[][] techListsArray;

    /**
     * Message codes for PlaybackHandler. Code Integer.MAX_VALUE is used separately for parental
     * rechecks, so removeMessages(Integer.MAX_VALUE) cancels only those rechecks.
     */
    private static final int MESSAGE_COMMAND = 0;
    private static final int MESSAGE_STOP = 1;
    private static final int MESSAGE_START_ANALYTICS = 3;
    private static final int MESSAGE_STOP_ANALYTICS = 4;
    private static final int MESSAGE_COMMAND_STATUS = 5;
    private static final int MESSAGE_LISTENER_STOP = 6;
    private static final int MESSAGE_PULL_EXECUTED = 7;

    /**
     * Device entry that stands for this tablet, compared by reference throughout. onResume sets it
     * to null when the session has no playback, so companionDevice can never point at this device
     * in that case.
     */
    private ItvScreenDevice THIS_SCREEN;

    /**
     * Maps each soft-remote key to a screen remote key and sends it only when the companion is
     * another device; keys with no mapping come back null and are dropped. A device that can no
     * longer be found makes this device the companion again.
     */
    private RemoteControlLayout.RCListener rcListener = new RemoteControlLayout.RCListener() {
        @Override public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys pressedKey) {
            ItvScreenRemoteKey key = RCMapper.getKeyFor(pressedKey);
            if (companionDevice != null
                    && companionDevice != THIS_SCREEN
                    && key != null) {
                try {
                    StbManager.getInstance().sendKeyCommand(companionDevice, key);
                } catch (StbManager.DeviceNotFoundException e) {
                    showCompanionDeviceUnavailable();
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        }
    };

    private ItvScreenAdapter mseAdapter;

    /**
     * The clicked view's id chooses the action and its tag carries the target device; a click with
     * no device in the tag does nothing except close the overlay.
     */
    private View.OnClickListener mseActionListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            int action = v.getId();
            ItvScreenDevice device = (ItvScreenDevice)v.getTag();
            if (action == R.id.mse_list_push) {
                if (device != null) {
                    try {
                        // Push sends whatever the player currently holds, at its current position;
                        // if nothing is loaded, nothing is sent.
                        Playable playback = playerManager.pullContent();
                        if (playback != null) {
                            StbManager.getInstance().sendPushCommand(
                                    device,
                                    (ItvCommonObject) playback,
                                    playback.getPosition()
                            );
                        }
                    }
                    catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                    catch (StbManager.DeviceNotFoundException e) {
                        ItvLog.d(TAG, e.getDevice() + " not found");
                    }
                }
            } else if (action == R.id.mse_list_pull) {
                if (device != null) {
                    try {
                        int commandId = StbManager.getInstance().sendPullCommand(device);
                        // Records the pull's command id through the handler. When content for that
                        // id arrives, invalidatePullCommand recognizes it as the answer to this
                        // device's own pull instead of an unsolicited push.
                        playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_PULL_EXECUTED, commandId, 0));
                    } catch (StbManager.DeviceNotFoundException e) {
                        ItvLog.d(TAG, e.getDevice() + " not found");
                    } catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                }
            } else if (action == R.id.mse_list_companion) {
                // Choosing a device as companion sends later startPlaybackOf calls without
                // startLocally to that device.
                setCompanionDevice(device);
            }
            // Every action, including ones that failed, closes the overlay.
            mseHolder.hide();
        }
    };
    
    /**
     * Runs when the fragment area has slid back below the player. It registers the size listener
     * again so the fragment learns its new layout, and it shrinks the holder by the player's
     * height. For example, a holder of 1000 px under a player of 400 px becomes 600 px high.
     */
    private final Animator.AnimatorListener shrinkListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) { }

        @Override public void onAnimationEnd(Animator animation) {
            try {
                getCurrentFragment().setSizeChangedListener(sizeListener);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
            RelativeLayout.LayoutParams fragmentParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    findViewById(R.id.main_fragment_holder).getHeight() - findViewById(R.id.main_player_holder).getHeight()
            );
            findViewById(R.id.main_fragment_holder).setLayoutParams(fragmentParams);
            try {
                // The player is shown only if it exists and reports itself active, so shrinking
                // without any playback leaves it hidden.
                if (ItvFusionApp.isInstantiated(MinervaPlayer.class)
                        && ItvFusionApp.getInstance(MinervaPlayer.class).isActive()) {
                    ItvFusionApp.getInstance(MinervaPlayer.class).show();
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }

        @Override public void onAnimationCancel(Animator animation) { }
        @Override public void onAnimationRepeat(Animator animation) { }
    };

    /**
     * Runs at the start of the slide-up. It grows the fragment holder by the player's height so
     * that it fills the space the player leaves; for example, 600 + 400 = 1000 px. Growing at the
     * start rather than the end avoids a gap while the holder moves.
     */
    private final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {
            try {
                getCurrentFragment().setSizeChangedListener(sizeListener);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
            RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    findViewById(R.id.main_fragment_holder).getHeight()+findViewById(R.id.main_player_holder).getHeight()
            );
            findViewById(R.id.main_fragment_holder).setLayoutParams(fullScreenParams);
        }

        @Override public void onAnimationEnd(Animator animation) {
            // Only logs the height; the layout change was already applied when the animation
            // started.
            ItvLog.d(TAG, "Fragment height "+findViewById(R.id.main_fragment_holder).getHeight());
        }

        @Override public void onAnimationCancel(Animator animation) { }

        @Override public void onAnimationRepeat(Animator animation) { }
    };

    /**
     * Used only by shrinkFragment. The expand animation keeps the animator's default interpolator.
     */
    private final TimeInterpolator interpolator = new AccelerateInterpolator();

    /**
     * StbManager may call these from outside the UI thread. Each callback posts to the flipper's
     * view, so every adapter change happens on the UI thread in the order the events arrived.
     */
    private OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener() {
        @Override
        public void itvScreenAdded(final ItvScreenDevice itvScreen) {
            mseFlipper.post(new Runnable() {
                @Override public void run() {
                    mseAdapter.add(itvScreen);
                }
            });
        }

        @Override
        public void itvScreenRemoved(final ItvScreenDevice itvScreen) {
            mseFlipper.post(new Runnable() {
                @Override public void run() {
                    mseAdapter.remove(itvScreen);
                    // Losing the current companion switches the target back to this device and
                    // tells the user.
                    if (itvScreen.equals(companionDevice)) {
                        showCompanionDeviceUnavailable();
                    }
                }
            });
        }

        @Override
        public void itvScreenListUpdated(final ItvScreenDevice[] list) {
            mseFlipper.post(new Runnable() {
                @Override public void run() {
                    // A full list refresh goes to onMultiscreenUpdate, which is declared outside
                    // this class.
                    onMultiscreenUpdate(list);
                }
            });
        }
    };

    /**
     * Builds the bridge that the player and StbManager call into. It covers resizing the player
     * area, receiving pushed or transcoded content, status notifications and saving bookmarks.
     * onResume hands it to StbManager, and InitCompleteRunnable hands it to the player.
     */
    private PlayerManager getDefaultPlayerManager() {
        return new PlayerManager() {

            // Saved on the first goFullScreen so restoreSize can put the player back. restoreSize
            // does nothing until goFullScreen has run at least once.
            RelativeLayout.LayoutParams playerLayoutParams = null;

            @Override public boolean isStatusBarHidden() {
                // The status bar counts as hidden only when the visibility is exactly LOW_PROFILE;
                // any other combination of flags counts as shown.
                return findViewById(R.id.main_player_holder).getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }

            @Override
            public void lockBrightness(boolean lock) {
                // STUB
            }

            // Entry point for content pushed by another screen. It wraps the uri and source type
            // in a bundle that keeps the sender and command id, then queues MESSAGE_COMMAND so
            // playback starts from the handler. It always returns false.
            @Override
            public boolean pushContent(ItvScreenDevice itvScreen, int commandId, String uri, int position, String source) {
                ItvLog.d(TAG, uri);
                ItvLog.d(TAG, position+"");

                setItvScreenDevice(itvScreen);

                ItvCommonObject receivedContent = new ItvCommonObject();
                receivedContent.setUri(uri);
                // The source string is parsed into a source type so the playback task can tell how
                // to resolve the uri.
                receivedContent.setExternalSourceType(ExternalSourceType.parse(source));
                MseBundle bundle = new MseBundle(receivedContent, position, itvScreen, commandId);
                playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_COMMAND, commandId, position, bundle));

                return false;
            }

            @Override
            public void goFullScreen() throws InstantiationException {
                // The other panes are made INVISIBLE rather than GONE, so they keep their layout;
                // isFullScreen reads this state back from the fragment holder.
                findViewById(R.id.main_fragment_holder).setVisibility(View.INVISIBLE);
                findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
                findViewById(R.id.main_itvscreen_list).setVisibility(View.INVISIBLE);
                if (playerLayoutParams == null) {
                    playerLayoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.main_player_holder).getLayoutParams();
                }
                findViewById(R.id.main_player_holder).setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                        )
                );
                // Posted so the surface reset runs after the new MATCH_PARENT size has been laid
                // out, not against the old dimensions.
                findViewById(R.id.main_player_holder).post(new Runnable() {
                    @Override public void run() {
                        try {
                            ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
                        } catch (InstantiationException e) {
                            ItvLog.d(TAG, e.toString());
                        }
                    }
                });
                // Low-profile mode dims the system bar while the video fills the screen;
                // isStatusBarHidden compares against this flag.
                findViewById(R.id.main_player_holder).setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                );
                getActionBar().hide();
                mseHolder.hide();
                rcHolder.hide();
            }

            @Override
            public void restoreSize() throws InstantiationException {
                // Without saved parameters goFullScreen never ran, so there is nothing to undo.
                if (playerLayoutParams != null) {
                    findViewById(R.id.main_fragment_holder).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_details).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_itvscreen_list).setVisibility(View.VISIBLE);

                    findViewById(R.id.main_player_holder).setLayoutParams(
                            playerLayoutParams
                    );
                    findViewById(R.id.main_player_holder).post(new Runnable() {
                        @Override public void run() {
                            try {
                                ItvFusionApp.getInstance(MinervaPlayer.class).resetSurface();
                            } catch (InstantiationException e) {
                                ItvLog.d(TAG, e.toString());
                            }
                        }
                    });
                    findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    getActionBar().show();
                    try {
                        // The fragment is told whether it is in expanded mode so it can lay itself
                        // out again for the restored screen.
                        getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
                    } catch (FragmentDetachedException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }

            @Override public boolean isFullScreen() throws InstantiationException {
                // Full screen is inferred from the fragment holder's visibility, which only
                // goFullScreen and restoreSize change.
                return findViewById(R.id.main_fragment_holder).getVisibility() == View.INVISIBLE;
            }

            @Override public void showStatusBar() {
                findViewById(R.id.main_player_holder).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE
                );
            }

            @Override public void hideStatusBar() {
                findViewById(R.id.main_player_holder).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                );
            }

            // Turns a command status from a device into a user message. Statuses with no case
            // here, such as OK, leave the message null and show nothing. A notification with no
            // device, or a device without a name, is also dropped.
            @Override public void onNotificationReceived(ItvScreenDevice itvScreen, int commandId, PlayStatus status) {
                ItvLog.d(TAG, "Notification received from " + itvScreen + ": " + status.toString());
                String message = null;
                switch (status) {
                    case STANDBY:
                        message = getString(R.string.push_failed_standby);
                        break;

                    case PARENTAL:
                        message = getString(R.string.push_failed_parental);
                        break;

                    case NOT_PURCHASED:
                        message = getString(R.string.push_failed_not_purchased);
                        break;

                    case RESTRICTED:
                        message = getString(R.string.push_failed_legal);
                        break;

                    case NO_CONTENT:
                        message = getString(R.string.pull_failed_no_content);
                        break;

                    case CANNOT_EXECUTE:
                        message = getString(R.string.push_failed_device_busy);
                        break;

                    case REQUEST_REJECTED:
                        message = getString(R.string.command_failed_rejected);
                        break;
                    case TECHNICALLY_UNPLAYABLE:
                        message = getString(R.string.push_failed_technically_unplayable);
                        break;

                    case UNKNOWN_ERROR:
                        message = getString(R.string.command_failed_unknown);
                        break;
                }
                if (message != null && itvScreen != null && itvScreen.getName() != null) {
                    String screenName;
                    if (itvScreen == THIS_SCREEN) {
                        // When this device is the one reporting, the placeholder reads "your
                        // device" in lower case instead of the local device's two-line name.
                        screenName = getString(R.string.your_device).toLowerCase();
                    }
                    else {
                        screenName = itvScreen.getName();
                    }
                    // The toast is queued through the handler, because notifications can arrive
                    // from StbManager rather than from the UI.
                    playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_COMMAND_STATUS, message.replace("##STB_NAME##", screenName)));
                }
            }

            @Override
            public void stopPlayback(int commandId) throws InstantiationException {
                // Stopping is queued so the player is stopped from the handler, just like
                // starting.
                playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_STOP, commandId, 0));
            }

            // Receives content that a transcoding device prepared after requestTranscoding. It
            // builds a playable with the given playback URL, marks its source as transcoded, and
            // queues it from position 0 like a push.
            @Override
            public void availableContent(ItvScreenDevice itvScreen, int commandId, String uri, String playbackUrl) throws InstantiationException {
                ItvLog.d(TAG, "received transcoded content from " + itvScreen.getName() + " uri: " + uri + " url: " + playbackUrl);
                ItvPlayableObject receivedContent = new ItvPlayableObject(uri, 0);
                receivedContent.setUri(uri);
                receivedContent.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
                receivedContent.setPlaybackUrl(playbackUrl);
                MseBundle bundle = new MseBundle(receivedContent, 0, itvScreen, commandId);
                playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_COMMAND, commandId, 0, bundle));
            }

            @Override
            public Playable pullContent() throws InstantiationException {
                return ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable();
            }

            // Saves the resume position on a background task. Assets and TV schedules go to the
            // edge manager; recordings go to the recordings manager together with oldPosition; any
            // other type saves nothing. Failures are only logged.
            @Override public void setBookmark(final Playable playback, final int oldPosition) {
                ItvLog.d(TAG, "Setting bookmark of "+playback.getPlayableId()+" to "+playback.getPosition()+" sec");
                new ParallelTask<Playable,Void,Void>() {
                    @Override
                    protected Void doInBackground(Playable... params) {
                        try {
                            switch (params[0].getType()) {
                                case ASSET:
                                case TV_SCHEDULE:
                                    ItvFusionApp.getInstance(ItvEdgeManager.class).setBookmark(params[0]);
                                    break;

                                case RECORDING:
                                    getInstance(RecordingsDataManager.class).setBookmark("Network DVR", params[0], oldPosition);
                                    break;

                                default: return null;
                            }
                            ItvLog.d(TAG, "Setting bookmark succeded");
                        } catch (Exception e) {
                            ItvLog.w(TAG, "Setting bookmark failed");
                        }
                        return null;
                    }
                }.exec(playback);
            }

            // Tells the player this layout supports a half-screen player next to the fragment
            // area.
            @Override public boolean isHalfscreenSupported() {
                return true;
            }
        };

    }

    /**
     * Builds the listener through which the player reports errors, finish, stop, start, pause,
     * seek and gestures. Each report also turns into analytics messages on the handler, built from
     * the playable, the displayed details and the play mode's ordinal.
     */
    private PlayerListener getDefaultPlayerListener() {
        return new PlayerListener() {
            @Override
            public void onError(Playable playback, MinervaPlayer.PlayMode mode) {
                // Reports are ignored when no player exists or when there is no playable to report
                // on.
                if (!ItvFusionApp.isInstantiated(MinervaPlayer.class)
                        || playback == null) {
                    return;
                }

                // Drops a start report that is still waiting, so an item that stops before its
                // delayed start report fires never reports a start after its stop.
                playbackHandler.removeMessages(MESSAGE_START_ANALYTICS);

                // arg1 set to 1 marks a stop that is not a normal end; PlaybackHandler passes arg1
                // == 0 on as the finished flag.
                playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_STOP_ANALYTICS, 1, 0, new AnalyticsBundle(playback, detailsHandler.getDisplayedDetails(), mode.ordinal())));

                ItvLog.w(TAG, "Player encountered error");
                // The dialog and the layout changes run on the UI thread. The player is stopped
                // after the dialog is shown, so the message appears even though stop follows.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The player leaves full screen first, so the error dialog appears
                            // over the normal layout.
                            if (playerManager.isFullScreen()) {
                                playerManager.restoreSize();
                            }
                            AlertDialog.Builder errorDialog = new AlertDialog.Builder(mWrapper);
                            errorDialog.setMessage(R.string.video_error);
                            errorDialog.setCancelable(true);
                            errorDialog.setPositiveButton(R.string.ok, null);
                            errorDialog.show().setCanceledOnTouchOutside(true);
                            ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                });
            }

            @Override
            public void onFinish(Playable playback, MinervaPlayer.PlayMode mode) {
                if (!ItvFusionApp.isInstantiated(MinervaPlayer.class)
                        || playback == null) {
                    return;
                }

                playbackHandler.removeMessages(MESSAGE_START_ANALYTICS);

                // arg1 set to 0 marks a natural finish for analytics.
                playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_STOP_ANALYTICS, 0, 0, new AnalyticsBundle(playback, detailsHandler.getDisplayedDetails(), mode.ordinal())));

                if (playerManager != null) {
                    try {
                        // The position is reset to 0 and saved as the bookmark, so the next
                        // playback of a finished item starts from the beginning.
                        playback.setPosition(0);
                        playerManager.setBookmark(playback, 0);
                        if (playerManager.isFullScreen()) {
                            playerManager.restoreSize();
                        }
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
                try {
                    // Only assets count toward "last seen" recommendations. showRecommendations
                    // also requires the position to pass the threshold, so an asset that finished
                    // early is not stored.
                    if (playback.getType() == ItvObjectType.ASSET) {
                        showRecommendations(new ItvPlayableObject(playback));
                    }
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }

                playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_LISTENER_STOP));
            }

            @Override
            public void onStop(Playable playback, MinervaPlayer.PlayMode mode, boolean byParentalControl, boolean playbackIsChanging) {
                if (!ItvFusionApp.isInstantiated(MinervaPlayer.class)
                    || playback == null) {
                    return;
                }
                ItvLog.d(TAG, "Listener notified of Stop at "+playback.getPosition());

                playbackHandler.removeMessages(MESSAGE_START_ANALYTICS);

                playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_STOP_ANALYTICS, 1, 0, new AnalyticsBundle(playback, detailsHandler.getDisplayedDetails(), mode.ordinal())));

                // Cleared before notifying fragments, so notifyFragmentForPlayable tells them
                // nothing is playing.
                currentPlayable = null;
                // When playback is only being replaced by another item, the size stays as it is to
                // avoid a jump before the next item starts.
                if (!playbackIsChanging) {
                    try {
                        playerManager.restoreSize();
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
                // A parental stop leaves the details and the fragment state in place, because
                // stopPlayback puts the parental overlay over the player instead.
                if (!byParentalControl) {
                    try {
                        notifyFragmentForPlayable();
                    } catch (FragmentDetachedException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                    detailsHandler.displayDetails(null);
                }
                try {
                    if (playback.getType() == ItvObjectType.ASSET) {
                        showRecommendations(new ItvPlayableObject(playback));
                    }
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
                playbackHandler.sendMessage(playbackHandler.obtainMessage(MESSAGE_LISTENER_STOP));
                // Drop any pending parental recheck
                playbackHandler.removeMessages(Integer.MAX_VALUE);
            }

            @Override
            public void onStartPlayback(Playable playback, MinervaPlayer.PlayMode mode) {
                if (playback != null) {
                    ItvLog.d(TAG, "Listener notified of Start at "+playback.getPosition());

                    int analyticsDelay = 0;
                    // Channel starts are reported only after a delay
                    if (playback.getType() == ItvObjectType.TV_CHANNEL) {
                        analyticsDelay = 30000;
                    }

                    // Any start report still waiting is replaced. With the 30000 ms delay for
                    // channels, zapping through several channels quickly reports only a channel
                    // that keeps playing for 30 s; other types report at once.
                    playbackHandler.removeMessages(MESSAGE_START_ANALYTICS);

                    playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(MESSAGE_START_ANALYTICS, new AnalyticsBundle(playback, detailsHandler.getDisplayedDetails(), mode.ordinal())), analyticsDelay);

                    try {
                        // Fragments are told about currentPlayable, which play set just before the
                        // player started.
                        notifyFragmentForPlayable();
                    } catch (FragmentDetachedException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                }
            }

            @Override
            public void onPause(Playable playback, MinervaPlayer.PlayMode mode) {
                if (playback != null) {
                    ItvLog.d(TAG, "Listener notified of Pause at "+playback.getPosition());
                    // The code passes 4 as the trickplay action for a pause, together with the
                    // current position.
                    getAnalyticsListener().onTrickplay(playback, detailsHandler.getDisplayedDetails(), mode.ordinal(), 4, playback.getPosition());
                }
            }

            @Override
            public void onSeek(Playable playback, MinervaPlayer.PlayMode mode, boolean ff, int duration) {
                ItvLog.d(TAG, "Listener notified of Seek at "+playback.getPosition());
                try {
                    notifyFragmentForPlayable();
                } catch (FragmentDetachedException e) {
                    ItvLog.d(TAG, e.toString());
                }
                // A seek forward is passed as 1 and a seek backward as 2, together with the
                // duration the player reported.
                getAnalyticsListener().onTrickplay(playback, detailsHandler.getDisplayedDetails(), mode.ordinal(), ff ? 1 : 2, duration);
            }

            // Swipes change channels only in full screen while a live channel plays: FOCUS_UP
            // tunes to the next playable channel and FOCUS_DOWN to the previous one. Other
            // gestures and states are ignored.
            @Override
            public void onGesture(int gesture) {
                try {
                    if (playerManager.isFullScreen()
                            && currentPlayable != null
                            && currentPlayable.getType() == ItvObjectType.TV_CHANNEL) {
                        // The channel's index in the line-up is the starting point that the next
                        // and previous lookups step from.
                        int currentChannel = getInstance(EpgDataManager.class).findChannel((ItvChannelObject) currentPlayable);
                        ItvLog.d(TAG, "Current channel: "+currentChannel);
                        switch (gesture) {
                            case View.FOCUS_UP:
                                tuneToChannel(getInstance(EpgDataManager.class).getNextPlayableChannel(currentChannel, true));
                                break;

                            case View.FOCUS_DOWN:
                                tuneToChannel(getInstance(EpgDataManager.class).getPrevPlayableChannel(currentChannel, true));
                                break;
                        }
                    }
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        };
    }

    /**
     * Registered by both animation listeners, so the fragment re-lays itself out whenever its
     * holder's size changes during expand or shrink.
     */
    private SizeChangedListener sizeListener = new SizeChangedListener() {
        @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
            try {
                getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    /**
     * Ordering matters here. The handler, player manager and listener are set before the manager
     * check, so they exist even on the early-exit path. Views and the player must exist before
     * Initialize starts, and the base onCreate runs last with the real saved state.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        playbackHandler = new PlaybackHandler(this);
        emergencyRelease = false;
        setAnalyticsEventListener(new AnalyticsEventListenerImpl());
        playerManager = getDefaultPlayerManager();
        playerListener = getDefaultPlayerListener();

        // If either core manager is missing, the activity cannot work. It calls the base onCreate
        // with an empty bundle, so no saved fragment state is restored, then hands control to
        // release() and stops here.
        if (!(isInstantiated(ItvEdgeManager.class) && isInstantiated(BrandingDataManager.class))) {
            super.onCreate(new Bundle());
            release();
            return;
        }
        // Created only after the guard, since its name and id come from the session and the string
        // resources.
        THIS_SCREEN = createDevice();

        mWrapper = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light );

        isInstantiated(RecordingsDataManager.class);

        setContentView(R.layout.main);

        // Runs once, just before the first draw. It removes itself, hides the remote and returns
        // false, which cancels that drawing pass, so the remote is never drawn visible on the
        // first frame.
        findViewById(R.id.main_remote_control).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                View remote = findViewById(R.id.main_remote_control);
                remote.getViewTreeObserver().removeOnPreDrawListener(this);
                remote.setVisibility(View.GONE);
                return false;
            }
        });

        mseFlipper = (MseFlipper) findViewById(R.id.main_mse_flipper);
        mseHolder = (OverlayHolder)findViewById(R.id.mse_overlay_holder);

        remoteControl = (RemoteControlLayout) findViewById(R.id.main_remote_control);
        rcHolder = (OverlayHolder)findViewById(R.id.rc_overlay_holder);

        // The multiscreen overlay, its three actions and the soft remote are wired only when the
        // session offers multiscreen. Otherwise both holders are left holding nothing.
        if (SessionDataManager.getInstance().hasMultiScreen()) {
            mseHolder.hold(R.id.main_mse_flipper);
            mseFlipper.addAction(R.string.mse_action_set_companion, R.id.mse_list_companion, true, mseActionListener);
            mseFlipper.addAction(R.string.mse_action_pull, R.id.mse_list_pull, false, mseActionListener);
            mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false, mseActionListener);

            rcHolder.hold(R.id.main_remote_control);
            remoteControl.setRCLister(rcListener);
            // Opaque dark grey background (alpha FF) for the remote.
            remoteControl.setBackgroundColor(0xFF3f3f3f);

        }

        if (SessionDataManager.getInstance().hasAnalytics()) {
            // The analytics worker thread is started here, before Initialize creates the
            // AnalyticsManager in the background.
            AnalyticsManager.startWorkerThread();
        }

        detailsHandler = new DetailsHandler(this, (FrameLayout)findViewById(R.id.main_details));
        previewPresenter = new BasicPreviewHandler(this);

        // False here, so the first onResume skips the steps meant for coming back from a pause.
        resumingFromPause = false;
        getActionBar().setDisplayShowTitleEnabled(false);

        // Opening or closing the overflow menu closes both overlays, so they never sit on top of
        // the menu.
        getActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
                mseHolder.hide();
                rcHolder.hide();
            }
        });

        try {
            // The operator's logo is used when branding provides one; otherwise the built-in logo
            // is shown.
            if (getInstance(BrandingDataManager.class).getOperatorLogo() != null) {
                getActionBar().setLogo(new BitmapDrawable(getResources(), getInstance(BrandingDataManager.class).getOperatorLogo()));
            } else {
                getActionBar().setLogo(R.drawable.logo_itvfusion);
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        getActionBar().setDisplayUseLogoEnabled(true);

        // Hides the system status bar for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Foreground dispatch catches only NDEF messages with this app's MIME type, which is the
        // same type that createNdefMessage writes.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // A malformed MIME type only logs a warning; the filter is still registered, without
            // the data type.
            ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            ItvLog.w(TAG, e.toString());
        }

        intentFiltersArray = new IntentFilter[] {
                ndef
        };

        // NfcF tags are also dispatched through the tech list.
        techListsArray = new String[][] { new String[] { NfcF.class.getName() } };

        if (SessionDataManager.getInstance().hasRecommendations()) {
            try {
                // Recommendations use the session's data and two localized titles, and are set up
                // before the player is created.
                RecommendationsDataManager.instantiate(
                    SessionDataManager.getInstance().getRecommendationsData(),
                    getString(R.string.recommendations_title),
                    getString(R.string.recommendation_for_last_seen),
                    (ItvFusionApp) getApplication());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
        // Blocks input while Initialize runs. InitCompleteRunnable dismisses it.
        progressDialog = ProgressDialog.show(mWrapper, null,
                getResources().getText(R.string.initializing), false);

        // The player class name comes from a string resource. The class must have a (Context,
        // RelativeLayout) constructor and is registered as the MinervaPlayer singleton. Any
        // reflection failure is only logged and leaves no player, so later isInstantiated checks
        // fail and the fragment area expands at the end of initialization.
        if (SessionDataManager.getInstance().hasPlayback()) {
            try {
                Class<MinervaPlayer>clazz = (Class<MinervaPlayer>) Class.forName(
                        getString(R.string.hls_player));
                Constructor<MinervaPlayer> constructor = clazz.getDeclaredConstructor(
                        Context.class, RelativeLayout.class);
                MinervaPlayer player = constructor.newInstance(
                        getContext(), (RelativeLayout)findViewById(R.id.main_player_holder));
                ItvFusionApp.onSingletonInstantiated(MinervaPlayer.class, player);
            } catch (ClassNotFoundException e) {
                ItvLog.e(TAG, "error creating player: " + e.toString());
            } catch (InstantiationException e) {
                ItvLog.e(TAG, "error creating player: " + e.toString());
            } catch (IllegalAccessException e) {
                ItvLog.e(TAG, "error creating player: " + e.toString());
            } catch (IllegalArgumentException e) {
                ItvLog.e(TAG, "error creating player: " + e.toString());
            } catch (InvocationTargetException e) {
                ItvLog.e(TAG, "error creating player: " + e.toString());
            } catch (NoSuchMethodException e) {
                ItvLog.e(TAG, "error creating player: " + e.toString());
            }
        }

        chacheFragmentLayout();

        if (nfcAdapter != null) {
            // Lets Android Beam ask createNdefMessage for the current playback when another device
            // touches this one.
            nfcAdapter.setNdefPushMessageCallback(this, this);
        }
        // Starts the background initialization. Its onPreExecute creates initializationComplete
        // and takes a wake lock before doInBackground starts.
        new Initialize().exec();

        super.onCreate(savedInstanceState);


    }

    /**
     * Emergency exit used when core managers are gone. It marks the user as logged out in the
     * preferences file named after the Login class (not this activity's own preferences, which
     * logout uses), flags emergencyRelease so onDestroy skips cleanup, starts the activity for the
     * action package name + ".Initializer", and finishes.
     */
    public void release() {
        ItvLog.w(TAG, "ItvEdgeManager has died");
        SharedPreferences.Editor prefsEditor = getSharedPreferences(Login.class.getName(), MODE_PRIVATE).edit();
        prefsEditor.putString("LOGGED_IN", "NO");
        prefsEditor.commit();
        emergencyRelease = true;
        String initializerClassName = getPackageName() + ".Initializer";
        ItvLog.d(TAG, initializerClassName);
        Intent intent = new Intent(initializerClassName);
        intent.putExtra("LOGGED_IN", false);
        startActivity(intent);
        finish();
        ItvLog.w(TAG, "Emergency release");
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        boolean valid = false;
        String uri = "NULL";
        String position = "0";
        String customerId = "NO_CUSTOMER";
        try {
            Playable playback = playerManager.pullContent();
            uri = playback.getUri();
            position = String.valueOf(playback.getPosition());
            customerId = SessionDataManager.getInstance().getCustomerId();
            valid = true;
        } catch (Exception e) {
            valid = false;
            uri = "NULL";
            position = "0";
            customerId = "NO_CUSTOMER";
            ItvLog.i(TAG, "No playable for NFC");
        }

        return new NdefMessage(
            new NdefRecord[] {
                createMimeRecord(
                        "application/com.vallenex.android.itvfusion.devices",
                        String.valueOf(valid).getBytes()),
                createMimeRecord(
                        "application/com.vallenex.android.itvfusion.devices",
                        customerId.getBytes()),
                createMimeRecord(
                        "application/com.vallenex.android.itvfusion.devices",
                        uri.getBytes()),
                createMimeRecord(
                        "application/com.vallenex.android.itvfusion.devices",
                        position.getBytes()),
                NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices")
            });
    }

    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        // The MIME type is encoded as US-ASCII, which the NDEF type field requires, and the record
        // id is left empty. Payloads are passed in as already-encoded bytes.
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(
                NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }

    /**
     * Handles an NFC message delivered by foreground dispatch. Android pauses the activity before
     * delivering onNewIntent, so any value set here replaces the playable onPause captured, and
     * the following onResume plays it.
     */
    @Override public void onNewIntent(Intent intent) {
        ItvLog.d(TAG, intent.toString());
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        // An intent without NDEF extras is not an NFC delivery, so resumePlayable is left as
        // onPause set it.
        if (rawMsgs == null || rawMsgs.length == 0) {
            return;
        }
        if (!(rawMsgs[0] instanceof NdefMessage)) {
            resumePlayable = null;
            return;
        }
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        NdefRecord[] records = msg.getRecords();
        // Fewer than four records cannot hold flag, customer, uri and position, so the message is
        // rejected.
        if (records == null || records.length < 4) {
            resumePlayable = null;
            return;
        }
        // Accepts only when the first payload parses as true (Boolean.valueOf is true only for
        // "true", in any case) and the second equals this session's customer id. Content beamed
        // from another customer's account is therefore ignored.
        if ( Boolean.valueOf(new String(records[0].getPayload()))
                && new String(records[1].getPayload()).equals(SessionDataManager.getInstance().getCustomerId())) {
            try {
                resumePlayable = new ItvPlayableObject(
                        new String(records[2].getPayload()),
                        Integer.valueOf(new String(records[3].getPayload()))
                );
            } catch (NumberFormatException e) {
                ItvLog.w(TAG, e.toString());
                resumePlayable = null;
            }
        }
        else {
            resumePlayable = null;
        }
    }

    /**
     * Restores what onPause tore down and finishes pending initialization. The steps up to the
     * manager guard run on every resume; the block under resumingFromPause runs only on resumes
     * after the first.
     */
    @Override public void onResume() {
        super.onResume();

        AbsDataManager.setMinervaActivity(this);
        ItvLog.d(TAG, "onResume() called");
        // Covers the case where the background work finished but onPostExecute did not run the
        // completion step. Running it here and clearing the field means it runs only once.
        if (initializationComplete != null && initializationComplete.initTaskCompleted) {
            initializationComplete.run();
            initializationComplete = null;
        }
        if (isInstantiated(AnalyticsManager.class)) {
            try {
                AnalyticsManager.resume();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        // StbManager is released in onPause, so it has to be created again before the device list
        // and commands can use it.
        if (SessionDataManager.getInstance().hasMultiScreen() && !StbManager.isInstantiated()) {
            StbManager.instantiate((ItvFusionApp)getApplication());
        }

        // If the core managers disappeared while paused, the activity leaves through release()
        // before touching them.
        if (!(isInstantiated(ItvEdgeManager.class) && isInstantiated(BrandingDataManager.class))) {
            release();
            return;
        }
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));

        if (nfcAdapter != null) {
            // Foreground dispatch is enabled only while resumed; onPause disables it again.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray,
                    techListsArray);
        }
        List<ItvScreenDevice> mseList = new ArrayList<ItvScreenDevice>();

        try {
            if (isInstantiated(RecommendationsDataManager.class)) {
                getInstance(RecommendationsDataManager.class).initializeLastSeenAsset(this);
            }
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }

        // This device heads the list. Without playback rights, a separate entry is listed only for
        // display and THIS_SCREEN becomes null, so companionDevice is null, the type is
        // UNAVAILABLE, and startPlaybackOf calls without startLocally are ignored.
        if (SessionDataManager.getInstance().hasPlayback()) {
            mseList.add(THIS_SCREEN);
        }
        else {
            ItvScreenDevice thisDevice = createDevice();
            mseList.add(thisDevice);
            THIS_SCREEN = null;
        }
        // Every resume resets the target to this device, dropping any remote companion chosen
        // before the pause.
        companionDevice = THIS_SCREEN;

        try {
            if (SessionDataManager.getInstance().hasMultiScreen()) {
                // Lists only devices that can take a push, answer a pull or accept remote keys.
                mseList.addAll(StbManager.getInstance().getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH, ItvScreenDevice.ItvScreenCapability.PULL, ItvScreenDevice.ItvScreenCapability.REMOTE));

                mseAdapter = new ItvScreenAdapter(getContext(), R.layout.itv_screen, mseList);
                mseFlipper.setListAdapter(mseAdapter);
                // StbManager delivers incoming pushes, notifications and transcoded content
                // through playerManager, and list changes through itvScreenChangeListener.
                StbManager.getInstance().setPlayerCommunicator(playerManager);
                StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
            }
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }

        if (resumingFromPause) {
            //Request lock if possible
            try {
                if (!getInstance(ParentalControlManager.class).isLocked()) {
                    // Relocks parental control after a pause if the user had unlocked it.
                    lockParental(menuHandle.findItem(R.id.menu_unlock));
                }
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }

            if (SessionDataManager.getInstance().hasMultiScreen()) {
                try {
                    // Restarts multiscreen discovery, which StbManager.release() in onPause
                    // stopped.
                    StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
            try {
                getInstance(RecordingsDataManager.class).resume();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
             
            try {
                AnalyticsManager.resume();
            } catch (Exception e) {
                ItvLog.w(TAG, e.toString());
            }

            //Resume whatever was last played
            if (resumePlayable != null) {
                // Plays the item captured in onPause, or received over NFC, locally and forced,
                // from its saved position.
                startPlaybackOf(resumePlayable, true, true, resumePlayable.getPosition());
            }
        }

        // Tracking is released in onPause and rebuilt here from the player's tracking provider,
        // only when a player exists.
        if (!TrackingDataManager.isInstantiated() && ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
            try {
                TrackingDataManager.instantiate(this,
                        SessionDataManager.getInstance().getTrackingData(),
                        ItvFusionApp.getInstance(MinervaPlayer.class).getTrackingProvider(),
                        (ItvFusionApp) getApplication());
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }

        // From now on, every resume counts as a return from a pause.
        resumingFromPause = true;
    }


    @Override public void onRestart() {
        super.onRestart();
        // Coming back from the stopped state without an edge manager leaves through release().
        if (!isInstantiated(ItvEdgeManager.class)) {
            release();
        }
    }

    private Context getContext() {
        return this;
    }

    /**
     * First offers the player's current playable to showRecommendations, which stores it only if
     * it is an asset past the threshold, then returns the last stored asset, which may be from an
     * earlier playback.
     */
    public ItvPlayableObject getCurrentAssetPlayable() {
        try {
            showRecommendations(ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable());
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }
        return currentAssetPlayable;
    }
    public void presentFragment(ItvFragment fragment) {
        presentFragment(fragment, false);
    }

    /**
     * Pushes a fragment inside the current tab. The old fragment is hidden, the new one replaces
     * it, and the back-stack entry is named after the uri of the fragment's first parent item, so
     * the parent list must not be empty. The selected tab also records it so it can rebuild the
     * stack when selected again.
     */
    public void presentFragment(ItvFragment fragment, boolean replace) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        try {
            ft.hide(getCurrentFragment());
        } catch (FragmentDetachedException e) {
            ItvLog.d(TAG, e.toString());
        }
        ft.replace(R.id.main_fragment_holder, fragment);
        ft.addToBackStack(fragment.getParentList().get(0).getUri());
        // The selected tab's position matches its index in tabListeners, because tabs and
        // listeners are added in the same order.
        int position = getActionBar().getSelectedTab().getPosition();
        // Every tab with a listener records the fragment for rebuilding.
        if (position >= 0 && position < tabListeners.size()) {
            tabListeners.get(position).addToBackstack(fragment);
        }
        ft.commit();
    }

    /**
     * Builds the entry that stands for this tablet. It is local and speaks JSON, and its display
     * name is "your device" and the StbManager device name on two lines. Its identifier is the
     * session's device id.
     */
    private ItvScreenDevice createDevice() {
        ItvScreenDevice device = new ItvAndroidTabDevice()
        {
            @Override public boolean isLocal() {
                return true;
            }

            @Override public boolean supportsJSON() {
                return true;
            }
        };

        device.setName(getString(R.string.your_device) + System.getProperty("line.separator") + StbManager.deviceName);
        device.setIdentifier(SessionDataManager.getInstance().getDeviceId());

        return device;
    }

    public ItvFragmentType getRootFragmentType() {
        return mFragmentType;
    }


    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ItvLog.d(TAG, "Level: "+level);
    }

    /**
     * Refreshes the device list view by notifying its adapter on the UI thread; if the list has no
     * adapter yet, nothing happens.
     */
    public void setItvScreenDevice(ItvScreenDevice device) {
        final ArrayAdapter adapter = (ArrayAdapter) ((ListView)findViewById(R.id.main_itvscreen_list)).getAdapter();

        if (adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void showMseCommandStatus(String message) {
        Toast.makeText(mWrapper, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a preview of an item. Restricted items first go through the unlock dialog, which runs
     * the preview only after a correct PIN or password. The presenter is replaced by whatever
     * present returns.
     */
    public void previewDetails(final CommonInfo itvObject) {
        Runnable preview = new Runnable() {
            @Override
            public void run() {
                try {
                    previewPresenter = previewPresenter.present(itvObject);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }

            }
        };

        if (itvObject.isRestricted()) {
            showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), preview);
        }
        else {
            preview.run();
        }
    }

    /**
     * The shorter overloads fill in the defaults: not forced to this device, not forced, position
     * 0. The bundle they build carries no sender or command id, so no status is ever sent back for
     * these requests.
     */
    public void startPlaybackOf(CommonInfo playable) {
        startPlaybackOf(playable, false);
    }

    public void startPlaybackOf(CommonInfo playable, boolean startLocally) {
        startPlaybackOf(playable, startLocally, false);
    }

    public void startPlaybackOf(CommonInfo playable, boolean startLocally, boolean forceStartPlayback) {
        startPlaybackOf(playable, startLocally, forceStartPlayback, 0);
    }

    public void startPlaybackOf(CommonInfo playable, boolean startLocally, boolean forcePlayback, int position) {
        MseBundle bundle = new MseBundle(playable, position, null, null);
        startPlaybackOf(bundle, startLocally, forcePlayback);
    }

    /**
     * Routes a playback request. With neither startLocally nor a companion, the request is
     * dropped. A bundle with no playable answers its sender, if any, with status -1. Otherwise the
     * item plays here when forced locally or when this device is the companion, and is sent to the
     * companion device in every other case.
     */
    public void startPlaybackOf(final MseBundle bundle, final boolean startLocally, boolean forcePlayback) {
        if (!(startLocally || (companionDevice != null))) {
            ItvLog.w(TAG, "No companion screen detected and no playback allowed - ignoring");
            return;
        }

        CommonInfo playable = bundle.playback;

        if (playable == null ) {
            playerListener.onError(null, MinervaPlayer.PlayMode.UNKNOWN);
            if (bundle.commandSource != null && bundle.commandId != null) {
                try {
                    // Status -1 tells the commanding device that nothing could be played for its
                    // command id.
                    StbManager.getInstance().sendStatusUpdate(bundle.commandSource,-1, bundle.commandId);
                } catch (StbManager.DeviceNotFoundException e) {
                    ItvLog.d(TAG, e.getDevice() + " not found");
                } catch (InstantiationException e) {

                }
            }
            return;
        }

        // Local path: the replay frame and any parental overlay are cleared from the player area
        // and pending rechecks are dropped, so the new StartPlaybackTask starts from a clean
        // state. An IllegalStateException from running the task is only logged.
        if (startLocally || companionDevice == THIS_SCREEN) {
            if (findViewById(R.id.replay_frame) != null) {
                ((RelativeLayout)findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.replay_frame));
            }
            boolean parentalHasBeenOn = false;
            if (findViewById(R.id.parental_alert_view) != null) {
                ((RelativeLayout)findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.parental_alert_view));
                parentalHasBeenOn = true;
            }
            // Drop any pending parental recheck
            playbackHandler.removeMessages(Integer.MAX_VALUE);
            try {
                new StartPlaybackTask(this).exec(bundle);
            }
            catch (IllegalStateException e) {
                ItvLog.e(TAG, e.toString());
            }

        }
        else {
            //send to companion
            final Runnable sendToCompanion = new Runnable() {
                @Override public void run() {
                    try {
                        StbManager.getInstance().sendPushCommand(companionDevice, bundle.playback, bundle.position);
                    }
                    catch (StbManager.DeviceNotFoundException e) {
                        showCompanionDeviceUnavailable();
                    }
                    catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                }
            };

            // Before a channel is sent to another device, the current program's parental
            // permission is checked here. A blocked program opens the unlock dialog, which sends
            // the channel after a correct unlock. If the EPG has not been collected, nothing is
            // sent.
            if (playable.getType() == ItvObjectType.TV_CHANNEL) {
                try {
                    if (getInstance(ParentalControlManager.class).getPermissions(getInstance(EpgDataManager.class).getCurrentScheduledProgram((ItvChannelObject) playable)).isAllowed()) {
                        sendToCompanion.run();
                    }
                    else {
                        ItvLog.d(TAG, "sending restricted programs is not allowed");
                        // The dialog is posted through the handler, so it is created from the
                        // handler's thread and not inside the parental lookup.
                        playbackHandler.post(new Runnable() {
                            @Override public void run() {
                                showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), sendToCompanion);
                            }
                        });
                    }
                }
                catch (EpgDataManager.EpgNotCollectedException e) {ItvLog.w(TAG, e.toString());}
                catch (InstantiationException e) {ItvLog.w(TAG, e.toString());}
            }
            else if (!bundle.playback.isRestricted()) {
                sendToCompanion.run();
            }
            else {
                playbackHandler.post(new Runnable() {
                    @Override public void run() {
                        showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), sendToCompanion);
                    }
                });
            }
        }        
    }

    /**
     * Same reporting pattern as the other outcome hooks. If the command id is one of this device's
     * own pulls, invalidatePullCommand removes it, the user sees the failure here and the sender
     * is told OK. Otherwise the request was a push from another device, which gets the failure
     * status. Requests without a sender or id report nothing.
     */
    @Override protected void playbackNonExistent(MseBundle bundle) {
        ItvLog.i(TAG, "Could not get playable");
        if (bundle.commandSource != null && bundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                playerManager.onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.UNKNOWN_ERROR);
                sendStatusUpdate(bundle, PlayStatus.OK);
            }
            else {
                sendStatusUpdate(bundle, PlayStatus.UNKNOWN_ERROR);
            }
        }

    }

    /**
     * Asks the first device that can transcode to prepare the content for this tablet; with no
     * such device, nothing happens. The prepared stream comes back later through availableContent.
     */
    @Override
    protected void requestTranscoding(Playable playable, ParentalyRestricted parental) {
        try {
            List<ItvScreenDevice> transcoders =
                    StbManager.getInstance().
                            getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);

            if (transcoders != null && !transcoders.isEmpty()) {
                ItvScreenDevice transcoder = transcoders.get(0);
                ItvLog.d(TAG, "found available transcoder " + transcoder.getName());

                StbManager.getInstance().
                        sendTranscodeCommand(transcoder, playable.getUri(), playable.getExternalSourceType());
            }

        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (StbManager.DeviceNotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override protected void playbackTechnicallyUnavailable(MseBundle bundle) {
        // The error dialog shows whether or not the request came from another device.
        displayNonHls();
        if (bundle.commandSource != null && bundle.commandId != null) {
           if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                playerManager.onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.UNKNOWN_ERROR);
                sendStatusUpdate(bundle, PlayStatus.OK);
            }
            else {
                sendStatusUpdate(bundle, PlayStatus.UNKNOWN_ERROR);
            }
        }
    }

    /**
     * Same pattern, reporting NOT_PURCHASED as the failure.
     */
    @Override protected void playbackNotPurchased(MseBundle bundle) {
        if (bundle.commandSource != null && bundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                playerManager.onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.NOT_PURCHASED);
                sendStatusUpdate(bundle, PlayStatus.OK);
            }
            else {
                sendStatusUpdate(bundle, PlayStatus.NOT_PURCHASED);
            }
        }
    }

    @Override
    protected void playbackRestricted(MseBundle bundle) {
        // Unlike the other hooks, a command whose sender is this device is not reported, besides
        // those with no sender or id.
        if (bundle.commandSource != null && bundle.commandSource != THIS_SCREEN && bundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                playerManager.onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.PARENTAL);
                sendStatusUpdate(bundle, PlayStatus.OK);
            }
            else {
                sendStatusUpdate(bundle, PlayStatus.PARENTAL);
            }
        }
    }

    /**
     * Success path of local playback. An expanded fragment area is shrunk first so the player is
     * visible. If the player accepts the item, it becomes currentPlayable, fragments are notified,
     * the sender gets OK, and a live channel's line-up index is saved under LAST_PLAYED_CHANNEL,
     * which Initialize reads on the next start. If the player rejects it, an error is reported in
     * the same way as the other hooks.
     */
    @Override
    protected void play(MseBundle bundle, Playable playable, ParentalyRestricted parental) {
            try {
                if (!playerManager.isFullScreen() && fragmentFullScreen) {
                    shrinkFragment();
                }

                if (ItvFusionApp.getInstance(MinervaPlayer.class).setItvObject(playable)) {
                    this.currentPlayable = playable;
                    try {
                        notifyFragmentForPlayable(playable);
                    } catch (FragmentDetachedException e) {
                        ItvLog.w(TAG, e.toString());
                    }

                    if (bundle.commandSource != null && bundle.commandId != null) {
                        if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                            // For an answered pull, the user is told the pulled item is playing
                            // here, and the sender gets OK either way.
                            playerManager.onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.OK);
                            sendStatusUpdate(bundle, PlayStatus.OK);
                        } else {
                            sendStatusUpdate(bundle, PlayStatus.OK);
                        }
                    }

                    try {
                        if (isInstantiated(EpgDataManager.class) && playable.getType() == ItvObjectType.TV_CHANNEL) {
                            SharedPreferences.Editor edit = getPreferences(Context.MODE_PRIVATE).edit();
                            edit.putInt("LAST_PLAYED_CHANNEL", getInstance(EpgDataManager.class).findChannel(getInstance(EpgDataManager.class).getChannelByUri(playable.getUri())));
                            edit.commit();
                        }
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
                else {
                    if (bundle.commandSource != null && bundle.commandId != null) {
                        if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                            playerManager.onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.UNKNOWN_ERROR);
                            sendStatusUpdate(bundle, PlayStatus.OK);
                        } else {
                            sendStatusUpdate(bundle, PlayStatus.UNKNOWN_ERROR);
                        }
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

    }

    /**
     * Called for a parental block while playing. stop(true) is used, unlike the other stops, and
     * the parental overlay then covers the player until the next local startPlaybackOf removes it.
     */
    @Override protected void stopPlayback() {
        ItvLog.d(TAG, "Stopping player due to parental control");
        try {
            ItvFusionApp.getInstance(MinervaPlayer.class).stop(true);
        }
        catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
        displayParentalAlert();
    }

    /**
     * leaseTime is an absolute time in epoch milliseconds, so the delay is its distance from now;
     * for example, now + 60000 rechecks in 60 s. A past time such as the 0 passed by
     * setParentalIconState gives a negative delay, which Handler treats as zero. The message uses
     * code Integer.MAX_VALUE and restarts the item locally and forced, so the parental checks run
     * again.
     */
    @Override
    protected void scheduleParentalRecheck(long leaseTime, Playable playable) {
        ItvLog.i(TAG, "Scheduling parental control for " + leaseTime);
        // The bundle has no sender, so a recheck never sends a status update to any device.
        MseBundle parentalRecheck = new MseBundle(playable, 0, null, Integer.MAX_VALUE);
        playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(Integer.MAX_VALUE, parentalRecheck), leaseTime - System.currentTimeMillis());
    }

    @Override
    protected void setPlaybackDetails(CommonInfo details) {
        detailsHandler.displayDetails(details);
    }

    private void displayParentalAlert() {
        // The overlay is added only once and fills the player area; startPlaybackOf removes it on
        // the next local playback.
        if (findViewById(R.id.parental_alert_view) == null) {
            RelativeLayout.LayoutParams parentalAlertParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            );
            parentalAlertParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((RelativeLayout)findViewById(R.id.main_player_holder)).addView(
                LayoutInflater.from(this).inflate(R.layout.parental_overlay, null),
                parentalAlertParams
            );
        }
    }

    private void displayNotTechnicallyPlayable() {
        Toast.makeText(mWrapper, getString(R.string.technically_unplayable), Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancelable error dialog with a title and no buttons; tapping outside or pressing back closes
     * it.
     */
    private void displayNonHls() {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(mWrapper);

        errorDialog.setMessage(R.string.video_error);
        errorDialog.setTitle(R.string.error);
        errorDialog.setCancelable(true);
        errorDialog.show().setCanceledOnTouchOutside(true);

    }

    public CommonInfo getCurrentPlayback() {
        return currentPlayable;
    }

    /**
     * Returns the wall-clock time of the frame on screen. For a program it is the start time plus
     * the player position in seconds × 1000; for example, 1,000,000 ms + 90 s gives 1,090,000 ms.
     * For a live channel it is now; for other items it is the player's raw position, unconverted;
     * and it is -1 when there is no player.
     */
    public long getCurrentPlaybackDateTime() {
        long result = -1;
        try {
            if (ItvFusionApp.isInstantiated(MinervaPlayer.class)
                    && currentPlayable instanceof TvProgram) {
                result = ((TvProgram)currentPlayable).getStartDateTime()+ItvFusionApp.getInstance(MinervaPlayer.class).getPosition()*1000L;
            }
            else if (ItvFusionApp.isInstantiated(MinervaPlayer.class)
                    && currentPlayable instanceof TvChannel) {
                result = System.currentTimeMillis();
            }
            else if (ItvFusionApp.isInstantiated(MinervaPlayer.class)
                    && currentPlayable != null
                    && currentPlayable.getType() == ItvObjectType.TV_CHANNEL) {
                result = System.currentTimeMillis();
            }
            else if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
                result = ItvFusionApp.getInstance(MinervaPlayer.class).getPosition();
            }
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
        return result;
    }

    /**
     * Back closes the innermost thing first: the device action list goes back to the device list,
     * then the device overlay closes, then the remote, then the player leaves full screen, then
     * one fragment is popped within the tab. Only when nothing is left does it open the options
     * menu.
     */
    @Override public void onBackPressed() {
        if (!mseHolder.isHidden()) {
            if (mseFlipper.isShowingActions()) {
                mseFlipper.showList(companionDevice, currentPlayable);
            }
            else {
                mseHolder.hide();
            }
            return;
        }
        else if (!rcHolder.isHidden()) {
            rcHolder.hide();
            return;
        }
        try {
            if (ItvFusionApp.isInstantiated(MinervaPlayer.class)
                && playerManager.isFullScreen()) {
                ItvFusionApp.getInstance(MinervaPlayer.class).goFullScreen(false);
                return;
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        if (getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            // The tab's own record of pushed fragments is popped as well, so reselecting the tab
            // does not rebuild the fragment just removed.
            tabListeners.get(getActionBar().getSelectedTab().getPosition()).popBackstack();
        }
        else {
            openOptionsMenu();
        }
    }

    /**
     * Builds the action-bar menu once the edge manager exists. The device item is enabled only
     * with multiscreen, the remote item only when the companion accepts remote keys and the
     * session has a soft remote. The parental item's state is set last. Disabled items are shown
     * at alpha 100 of 255.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (!isInstantiated(ItvEdgeManager.class)) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menuHandle = menu;
        
        if (SessionDataManager.getInstance().hasMultiScreen()) {
            // Reapplies the current companion to the new menu, so the device item's title and icon
            // show the chosen device.
            setCompanionDevice(companionDevice);
            menuHandle.findItem(R.id.menu_mse).setEnabled(true);
            menuHandle.findItem(R.id.menu_mse).getIcon().setAlpha(255);
        }
        else {
            menuHandle.findItem(R.id.menu_mse).setEnabled(false);
            menuHandle.findItem(R.id.menu_mse).getIcon().setAlpha(100);
        }
        
        if (companionDevice != null
                && companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)
                && SessionDataManager.getInstance().hasSoftRemote()) {
            menuHandle.findItem(R.id.menu_remote).setEnabled(true);
            menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(255);
        }
        else {
            menuHandle.findItem(R.id.menu_remote).setEnabled(false);
            menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
        }

        setParentalIconState(menuHandle.findItem(R.id.menu_unlock));
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Visibility is read before both overlays are hidden, so choosing the device or remote
        // item while its overlay is open just closes it, and choosing it while closed opens it.
        boolean mseHolderWasHidden = mseHolder.isHidden();
        boolean rcWasHidden = rcHolder.isHidden();

        mseHolder.hide();
        rcHolder.hide();

        ItvLog.d(TAG, "menu " + itemId);
        if (itemId == R.id.menu_logout) {
            logout();
            return true;
        }
        if (itemId == R.id.menu_unlock) {
            try {
                // The item acts as a toggle: locked opens the unlock dialog, with no action
                // afterwards; unlocked locks at once.
                if (getInstance(ParentalControlManager.class).isLocked()) {
                    showUnlockDialog(item, null);
                }
                else {
                    lockParental(item);
                }
            }
            catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
            return true;
        }
        if (itemId == R.id.menu_mse) {
            if (mseHolderWasHidden) {
                mseFlipper.showList(companionDevice, currentPlayable);
                mseHolder.show();
            }
            return true;
        }
        if (itemId == R.id.menu_remote) {
            mseFlipper.hide();
            if (rcWasHidden) {
                rcHolder.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tears down what onResume set up. The preview is dismissed, the player's current item is
     * saved in resumePlayable before the player stops, and multiscreen, tracking and recordings
     * are paused or released. The wake lock taken for initialization is released as well.
     */
    @Override public void onPause() {
        previewPresenter.dismiss();
        super.onPause();

        AbsDataManager.setMinervaActivity(null);

        ItvLog.d(TAG, "onPause() called");

        if (isInstantiated(AnalyticsManager.class)) {
            try {
                 AnalyticsManager.pause();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

        // Pending parental rechecks are dropped; the resumed item goes through parental checks
        // again when onResume restarts it.
        playbackHandler.removeMessages(Integer.MAX_VALUE);

        try {
            if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
                resumePlayable = ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable();
                ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
            }
            else {
                resumePlayable = null;
            }
        }
        catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
        StbManager.release();

        try {
            getInstance(RecordingsDataManager.class).pause();
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }

        TrackingDataManager.release();

        if (isInstantiated(AnalyticsManager.class)) {
            try {
                AnalyticsManager.pause();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
        ((ItvFusionApp)getApplication()).releaseWakeLock();
    }

    /**
     * Full cleanup runs only after a normal exit. It is skipped when the edge manager is gone or
     * release() already handed off to the initializer. The image cache is purged, analytics is
     * stopped and the data manager singletons are released.
     */
    @Override public void onDestroy() {
        super.onDestroy();

        if (!isInstantiated(ItvEdgeManager.class) || emergencyRelease) {
            return;
        }

        try {
            ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().purgeCache();
        }
        catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        if (isInstantiated(AnalyticsManager.class)) {

            try {
                AnalyticsManager.stop();
            } catch (CalledFromWrongThreadException e) {
                // AnalyticsManager.stop can refuse with this exception when called from a thread
                // it does not accept; that only gets logged here.
                ItvLog.d(TAG, e.toString());
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }

        release(EpgDataManager.class);
        release(VodDataManager.class);
        release(ItvEdgeManager.class);
        release(MinervaPlayer.class);
        release(RecommendationsDataManager.class);
        release(RecordingsDataManager.class);
        release(SearchDataManager.class);
    }

    /**
     * A logout chosen by the user is reported to analytics; onEdgeCommError logs out without that
     * report.
     */
    private void logout() {
        getAnalyticsListener().onLogout();
        logout(null);
    }

    /**
     * Clears the image hard cache, marks LOGGED_IN as "NO" in this activity's own preferences, and
     * opens Login with the optional message to show, then finishes this activity.
     */
    private void logout(String message) {
        try {
            ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().clearHardCache();
        }
        catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        SharedPreferences.Editor prefsEditor = getPreferences(Context.MODE_PRIVATE).edit();
        prefsEditor.putString("LOGGED_IN", "NO");
        prefsEditor.commit();
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("LOGGED_IN", false);
        intent.putExtra("LOGIN_MESSAGE", message);
        startActivity(intent);
        finish();

    }

    /**
     * Changes channel after a parental check done off the UI thread. If the check cannot be made,
     * for example because of an edge communication error, currentProgramAllowed stays false and
     * the unlock dialog appears; the channel plays only after a correct unlock.
     */
    private void tuneToChannel(final TvChannel channel) {
            new ParallelTask<TvChannel,Void,TvChannel>() {
                boolean currentProgramAllowed = false;
                @Override protected TvChannel doInBackground(TvChannel... params) {

                    try {
                        currentProgramAllowed = getInstance(ParentalControlManager.class).getPermissions(getInstance(EpgDataManager.class).getCurrentProgram(params[0])).isAllowed();
                    }
                    catch (EdgeCommException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                    catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    }

                    return params[0];
                }

                @Override
                protected void onPostExecute(final TvChannel channel) {
                    // onPostExecute runs on the UI thread, so playback and the dialog start from
                    // there.
                    if (currentProgramAllowed) {
                        MainActivity.this.startPlaybackOf(channel, true);
                    }
                    else {
                        showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.startPlaybackOf(channel, true);
                            }
                        });
                    }
                }
            }.exec(channel);
    }

    /**
     * Stores an asset as "last seen" only when its position, in seconds, exceeds the
     * recommendations threshold, which is in minutes × 60. For example, a threshold of 5 means 300
     * s, so position 301 is stored and 300 is not. The title and id go to the default shared
     * preferences. getInstance can throw InstantiationException when the recommendations manager
     * is missing, which callers catch.
     */
    private void showRecommendations(ItvPlayableObject playable) throws InstantiationException    {
        if (playable != null && playable.getType() == ItvObjectType.ASSET
                && playable.getPosition() > getInstance(RecommendationsDataManager.class).getTimeThreshold()*60) {
            currentAssetPlayable = playable;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("LAST_SEEN_ASSET_TITLE", currentAssetPlayable.getTitle());
            editor.putInt("LAST_SEEN_ASSET_ID", currentAssetPlayable.getPlayableId());
            editor.commit();
        }
    }

    /**
     * Background initialization. onPreExecute creates the completion runnable and takes a wake
     * lock. doInBackground creates the data managers, stores the accounts, sets up recordings,
     * search and analytics, and loads the last channel. onPostExecute runs the completion step
     * only when its wake lock release is the last one; otherwise onResume runs it.
     */
    private class Initialize extends ParallelTask<Void, Void, Void> {
        ItvChannelObject currentChannelObject = null;
        @Override protected void onPreExecute() {
            super.onPreExecute();
            initializationComplete = new InitCompleteRunnable();
            ((ItvFusionApp)getApplication()).acquireWakeLock();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                instantiateEdgeDataManagers();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            try {
                // Accounts are fetched for the session's MAC address and the users manager is
                // released right after, since it is needed only for this step.
                getInstance(UsersDataManager.class).retrieveAndStoreAccounts(ItvFusionApp.getInstance(SessionDataManager.class).getMacAddress());
                MinervaActivity.release(UsersDataManager.class);
            } catch (InstantiationException e) {
                ItvLog.e(TAG, "InstantiationException!");
            }

            if (SessionDataManager.getInstance().hasRS()) {
                try {
                    RecordingsDataManager.instantiate((ItvFusionApp) getApplication());
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }

            try {
                SearchDataManager.instantiate((ItvFusionApp) getApplication());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            if (SessionDataManager.getInstance().hasAnalytics()) {
                try {
                    AnalyticsManager.instantiate(
                            getContext(),
                            SessionDataManager.getInstance().getAnalyticsData(),
                            R.raw.edgekeystore);
                } catch (JSONException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }

            try {
                // The stored index is clamped to the current line-up. For example, a saved 12 with
                // a 10-channel line-up falls back to channel 0; an empty line-up leaves
                // currentChannelObject null, so no channel starts.
                int currentChannel = getPreferences(Context.MODE_PRIVATE).getInt("LAST_PLAYED_CHANNEL", 0);
                if (currentChannel < 0 || currentChannel >= getInstance(EpgDataManager.class).getChannelLineup().length) {
                    currentChannel = 0;
                }
                if (getInstance(EpgDataManager.class).getChannelLineup().length != 0) {
                    try {
                        currentChannelObject = (ItvChannelObject) getInstance(EpgDataManager.class).get(getInstance(EpgDataManager.class).getChannel(currentChannel));
                    } catch (EdgeCommException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            getAnalyticsListener().onLogin();

            // The flag and channel are written from the background thread and read later by
            // onPostExecute or onResume on the UI thread.
            initializationComplete.initTaskCompleted = true;
            initializationComplete.currentChannelObject = currentChannelObject;

            return null;
        }

        @Override protected void onPostExecute(Void result) {
            if (initializationComplete != null) {
                // releaseWakeLock returns whether this was the last release. Only then does the
                // completion run here; otherwise initializationComplete stays set for onResume.
                boolean lastRelease = ((ItvFusionApp)getApplication()).releaseWakeLock();
                if (lastRelease) {
                    initializationComplete.run();
                    initializationComplete = null;
                }
            }
        }
    }

    /**
     * Finishes initialization on the UI thread. It locks parental control, then adds the tabs in
     * order: Guide, On demand, Recordings, Search. Each tab is added only if its service is
     * present and has content. It then connects the player, starts the NFC item or the last
     * channel, starts multiscreen, places the fragment area below the player and dismisses the
     * progress dialog.
     */
    private class InitCompleteRunnable implements Runnable {
        private ItvChannelObject currentChannelObject;
        private boolean initTaskCompleted;

        private InitCompleteRunnable() {
            this.initTaskCompleted = false;
            this.currentChannelObject = null;
        }

        @Override public void run() {
            // This needs menuHandle, so the options menu must already have been created when this
            // runs.
            lockParental(menuHandle.findItem(R.id.menu_unlock));
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            tabListeners = new ArrayList<TabListener>();
            List<CommonInfo> searchables = new ItvList<CommonInfo>();
            ItvRootObject root = null;

            TabListener listener;
            try {
                // The Guide tab needs live TV in the session and a non-empty channel line-up; its
                // root is offered to search if it is searchable.
                if (SessionDataManager.getInstance().hasLiveTv() && isInstantiated(EpgDataManager.class) && getInstance(EpgDataManager.class).getChannelLineup().length != 0) {
                    root = getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.LIVE_TV);
                    listener = new TabListener(ItvFragment.newInstance(LiveTvFragment.class, root), new Bundle(), getInstance(EpgDataManager.class).getRoot());
                    MainActivity.this.tabListeners.add(listener);
                    MainActivity.this.getActionBar().addTab(MainActivity.this.getActionBar().newTab().setText(R.string.guide).setIcon(R.drawable.ic_tab_live).setTabListener(listener));
                    if (root.isSearchable()) {
                        searchables.add(root);
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            try {
                if (SessionDataManager.getInstance().hasVod() && isInstantiated(VodDataManager.class) && getInstance(VodDataManager.class).getAllRootCategories().length != 0) {
                    root = ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.VOD);
                    // The On demand tab opens on the first root category, which the length check
                    // above guarantees exists.
                    listener = new TabListener(ItvFragment.newInstance(VodFragment.class, getInstance(VodDataManager.class).getAllRootCategories()[0]), new Bundle(), getInstance(VodDataManager.class).getRoot());
                    MainActivity.this.tabListeners.add(listener);
                    MainActivity.this.getActionBar().addTab(MainActivity.this.getActionBar().newTab().setText(R.string.on_demand).setIcon(R.drawable.ic_tab_ondemand).setTabListener(listener));
                    if (root.isSearchable()) {
                        searchables.add(root);
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            try {
                if (SessionDataManager.getInstance().hasRS() && isInstantiated(RecordingsDataManager.class)) {
                    root = getInstance(RecordingsDataManager.class).getRoot();
                    listener = new TabListener(ItvFragment.newInstance(RecordingsFragment.class, root), new Bundle(), root);
                    MainActivity.this.tabListeners.add(listener);
                    MainActivity.this.getActionBar().addTab(MainActivity.this.getActionBar().newTab().setText(R.string.recordings).setIcon(R.drawable.ic_dvr).setTabListener(listener));
                    if (root.isSearchable()) {
                        searchables.add(root);
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

            if (searchables.size() > 0) {
                //Put in proper order
                searchables = ListUtils.filterListByMethodResponse(ListUtils.sortListByType(searchables, ItvObjectType.VOD, ItvObjectType.LIVE_TV, ItvObjectType.DVR), "isSearchable");
                if (searchables.size() > 0) {
                    // The search tab has no saved state bundle, and its fragments are never
                    // recorded for rebuilding.
                    listener = new TabListener(ItvFragment.newInstance(SearchFragment.class, searchables));
                    MainActivity.this.tabListeners.add(listener);
                    MainActivity.this.getActionBar().addTab(MainActivity.this.getActionBar().newTab().setText(R.string.search).setIcon(
                            android.R.drawable.ic_menu_search).setTabListener(listener));
                }
            }

            try {
                if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
                    // The player reports to playerManager and playerListener only from here on, so
                    // player events before initialization finishes are not handled by this
                    // activity.
                    ItvFusionApp.getInstance(MinervaPlayer.class).setFullScreenManager(playerManager);
                    ItvFusionApp.getInstance(MinervaPlayer.class).setPlayerListener(playerListener);
                    detailsHandler.setDetailsOverlay(ItvFusionApp.getInstance(MinervaPlayer.class).getDetailsOverlay());
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }

            // A launch carrying NFC extras plays that uri locally and forced, instead of the last
            // channel. A position that does not parse as an integer starts at 0.
            if (getIntent().getStringExtra("NFC_URI") != null) {
                currentPlayable = new ItvCommonObject();
                currentPlayable.setUri(getIntent().getStringExtra("NFC_URI"));
                int currentPlayablePosition = 0;
                try {
                    currentPlayablePosition = Integer.valueOf(getIntent().getStringExtra("NFC_POSITION"));
                } catch (NumberFormatException e) {
                    ItvLog.w(TAG, e.toString());
                }
                startPlaybackOf(currentPlayable, true, true, currentPlayablePosition);
            }
            else if (currentChannelObject != null) {
                MainActivity.this.startPlaybackOf(currentChannelObject, true);
            }
            if (SessionDataManager.getInstance().hasMultiScreen()) {
                try {
                    if (!StbManager.isInstantiated()) {
                        StbManager.instantiate((ItvFusionApp)getApplication());
                    }
                    StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }

            // Keeps the holder's current height and anchors it below the player, which is the
            // layout shrinkFragment animates back to.
            RelativeLayout.LayoutParams fragmentParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    findViewById(R.id.main_fragment_holder).getHeight()
            );
            fragmentParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
            findViewById(R.id.main_fragment_holder).setLayoutParams(fragmentParams);

            progressDialog.dismiss();

            // Without a player, the fragment area is expanded over the empty player space. It is
            // posted so the animation reads the player's final position after layout.
            if (!ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
                findViewById(R.id.main_fragment_holder).post(new Runnable() {
                    @Override
                    public void run() {
                        expandFragment();
                    }
                });
            }
        }
    }

    /**
     * Per-tab state: the root fragment, the state saved when the tab was left, and descriptors of
     * fragments pushed on top of the root. Selecting the tab rebuilds that stack.
     */
    private class TabListener implements ActionBar.TabListener {
        private Bundle savedState;

        private List<FragmentDescriptor> stack;

        private ItvFragment mFragment;

        public TabListener(Fragment fragment) {
            savedState = new Bundle();
            stack = new ArrayList<FragmentDescriptor>();
            mFragment = (ItvFragment)fragment;
        }

        public TabListener(Fragment fragment, ItvCommonObject rootObj) {
            this(fragment);
        }

        /**
         * The given bundle becomes the initial saved state, restored the first time the tab is
         * selected.
         */
        public TabListener(Fragment fragment, Bundle params, ItvCommonObject rootObj) {
            this(fragment, rootObj);
            savedState = params;
        }

        @Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            mseHolder.hide();
            rcHolder.hide();
        }

        /**
         * Selecting a tab closes the overlays, clears search results, and restores the root
         * fragment's state and current playback. It then empties the fragment back stack, puts the
         * root in the holder, and re-adds each recorded fragment with its own back-stack entry, so
         * back walks them in the same order as before.
         */
        @Override public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            mseHolder.hide();
            rcHolder.hide();

            try {
                if (ItvFusionApp.isInstantiated(SearchDataManager.class)) {
                    ItvFusionApp.getInstance(SearchDataManager.class).clear();
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
            mFragmentType = mFragment.getType();
            mFragment.restoreState(savedState);
            mFragment.notifyPlaybackChanged(getCurrentPlayback());

            FragmentManager fm = MainActivity.this.getFragmentManager();
            //Clean back-stack
            int presentedFragments = fm.getBackStackEntryCount();
            // One popBackStack per entry counted before the loop clears every entry; the pops are
            // asynchronous and run before the transactions committed below.
            for (int i = 0; i < presentedFragments; i++) {
                fm.popBackStack();
            }
            //Add fragment
            fm.beginTransaction().replace(R.id.main_fragment_holder, mFragment).disallowAddToBackStack().commit();
            //Add previous fragments
            for (FragmentDescriptor fd : stack) {
                // Recorded fragments are rebuilt from class and parent list, not reused, and added
                // on top of the root rather than replacing it.
                fm.beginTransaction().add(R.id.main_fragment_holder,
                        ItvFragment.newInstance(fd.clazz, fd.parentList))
                        .addToBackStack(fd.parentList.get(0).getUri())
                        .commit();
            }
            MainActivity.this.getAnalyticsListener().onTabEnter(mFragment.getType().ordinal());
        }

        @Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The fragment's state is saved when leaving, so returning to the tab restores it in
            // onTabSelected.
            savedState = mFragment.saveState();
            MainActivity.this.getAnalyticsListener().onTabExit(mFragment.getType().ordinal());
        }

        /**
         * Search fragments are not recorded, so rebuilding a tab never brings back a search
         * result.
         */
        private void addToBackstack(ItvFragment fragment) {
            if (!(fragment instanceof SearchFragment)) {
                stack.add(new FragmentDescriptor(fragment.getClass(), fragment.getParentList()));
            }
        }
    
        /**
         * Drops the most recent record and returns whether there was one; an empty stack is left
         * unchanged.
         */
        private boolean popBackstack() {
            int size = stack.size();
            if (size > 0) {
                stack.remove(size-1);
            }
            return size != 0;
        }

        private class FragmentDescriptor {
            private final Class<? extends ItvFragment> clazz;
            private final List<? extends CommonInfo> parentList;
    
            public FragmentDescriptor(Class<? extends ItvFragment> clazz, List<? extends CommonInfo> parentList) {
                this.clazz = clazz;
                this.parentList = parentList;
            }
        }
    }

    /**
     * Throws the checked FragmentDetachedException instead of returning null, so every caller has
     * to handle having no fragment in the holder.
     */
    public ItvFragment getCurrentFragment() throws FragmentDetachedException {
        ItvFragment fragment = (ItvFragment)getFragmentManager().findFragmentById(R.id.main_fragment_holder);
        if (fragment == null) {
            throw new FragmentDetachedException("No fragment attached");
        }
        return fragment;
    }

    private void chacheFragmentLayout() {
    }

    /**
     * Slides the fragment area up to the player's y position, covering it; expandListener enlarges
     * the holder as the slide starts. The player is hidden first, and the flag stops a second call
     * while already expanded.
     */
    private void expandFragment() {
        if (!fragmentFullScreen) {
            try {
                if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
                    ItvFusionApp.getInstance(MinervaPlayer.class).hide();
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }

            fragmentFullScreen = true;

            findViewById(R.id.main_fragment_holder)
                    .animate()
                    .y(findViewById(R.id.main_player_holder).getY())
                    .setListener(expandListener);
        }
    }

    /**
     * The reverse of expandFragment, allowed only when the session has playback. The area slides
     * down to just below the player (player y + player height) with the accelerate interpolator,
     * and the player starts again.
     */
    private void shrinkFragment() {
        if (fragmentFullScreen && SessionDataManager.getInstance().hasPlayback()) {

            fragmentFullScreen = false;

            findViewById(R.id.main_fragment_holder)
                    .animate()
                    .y(findViewById(R.id.main_player_holder).getY() + findViewById(R.id.main_player_holder).getHeight())
                    .setInterpolator(interpolator)
                    .setListener(shrinkListener);

            try {
                if (ItvFusionApp.isInstantiated(MinervaPlayer.class)) {
                    ItvFusionApp.getInstance(MinervaPlayer.class).start();
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }

        }
    }

    public void switchFragmentSize() {
        if (fragmentFullScreen) {
            shrinkFragment();
        }
        else {
            expandFragment();
        }
    }

    public boolean isFragmentFullscreen() {
        return fragmentFullScreen;
    }

    public void onEdgeCommError() {
        // A communication error with the edge logs the user out and shows the error message on the
        // login screen.
        logout(getResources().getString(R.string.comm_error));
    }

    @Override public void showUnlockDialog(Runnable runOnUnlock) {
        showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), runOnUnlock);
    }

    /**
     * With no master password, parental control is off and the action runs at once, so runOnUnlock
     * must not be null then. Otherwise a password field asks for the PIN or password, chosen by
     * server API level: SERVER_60 and later use a PIN.
     */
    private void showUnlockDialog(final MenuItem item, final Runnable runOnUnlock) {
        if (SessionDataManager.getInstance().getMasterPassword() == null) {
            runOnUnlock.run();
            return;
        }

        findViewById(R.id.main_action_bar).requestFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(mWrapper);
        builder.setTitle(R.string.unlock_title);
        final EditText edit = new EditText(mWrapper);
        int hint = 0;
        try {
            if (getInstance(ItvEdgeManager.class).getApiLevel() >= ItvEdgeManager.SERVER_60) {
                hint = R.string.pin_hint;
            }
            else {
                hint = R.string.password_hint;
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        edit.setHint(hint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(edit);
        // The positive button gets a null listener here and its real one in onShow. A click then
        // goes only to that listener, so a wrong entry keeps the dialog open instead of the
        // default dismiss.
        builder.setPositiveButton(R.string.unlock, null);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override public void onClick(View view) {
                                // A wrong entry relocks through unlockParental, clears the field
                                // and changes the hint to the wrong-PIN or wrong-password text.
                                boolean unlocked = unlockParental(
                                        edit.getEditableText().toString(), item, runOnUnlock);
                                if (unlocked) {
                                    dialog.dismiss();
                                } else {
                                    int hint = 0;
                                    try {
                                        if (getInstance(ItvEdgeManager.class).getApiLevel() >= ItvEdgeManager.SERVER_60) {
                                            hint = R.string.wrong_pin;
                                        } else {
                                            hint = R.string.wrong_password;
                                        }
                                    } catch (InstantiationException e) {
                                        ItvLog.w(TAG, e.toString());
                                    }
                                    edit.setHint(hint);
                                    edit.setText("");
                                }
                            }
                        }
                );
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void notifyFragmentForPlayable(CommonInfo playable) throws FragmentDetachedException {
        // Fragments hear about playback only when this device is the target, so pushing to another
        // screen does not mark items as playing here.
        if (companionDevice != null && companionDevice == THIS_SCREEN) {
            getCurrentFragment().notifyPlaybackChanged(playable);
        }
    }

    private void notifyFragmentForPlayable() throws FragmentDetachedException {
        notifyFragmentForPlayable(currentPlayable);
    }

    /**
     * Locks parental control, then tells the fragment to redraw locked items and the current
     * playback, and updates the menu icon. With no fragment, only the icon is updated.
     */
    private void lockParental(MenuItem item) {
        try {
            getInstance(ParentalControlManager.class).lock();
            try {
                getCurrentFragment().notifyParentalLockChanged();
                notifyFragmentForPlayable();
            } catch (FragmentDetachedException e) {
                ItvLog.d(TAG, e.toString());
            }
            setParentalIconState(item);
        }
        catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    /**
     * A correct PIN unlocks, refreshes the fragment and runs the pending action before updating
     * the icon. A wrong PIN locks again, so a failed attempt never leaves parental control
     * unlocked.
     */
    private boolean unlockParental(String pin, MenuItem item, Runnable runOnUnlock) {
        boolean success = false;

        try {
            success = getInstance(ParentalControlManager.class).unlock(pin);
            if (success) {
                try {
                    getCurrentFragment().notifyParentalLockChanged();
                    notifyFragmentForPlayable();
                } catch (FragmentDetachedException e) {
                    ItvLog.d(TAG, e.toString());
                }
                if (runOnUnlock != null) {
                    runOnUnlock.run();
                }

                setParentalIconState(item);
            } else {
                lockParental(item);
            }
        }
        catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }

        return success;
    }

    /**
     * Hides the item when there is no master password. Otherwise it greys out the item while
     * parental control is disabled and shows the action the item will take (locked shows unlock).
     * It then schedules an immediate recheck when the current playback is restricted, or has no
     * details while unrated content is blocked, so playback follows the new lock state; in other
     * cases it redisplays the details.
     */
    private void setParentalIconState(MenuItem item) {
        if (SessionDataManager.getInstance().getMasterPassword() == null) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            try {
                if (ItvFusionApp.getInstance(ParentalControlManager.class).isDisabled()) {
                    item.setEnabled(false);
                    item.getIcon().setAlpha(100);
                } else {
                    item.setEnabled(true);
                    item.getIcon().setAlpha(255);
                }
                if (getInstance(ParentalControlManager.class).isLocked()) {
                    item.setIcon(R.drawable.ic_action_locked);
                    item.setTitle(R.string.unlock);
                } else {
                    item.setIcon(R.drawable.ic_action_unlocked);
                    item.setTitle(R.string.lock);
                }

                CommonInfo currentlyDisplayedDetails = detailsHandler.getDisplayedDetails();
                if (currentPlayable != null && currentlyDisplayedDetails != null && (currentlyDisplayedDetails).isMarkedAsRestricted()) {
                    scheduleParentalRecheck(0, (Playable) currentPlayable);
                } else if (currentPlayable != null && currentlyDisplayedDetails == null && !getInstance(ParentalControlManager.class).isNotRatedAllowed()) {
                    scheduleParentalRecheck(0, (Playable) currentPlayable);
                } else {
                    detailsHandler.displayDetails(currentlyDisplayedDetails);
                }
            }
            catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }

        }
    }

    private void showCompanionDeviceUnavailable() {
        // Falls back to this device as the target and tells the user that the companion was lost.
        setCompanionDevice(THIS_SCREEN);
        Toast.makeText(mWrapper, R.string.companion_lost, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the target and updates the flipper and the menu. With no device, the generic title and
     * tablet icon are shown and the remote is disabled. With a device, its name and icon are shown
     * and the remote is enabled only when the session has a soft remote and the device accepts
     * remote keys.
     */
    private void setCompanionDevice(ItvScreenDevice device) {
        companionDevice = device;
        mseFlipper.update();
        if (menuHandle != null) {
            MenuItem mse = menuHandle.findItem(R.id.menu_mse);
            if (device == null) {
                mse.setTitle(R.string.mse_list_title);
                mse.setIcon(R.drawable.ic_action_androidtablet);
                menuHandle.findItem(R.id.menu_remote).setEnabled(false);
                menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
                
            }
            else {
                mse.setTitle(device.getName());
                mse.setIcon(device.getActionBarIconRes());
                if (SessionDataManager.getInstance().hasSoftRemote() && device.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)) {
                    menuHandle.findItem(R.id.menu_remote).setEnabled(true);
                    menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(255);
                }
                else {
                    menuHandle.findItem(R.id.menu_remote).setEnabled(false);
                    menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
                }
            }
        }
    }

    public ContextThemeWrapper getContextWrapper(){
        return mWrapper;
    }

    /**
     * Maps companionDevice to its type: null is UNAVAILABLE, this device (by reference) is LOCAL,
     * and any other device is COMPANION.
     */
    @Override public CompanionScreenType getCompanionScreenType() {
        return companionDevice == null
                ? CompanionScreenType.UNAVAILABLE
                : companionDevice == THIS_SCREEN
                ? CompanionScreenType.LOCAL
                : CompanionScreenType.COMPANION;
    }

    public ItvScreenDevice getCompanionDevice() {
        return companionDevice;
    }

    /**
     * Data manager updates can arrive from any thread; the fragment is notified on the UI thread,
     * and the update is dropped when no fragment is attached.
     */
    @Override public void onDataManagerUpdate(final AbsDataManager manager, final ItvCommonObject root) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    getCurrentFragment().notifyDataChanged(manager, root);
                } catch (FragmentDetachedException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        });
    }

    @Override public void onDataUpdate(DataUpdate update) {
        //STUB
    }

    /**
     * Static nested handler, so it holds no implicit reference to an activity; the activity comes
     * in through onMessageReceived. It also keeps the ids of pull commands this device sent, in
     * the order they were recorded.
     */
    private static class PlaybackHandler extends AbsPlaybackHandler<MainActivity> {
        private ArrayList<Integer> commandList = new ArrayList<Integer>();

        private PlaybackHandler(MainActivity activity) {
            super(activity);
        }

        @Override public void onMessageReceived(MainActivity activity, Message msg) {
            switch (msg.what) {
                case MESSAGE_COMMAND:
                    // A bundle, which comes from a push or transcoded content, plays locally and
                    // forced. A bare object is sent through the companion routing with arg2 as the
                    // start position.
                    if (msg.obj instanceof MseBundle) {
                        activity.startPlaybackOf((MseBundle) msg.obj, true, true);
                    }
                    else if (msg.obj instanceof ItvCommonObject) {
                        activity.startPlaybackOf((ItvCommonObject)msg.obj, false, true, msg.arg2);
                    }
                    break;

                case MESSAGE_STOP:
                    try {
                        ItvFusionApp.getInstance(MinervaPlayer.class).stop(false);
                    } catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                    break;

                case MESSAGE_START_ANALYTICS:
                    MinervaActivity.AnalyticsBundle startBundle = (MinervaActivity.AnalyticsBundle)msg.obj;
                    activity.getAnalyticsListener().onStartPlayback(startBundle.playable, startBundle.subObject, startBundle.playMode);
                    break;

                case MESSAGE_STOP_ANALYTICS:
                    MinervaActivity.AnalyticsBundle stopBundle = (MinervaActivity.AnalyticsBundle)msg.obj;
                    // arg1 == 0 is passed on as "finished normally"; onFinish sends 0 and onError
                    // and onStop send 1.
                    activity.getAnalyticsListener().onStopPlayback(stopBundle.playable, stopBundle.subObject, stopBundle.playMode, msg.arg1 == 0);
                    break;

                case MESSAGE_COMMAND_STATUS:
                    activity.showMseCommandStatus((String)msg.obj);
                    break;

                case MESSAGE_PULL_EXECUTED:
                    commandList.add(msg.arg1);
                    break;

                case Integer.MAX_VALUE:
                    // Parental recheck: the item restarts locally and forced, which runs the
                    // parental checks again.
                    activity.startPlaybackOf((MseBundle) msg.obj, true, true);
                    break;

                default: break;

            }
        }

        /**
         * The Integer parameter selects List.remove(Object), so this removes the first matching
         * id, not an element by index, and reports whether one was there. Each recorded id
         * therefore matches once. For example, with [7, 12], invalidatePullCommand(12) returns
         * true and leaves [7], and a second call returns false.
         */
        public boolean invalidatePullCommand(Integer id) {
            return commandList.remove(id);
        }
    }
}
