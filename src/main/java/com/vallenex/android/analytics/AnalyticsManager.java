/*
 * Collects analytics events and posts them, on a timer, as one JSON batch to a remote ingest
 * service over HTTPS. The constructor runs off the main thread. It reads the server settings,
 * builds the endpoint URLs, schedules the first send on a main-looper handler and fetches the
 * server time to compute a clock offset. Each SEND message calls sendNow, which flushes the data
 * manager's pending events into a QueuedThread. That worker runs mQueuedSend, which wraps the
 * events with Builder, signs the request with a timestamp token and an MD5 check value, and
 * refreshes the offset from the reply. The handler and the worker thread are static and shared, so
 * instantiate must come before pause, stop and resume.
 */
package com.vallenex.android.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.QueuedThread;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     AnalyticsManager provides client apps with the underlying logic for presenting data to an external Analytics service.
 * </p>
 * <p>
 *     AnalyticsManager must be instantiated on a worker thread and will instantiate its own worker thread for data processing.
 * </p>
 * <pre>
 *     try {
 *      AnalyticsManager.instantiate(this, serverData, R.raw.analytics);
 *      AnalyticsManager.startWorkerThread();
 *      } catch (JSONException e) {
 *          ItvLog.w(TAG, "invalid JSON data from server");
 *      } catch (InstantiationException iEx) {
 *      ItvLog.w(TAG, iEx.toString());
 *      }
 * </pre>
 */
public class AnalyticsManager implements Singleton {

    /**
     * Chosen from the server "version" field; the level only decides whether the UUID request is
     * sent as GET (level 2) or POST (level 1).
     */
    private final static int ANALYTICS_10 = 1;
    private final static int ANALYTICS_20 = 2;

    private int mApiLevel = ANALYTICS_10;
    /**
     * Interval between sends in milliseconds, converted from the server "timeout" value given in
     * minutes.
     */
    private int mTimeout;
    private int mSubsystemTypeId;
    /**
     * Value returned by the data manager after each server time update; getCurrentServerTimeStamp
     * adds it as is to the device clock in whole seconds.
     */
    private long mServerTimeOffset;

    private String mKey;
    private String mCustomerId;
    private String mAccountId;
    private String mServiceProviderId = null;
    private String mSubsystemId;

    private final static String TAG = AnalyticsManager.class.getSimpleName();
    private final static String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent";
    private final static String GET_UUID = "/getUUID";
    private final static String INGEST = "/ingest";

    /**
     * Built once in the constructor from host and port; both URLs share the same service path and
     * differ only in the last segment.
     */
    private URL mIngestURL, mGetUuidURL;

    /**
     * Static and shared, reassigned on each construction and used by getChkMD5 for every outgoing
     * request.
     */
    private static MessageDigest MD5Generator;

