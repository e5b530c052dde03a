/*
 * Base activity that connects screens to app-wide singleton managers and turns playback requests
 * into player actions. The static helpers look up managers by class in ItvFusionApp's registry,
 * and instantiateEdgeDataManagers creates the promo, VOD and live TV managers from the edge
 * manager and the session. StartPlaybackTask resolves an MseBundle off the main thread into a
 * playable plus the item used for parental rating. Back on the main thread it routes the outcome
 * to one of the abstract callbacks a subclass implements. Multiscreen updates and onResume refresh
 * the global transcoder-available and playback-disabled flags on ItvCommonObject.
 */
package com.vallenex.android;

import android.app.Activity;
import android.util.Pair;

import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.SimpleAnalyticsEventListener;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.capabilities.Transcode;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;

public abstract class MinervaActivity extends Activity {

	/**
	 * Thin delegates to ItvFusionApp's singleton registry, so subclasses and the static nested
	 * task can reach managers by class without holding an application reference.
	 */
	protected static final <T extends Singleton> boolean isInstantiated(Class<T> clazz) {
		return ItvFusionApp.isInstantiated(clazz);
	}
	
	protected static final <T extends Singleton> T getInstance(Class<T> clazz) throws InstantiationException {
		return ItvFusionApp.getInstance(clazz);
	}
	
	public static final <T extends Singleton> boolean release(Class<T> clazz) {
		return ItvFusionApp.release(clazz);
	}
	
