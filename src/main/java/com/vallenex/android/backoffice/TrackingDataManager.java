/*
 * Keeps a device's play-time and play-count totals and pushes them to the server from a background
 * thread. Totals start at the larger of the locally saved values and the server's values. The
 * constructor seeds the TrackingInfoProvider, whose add methods then increment the live counts.
 * The worker thread periodically reads the provider, saves the values to SharedPreferences and
 * sends them as a DeviceRecordRequestData JSON object through ItvEdgeManager. instantiate must run
 * once on the main thread with server info, and release saves the last values and stops the
 * thread.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Singleton} class used for sending tracking data (counter & playtime) to EDGE server.
 * Data is sent at specific intervals determined by the server. Data is also saved locally
 * in {@link SharedPreferences}.
 */
public class TrackingDataManager implements Singleton {
	private static final String TAG = TrackingDataManager.class.getSimpleName();
	/**
	 * Key prefix; the full key is the prefix plus deviceId, "_" and customerId, so
	 * PLAY_TIME_dev1_cust7 keeps totals separate for each device and customer pair.
	 */
	private static final String PLAY_TIME_KEY = "PLAY_TIME_";
	private static final String PLAY_COUNT_KEY = "PLAY_COUNT_";
	
	/**
	 * Set only by instantiate and cleared only by release.
	 */
	private static TrackingDataManager mInstance;
	
	private int mPlayedSeconds;
	private int mPlayedCount;
	
	private SharedPreferences mPrefs; 
	
	private TrackingInfoProvider mProvider;
	
	private TrackingThread mWorkerThread;
	
	/**
	 * Checked by TrackingThread at the top of each loop pass; release sets it false so the loop
	 * ends after its current pass.
	 */
	private boolean mRunning;
	
	/**
	 * Pause between sends, in milliseconds.
	 */
	private int mTimeout;
	
	
	/**
	 * Constructor: initializes this object
	 * and starts work thread.
	 * 
	 * @param c {@link Context} to use
	 * 
	 * @param serverInfo {@link JSONObject} containing info from server
	 * 
	 * @param infoProvider {@link TrackingInfoProvider} to use
	 * 
	 * @throws InstantiationException when called on not main thread or when data is missing
	 */
	protected TrackingDataManager(Context c, JSONObject serverInfo, TrackingInfoProvider infoProvider) throws InstantiationException {
		ItvLog.d(TAG, "Instantiating " + TAG);
		
		// Null server info stops construction before any state or thread exists.
		if (serverInfo == null) {
			ItvLog.d(TAG, "Missing tracking info, probably 5.4 server");
            throw new InstantiationException(TAG + " cold not find server info");
		}
		
		// Comparing loopers rejects construction from any thread other than the main one.
		if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new InstantiationException(TAG + " should be instantiated on main thread");
        }
		
		mProvider = infoProvider;
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		mPlayedSeconds = mPrefs.getInt(PLAY_TIME_KEY + SessionDataManager.getInstance().getDeviceId() + "_" + SessionDataManager.getInstance().getCustomerId(), 0);
		mPlayedCount = mPrefs.getInt(PLAY_COUNT_KEY + SessionDataManager.getInstance().getDeviceId() + "_" + SessionDataManager.getInstance().getCustomerId(), 0);
		
		// Fallback interval, 120000 ms, kept when the server fields below are missing or
		// malformed.
		mTimeout = 120000; //2 mins max spread

		try {
			// Taking the maximum keeps totals from going backwards: local 300 s and server 240 s
			// start at 300 s.
			mPlayedSeconds = Math.max(mPlayedSeconds, serverInfo.getInt("playTime"));
			mPlayedCount = Math.max(mPlayedCount, serverInfo.getInt("counter"));
			
			//time interval comes in seconds
			mTimeout = serverInfo.getInt("timeInterval") * 1000;
			
			ItvLog.d(TAG, "Seconds: " + mPlayedSeconds + " Count: " + mPlayedCount);
		} catch (JSONException e) {
			// Fields read before the failing one keep their merged values; a missing timeInterval
			// keeps the merged time and count but leaves the 2-minute interval.
			ItvLog.w(TAG, "corrupt server data " + e.toString() + " using local values");
		}
	