    /**
     * <p>
     *     QueuedThread task that handles the actual sending of data to the Analytics server.
     * </p>
     * @see QueuedThread
     */
    private static QueuedThread.Runnable<ArrayList<JSONObject>> mQueuedSend = new QueuedThread.Runnable<ArrayList<JSONObject>>() {
        @Override
        public void run(ArrayList<JSONObject> eventQueue) {

            // Nothing is sent when the communicator is missing or the flushed list is empty, so an
            // interval with no events makes no request.
            if (AnalyticsHttpCommunicator.getInstance() != null && eventQueue.size() != 0 ) {
                // send all metric events to the Analytics server

                try {
                    // Looked up on each run rather than captured, because this task is a static
                    // field shared by every worker thread created by startWorkerThread.
                    AnalyticsManager manager = ItvFusionApp.getInstance(AnalyticsManager.class);

                    JSONObject payload = Builder.create(manager, eventQueue);

                    ItvLog.d(TAG, "Sending to: " + manager.mIngestURL.toURI().toString());
                    HttpPost ingest = new HttpPost(manager.mIngestURL.toURI());

                    ingest.addHeader("Content-Type", "application/json");
                    
                    // The token is formed once and reused for both headers, so the check value is
                    // always computed over exactly the token that is sent.
                    String currentServerTimeStamp = manager.getCurrentServerTimeStamp().toString();

                    ItvLog.d(TAG, "Setting server timestamp to " + currentServerTimeStamp);
                    ingest.addHeader("token", currentServerTimeStamp);
                    ingest.addHeader("chk", manager.getChkMD5(currentServerTimeStamp));

                    // Optional header, added only when the server settings supplied a
                    // serviceProviderId.
                    String puid = manager.mServiceProviderId;
                    if (puid != null)
                        ingest.addHeader("puid", puid);

                    for (Header header : ingest.getAllHeaders()) {
                        ItvLog.d(TAG, "Ingest headers: " + header.toString());
                    }

                    ingest.setEntity(new StringEntity(payload.toString(), "UTF-8"));

                    HttpResponse response = null;

                    response = AnalyticsHttpCommunicator.getInstance().execute(ingest);
                    // On 200 the body is a bare number holding the server time, which refreshes
                    // mServerTimeOffset through the data manager for the next request's token.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String timestamp = EntityUtils.toString(response.getEntity());
                        long serverTime = Long.parseLong(timestamp);
                        
                        long offset = manager.mServerTimeOffset = ItvFusionApp.getInstance(AnalyticsDataManager.class).onUpdateServerTime(serverTime);
                        ItvLog.d(TAG, "server time offset "+ offset);

                    } else {
                        ItvLog.w(TAG, response.getStatusLine().getReasonPhrase());
                        // Consuming the unread entity releases the underlying connection back to
                        // the HTTP client.
                        EntityUtils.consume(response.getEntity());
                    }

                } catch (InstantiationException e) {
                    // Every failure below is only logged and the run ends without retrying.
                    ItvLog.w(TAG, e.toString());
                } catch (URISyntaxException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (ClientProtocolException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (IOException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (JSONException e) {
                    ItvLog.w(TAG, e.toString());
                }

                ItvLog.d(TAG, "sendNow() finished");

            }

        }
    };

    /**
     * <p>
     *     Class constructor.
     * </p>
     * @param context Application context
     * @param serverData Server data, verified on instantiation.
     * @throws org.json.JSONException
     * @throws InstantiationException
     */
    protected AnalyticsManager(Context context, JSONObject serverData, int certificateRes, DeviceFollowData.DeviceType deviceType) throws JSONException, InstantiationException {

        // Required because initializeDataManager makes a blocking network request, which Android
        // rejects on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new InstantiationException(TAG + " cannot be initialized on the main thread");

        try {
            MD5Generator = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
        }

        String address;

        // When the host comes as an array, only its first entry is used; otherwise a plain string
        // is required, and getString throws JSONException if it is absent.
        JSONArray hostArray = serverData.optJSONArray("host");   // host may be sent as an array
        if (hostArray != null) {
            address = hostArray.getString(0);
        }
        else {
            address = serverData.getString("host");
        }

        String port = serverData.getString("port");
        // The port is read as a string and joined with a colon, so host h and port 8443 become
        // "h:8443" before the scheme and service path are added.
        address += ":" + port;
        try {
            mIngestURL = getIngestURL(address);
            mGetUuidURL = getUuidURL(address);
        } catch (MalformedURLException e) {
            // A host or port that does not form a valid URL is reported as InstantiationException
            // rather than MalformedURLException.
            throw new InstantiationException(TAG + " address not a valid URL");
        }

        mServiceProviderId = serverData.optString("serviceProviderId", null);
        // Versions are compared as strings: a missing field defaults to "1.0"; "1.0" or "1.5"
        // select ANALYTICS_10 and "2.0" or "2.1" select ANALYTICS_20.
        String v = serverData.optString("version", "1.0");
        if ( v.compareTo("2.0") >= 0 ) {
            mApiLevel = ANALYTICS_20;
        } else {
            mApiLevel = ANALYTICS_10;
        }

        // Minutes to milliseconds, e.g. a timeout of 5 gives 5 * 60 * 1000 = 300000 ms between
        // sends.
        mTimeout = serverData.getInt("timeout") * 60 * 1000;
        mKey = serverData.getString("key");

        // With no explicit type, the device type string is upper-cased with Locale.US and mapped
        // to the enum; valueOf throws IllegalArgumentException for a name with no matching
        // constant.
        if ( deviceType == null )
            deviceType = DeviceFollowData.DeviceType.valueOf(ItvEdgeManager.deviceData.getDeviceType().toUpperCase(Locale.US));

        // Sets the numeric subsystem type sent under header key "2"; a device type not listed here
        // leaves the field at its default of 0.
        switch ( deviceType ) {
            case ANDROID_STB:
                mSubsystemTypeId = 1;
                break;
            case PHONE:
                mSubsystemTypeId = 4;
                break;
            case TABLET:
                mSubsystemTypeId = 5;
                break;
            case FIRE_TV:
                mSubsystemTypeId = 11;
        }

        // Identity values are read once here, so later changes in SessionDataManager reach the
        // header only through a new instance.
        mSubsystemId = SessionDataManager.getInstance().getDeviceId();
        mCustomerId = SessionDataManager.getInstance().getCustomerId();
        mAccountId = SessionDataManager.getInstance().getAccountId();

        // The handler uses the main looper, so SEND messages and the sendNow calls they trigger
        // run on the main thread even though construction runs on a worker. The first send comes
        // after one full interval.
        mHandler = new AnalyticsHandler(Looper.getMainLooper(), this);
        mHandler.sendEmptyMessageDelayed(mHandler.SEND, mTimeout);

        // The communicator must be ready before initializeDataManager, which sends the UUID
        // request through it.
        AnalyticsHttpCommunicator.initialize(context, certificateRes);
        new AnalyticsHttpCommunicator(context);

        // Runs last; if it throws, the constructor throws too and instantiate registers nothing.
        initializeDataManager(serverData);

    }

    /**
     * Hands the server settings to the data manager, then requests the server time from the UUID
     * endpoint and stores the resulting offset. Any I/O error or non-200 reply becomes
     * InstantiationException("No server connection").
     */
    private void initializeDataManager(JSONObject serverData) throws JSONException, InstantiationException
    {
        try {
            AnalyticsDataManager dataManager = ItvFusionApp.getInstance(AnalyticsDataManager.class);
            dataManager.setServerData(serverData);

            HttpUriRequest uuidReq;

            if (mApiLevel >= ANALYTICS_20)
                uuidReq = new HttpGet(mGetUuidURL.toString());
            else
                uuidReq = new HttpPost(mGetUuidURL.toString());

            HttpResponse response = AnalyticsHttpCommunicator.getInstance().execute(uuidReq);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new InstantiationException("No server connection");
            }

            String timestamp = EntityUtils.toString(response.getEntity());
            // The body must be a bare integer; any other text throws NumberFormatException.
            long serverTime = Long.parseLong(timestamp);

            mServerTimeOffset = dataManager.onUpdateServerTime(serverTime);

        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new InstantiationException("No server connection");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<? extends Singleton> hashClass() {
        // Returns the runtime class, so a subclass is keyed by its own class rather than by
        // AnalyticsManager.
        return getClass();
    }

    /**
     * <p>
     *     Creates and registers the AnalyticsManager singleton.
     * </p>
     */
    public static void instantiate(Context context, JSONObject serverData, int certificateRes) throws JSONException, InstantiationException {
        // Passing null makes the constructor derive the device type from
        // ItvEdgeManager.deviceData.
        instantiate(context, serverData, certificateRes, null);
    }

    /**
     * <p>
     *     Creates and registers the AnalyticsManager singleton for the given device type.
     * </p>
     */
    public static void instantiate(Context context, JSONObject serverData, int certificateRes, DeviceFollowData.DeviceType deviceType) throws JSONException, InstantiationException {
        // The instance reaches ItvFusionApp only after the constructor has finished without
        // throwing.
        ItvFusionApp.onSingletonInstantiated(new AnalyticsManager(context, serverData, certificateRes, deviceType));
    }

    /**
     * Static so that the static pause, stop and resume can reach it; null until a constructor has
     * run as far as creating it.
     */
    private static AnalyticsHandler mHandler;

    private static class AnalyticsHandler extends Handler {
        /**
         * Message code for the send timer; because it is 0, sendEmptyMessage and removeMessages
         * with it match messages whose what is 0.
         */
        private int SEND = 0;

        private AnalyticsManager mManager;

        private AnalyticsHandler(Looper looper, AnalyticsManager manager) {
            super(looper);
            mManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored.
            if (msg.what == SEND) {
                if (mManager != null)
                    mManager.sendNow();
            }
        }

    }

    private static class Builder {

        /**
         * Produces {"eventHeader": {...}}, where the header holds numbered keys "1" to "5" and the
         * events in queue order under "event". The system type is always 1, and an empty queue
         * gives an empty array.
         */
        public static JSONObject create(AnalyticsManager manager, ArrayList<JSONObject> queue) throws JSONException {
            JSONObject result = new JSONObject();

            JSONObject eventHeader = new JSONObject();

            eventHeader.put(EventHeader.SYSTEM_TYPE_ID.mKey, 1);
            eventHeader.put(EventHeader.SUBSYSTEM_TYPE_ID.mKey, manager.mSubsystemTypeId);
            eventHeader.put(EventHeader.SUBSYSTEM_ID.mKey, manager.mSubsystemId);
            eventHeader.put(EventHeader.CUSTOMER_ID.mKey, manager.mCustomerId);
            eventHeader.put(EventHeader.ACCOUNT_ID.mKey, manager.mAccountId);

            ItvLog.d(TAG, "Analytics header: " + eventHeader.toString());


            JSONArray events = new JSONArray();

            for (JSONObject event : queue) {
                events.put(event);
            }

            eventHeader.put("event", events);
            result.put("eventHeader", eventHeader);

            return result;
        }

    }

    /**
     * Maps each header field to the numbered string key used in the payload.
     */
    private enum EventHeader {

        SYSTEM_TYPE_ID              ("1", Integer.class),
        SUBSYSTEM_TYPE_ID           ("2", Integer.class),
        SUBSYSTEM_ID                ("3", String.class),
        CUSTOMER_ID                 ("4", String.class),
        ACCOUNT_ID                  ("5", Integer.class);

        private String mKey;

        private EventHeader(String key, Class<?> cls) {
            mKey = key;
        }
    }

    /**
     * <p>
     *     Deactivates AnalyticsManager data collection/transmission.
     * </p>
     * @throws InstantiationException
     */
    public static void pause() throws InstantiationException {

        // Only cancels the pending timer; the worker thread keeps running, and nothing is sent
        // until resume or a direct sendNow.
        if (mHandler == null)
            throw new InstantiationException(TAG + " is not instantiated");

        ItvLog.d(TAG,"pausing...");

        mHandler.removeMessages(mHandler.SEND);
    }

    /**
     * <p>
     *     Deactivates AnalyticsManager data collection/transmission and unlocks its worker thread.
     * </p>
     * @throws InstantiationException
     * @throws CalledFromWrongThreadException
     */
    public static void stop() throws InstantiationException, CalledFromWrongThreadException {
        if (mHandler == null)
            throw new InstantiationException(TAG + " not instantiated");

        // Unlike pause, stop also unlocks the worker thread and must run on the main thread, the
        // same thread that handles SEND.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new CalledFromWrongThreadException(TAG + ".stop() must be called from main thread");

        if (mWorkerThread != null)
            mWorkerThread.unlock();

        mHandler.removeMessages(mHandler.SEND);
    }

    /**
     * <p>
     *     Reactivates AnalyticsManager data collection/transmission.
     * </p>
     * @throws InstantiationException
     */
    public static void resume() throws InstantiationException {
        if (mHandler == null)
            throw new InstantiationException(TAG + " not instantiated");

        ItvLog.d(TAG,"resuming...");

        // Removing first keeps at most one SEND queued; the immediate send then reschedules the
        // next one through sendNow.
        mHandler.removeMessages(mHandler.SEND);
        mHandler.sendEmptyMessage(mHandler.SEND);
    }

    private URL getUuidURL(String address) throws MalformedURLException {
        return new URL("https://" + address + SERVICE + GET_UUID);
    }

    private URL getIngestURL(String address) throws MalformedURLException {
        return new URL("https://" + address + SERVICE + INGEST);
    }

    /**
     * Sends all pending (cached) data currently under processing to the Analytics server.
     */
    public void sendNow() {
        try {
            // Clears any pending SEND so that a manual call does not cause a second send soon
            // after.
            mHandler.removeMessages(mHandler.SEND);

            if (mWorkerThread != null) {
                // The flushed events form one batch on the worker's queue, and mQueuedSend posts
                // it off the main thread.
                mWorkerThread.add(ItvFusionApp.getInstance(AnalyticsDataManager.class).flush());
            } else
                ItvLog.d(TAG, "worker thread not initialized, reschedule send after " + mTimeout);

            // Reschedules even without a worker, so sending resumes on the first interval after
            // startWorkerThread.
            mHandler.sendEmptyMessageDelayed(mHandler.SEND, mTimeout);

        } catch (InstantiationException instEx) {
            ItvLog.w(TAG, instEx.toString());
        }
    }

    private static QueuedThread<ArrayList<JSONObject>> mWorkerThread = null;

    /**
     * <p>
     *     Starts internal worker thread.
     * </p>
     */
    public static void startWorkerThread () {
        try {
            if (mWorkerThread != null) {
                // The previous worker is stopped before the reference is replaced.
                mWorkerThread.stopRunning();
            }

            mWorkerThread = new QueuedThread<ArrayList<JSONObject>>(mQueuedSend);

            mWorkerThread.start();

        } catch (CalledFromWrongThreadException ex) {
            // Raised by the QueuedThread calls above; it is only logged, and any worker assigned
            // before the exception stays in place.
            ItvLog.w(TAG, ex.toString());
        }
    }

    @Override
    public void cleanup() {
    }

    private Long getCurrentServerTimeStamp() throws InstantiationException {
        // Integer division drops the milliseconds: 1000500 ms gives 1000 seconds, and an offset of
        // 30 makes the token 1030.
        return mServerTimeOffset + System.currentTimeMillis() / 1000;
    }

    private String getChkMD5(String currentTimestamp) throws InstantiationException {

        // Key first, then token, hashed as ASCII bytes; e.g. key "k" and token "1030" hash the
        // string "k1030".
        String hashString = mKey + currentTimestamp;

        ItvLog.d(TAG, "Calculating md5 for token " + currentTimestamp);
        ItvLog.d(TAG, "Bytes: " + EncodingUtils.getAsciiBytes(hashString));
        byte[] digested = MD5Generator.digest(EncodingUtils.getAsciiBytes(hashString));
        return bytesToHex(digested);

    }

    final private static char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    private static String bytesToHex(byte[] bytes) {
        // Two characters per byte; e.g. byte -81 becomes v = 175, whose high nibble 10 gives 'A'
        // and low nibble 15 gives 'F'.
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        // Lower-casing turns "AF" into "af", so an MD5 digest of 16 bytes always yields 32
        // lowercase hex characters.
        return new String(hexChars).toLowerCase(Locale.US);
    }
}