	/**
	 * Each manager is created on its own, and a failure to create one is logged without stopping
	 * the others. VOD and live TV managers are created only when the edge manager has a root for
	 * that object type and the session enables it. The method throws only if the edge manager
	 * itself cannot be obtained.
	 */
	public void instantiateEdgeDataManagers() throws InstantiationException {
		final ItvEdgeManager edgeManager = ItvFusionApp.getInstance(ItvEdgeManager.class);
		final String  promoUrl;
		
		// A session-supplied promo URI is resolved against the edge; without one, the edge's
		// default promo address is used.
		if (SessionDataManager.getInstance().getPromoUri() != null) {
			promoUrl = edgeManager.getPromoAddress(SessionDataManager.getInstance().getPromoUri());
		} else {
			promoUrl = edgeManager.getDefaultPromoAddress(SessionDataManager.getInstance().getPromoUri());
		}
		
		try {
			// The cast needs the application object to be an ItvFusionApp; any other Application
			// class throws ClassCastException here.
			PromoDataManager.instantiate(promoUrl, (ItvFusionApp) getApplicationContext());
			
		} catch (InstantiationException x) {
			 ItvLog.w(TAG, x.toString());
			 
		} catch (CalledFromWrongThreadException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		if (edgeManager.getRoot(ItvObjectType.VOD) != null) {
			if (SessionDataManager.getInstance().hasVod()) { 
				ItvLog.i(TAG, "Initialiazing VOD");
				try {
					VodDataManager.instantiate(SessionDataManager.getInstance(), (ItvFusionApp) getApplicationContext());
					
				} catch (InstantiationException x) {
					ItvLog.w(TAG, x.toString());
				}
			}
		}
		
		if (edgeManager.getRoot(ItvObjectType.LIVE_TV) != null) {
			if (SessionDataManager.getInstance().hasLiveTv()) { 
				ItvLog.i(TAG, "Initializing Live Tv");
				try {
					EpgDataManager.instantiate((ItvFusionApp) getApplicationContext());
					
				} catch (InstantiationException x) {
					ItvLog.w(TAG, x.toString());
				}
			}
		}
	}
	
	/**
	 * Resolves a request in doInBackground into a (playable, parental item) pair and dispatches it
	 * to the activity in onPostExecute. The static locked flag allows one request at a time across
	 * all instances: the constructor throws while an earlier task is between onPreExecute and
	 * onPostExecute. The activity is held weakly, so a result arriving after the activity is gone
	 * is only logged.
	 */
	protected static class StartPlaybackTask extends ParallelTask<MseBundle, Void, Pair<Playable, ParentalyRestricted>> {
		/**
		 * Shared by every instance; set in onPreExecute and cleared at the start of onPostExecute.
		 */
		private static boolean locked = false;
		private final WeakReference<MinervaActivity> mActivity;
		/**
		 * Saved in doInBackground so onPostExecute can hand the original request to the callbacks.
		 */
		private MseBundle mPlaybackRequest = null;
		
		public StartPlaybackTask(MinervaActivity activity) throws IllegalStateException {
			if (locked)
				throw new IllegalStateException("last playback request still not completed");
			
			mActivity = new WeakReference<MinervaActivity>(activity);
		}
		
		@Override
		protected void onPreExecute() {
			locked = true;
		}
		
		@Override
		protected Pair<Playable, ParentalyRestricted> doInBackground(MseBundle... params) {
			Playable playback = null;
			ParentalyRestricted parental = null;
			
			// Only the first bundle is used.
			mPlaybackRequest = params[0];
			CommonInfo request = params[0].playback;
			
			try {
				// Resolution order: a ready-made Playable that is not an ItvPlayableObject is used
				// as is; recordings come from RecordingsDataManager; transcoded content is rebuilt
				// from its EPG channel; anything else is looked up by URI.
				if ((request instanceof Playable) && !(request instanceof ItvPlayableObject)) {
					ItvLog.d(TAG, "startPlayback() background, playable received content is encrypted " + ((Playable) request).isEncrypted());
					playback = (Playable) request;
				} else if ((request.getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING) || (request.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING)) {
					playback = getInstance(RecordingsDataManager.class).get(request);
				} else if (request.getExternalSourceType() == ExternalSourceType.TRANSCODED_CONTENT) {
					Playable transcoded = (Playable) request;
					
					TvChannel channel = getInstance(EpgDataManager.class).getChannelByUri(transcoded.getUri());
					// The transcoded stream is presented as the original channel, unencrypted,
					// with the transcoder's playback URL, and that channel's current program
					// becomes the parental item.
					ItvPlayableObject transcodedChannel = new ItvPlayableObject(channel);
					transcodedChannel.setEncription(false);
					transcodedChannel.setPlaybackUrl(transcoded.getPlaybackUrl());
					transcodedChannel.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
					
					playback = transcodedChannel;
					parental = getInstance(EpgDataManager.class).getCurrentProgram(channel);
					
				} else {
					ItvLog.d(TAG, "Getting object at " + request.getUri());
					playback = (Playable) AbsDataManager.get(request.getUri());
				}
				
				// Skipped for transcoded content, whose parental item is already set. A negative
				// position leaves the playable's position unchanged. A channel is rated by its
				// current program; any other playable is rated by itself.
				if ((playback != null) && (parental == null)) {
					if (params[0].position >= 0) {
						ItvLog.d(TAG, "setting playable position to " + params[0].position);
						playback.setPosition(params[0].position);
					}
					if (playback instanceof TvChannel) {
						parental = getInstance(EpgDataManager.class).getCurrentProgram((TvChannel) playback);
					} else {
						parental = playback;
					}
				}
				
			} catch (Exception e) {
				// Any failure keeps whatever was resolved so far; a null playable is then reported
				// as non-existent in onPostExecute.
				ItvLog.w(TAG, e.toString());
			}
			
			return new Pair<Playable, ParentalyRestricted>(playback, parental);
		}
		
		@Override
		protected void onPostExecute(Pair<Playable, ParentalyRestricted> playbackPair) {
            
			// Cleared first, so a new request can be built even when this result is dropped
			// because the activity is gone.
			locked = false;
			Playable playback     = null;
			ParentalyRestricted parental = null;
			
			if (playbackPair != null) {
				playback = playbackPair.first;
				parental = playbackPair.second;
			}
			
			final MinervaActivity activity = mActivity.get();
			if (activity == null) {
				ItvLog.i(TAG, "activity disposed");
				
			} else if (playback == null) {
				
				ItvLog.i(TAG, "Could not get playable");
				activity.playbackNonExistent(mPlaybackRequest);
				
			} else {
				
				ItvLog.d(TAG, "startPlayback() post, playable received content is encrypted " + playback.isEncrypted());
				
				// Checks run in order: needs transcoding, then not playable, then no URL (reported
				// as not purchased), and only then parental control. For example, a technically
				// playable item that cannot be played directly goes to requestTranscoding even if
				// it has no URL.
				if (playback.isTechnicallyPlayable() && !playback.isPlayableDirectly()) {
					activity.requestTranscoding(playback, parental);  // should do transcoding first
				
				} else if (!playback.isTechnicallyPlayable()) {
					
					ItvLog.d(TAG, "content is not playable");
					activity.playbackTechnicallyUnavailable(mPlaybackRequest);
					
				} else if (!playback.hasPlaybackUrl()) {
					
					ItvLog.i(TAG, "can't start playback - no url. Not purchased.");
					activity.playbackNotPurchased(mPlaybackRequest);
					
				} else {

				// A commandId of Integer.MAX_VALUE switches to recheck mode: allowed content is
				// not played again, and denied content stops the player instead of prompting.
				boolean parentalRecheck = Integer.valueOf(Integer.MAX_VALUE).equals(mPlaybackRequest.commandId);
				
				ParentalControlManager.Response parentalControl = null;
				
				try {
					// If the manager cannot be obtained, parentalControl stays null and the
					// content is handled as not allowed.
					parentalControl = getInstance(ParentalControlManager.class).getPermissions(parental);
				} catch (InstantiationException x) {
					ItvLog.e(TAG, x.toString());
				}
				
				if ((parentalControl != null) && (parentalControl.isAllowed())) {
					if (!parentalRecheck) activity.play(mPlaybackRequest, playback, parental);
				} else {
					
					if (!parentalRecheck) {
						// A request with no command source gets an unlock dialog whose action
						// plays and then sets details; the early return skips recheck scheduling
						// and the details call below. A request from another device is only
						// reported as restricted.
						ItvScreenDevice initiator = mPlaybackRequest.commandSource;
						if (initiator == null) {
							final Playable _playback = playback;	
							final ParentalyRestricted _parental = parental;
							
							Runnable play = new Runnable() {
								public void run() {
									activity.play(mPlaybackRequest, _playback, _parental);
									activity.setPlaybackDetails((CommonInfo) _parental);
								}
							};
							
							activity.showUnlockDialog(play);
							
							return;
						} else {
							activity.playbackRestricted(mPlaybackRequest);
						}
					} else {
						ItvLog.d(TAG, "Stopping player due to parental control");
						activity.stopPlayback();
					}
				}
			
				// after the playback or stop has started, schedule a parental control check on expiration
				if (playback.getType() != ItvObjectType.TV_SCHEDULE) {
				// A non-negative expiry is the wall-clock time of the recheck. For an unrated
				// channel, the recheck is timed to the next program start.
				if ((parentalControl != null) && (parentalControl.getExpireTime() >= 0)) {
					activity.scheduleParentalRecheck(parentalControl.getExpireTime(), playback);
				} else if ((parental == null) && (playback.getType() == ItvObjectType.TV_CHANNEL)
						&& (MinervaActivity.isInstantiated(EpgDataManager.class)) ) {
					
					try {
						// The channel is looked up again by URI to ask the EPG for its next
						// program start; only a positive start time schedules a recheck.
						TvChannel onChannel = getInstance(EpgDataManager.class).getChannelByUri(playback.getUri());
						
						long nextScheduleBegins = getInstance(EpgDataManager.class).getNextProgramStartTime(onChannel);
						
						if (nextScheduleBegins > 0) {
							ItvLog.i(TAG, "Scheduling parental control for next begin time " + nextScheduleBegins);
							activity.scheduleParentalRecheck(nextScheduleBegins, playback);
						}
						
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
				}
			
				// set playback details in the player
				activity.setPlaybackDetails((CommonInfo) parental);
				}
			}
		}
	}
	
	public abstract void onDataUpdate(DataUpdate update);
	public abstract void onDataManagerUpdate(AbsDataManager dm, ItvCommonObject object);
	public abstract CompanionScreenType  getCompanionScreenType();
	
	/**
	 * Turns transcoding on when any device declares a transcoding capability whose available
	 * stream count is not zero, then notifies the subclass with the EPG manager. For example,
	 * devices reporting 0 and 2 streams set the flag. A null list clears the flag without
	 * notifying, and the notification is silently skipped if the EPG manager cannot be obtained.
	 */
	public final void onMultiscreenUpdate(ItvScreenDevice[] devices) {
		if (devices != null) {
			ItvLog.d(TAG, "MSE devices list updated");
			boolean isTranscoder = false;
			for (ItvScreenDevice device : devices) {
				Transcode transcodingCapability = (Transcode) device.getCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);
				if (transcodingCapability != null) {
					int maxAvailabeStreams = transcodingCapability.getAvailableStreams();
					ItvLog.d(TAG, "device " + device.getName() + " has declared transcoding with " + maxAvailabeStreams + " available streams");
					if (maxAvailabeStreams != 0) {
						isTranscoder = true;
					}
				}
			}
			
			ItvCommonObject.setTranscoderAvailable(isTranscoder);
			try {
				onDataManagerUpdate(getInstance(EpgDataManager.class), null);
			} catch (InstantiationException x) {}
		} else {
			ItvCommonObject.setTranscoderAvailable(false);
		}
	}
	
	/**
	 * Playback is disabled unless the session manager exists and reports playback; passing null to
	 * onMultiscreenUpdate resets the transcoder flag to false.
	 */
	protected void onResume() {
		super.onResume();
		
		boolean noPlayback = true;
		try {
			noPlayback = !ItvFusionApp.getInstance(SessionDataManager.class).hasPlayback();
		} catch (InstantiationException x) {}
		ItvCommonObject.setPlaybackDisabled(noPlayback);
		
		onMultiscreenUpdate(null);
	}
	
	/**
	 * Stays a SimpleAnalyticsEventListener until replaced through setAnalyticsEventListener.
	 */
	private AnalyticsEventListener analyticsListener = new SimpleAnalyticsEventListener();
	
	protected abstract void playbackTechnicallyUnavailable(MseBundle playback);
	protected abstract void playbackNonExistent(MseBundle playback);
	protected abstract void playbackNotPurchased(MseBundle playback);
	protected abstract void playbackRestricted(MseBundle playback);
	protected abstract void showUnlockDialog(Runnable action);
	protected abstract void scheduleParentalRecheck(long ms, Playable playable);
	protected abstract void requestTranscoding(Playable playable, ParentalyRestricted program);
	protected abstract void stopPlayback();
	protected abstract void setPlaybackDetails(CommonInfo playback);
	protected abstract void play(MseBundle request, Playable playable, ParentalyRestricted parental);

	public final AnalyticsEventListener getAnalyticsListener() {
		return analyticsListener;
	}
	
	public final void setAnalyticsEventListener(AnalyticsEventListener listener) {
		analyticsListener = listener;
	}
	
	/**
	 * Immutable holder of a playable, a related sub-object and a play mode value.
	 */
	protected class AnalyticsBundle {
		public final Playable playable;
		
		public final CommonInfo subObject; 
		
		public final int playMode;
		
		public AnalyticsBundle(Playable playable, CommonInfo subObject, int playMode) {
			this.playable  = playable;
			this.subObject = subObject;
			this.playMode  = playMode;
		}
	}
	
	private static final String TAG = MinervaActivity.class.getSimpleName();
	/**
	 * Sends the status to the device that issued the request, tagged with its commandId; a missing
	 * device or an unavailable STB manager is only logged.
	 */
	protected void sendStatusUpdate(MseBundle request, PlayStatus playStatus) {
		try {
			StbManager.getInstance().sendStatusUpdate(request.commandSource, playStatus.getValue(), request.commandId);
		} catch (StbManager.DeviceNotFoundException e) {
			ItvLog.d(TAG, e.getDevice() + " not found");
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}
	}
}
