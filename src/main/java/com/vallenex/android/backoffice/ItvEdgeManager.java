/*
 * Talks to the edge backend over HTTP or HTTPS: it logs a device in, follows the session, and then
 * fetches and pages through content lists, details, EPG time frames, searches and bulk lookups,
 * and posts bookmarks, purchases and tracking data. Most URLs are the edge address plus the
 * service prefix plus a path, and every request goes through the get, post and login wrappers on
 * EdgeCommunicator's shared instance. List and object responses are unwrapped from a
 * contents/content envelope. Login has to run first: it stores the credentials that are reused
 * when a request gets 403, sets the API level that later URL and bookmark choices depend on, loads
 * the root list, and starts a keep-alive chain driven by a Handler. Page counters keyed by URL
 * hash and the last search time are shared across the paging and search calls.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.SparseIntArray;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator.HttpResponseString;
import com.vallenex.android.interfaces.EdgeCommunicator;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvEdgeManager implements Singleton {
	
	private static final String TAG = ItvEdgeManager.class.getSimpleName();
	
    /**
     * Public defaults only; an instance always uses the edgePort given to its constructor, and
     * neither constant is read here.
     */
    public static final int DEFAULT_HTTP_PORT = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;

    /**
     * API levels rise with the server version, so the code tests features with comparisons such as
     * apiLevel >= SERVER_57 rather than equality.
     */
    public static final int SERVER_54 = 1;
    public static final int SERVER_56 = 2;
    public static final int SERVER_57 = 3;
    public static final int SERVER_60 = 4;

    // HTTP status codes checked against backend responses
    private static final int STATUS_OK = 200;
    private static final int STATUS_FORBIDDEN = 403;
    private static final int STATUS_CONFLICT = 409;
    private static final int STATUS_PRECONDITION_FAILED = 412;

	protected static final String TRACKING_INFO = "/api/user/stats/ins";

    /**
     * getRootSearchables walks this array in order, so VOD roots are listed before LIVE_TV roots.
     */
    private final static ItvObjectType SEARCHABLE_TYPES[] = { ItvObjectType.VOD, ItvObjectType.LIVE_TV };
    
    // CAS Server and Name
    protected static final String CAS_SERVER_TAG = "-casrv=";
    /**
     * parseASQGetBootParams searches the boot-parameter response for each of these tags and takes
     * the text after it as the value.
     */
    protected static final String CAS_NAME_TAG = "-casname=";
    protected static final String PURCHASE_ALLOWED_TAG = "-purchaseallowed=";
    protected static final String FREE_PURCHASE_ALLOWED_TAG = "-freepurchaseallowed=";

    /**
     * These fields are static, so values parsed from boot parameters are shared by the whole
     * process and stay set across logins and instances. FREE_PURCHASE_ALLOWED starts true and
     * PURCHASE_ALLOWED starts false until a response carries the matching tag.
     */
    public static String CAS_SERVER = null;
    public static String CAS_NAME = null;
    public static boolean PURCHASE_ALLOWED = false;
    public static boolean FREE_PURCHASE_ALLOWED = true;
	
	/**
	 * getServiceAddress puts this prefix between the edge address and every web-service path; the
	 * ASQ paths and the default branding and promo URIs skip it.
	 */
	protected static final String SERVICE = "/xtv-ws-client";
    protected static final String LOGIN = "/api/login/auth";
    protected static final String FOLLOW = "/api/login/follow";
    protected static final String ACCOUNTS = "/api/userdata/customerByMac";
    protected static final String SUBSCRIBE = "/api/user/device/subscribe";
    protected static final String GET_NEW_TOKEN = "/api/login/token";
    protected static final String KEEP_ALIVE = "/resources/keepAlive.html";
    protected static final String ROOT = "/api/content/list";
    protected static final String BULK = "/api/content/bulklist";
    protected static final String PURCHASE = "/api/content/purchase";
    protected static final String SEARCH_VOD = "/api/content/search/vod";
    /**
     * getBookmarkUrl swaps both placeholders for the playable's id and position on servers below
     * SERVER_57 and for assets.
     */
    protected static final String BOOKMARK = "/api/user/bookmark/##CONTENT_ID##/##POSITION##";
    protected static final String BOOKMARK_57 = "/api/user/bookmarkcontent";
    /**
     * Used only for non-asset playables on SERVER_57 or later. The URI and position are inserted
     * with plain text replacement, without any XML escaping.
     */
    private static final String BOOKMARK_BODY = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><BookmarkContentInput><content>##URI##</content><position>##POSITION##</position></BookmarkContentInput>";

    /**
     * The ##...## placeholders are replaced with String.replace by the postfix builders below;
     * each result starts with '?', so it goes straight after a path.
     */
    protected static final String PAGING = "?size=50&page=##PAGE##&restricted=false";
    protected static final String EPG_PAGING = "?size=50&page=##PAGE##&dateFrom=##START_TIME##";
    protected static final String ALL = "?size=##ALL_ITEMS##&restricted=false";
    /**
     * COUNT is the span in whole minutes (at least 1), computed by getTimeFramePostfix.
     */
    protected static final String TIMEFRAME = "?size=##COUNT##&dateFrom=##START_TIME##&dateTo=##END_TIME##";

    /**
     * The ASQ endpoints are added to getAddress directly, without SERVICE. Their parameters are
     * joined by plain concatenation.
     */
    protected static final String ASQ_GET_BOOTPARAMS = "/dataservices/servlet/clientQuery?action=GetBootParameters";
    protected static final String ASQ_GET_BOOTPARAMS_PARAM_1 = "&StbModel=";
    protected static final String ASQ_PURCHASE_VOD = "/dataservices/servlet/clientQuery?action=PurchaseVOD";
    protected static final String ASQ_PURCHASE_VOD_PARAM_1 = "&AccountID=";
    protected static final String ASQ_PURCHASE_VOD_PARAM_2 = "&AssetID=";
    protected static final String ASQ_PURCHASE_VOD_PARAM_3 = "&ShareFlag=";
    protected static final String ASQ_PURCHASE_VOD_PARAM_4 = "&TransactionTime=";
    protected static final String ASQ_PURCHASE_VOD_PARAM_5 = "&Price=";
    protected static final String ASQ_PURCHASE_VOD_PARAM_6 = "&DeviceID=";
    protected static final String ASQ_PURCHASE_VOD_PARAM_7 = "&MacAddress=";
    protected static final String ASQ_PURCHASE_VOD_PARAM_8 = "&SmartCardID=";
    protected static final String ASQ_PURCHASE_BUNDLE = "/dataservices/servlet/clientQuery?action=PurchaseVODBundle";
    protected static final String ASQ_PURCHASE_BUNDLE_PARAM_1 = "&AccountID=";
    protected static final String ASQ_PURCHASE_BUNDLE_PARAM_2 = "&AssetID=";
    protected static final String ASQ_PURCHASE_BUNDLE_PARAM_3 = "&ShareFlag=";
    protected static final String ASQ_PURCHASE_BUNDLE_PARAM_4 = "&TransactionTime=";
    protected static final String ASQ_PURCHASE_BUNDLE_PARAM_5 = "&Price=";
    protected static final String ASQ_PURCHASE_BUNDLE_PARAM_6 = "&DeviceID=";
    protected static final String ASQ_PURCHASE_BUNDLE_PARAM_7 = "&MacAddress=";
    protected static final String ASQ_PURCHASE_BUNDLE_PARAM_8 = "&SmartCardID=";

    protected static final String SEARCH_PARAM = "&searchText=";
    protected static final String SEARCH_TIME_STAMP = "&dateFrom=##START_TIME##";

    protected static final String CUTV_SEARCH_TIMESTAMP = "&ctvDateFrom=0";
    
    protected static final String EPISODES_LIST = "?seasonNumber=##SEASON_NUMBER##";
    
    protected static final String THUMBNAIL_WIDTH = "?width=";
    protected static final String THUMBNAIL_HEIGHT = "&height=";

    /**
     * getDefaultBrandingAddress fills in the region and puts the result on the bare edge host,
     * with no port and no service prefix.
     */
    public static final String DEFAULT_BRANDING_URI = "/download/theme/##REGION_ID##/Android/Android_Theme.zip";
    public static final String DEFAULT_PROMO_URI = "/promoted/promoted.json";
    
    public static final int REQUEST_PAGE_SIZE = 50;
    /**
     * Static and set by the doLogin overload that takes DeviceFollowData. followLogin and
     * getMSCSToken serialize it, so it has to be set before any login that reaches the follow
     * step.
     */
    public static DeviceFollowData deviceData;
    /**
     * Holds the last successful follow response body; it is also handed to
     * SessionDataManager.onFollowCompleted.
     */
    protected static JSONObject followResponse;
    
	/**
	 * Four hours in milliseconds: 4 * 60 * 60 * 1000 = 14,400,000, the delay sendKeepAlive uses
	 * before the next ping.
	 */
	private static final int KEEP_ALIVE_PERIOD = 4 * 60 * 60 * 1000;
	
	/**
	 * Static, and set each time search paging is reset. getNextSearchPage sends it as dateFrom for
	 * live TV searches, so every page of one search uses the same starting time.
	 */
	private static long mLastSearchTimeStamp;

	
	/**
	 * Remembered by doLogin so that any request answered with 403 can log in again with the same
	 * account, password and username type.
	 */
	private SessionDataManager.UsernameType type;
	private String accountId;
	private String password;
	
    private ItvFusionApp mContext;

    private String edgeIp;
    private String edgePort;
    
    private boolean https;
    /**
     * Both are set to the construction time. startTime is later moved back by the reverse-EPG
     * window after a follow, while epgRequestTime stays put. getReverseEpg asks for the span
     * between them, and EPG paging starts at epgRequestTime.
     */
    private long startTime;
    private long epgRequestTime;

    private ImageCacher mImageManager;
    /**
     * Maps a URL's hashCode to the next page number to request. getNextPage and getNextEpgPage key
     * by the children URL, and getNextSearchPage keys by the search URL, so a call on the same URL
     * continues the same count.
     */
    private SparseIntArray mPageCounters;
    
    private JSONObject multibrowseJSON;
    private ItvList<ItvRootObject> rootList;
    
    /**
     * Stays SERVER_54 until a successful follow calls setApiLevel. Thumbnail and bookmark URLs
     * differ by level.
     */
    private int apiLevel = SERVER_54;

    /**
     * Static, so each new instance replaces the handler, and stopKeepAlive only clears messages
     * queued on the latest one.
     */
    private static KeepAliveHandler keepAlive;
	/**
	 * Each message it receives triggers one keep-alive ping. It holds the manager through a
	 * WeakReference so a queued message does not keep the manager alive, and a message that
	 * arrives after the manager is collected does nothing.
	 */
	private static class KeepAliveHandler extends Handler {
	    private WeakReference<ItvEdgeManager> _instance;

        private KeepAliveHandler(ItvEdgeManager instance) {
            _instance = new WeakReference<ItvEdgeManager>(instance);
        }

		/**
		 * Message 0 is the only one queued, by sendKeepAlive. The ping runs on its own thread, so
		 * this looper is never blocked by network I/O.
		 */
		@Override
		public void handleMessage(Message msg) {
            ItvEdgeManager instance = _instance.get();
            if (instance != null) {
                instance.sendKeepAlive();
            }
		}

	}

	/**
	 * The Handler is made with no Looper argument, so it binds to the calling thread's Looper; the
	 * constructor therefore has to run on a thread that has one, typically the main thread. The
	 * communicator builder is initialized with the certificate resource before anything asks for
	 * an instance.
	 */
	public ItvEdgeManager(final Context context, final String edgeIp, final String edgePort, final boolean https, final Bitmap _defaultBitmap, final int certificateRes) {
        keepAlive = new KeepAliveHandler(this);
        EdgeCommunicator.Builder.initialize(context, certificateRes);
		EdgeCommunicator.Builder.getInstance();

        startTime = System.currentTimeMillis();
        epgRequestTime = startTime;

		this.edgeIp 	= edgeIp;
		this.edgePort 	= edgePort;
		mPageCounters = new SparseIntArray();
        mContext = (ItvFusionApp) context.getApplicationContext();
		this.https = https;

        // Reads the whole multibrowse.json asset, using available() for the buffer size, into
        // multibrowseJSON. A missing or malformed asset is only logged and leaves the field null.
        AssetManager assets = context.getAssets();
        try {
            InputStream is = assets.open("multibrowse.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String multibrowse = new String(buffer, "UTF-8");
            multibrowseJSON = new JSONObject(multibrowse);
            ItvLog.d(TAG, multibrowseJSON.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }

		// The image cacher gets its own new communicator instance, unlike requests made here,
		// which use the shared one. doWSLogin swaps in a fresh one after each successful login.
		mImageManager = new ImageCacher( mContext, EdgeCommunicator.Builder.newInstance() );

		// Runs last, so the app is told about the singleton only once every field is set.
		ItvFusionApp.onSingletonInstantiated(this);
	}

	/**
	 * Implementation for Singleton interface
	 */
	@Override
	public Class<? extends Singleton> hashClass() {
		// getClass() returns the runtime class, so a subclass instance reports its own class
		// rather than ItvEdgeManager.
		return getClass();
	}
	
    /**
     * new URL throws MalformedURLException, a subclass of IOException, so a bad URL takes the same
     * catch paths as a network failure in every caller.
     */
    private HttpResponseString get(String url, Map<String, String> headers) throws IOException {
        return EdgeCommunicator.Builder.getInstance().get( new URL(url), headers );
    }

    private HttpResponseString post(String url, Map<String, String> headers, String request) throws IOException {
        return EdgeCommunicator.Builder.getInstance().post( new URL(url), headers, request );
    }

    private HttpResponseString login(String url, Map<String, String> headers, Map<String, String> credentials) throws IOException {
        return EdgeCommunicator.Builder.getInstance().login( new URL(url), headers, credentials );
    }

	
	/*
	 * DATA FLOW WS
	 */
	
	public ImageCacher getImageManager() {
		return mImageManager;
	}
	
	protected String getAddress() {
		return ( https ? ("https://" + edgeIp + ":" + edgePort) : ("http://" + edgeIp + ":" + edgePort) );
	}
	
	protected String getBulkAddress(ItvRootObject rootObject) {
		return getServiceAddress() + rootObject.getItemBulk();
	}
	
	protected String getLoginAddress() {
		return getServiceAddress() + LOGIN;
	}
	
	protected String getFollowAddress() {
		return getServiceAddress() + FOLLOW;
	}

	protected String getAccountsAddress() {
		return getServiceAddress() + ACCOUNTS;
	}
	
	protected String getSubscribeAddress() {
		return getServiceAddress() + SUBSCRIBE;
	}

	protected String getNewTokenAddress() {
		return getServiceAddress() + GET_NEW_TOKEN;
	}
	
	protected String getTrackingAddress() {
        return getServiceAddress() + TRACKING_INFO;
    }
	
	protected String getServiceAddress() {
		return getAddress() + SERVICE;
	}

	/*
	 * DATA FLOW PMS
	 */
	
	protected String getRootAddress() {
		return getServiceAddress() + ROOT;
	}
	
	protected String getKeepAliveAddress() {
		return getServiceAddress() + KEEP_ALIVE;
	}
	
	protected String getPurchaseAddress() {
		return getServiceAddress() + PURCHASE;
	}
	
	/*
	 * DATA FLOW PS
	 */

	protected String getBulkGetAddress(ItvRootObject rootObject) {
		return getServiceAddress() + rootObject.getListBulk();
	}

	/**
	 * The share flag becomes "Y" or "N". For example, an ASSET with id 7, shared, price 1.5 gives
	 * the VOD action with AccountID, AssetID=7, ShareFlag=Y and Price=1.5, followed by the
	 * session's device id and MAC address. Types other than ASSET and BUNDLE give an empty string.
	 */
	private String getASQPurchaseAddress(ItvObjectType type, int objectId, boolean shared, double price) {
		String sharedFlag = "N";
		if (shared) sharedFlag = "Y";
		String s = "";
		switch (type) {
            case ASSET:
                s = getAddress() + ASQ_PURCHASE_VOD + ASQ_PURCHASE_VOD_PARAM_1 + accountId + ASQ_PURCHASE_VOD_PARAM_2 + objectId +
                        ASQ_PURCHASE_VOD_PARAM_3 + sharedFlag + ASQ_PURCHASE_VOD_PARAM_5 + price +
                        ASQ_PURCHASE_VOD_PARAM_6 + SessionDataManager.getInstance().getDeviceId() + ASQ_PURCHASE_VOD_PARAM_7 + SessionDataManager.getInstance().getMacAddress();
                break;
            case BUNDLE:
                s = getAddress() + ASQ_PURCHASE_BUNDLE + ASQ_PURCHASE_BUNDLE_PARAM_1 + accountId + ASQ_PURCHASE_BUNDLE_PARAM_2 + objectId +
                        ASQ_PURCHASE_BUNDLE_PARAM_3 + sharedFlag + ASQ_PURCHASE_BUNDLE_PARAM_5 + price +
                        ASQ_PURCHASE_BUNDLE_PARAM_6 + SessionDataManager.getInstance().getDeviceId() + ASQ_PURCHASE_BUNDLE_PARAM_7 + SessionDataManager.getInstance().getMacAddress();
                break;
        }
		return s;
	}
	
	protected String getSearchAddress(ItvRootObject rootObject) {
		return getServiceAddress() + rootObject.getSearch();
	}

    protected String getBrandingAddress(String brandingUri) {
        return getServiceAddress() + brandingUri;
    }

    /**
     * Unlike other addresses, the port is left out and the region id fills ##REGION_ID##.
     * followLogin uses it when the session has no branding URI.
     */
    protected String getDefaultBrandingAddress(String region) {
        String uri = DEFAULT_BRANDING_URI.replace("##REGION_ID##", region);
        return ( https ? ("https://" + edgeIp + uri) : ("http://" + edgeIp + uri) );
    }

    public String getPromoAddress(String uri) {
        return null;
    }

    /**
     * The region argument is not used; the result is always plain http on the bare edge host.
     */
    public String getDefaultPromoAddress(String region) {
        return "http://" + edgeIp + DEFAULT_PROMO_URI;
    }
	
	private String getASQGetBootParamsAddress(String model) {
		return getAddress() + ASQ_GET_BOOTPARAMS + ASQ_GET_BOOTPARAMS_PARAM_1 + model;
	}
	
	/**
	 * Scans a free-text response for each tag and writes the static CAS and purchase fields. A tag
	 * that is missing leaves its field untouched. Boolean.parseBoolean gives true only for "true"
	 * in any letter case.
	 */
	private boolean parseASQGetBootParams(String response) {
		ItvLog.d( TAG, "GET_MW_ARGS: " + response ); // just log this no matter what
		
    	int posStart;
    	int posEnd;
    	// posEnd starts at the next space after the tag. It is moved to the next double quote when
    	// no space follows, or when indexOf for the quote is below the space position. The value
    	// is taken only if posEnd ends up non-negative. For example, in `-casrv=abc -casname=def"`
    	// CAS_SERVER becomes "abc" (the space comes before the quote) and CAS_NAME becomes "def"
    	// (no space follows, so the quote ends it).
    	int index = response.indexOf( CAS_SERVER_TAG );
    	if ( index != -1 ) {
    		posEnd = response.indexOf( " " , index );
			if ( ( posEnd == -1 ) || ( response.indexOf( "\"" , index ) < posEnd ) ) {
				posEnd = response.indexOf( "\"" , index );
			}
			if ( posEnd != -1 ) {
				posStart = index + CAS_SERVER_TAG.length();
				CAS_SERVER = response.substring( posStart, posEnd );
			}
    		ItvLog.d( TAG, "CAS_SERVER: " + CAS_SERVER );
    	}

    	index = response.indexOf( CAS_NAME_TAG );
    	if ( index != -1 ) {
    		posEnd = response.indexOf( " " , index );
			if ( ( posEnd == -1 ) || ( response.indexOf( "\"" , index ) < posEnd ) ) {
				posEnd = response.indexOf( "\"" , index );
			}
			if ( posEnd != -1 ) {
				posStart = index + CAS_NAME_TAG.length();
				CAS_NAME = response.substring( posStart, posEnd );
			}
    		ItvLog.d( TAG, "CAS_NAME: " + CAS_NAME );
    	}

    	index = response.indexOf( PURCHASE_ALLOWED_TAG );
    	if ( index != -1 ) {
    		posEnd = response.indexOf( " " , index );
			if ( ( posEnd == -1 ) || ( response.indexOf( "\"" , index ) < posEnd ) ) {
				posEnd = response.indexOf( "\"" , index );
			}
			if ( posEnd != -1 ) {
				posStart = index + PURCHASE_ALLOWED_TAG.length();
	    		String purchaseAllowed = response.substring( posStart, posEnd );
				PURCHASE_ALLOWED = Boolean.parseBoolean( purchaseAllowed );
			}
			ItvLog.d( TAG, response.substring( index + PURCHASE_ALLOWED_TAG.length(), posEnd ) );
    		ItvLog.d( TAG, "PURCHASE_ALLOWED: " + PURCHASE_ALLOWED );
    	}

    	index = response.indexOf( FREE_PURCHASE_ALLOWED_TAG );
    	if ( index != -1 ) {
    		posEnd = response.indexOf( " " , index );
			if ( ( posEnd == -1 ) || ( response.indexOf( "\"" , index ) < posEnd ) ) {
				posEnd = response.indexOf( "\"" , index );
			}
			if ( posEnd != -1 ) {
				posStart = index + FREE_PURCHASE_ALLOWED_TAG.length();
	    		String freePurchaseAllowed = response.substring( posStart, posEnd );
				FREE_PURCHASE_ALLOWED = Boolean.parseBoolean( freePurchaseAllowed );
			}
    		ItvLog.d(TAG, "FREE_PURCHASE_ALLOWED: " + FREE_PURCHASE_ALLOWED);
    	}
    	
    	// Always true once parsing finishes, whether or not any tag was found. Only
    	// getASQBootParams reports failure, for a status of 400 or above.
    	return true;
    }
	
	/**
	 * The model string is appended to the URL as-is. The response body is parsed by
	 * parseASQGetBootParams, and a status of 400 or above returns false without parsing.
	 */
	private boolean getASQBootParams(String model) throws ClientProtocolException, IOException {
		String ws = getASQGetBootParamsAddress(model);
		boolean purchaseSucceeded = false;
		HttpResponseString response = get(ws, null);
		if (response.code >= 400) {
			ItvLog.d( TAG, "ASQ get bootparams Error: " + response.code );
			ItvLog.d( TAG, response.string );
			return purchaseSucceeded;
		}
		
		final String bootparamsJSON = response.string;
		return parseASQGetBootParams( bootparamsJSON );
	}

	/**
	 * Re-logs in with the stored credentials and an empty middleware argument, so the
	 * boot-parameter request is skipped. deviceData must already be set from an earlier login.
	 */
	public boolean doLogin() throws IOException, EdgeCommException {
		return doLogin( this.accountId, this.password, this.type, "" );
	}

	/**
	 * Stores the device data in the static field first, because followLogin and getMSCSToken read
	 * it later; the middleware type for the boot-parameter request comes from it.
	 */
	public boolean doLogin(String accountId, String password, SessionDataManager.UsernameType type, DeviceFollowData deviceFollowData) throws IOException, EdgeCommException {
		deviceData = deviceFollowData;
		String mwArg = deviceData.getMwArgType();
		return doLogin( accountId, password, type, mwArg );
	}

	public boolean doLogin(String accountId, String password, SessionDataManager.UsernameType type, String mwArgType)
	    throws IOException, EdgeCommException {
		// Credentials are kept before the request so the 403 retry paths in the request methods
		// can log in again even if this attempt fails.
		this.accountId = accountId;
		this.password = password;
		this.type = type;
		return doWSLogin(accountId, password, type, mwArgType);
	}

	/**
	 * Sends the credentials through the communicator's login call. A status below 400 refreshes
	 * the image client, fetches boot parameters when a middleware type is given, and then returns
	 * whatever followLogin returns. A status of 400 or above returns false, except 456, which is
	 * thrown. Protocol and argument errors return false.
	 */
	private boolean doWSLogin(String accountId, String password, SessionDataManager.UsernameType type, String mwArgType)
	    throws EdgeCommException, IOException {
		boolean loginSucceeded = false;
		String ws = getLoginAddress();
		try {
			Map<String, String> credentials = new HashMap<String, String>();
			credentials.put("accountId", accountId);
			credentials.put("password", password);
			credentials.put("type", type.value);
			HttpResponseString response = login(ws, null, credentials);

            if (response.code >= 400) {
				ItvLog.w(TAG, "Http Login Error: " + response.code);
				ItvLog.w(TAG, response.string);
				if (response.code == 456) throw new EdgeCommException(new EdgeCommError(EdgeCommError.UNABLE_TO_MATCH_USERNAME, response.string));
			} else {
                // Each successful login gives the image cacher a fresh communicator instance,
                // creating the cacher if it does not exist yet.
                if (null==mImageManager) { 
		            mImageManager = new ImageCacher( mContext, EdgeCommunicator.Builder.newInstance() );
                } else {
		            mImageManager.setHttpClient( EdgeCommunicator.Builder.newInstance() );
                }

				// The boot-parameter result is ignored; login goes on to the follow step either
				// way.
				if (!mwArgType.equals("")) {
					getASQBootParams(mwArgType);
				}
				loginSucceeded = followLogin();
			}
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
			loginSucceeded = false;
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
            // Network failures propagate to the caller, while an HTTP error status returns false
            // (456, a name that matches more than one id, is thrown as -1000).
            throw e;
        } catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
			loginSucceeded = false;
		}
		return loginSucceeded;
	}

	/**
	 * The MAC address is added as the last path segment. Any status other than 200 is thrown with
	 * that code; a body without a customerInfo object is logged and gives null, as does a null
	 * response.
	 */
	public JSONObject doWSGetAccounts(String macAddress) throws EdgeCommException, IOException {
		String ws = getAccountsAddress() + "/" + macAddress;
		JSONObject responseJSON = null;
		HttpResponseString response = get(ws, null);

		if (response != null) {
			if (STATUS_OK != response.code) {
				ItvLog.w(TAG, "doWSGetAccounts failed!");
				throw new EdgeCommException(response.code);
			}
			final String jsonString = response.string;
			ItvLog.d(TAG, jsonString);
			try {
				responseJSON = new JSONObject(jsonString).getJSONObject("customerInfo");
			} catch (JSONException e) {
				ItvLog.e(TAG, "Problem retrieving accounts! " + e.toString());
			}
		}

		return responseJSON;
	}

    /**
     * Posts the device JSON to the follow endpoint. A 200 finishes the session setup and returns
     * true. 403, or 412 from a follow and then a subscribe, throws an EdgeCommError built from the
     * body's MinervaError object. Any other status, or a network error, is logged and returns
     * false.
     */
    protected boolean followLogin() throws EdgeCommException {
		String follow = getFollowAddress();
        Map<String, String> headers = new HashMap<String, String>();
        HttpResponseString response = null;
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        try {
        	ItvLog.d("DEVICE_DATA", deviceData.toString());
        	String device = deviceData.toJSON().toString();
			response = post( follow, headers, device );
            // 412 means the device must subscribe first. If subscribe returns 200 the follow is
            // posted again and its new status is judged below. Any other subscribe status besides
            // 412 falls through and is logged as a follow error.
            if ( response.code == STATUS_PRECONDITION_FAILED ) {
                ItvLog.d( TAG, "SUBSCRIBING" );
		        String subscribe = getSubscribeAddress();
                response = post( subscribe, headers, device );
                if ( response.code == STATUS_OK) {
        			response = post( follow, headers, device );
                } else if ( response.code == STATUS_PRECONDITION_FAILED ) {
                    EdgeCommError error;
                    try {
                        JSONObject errorBody = new JSONObject( response.string );
                        error = new EdgeCommError( errorBody.optJSONObject( "MinervaError" ) );
                    } catch (ParseException e) {
                        error = new EdgeCommError(response.code, e.toString());
                    } catch (JSONException e) {
                        error = new EdgeCommError(response.code, e.toString());
                    }
                    throw new EdgeCommException(error);
                }
            } else if (response.code == STATUS_FORBIDDEN) {
                // If the body cannot be parsed, the error carries the HTTP code and the parse
                // message instead of the server's error object.
                EdgeCommError error;
                try {
                    JSONObject errorBody = new JSONObject(response.string);
                    error = new EdgeCommError(errorBody.optJSONObject("MinervaError"));
                } catch (ParseException e) {
                    error = new EdgeCommError(response.code, e.toString());
                } catch (JSONException e) {
                    error = new EdgeCommError(response.code, e.toString());
                }
                throw new EdgeCommException(error);
            } 
            
            // The steps in this block run in order. The session must be updated before setApiLevel
            // reads the server version and before branding, reverse EPG and MSCS read session
            // flags. A JSON error stops the block partway through, but is only logged.
            if (response.code == STATUS_OK) {
                try {
					followResponse = new JSONObject( response.string );
                    SessionDataManager.getInstance().onFollowCompleted(followResponse);
                    // apiLevel has to be set here, before getRoot and any content request below,
                    // because later URL choices read it.
                    setApiLevel();
                    String brandingUrl;
                    // Uses the session's branding URI under the service prefix when one is set,
                    // and otherwise the region default on the bare host.
                    if ( SessionDataManager.getInstance().getBrandingUri() != null ) {
                        brandingUrl = getBrandingAddress( SessionDataManager.getInstance().getBrandingUri() );
                    } else {
                        brandingUrl = getDefaultBrandingAddress( SessionDataManager.getInstance().getResgionId() );
                    }
		            ItvLog.d( TAG, "Requesting branding from url "+brandingUrl );
                    BrandingDataManager.instantiate( mContext, EdgeCommunicator.Builder.getInstance(), SessionDataManager.getInstance().getBrandingVersion(), brandingUrl );

                    // Moves startTime back by the session's reverse-EPG window, so getReverseEpg
                    // later covers that span before construction time. For example, a 2-hour
                    // window moves it back 7,200,000 ms.
                    if ( SessionDataManager.getInstance().hasReverseEpg() ) {
                        startTime -= SessionDataManager.getInstance().getReverseEpgMillis();
                    }
                    
                    // The token request posts the same device JSON. A failure stores null as the
                    // MSCS data.
                    if (SessionDataManager.getInstance().hasMSCS()) {
                    	SessionDataManager.getInstance().setMscsData( getMSCSToken() );
                    }
				} catch (ParseException e) {
					ItvLog.w(TAG, e.toString());
				} catch (JSONException e) {
					ItvLog.w(TAG, e.toString());
				}
                
				// Any queued ping is dropped before a new one starts immediately, so a re-login
				// restarts one chain instead of adding a second.
				stopKeepAlive();
                sendKeepAlive();
                // Loads rootList here, so root lookups made after login need no network call. An
                // EdgeCommException from it leaves followLogin without returning true.
                getRoot();
                ItvLog.i( TAG, "Initializing Parental Control" );
                ParentalControlManager.instantiate( 
                        SessionDataManager.getInstance().isDefaultParentalControl(), 
                        SessionDataManager.getInstance().getParentalData(),
                        mContext );
                return true;
            } else {
				ItvLog.w(TAG, "Http Follow Error: " + response.code );
				ItvLog.w(TAG, response.string);
            }
        } catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
			ItvLog.w(TAG, e.toString());
        }
        return false;
    }
	
    /**
     * Versions are compared as strings, with compareTo. For example "5.7.2" is at least "5.7" but
     * below "6.0", so it gives SERVER_57. A version below "5.6" gives SERVER_54.
     */
    private void setApiLevel() {
        String serverVersion = SessionDataManager.getInstance().getServerVersion();
        if (serverVersion.compareTo("6.0") >= 0) apiLevel = SERVER_60;
        else if (serverVersion.compareTo("5.7") >= 0) apiLevel = SERVER_57;
        else if (serverVersion.compareTo("5.6") >= 0) apiLevel = SERVER_56;
        else apiLevel = SERVER_54;
    }


	/**
	 * Posts the device JSON to the token endpoint and reads followUp.multiscreenData from a 200
	 * response. Any other status, a network error or a missing key gives null.
	 */
	public JSONObject getMSCSToken() {
    	JSONObject multiscreenData = null;
    	String token = getNewTokenAddress();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		String resp = "";
		try {
	    	ItvLog.d("TOKEN_DATA", deviceData.toString());
	    	String device = deviceData.toJSON().toString();
	    	HttpResponseString response = post(token, headers, device);
			if (response.code == STATUS_OK) {
				resp = response.string;
		    	ItvLog.d("TOKEN_RESPONSE", "received " + resp.length() + " characters");
		    	multiscreenData = new JSONObject(resp).getJSONObject("followUp").getJSONObject("multiscreenData");
			} else {
				ItvLog.w(TAG, "getMSCSToken " + response.code);
			}
		} catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
		return multiscreenData;
	}

    /**
     * Returns true on 200. Any other status is thrown as EdgeCommException with its code, and a
     * network failure is logged and returns false.
     */
    public boolean sendTrackingInfo( JSONObject trackingInfo ) throws EdgeCommException {
        String track = getTrackingAddress();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        try {
            String payload = trackingInfo.toString();
            HttpResponseString response = post( track, headers, payload );

            if (response.code != STATUS_OK) {
                throw new EdgeCommException(response.code);
            }

            return true;

        } catch (ClientProtocolException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }

        return false;
    }

	/**
	 * Fetches the root list, stores it in rootList for the lookups below, and returns it. Errors
	 * from parseList propagate.
	 */
	private ItvList<ItvRootObject> getRoot() throws EdgeCommException {
		ItvList<ItvRootObject> result = new ItvList<ItvRootObject>();
		result = result.parseFromJSONArray(parseList(getRootAddress()), ItvRootObject.class);
		rootList = result;
		return result;
	}

	/**
	 * Loads the root list on demand only when it is still null and the call is off the main
	 * thread, so no network call runs on the main looper. It returns the first root whose type
	 * matches, and null if none matches or loading fails.
	 */
	public ItvRootObject getRoot(final ItvObjectType type) {
        if ( rootList == null && Looper.myLooper() != Looper.getMainLooper()) {
			try {
				if ( getRoot() == null ){ 
					return null;
				}
			} catch (EdgeCommException e) {
				return null;
			}
		}
		for ( ItvRootObject object : rootList ) {
			if ( object.getType() == type ) {
				return object;
			}
		}

		return null;
	}

	/**
	 * A root is listed only if its type's session feature is enabled and the root itself reports
	 * searchable. rootList must already be loaded.
	 */
	public ItvList<ItvRootObject> getRootSearchables() {
		ItvList<ItvRootObject> searchables = new ItvList<ItvRootObject>();
		for ( ItvObjectType type : SEARCHABLE_TYPES ) {
			boolean searchable = false;
            switch (type) {
                case LIVE_TV:
                    if ( SessionDataManager.getInstance().hasLiveTv() ) {
                        searchable = true;
                    }
                    break;
                case VOD:
                    if ( SessionDataManager.getInstance().hasVod() ) {
                        searchable = true;
                    }
                    break;
                case RECORDING:
                    if ( SessionDataManager.getInstance().hasRS() ) {
                        searchable = true;
                    }
                    break;
            }
			if ( searchable ) {
				for ( ItvRootObject object : rootList ) {
					if ( object.getType() == type && object.isSearchable() ) {
						searchables.add( object );
					}
				}
			}
		}
		return searchables;
	}
	
	public ItvList<ItvRootObject> getRootList(){ 
		return rootList;
	}

    public int getApiLevel() {
        return apiLevel;
    }

    /**
     * On SERVER_57 or later, a non-asset playable is posted as the XML body to the
     * bookmark-content endpoint. Otherwise only assets are bookmarked, with an empty body and the
     * id and position in the path. A status still at 400 or above after the 403 retry is thrown;
     * network errors are only logged.
     */
    public void setBookmark(final Playable playable) throws EdgeCommException {
    	final String bookmark = getBookmarkUrl(playable);
    	Map<String, String> headers = new HashMap<String, String>();
    	HttpResponseString response;
    	String body = "";
    	try {
    		if (apiLevel >= SERVER_57 && playable.getType() != ItvObjectType.ASSET) {
    			headers.put("Content-Type", "application/xml");
    			body = BOOKMARK_BODY
    					.replace("##URI##", playable.getUri())
    					.replace("##POSITION##", String.valueOf(playable.getPosition()));
    		} else {
    			// Non-asset playables on servers below SERVER_57 have no bookmark endpoint here,
    			// so the method returns without a request.
    			if (playable.getType() != ItvObjectType.ASSET) return;
    		}
			response = post(bookmark, headers, body);
			ItvLog.d(TAG, "bookmark response code " + response.code);
			// A 403 is taken as an expired session: one re-login with the stored credentials, then
			// one retry of the same request. The same pattern appears in the other request
			// methods.
			if (response.code == STATUS_FORBIDDEN) {
				ItvLog.i(TAG, "setBookmark " + response.code);
				if (doLogin(accountId, password, type, "")) {
					response = post(bookmark, headers, body);
				}
			}
        	if (response.code >= 400) {
        	    ItvLog.w(TAG, "bookmark response code " + response.code);
        	    throw new EdgeCommException(response.code);
        	}
    	} catch (UnsupportedEncodingException e) {
    		ItvLog.w(TAG, e.toString());
    	} catch (ClientProtocolException e) {
    		ItvLog.w(TAG, e.toString());
    	} catch (IOException e) {
    		ItvLog.w(TAG, e.toString());
    	}
    }

    /**
     * For example, an asset with id 42 at position 120 gives the service address plus
     * /api/user/bookmark/42/120.
     */
    protected String getBookmarkUrl(final Playable playable) {
        if (apiLevel >= SERVER_57 && playable.getType() != ItvObjectType.ASSET) {
            return getServiceAddress() + BOOKMARK_57;
        }
        return getServiceAddress() + BOOKMARK.replace("##CONTENT_ID##", String.valueOf(playable.getPlayableId())).replace("##POSITION##", String.valueOf(playable.getPosition()));
    }
	
	protected String getChildrenUrl(final CommonInfo itvObject) {
		return getServiceAddress() + itvObject.getChildren();
	}
	
	protected String getDetailsUrl(final CommonInfo itvObject) {
		return getServiceAddress() + itvObject.getUri();
	}
	
	protected String getTrailerUrl(final VideoDetails itvObject) {
		return getServiceAddress() + itvObject.getTrailer();
	}
	
	/**
	 * For example, page 2 and query "abc" give "?size=50&page=2&restricted=false&searchText=abc".
	 * The query is appended without URL encoding.
	 */
	protected String getSearchPostfix(final String query, final Integer page) {
		return getPagingPostfix(page) + SEARCH_PARAM + query;
	}
	
	protected String getPagingPostfix(final Integer page) {
		String result = PAGING;
		result = result.replace("##PAGE##", page.toString());
		return result;
	}
	
	/**
	 * dateFrom is always the construction-time epgRequestTime, so every EPG page in a series
	 * starts from the same moment.
	 */
	protected String getEpgPagingPostfix(final Integer page) {
		String result = EPG_PAGING;
		result = result.replace("##PAGE##", page.toString());
		return result.replace("##START_TIME##", String.valueOf(epgRequestTime));
	}
	
	/**
	 * The count is the span in whole minutes, at least 1. For example, a 90-minute span gives
	 * (5,400,000 / 60,000) = 90, and a 1 ms span gives 0, raised to 1.
	 */
	protected String getTimeFramePostfix(long startTime, long endTime) {
		long count = ((endTime - startTime) / DateUtils.MINUTE_IN_MILLIS);
		if ( count < 1 ) {
			count = 1;
		}
		String result = TIMEFRAME;
		result = result.replace("##START_TIME##", String.valueOf( startTime ));
		result = result.replace("##END_TIME##", String.valueOf( endTime ));
		return result.replace("##COUNT##", String.valueOf( count ));
	}
	
	/**
	 * Asks for up to 1000 children in one unpaged request.
	 */
	protected String getAllPostfix() {
		String result = ALL;
		result = result.replace("##ALL_ITEMS##", "1000");
		return result;
	}
	
	/**
	 * Fetches the given page directly and does not touch the page counters used by getNextPage.
	 */
	public JSONArray getPage(final CommonInfo itvObject, final int page) throws EdgeCommException {
        String childrenUrl = getChildrenUrl(itvObject);
		String requestUrl = childrenUrl + getPagingPostfix(page);
		return parseList( requestUrl );
	}
	
	/**
	 * The first call for an object requests page 0. The counter goes up only after parseList
	 * returns, so a failed request is retried at the same page next time.
	 */
	public JSONArray getNextPage(final CommonInfo itvObject) throws EdgeCommException {
		String childrenUrl = getChildrenUrl(itvObject);
		if (mPageCounters.indexOfKey(childrenUrl.hashCode()) < 0) {
			mPageCounters.put(childrenUrl.hashCode(), 0);
		}
		String requestUrl = childrenUrl + getPagingPostfix(mPageCounters.get(childrenUrl.hashCode()));

		JSONArray result = parseList( requestUrl );
		
		mPageCounters.put(childrenUrl.hashCode(), mPageCounters.get(childrenUrl.hashCode()) + 1 );
		return result;
	}
	
	/**
	 * Resets every searchable root and returns true if at least one of them had a counter to
	 * clear. For example, results false, true, false give true.
	 */
	public boolean resetPagingForSearch() {
		boolean result = false;
		ItvList<ItvRootObject> searchables = getRootSearchables();
		for ( ItvRootObject rootObject : searchables ) {
			if ( !resetPagingForSearch( rootObject ) && !result ) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Also resets the shared search timestamp to now, even when this root had no counter, so the
	 * next search starts from the current time.
	 */
	public boolean resetPagingForSearch( ItvRootObject rootObject ) {
		boolean result = false;
		String searchUrl = getSearchAddress( rootObject );
		mLastSearchTimeStamp = System.currentTimeMillis(); 
		if ( mPageCounters.indexOfKey(searchUrl.hashCode()) >=0 ) {
			mPageCounters.delete( searchUrl.hashCode() );
			result = true;
		}
		return result;
	}
	
	/**
	 * Pages through a root's search results with a counter keyed by the search URL. The counter
	 * starts at 0 and goes up after each request that returns.
	 */
	public JSONArray getNextSearchPage(final String query, final ItvRootObject rootObject) throws EdgeCommException {
		String searchUrl = getSearchAddress(rootObject);
		if (mPageCounters.indexOfKey(searchUrl.hashCode()) < 0) {
			mPageCounters.put(searchUrl.hashCode(), 0);
		}
		String requestUrl = searchUrl + getSearchPostfix( query, mPageCounters.get(searchUrl.hashCode()) );
		
		// Only live TV searches get the dateFrom filter, plus the catch-up parameter when the
		// session has catch-up TV.
		switch ( rootObject.getType() ) {
			case LIVE_TV :
				requestUrl += SEARCH_TIME_STAMP.replace( "##START_TIME##", String.valueOf(mLastSearchTimeStamp));
				if ( SessionDataManager.getInstance().hasCatchupTV() ) {
					requestUrl += CUTV_SEARCH_TIMESTAMP;
				}
				break;
		}

		JSONArray result = parseList( requestUrl );

		mPageCounters.put(searchUrl.hashCode(), mPageCounters.get(searchUrl.hashCode()) + 1 );
		return result;
	}
	
	/**
	 * A 1 ms window around now gives a count of 1 in getTimeFramePostfix, so this asks for the
	 * programme airing now.
	 */
	public JSONArray getCurrentEpgSchedule( final TvChannel channel ) throws EdgeCommException {
		long currentTime = System.currentTimeMillis();
		return getTimeFrame( currentTime, currentTime + 1, channel);
	}

	/**
	 * Uses the EPG paging postfix, which adds dateFrom, and the counter keyed by the channel's
	 * children URL; that is the same key getNextPage uses for that object.
	 */
	public JSONArray getNextEpgPage( final TvChannel itvObject ) throws EdgeCommException {
		String childrenUrl = getChildrenUrl(itvObject);
		if (mPageCounters.indexOfKey(childrenUrl.hashCode()) < 0) {
			mPageCounters.put(childrenUrl.hashCode(), 0);
		}
		String requestUrl = childrenUrl + getEpgPagingPostfix(mPageCounters.get(childrenUrl.hashCode()));
		JSONArray result = parseList( requestUrl, true );
		mPageCounters.put(childrenUrl.hashCode(), mPageCounters.get(childrenUrl.hashCode()) + 1 );
		return result;
	}
		
	/**
	 * Collects the objects' URIs in list order and delegates to the string-array overload.
	 */
	public JSONArray getAsBulk(final List< ? extends CommonInfo> itvObjects, final ItvRootObject rootObject) throws EdgeCommException {
		String uris[] = new String[itvObjects.size()];
		for ( int i = 0; i < uris.length; i++ ) {
			uris[i] = itvObjects.get(i).getUri();
		}
		return getAsBulk( uris, rootObject );
	}
	
	/**
	 * Builds {"multibrowse":{"urilist":{"uri":[...]}}} from the URIs and posts it to the root's
	 * bulk-list path.
	 */
	public JSONArray getAsBulk(final String[] uris, final ItvRootObject rootObject) throws EdgeCommException {
		JSONObject multibrowser = new JSONObject();
		JSONObject multibrowse = new JSONObject();
		JSONObject uriList = new JSONObject();
		try {
			uriList.put("uri", new JSONArray(Arrays.asList(uris)));
			multibrowse.put("urilist", uriList);
			multibrowser.put("multibrowse", multibrowse);
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
    	
    	return parseBulkGet( rootObject, multibrowser );
	}
	
	public JSONObject getDetails(final CommonInfo itvObject) throws EdgeCommException {
		String itemUrl = getDetailsUrl(itvObject);
		return parseObject(itemUrl);
	}
	
	/**
	 * Parses the first child of the asset into an object and fetches that child's details.
	 * Reflection failures, or a JSON error such as an empty child list, give an empty JSONObject.
	 */
	public JSONObject getFirstPlayable(final CommonInfo asset) throws EdgeCommException {
		JSONObject result = new JSONObject();
        try {
        	ItvCommonObject  firstChild = ItvJSONParser.parse(ItvCommonObject.class, parseList( getChildrenUrl( asset ) ).getJSONObject(0));
        	result = getDetails( firstChild );
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (NoSuchMethodException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.w(TAG, e.toString());
		}
        return result;
	}
	
	public JSONObject getTrailer(final VideoDetails itvObject) throws EdgeCommException {
		String itemUrl = getTrailerUrl(itvObject);
		return parseObject(itemUrl);
	}

    /**
     * Asks for the span from the possibly shifted startTime up to epgRequestTime. A request
     * failure gives an empty array, not an exception.
     */
    public JSONArray getReverseEpg( final TvChannel channel ) {
        JSONArray result;
		try {
			result = getTimeFrame( startTime, epgRequestTime, channel);
		} catch (EdgeCommException e) {
			result = new JSONArray();
		}
        return result;
    }

	/**
	 * Builds the children URL with the time-frame postfix and logs how many items came back.
	 */
	private JSONArray getTimeFrame( long startTime, long endTime, final TvChannel itvObject) throws EdgeCommException {
		JSONArray result = new JSONArray();
		String childrenUrl = getChildrenUrl(itvObject);
        String requestUrl = childrenUrl + getTimeFramePostfix( startTime, endTime );
        result = parseList( requestUrl );

        ItvLog.d( TAG, "reverse epg for " + itvObject.getCallSign() + " from " + startTime + " to " + endTime + " contains " + result.length() + " items" );
		return result;
	}
	
	public JSONArray getAll(final CommonInfo itvObject) throws EdgeCommException {
		String childrenUrl = getChildrenUrl(itvObject);
        String requestUrl = childrenUrl + getAllPostfix();
		return parseList( requestUrl );
	}
	
	/**
	 * Posts the bulk JSON with the 403 re-login retry. Unlike parseList, a JSON error here is
	 * thrown as EdgeCommException rather than turned into an empty array.
	 */
	private JSONArray parseBulkGet(final ItvRootObject rootObject, final JSONObject multibrowser) throws EdgeCommException {
    	String bulk = getBulkGetAddress(rootObject);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        
        JSONArray contents = null;

		try {
			String payload = multibrowser.toString();
			HttpResponseString response = post(bulk, headers, payload);

			if (response.code == STATUS_FORBIDDEN) {
				ItvLog.i(TAG, "bulk " + response.code);
				if (doLogin(accountId, password, type, "")) {
					response = post(bulk, headers, payload);
				}
			}
			if (response.code >= 400) {
                ItvLog.w( TAG, "bulk "+response.code );
				throw new EdgeCommException(response.code);
			}
			
			final String jsonString = response.string;
            ItvLog.i(TAG, "response length " + jsonString.getBytes().length);
			// make retrieving data more flexible
            JSONObject responseJSON = new JSONObject(jsonString).getJSONObject("contents");
            // content may be a JSON array or a single object; a single object is wrapped so
            // callers always get an array.
            contents = responseJSON.optJSONArray("content");
            if (contents == null) {
            	contents = new JSONArray();
            	JSONObject contentsObject = responseJSON.getJSONObject("content");
            	contents.put(contentsObject);
            }
		} catch (UnsupportedEncodingException e) {
            throw new EdgeCommException(e);
		} catch (ClientProtocolException e) {
            throw new EdgeCommException(e);
		} catch (IOException e) {
        	throw new EdgeCommException(e);
		} catch (JSONException e) {
        	throw new EdgeCommException(e);
		}
		
		if (contents == null) {
			contents = new JSONArray();
		}
		return contents;
	}
	
	public JSONArray parseList( final String url ) throws EdgeCommException {
		return parseList( url, false );
	}

	/**
	 * GETs the URL with the 403 re-login retry, throws on a status of 400 or above or a network
	 * failure, and unwraps contents.content as in parseBulkGet. The unsynced flag is not read.
	 */
	private JSONArray parseList( final String url, boolean unsynced ) throws EdgeCommException {
        JSONArray contents = null;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");

		try {
			HttpResponseString response = get(url, headers);
			if (response.code == STATUS_FORBIDDEN) {
				ItvLog.i( TAG, "parseList "+response.code );
				if (doLogin(accountId, password, type, "")) {
					response = get(url, headers);
				}
			}
			if (response.code >= 400) {
                ItvLog.w( TAG, "parseList "+response.code );
				throw new EdgeCommException(response.code);
			}
			String jsonString = response.string;

            // make retrieving data more flexible
            JSONObject responseJSON = new JSONObject(jsonString).getJSONObject("contents");    // data
            contents = responseJSON.optJSONArray("content"); // content
            if (contents == null) {
            	contents = new JSONArray();
            	JSONObject contentsObject = responseJSON.getJSONObject("content");
            	contents.put(contentsObject);
            }

        } catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (IOException e) {
			ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
			// A malformed or unexpected body is only logged, and the method returns an empty
			// array.
			ItvLog.w(TAG, e.toString());
		}
        
        if (contents == null) {
        	contents = new JSONArray();
        }

		return contents;
	}

	/**
	 * A null or empty URI is rejected as a 404 before any request is made; otherwise the URI is
	 * resolved under the service prefix.
	 */
	public JSONObject parseUri( String uri ) throws EdgeCommException {
		if ( uri == null || uri.isEmpty() ) {
			throw new EdgeCommException( HttpURLConnection.HTTP_NOT_FOUND );
		}
		return parseObject( getServiceAddress() + uri );
	}

	/**
	 * Same request and retry flow as parseList, but it returns the top-level content object. A
	 * JSON error is dropped silently and gives an empty JSONObject.
	 */
	private JSONObject parseObject( final String url ) throws EdgeCommException {
        JSONObject result = new JSONObject();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");

		try {
			HttpResponseString response = get(url, headers);
			if (response.code == STATUS_FORBIDDEN) {
				ItvLog.i( TAG, "parseObject "+response.code );
				if (doLogin(accountId, password, type, "")) {
					response = get(url, headers);
				}
			}
			if (response.code >= 400) {
                ItvLog.w( TAG, "parseList "+response.code );
				throw new EdgeCommException(response.code);
			}
			String jsonString = response.string;

            result = new JSONObject(jsonString).getJSONObject("content"); // content

        } catch (ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (IOException e) {
			ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
		}

		return result;
	}
	
	/**
	 * On SERVER_60 or later, when the asset has an image for the usage, the URL is
	 * prefix/width/height/suffix, for example prefix + "/320/180/" + suffix. Otherwise it is the
	 * service address plus the thumbnail path with ?width=320&height=180.
	 */
	public String getThumbnail(final CommonInfo asset, final ImageUsage usage, final int width, final int height) {
		if (apiLevel >= SERVER_60) {
			ItvCommonObject.Image image = asset.getImage(usage);
			if (image != null) {
				return image.prefix + "/" + width + "/" + height + "/" + image.suffix;
			}
		}
		String thumb = asset.getThumbnail();
		return getServiceAddress() + thumb + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height;
	}

	/**
	 * Follows the same branches as getThumbnail, but uses the image source (no suffix) or the bare
	 * thumbnail path without the service address, so equal sizes of the same image give the same
	 * string.
	 */
	public String getThumbnailHash(final CommonInfo asset, final ImageUsage usage, final int width, final int height) {
		if (apiLevel >= SERVER_60) {
			ItvCommonObject.Image image = asset.getImage(usage);
			if (image != null) {
				return image.source + "/" + width + "/" + height;
			}
		}
		String thumb = asset.getThumbnail();
		return thumb + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height;
	}
	
	public long getStartTime() {
        return startTime;
    }

	/**
	 * GETs the ASQ purchase URL with the 403 re-login retry. The result is true only when the
	 * status is below 400 and the body contains the success marker. Every exception is logged and
	 * gives false.
	 */
	private boolean purchaseASQ(ItvObjectType type, int objectId, boolean sharedFlag, double price) {
		boolean purchaseSucceeded = false;
		HttpResponseString response;
		try {
			String purchaseASQ = getASQPurchaseAddress(type, objectId, sharedFlag, price);
			
			response = get(purchaseASQ, null);
			if (response.code == STATUS_FORBIDDEN) {
				ItvLog.i(TAG, "purchaseASQ " + response.code);
				if (doLogin(accountId, password, this.type, "")) {
					response = get(purchaseASQ, null);
				}
			}
			if (response.code >= 400) {
				ItvLog.e(TAG, "ASQ Purchase Error: " + response.code);
				purchaseSucceeded = false;
			} else {
				final String purchaseResult = response.string;
				if (purchaseResult.contains("status=success")) {
					// only an explicit success status counts as a successful purchase
					purchaseSucceeded = true;
				}
			}
		} catch (ClientProtocolException e) {
			ItvLog.e(TAG, e.toString());
		} catch (ParseException e) {
			ItvLog.e(TAG, e.toString());
		} catch (IOException e) {
			ItvLog.e(TAG, e.toString());
		} catch (EdgeCommException e) {
			ItvLog.e(TAG, e.toString());
		}
		return purchaseSucceeded;
	}
	
	/**
	 * When the session's server version is empty, an ASQ purchase is tried first; its result is
	 * only logged, and the JSON purchase is posted regardless. 418 returns "{}", 409 throws the
	 * server's error object, any other status of 300 or above throws its code, and a lower status
	 * returns the body.
	 */
	public String purchase( final JSONObject purchaseObject, ItvObjectType type, int objectId, boolean sharedFlag, double price) throws EdgeCommException {
		if (SessionDataManager.getInstance().getServerVersion().equals("")) {
			boolean asqPurchaseSuccess = purchaseASQ(type, objectId, sharedFlag, price);
			ItvLog.d(TAG, "ASQ purchase successful " + asqPurchaseSuccess);
		}
		
		String purchase = getPurchaseAddress();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		try {
			ItvLog.d(TAG, purchaseObject.toString());
			String payload = purchaseObject.toString();
			HttpResponseString response = post(purchase, headers, payload);

            int statusCode = response.code;
            // Returned as an empty JSON object string instead of an error, so callers can parse it
            // like a normal body.
            if (statusCode == 418) {
                return "{}";
            }
            if (statusCode == STATUS_CONFLICT) {
                EdgeCommError error;
                try {
                    JSONObject errorBody = new JSONObject(response.string);
                    error = new EdgeCommError(errorBody.optJSONObject("MinervaError"));
                } catch (ParseException e) {
                    error = new EdgeCommError(statusCode, e.toString());
                } catch (JSONException e) {
                    error = new EdgeCommError(statusCode, e.toString());
                }
                ItvLog.w(TAG, error.toString());
                throw new EdgeCommException(error);
            }
            if (statusCode >= 300) {
                ItvLog.w(TAG, response.code + "");
                throw new EdgeCommException(response.code);
            }
			return response.string;
        } catch (IOException e) {
			ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
		}
	}
	
	/**
	 * Removes only queued message 0, so a ping that has already started still runs and may
	 * schedule the next one.
	 */
	public void stopKeepAlive() {
		keepAlive.removeMessages(0);
	}
	
	/**
	 * Each ping runs on a new thread. A status below 400 schedules the next one after
	 * KEEP_ALIVE_PERIOD, and an error status or network failure ends the chain. On 403 a
	 * successful re-login returns early, because followLogin has already restarted the chain.
	 */
	private void sendKeepAlive() {
	    Thread keepAliveThread = new Thread() {
	    	@Override
	    	public void run() {
	    		String keepAliveUrl = getKeepAliveAddress();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				try {
					HttpResponseString response = get(keepAliveUrl, headers);
					if (response.code == STATUS_FORBIDDEN) {
						try {
							if (doLogin(accountId, password, type, "")) {
								response = get(keepAliveUrl, headers);
								// followLogin has already started a new keep-alive chain.
								return;
							}
						} catch (EdgeCommException e) {
							ItvLog.e(TAG, e.toString());
						}
					}
					// Also reached when a 403 re-login fails: response is still the 403, so
					// nothing is scheduled.
					if (response.code < 400) {
						keepAlive.sendEmptyMessageDelayed(0, KEEP_ALIVE_PERIOD);
					}
				} catch (ClientProtocolException e) {
					ItvLog.w(TAG, e.toString());
				} catch (IOException e) {
					ItvLog.w(TAG, e.toString());
				}
	    	}
	    };
		keepAliveThread.start();
	}

    /**
     * Singleton implementation
     */
    @Override
    public void cleanup() {
    }
}