		// From here on the provider, not these fields, holds the live totals.
		infoProvider.mPlayCount = mPlayedCount;
		infoProvider.mPlayTime = mPlayedSeconds;
		
		mRunning = true;
		// The thread starts last, after the provider is seeded, so its first send already carries
		// the merged totals.
		mWorkerThread = new TrackingThread();
		mWorkerThread.start();
		
		ItvLog.d(TAG, "TrackingDataManager instantiated");
	}
	
	
	/**
	 * Initializes a new {@link TrackingDataManager} singleton object.
	 * 
	 * @param c {@link Context} is passed to constructor
	 * 
	 * @param serverInfo passed to constructor
	 * 
	 * @param infoProvider passed to constructor
	 * 
	 * @param app not used
	 * 
	 * @throws InstantiationException when called on not main thread or when data is missing
	 */
	public static void instantiate(Context c, JSONObject serverInfo, TrackingInfoProvider infoProvider, ItvFusionApp app) throws InstantiationException {
		// A second call throws instead of replacing the running instance and its thread.
		if (mInstance != null) {
			throw new InstantiationException(TAG + " already instantiated");
		}
		
		mInstance = new TrackingDataManager(c, serverInfo, infoProvider);
		ItvFusionApp.onSingletonInstantiated(mInstance);
	}
	
	/**
	 * Returns TrackingDataManager singleton object.
	 * 
	 * @return singleton
	 * 
	 * @throws InstantiationException if not yet instantiated via {@link #instantiate(Context, JSONObject, TrackingInfoProvider, ItvFusionApp)}
	 */
	public static TrackingDataManager getInstance() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(TAG + " is not instantiated");
		}
		
		return mInstance;
	}
	
	/**
	 * Returns a boolean indicating if {@link TrackingDataManager} object was instantiated.
	 * 
	 * @return true if it was instantiated
	 */
	public static boolean isInstantiated() {
		return (mInstance != null);
	}
	
	/* (non-Javadoc)
	 * @see com.vallenex.android.interfaces.Singleton#hashClass()
	 */
	@Override
	public Class<? extends Singleton> hashClass() {
		return this.getClass();
	}
	
	/**
	 * Retrieves currently saved tracking info from local sharedprefs.
	 * 
	 * @return array containing info
	 */
	private int[] getSavedInfo() {
		// Reads the same keys saveInfo writes, with play time at index 0 and play count at index
		// 1.
		return new int[] {
			mPrefs.getInt(PLAY_TIME_KEY + SessionDataManager.getInstance().getDeviceId() + "_" + SessionDataManager.getInstance().getCustomerId(), 0),
			mPrefs.getInt(PLAY_COUNT_KEY + SessionDataManager.getInstance().getDeviceId() + "_" + SessionDataManager.getInstance().getCustomerId(), 0)
		};
	}
	
	/**
	 * Commits info saved at {@link #mProvider} into local shared prefs.
	 */
	public void saveData() {
		// Saves whatever the provider holds at this moment.
		saveInfo(mProvider.getTrackingInfo());
	}
	
	/**
	 * Commits info to local shared prefs.
	 * 
	 * @param tracking info to save
	 */
	private void saveInfo(int[] tracking) {
		ItvLog.d(TAG, "Saving seconds: " + tracking[0] + " count: " + tracking[1]);
		
		SharedPreferences.Editor e = mPrefs.edit();
		e.putInt(PLAY_TIME_KEY + SessionDataManager.getInstance().getDeviceId() + "_" + SessionDataManager.getInstance().getCustomerId(), tracking[0]);
		e.putInt(PLAY_COUNT_KEY + SessionDataManager.getInstance().getDeviceId() + "_" + SessionDataManager.getInstance().getCustomerId(), tracking[1]);
		// commit writes synchronously, so the values are stored when this returns.
		e.commit();
	}
	
	/**
	 * Saves data to shared prefs and stops tracking thread.
	 */
	public static final void release() {
		if(mInstance != null) {
			// Saving happens first, so the final totals are kept even though the thread still
			// sends once more below.
			mInstance.saveData();
			mInstance.mRunning = false;
			// Wakes the thread from its sleep; its catch sends once more, then the loop sees
			// mRunning false and exits.
			mInstance.mWorkerThread.interrupt();
			mInstance = null;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.interfaces.Singleton#cleanup()
	 */
	@Override
	public void cleanup() {
		//NOP
	}
	

	/**
	 * Reflects counter and time data to be sent to EDGE.
	 */
	public static class TrackingInfoProvider {
		protected int mPlayTime;
		protected int mPlayCount;

		/**
		 * Returns a fresh array, play time first and count second, the order saveInfo and sendData
		 * expect.
		 */
		public int[] getTrackingInfo() {
			return new int[] {
				mPlayTime,
				mPlayCount
			};
		}
		
		/**
		 * Builds the same JSON shape that sendData posts, using the provider's current totals and
		 * the session device id.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject devReqData = new JSONObject();
			
			devReqData.put("counter", mPlayCount);
			devReqData.put("playTime", mPlayTime);
			devReqData.put("deviceID", SessionDataManager.getInstance().getDeviceId());
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("DeviceRecordRequestData", devReqData);
			
			return jsonObj;
		}

		/**
		 * Increment {@link #mPlayTime} by passed-in value.
		 * 
		 * @param count value to increment with
		 */
		public void addPlayTime(int count) {
			mPlayTime += count;
		}
		
		/**
		 * Increment {@link #mPlayCount} and {@link #mPlayTime} by passed-in value.
		 * 
		 * @param count value to increment with
		 */
		public void addPlayCount(int count) {
			// Counting a play also adds to play time, so addPlayCount(1) raises both totals by
			// one.
			mPlayCount += count;
			mPlayTime += count;
		}
	}
	
	/**
	 * Tracking thread main implementation.
	 */
	private class TrackingThread extends Thread {
		@Override
		public void run() {
			// The first send happens immediately at start, then once per mTimeout.
			while(mRunning) {
				sendData();
				
				try {
					sleep(mTimeout);
				} catch (InterruptedException e) {
					// An interrupt, as from release, triggers one more send before mRunning is
					// checked again.
					sendData();
				}
			}
		}
		
		/**
		 * Sends current tracking info to EDGE
		 */
		private void sendData() {
			ItvLog.d(TAG, "Sending tracking data");
			
			int[] info = mProvider.getTrackingInfo();
			
			if (info != getSavedInfo()) {
				// Saving locally first keeps the values even when the send below fails.
				saveInfo(info);
				
				try {
					JSONObject devReqData = new JSONObject();
					devReqData.put("playTime", info[0]);
					devReqData.put("counter", info[1]);
					devReqData.put("deviceID", SessionDataManager.getInstance().getDeviceId());
					
					JSONObject jsonObj = new JSONObject();
					
					jsonObj.put("DeviceRecordRequestData", devReqData);
					
					try {
						ItvLog.d(TAG, "Trying to send " + jsonObj.toString(4));
						// The result only affects the log; a failed send is not retried early, and
						// the next interval sends the then-current totals.
						boolean serverResponded = ItvFusionApp.getInstance(ItvEdgeManager.class).sendTrackingInfo(jsonObj);
						if (serverResponded) {
							ItvLog.d(TAG, "Tracking info sent");
						} else {
							 ItvLog.d(TAG, "Tracking info failed");
						}
						
					} catch (EdgeCommException e) {
						// Communication failures are logged and the thread goes on to its next
						// interval.
						ItvLog.d(TAG, e.toString());
					} catch (InstantiationException e) {
						// A missing ItvEdgeManager is treated the same way: logged, then the next
						// interval.
						ItvLog.d(TAG, e.toString());
					}
					
				} catch (JSONException e) {
					// A JSON error skips this round's send; the values were already saved above.
					return;
				}

			}
		}
	}
}
