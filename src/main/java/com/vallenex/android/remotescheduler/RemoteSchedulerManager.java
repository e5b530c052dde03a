/*
 * Wraps a remote recording-scheduler HTTP service as a process-wide singleton. intantiate builds a
 * JSON login body, creates the instance and logs in. Later calls build each URL from a fixed
 * prefix, the endpoint address stored at login and a service path. Every request goes through one
 * RemoteSchedulerHttpCommunicator, whose cookie store carries the session, so login has to succeed
 * before the other calls are useful. The task, asset and schedule calls retry once after reLogin
 * when the server answers 413. Schedule and asset changes raise RemoteSchedulerException on a
 * non-200 status, while other failures are logged and become null, false or an empty array. Search
 * results are fetched once and handed out 50 at a time through searchIndex.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only intantiate stores a new instance in mInstance, and it clears mInstance again on each failed
 * path; release clears it too.
 */
@SuppressLint("SimpleDateFormat")
public class RemoteSchedulerManager implements Singleton {

	private static final String TAG = RemoteSchedulerManager.class.getSimpleName();

	/**
	 * Assigned by intantiate before it logs in, so it is already non-null while that login is
	 * running.
	 */
	private static RemoteSchedulerManager mInstance;

	/**
	 * Prefix that is concatenated into each service path constant and again in front of mAddress
	 * in getServiceAddress.
	 */
	protected static final String API_ADDRESS  = "";

	protected static final String LOGIN_SERVICE = API_ADDRESS   + "UserManager/Login";
	protected static final String LIST_DVR_SERVICE = API_ADDRESS   + "UserManager/ListDVR";
	/**
	 * Fixed paging query: each task listing asks for up to 1000 entries from index 0, and the
	 * device filter is appended after this query with &deviceId=.
	 */
	protected static final String LIST_TASKS_SERVICE = API_ADDRESS   + "ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0";
	protected static final String LIST_TASKS_FOR_DEVICE = "&deviceId=";
	protected static final String LIST_ASSETS_SERVICE = API_ADDRESS   + "ContentManager/BrowseRecordedAssets?requestedCount=1000&startingIndex=0";
	protected static final String LIST_ASSETS_FOR_DEVICE = "&deviceId=";
	protected static final String LIST_CHANNELS_SERVICE = API_ADDRESS   + "UserManager/ListChannels";
	protected static final String CREATE_SCHEDULE_SERVICE = API_ADDRESS   + "ScheduleManager/CreateRecordSchedule";
	protected static final String REMOVE_SCHEDULE_SERVICE = API_ADDRESS   + "ScheduleManager/DeleteRecordTask";
	protected static final String REMOVE_SERIES_SERVICE = API_ADDRESS   + "ScheduleManager/DeleteRecordSchedule";
	protected static final String ENABLE_SCHEDULE_SERVICE = API_ADDRESS  + "ScheduleManager/EnableRecordTask";
	protected static final String BOOKMARK = API_ADDRESS  + "ContentManager/UpdateRecordedAsset";
	protected static final String SEARCH = API_ADDRESS   + "ContentManager/SearchRecordedAssets";
	/**
	 * Template whose ##OBJECT_ID## and ##DEVICE_ID## markers are replaced by
	 * getDeleteAssetAddress.
	 */
	protected static final String DELETE_ASSET = API_ADDRESS  + "ContentManager/DeleteRecordedAsset?objectId=##OBJECT_ID##&deviceId=##DEVICE_ID##";

	/**
	 * Appended to the search path before encoding; getNextSearchPage encodes the query text
	 * separately.
	 */
	protected static final String SEARCH_PARAM = "?searchString=";

	/**
	 * Shared by every request; its cookie store holds the session cookie that login checks for.
	 */
	private RemoteSchedulerHttpCommunicator mHttpClient;

	/**
	 * Login values are kept here so reLogin and setBookmark can repeat the login with the same
	 * arguments.
	 */
	private String mAddress;
	private String mUser;
	private String mPassword;
	private String mAccountId;

	/**
	 * Login request body, built once by intantiate and sent unchanged by every login and reLogin;
	 * the user and password arguments of login never alter it.
	 */
	private JSONObject mLoginJSON;
	/**
	 * Replaced on each login that gets a 200 response, parsed from the response body by
	 * RecFactory.createRSUser.
	 */
	private RSUser mRSUser;

	/**
	 * Results of the last search query, cut into pages of 50 entries; refilled only when
	 * searchIndex is 0.
	 */
	private JSONArray[] paginatedSearchResults;
	/**
	 * Index of the next page getNextSearchPage hands out; 0 makes the next call run the query
	 * again.
	 */
	private int searchIndex;

	/**
	 * Calls the communicator's static initialize with the resource id before building the client
	 * that every request uses.
	 */
	protected RemoteSchedulerManager(Context context, int resID) {
		RemoteSchedulerHttpCommunicator.initialize(context, resID);
		mHttpClient = new RemoteSchedulerHttpCommunicator(context);
	}

	/**
	 * Turns true as soon as intantiate assigns the instance, which happens before its login has
	 * finished.
	 */
	public static boolean isInstantiated(){
		return mInstance!=null;
	}
	
	/**
	 * Only drops the reference; cleanup is not called and the communicator is not touched.
	 */
	public static void release(){
		mInstance = null;
	}
	
	/**
	 * Never creates an instance, since construction needs the Context, resource id and login JSON
	 * that only intantiate receives.
	 */
	public static RemoteSchedulerManager getInstance() throws InstantiationException {
		if(mInstance==null) throw new InstantiationException(RemoteSchedulerManager.class.getSimpleName()+" is not intantiated");
		return mInstance;
	}
	
	/**
	 * A null dvrLoginJson returns false and leaves any existing instance in place. Otherwise
	 * mInstance is replaced, and userName, password and endPoint are read; a missing key ends in
	 * false. Without accountId the body holds username, password and partnerId as accountId. With
	 * accountId it holds that id and the password as accountPassword. The instance is kept only if
	 * login returns true. A RemoteSchedulerCommException clears it and is rethrown to the caller.
	 */
	public static final boolean intantiate(Context context, int resID, JSONObject dvrLoginJson, String partnerId) throws RemoteSchedulerCommException {
		boolean bReturn = false;
		if (dvrLoginJson != null) {
			mInstance = new RemoteSchedulerManager(context, resID);
			String address;
			String user;
			String pass;
			try {
				user = dvrLoginJson.getString("userName");
				pass = dvrLoginJson.getString("password");
				address = dvrLoginJson.getString("endPoint");
				// The null fallback makes a missing accountId key select the username and password
				// form below.
				String accountId = dvrLoginJson.optString("accountId", null);

				// An empty endpoint or user name stops before any request is sent; an empty
				// password is still accepted.
				if ("".equals(address) || "".equals(user)) {
					mInstance = null;
					return false;
				}

				mInstance.mLoginJSON = new JSONObject();
				JSONObject jUser = new JSONObject();
				if (accountId == null) {
					jUser.put("username", user);
					jUser.put("password", pass);
					jUser.put("accountId", partnerId);
				} else {
					jUser.put("accountId", accountId);
					jUser.put("accountPassword", pass);
				}
				mInstance.mLoginJSON.put("user", jUser);

				ItvLog.d(TAG, "login: " + user);
			}
			catch(JSONException ex) {
				mInstance = null;
				return false;
			}

			try {
				// partnerId becomes mAccountId, so a later reLogin passes it again, while the body
				// sent stays mLoginJSON.
				bReturn = mInstance.login(address, user, pass, partnerId);
				if (!bReturn) {
					mInstance = null;
				}
			} catch (RemoteSchedulerCommException e) {
				ItvLog.w(TAG, "RS login failed with " + e.toString());
				mInstance = null;
				throw e;
			}
		}
		return bReturn;
	}
	
	/**
	 * Returns the runtime class, so a subclass is keyed by its own class rather than by
	 * RemoteSchedulerManager.
	 */
	@Override
	public Class<? extends Singleton> hashClass() {
		return this.getClass();
	}

	/**
	 * Does nothing; release is the method that drops the singleton reference.
	 */
	@Override
	public void cleanup() {
	}
	
	/**
	 * The result has at most one element, the RecordingsDataManager root, and is empty when that
	 * root is not searchable; the declared InstantiationException can only come from the
	 * ItvFusionApp.getInstance call.
	 */
	public ItvList<ItvRootObject> getRootSearchables() throws InstantiationException {
		ItvList<ItvRootObject> roots = new ItvList<ItvRootObject>();
		ItvRootObject root = ItvFusionApp.getInstance(RecordingsDataManager.class).getRoot();
		if (root.isSearchable())
		{
			roots.add(root);
		}
		return roots;
	}

	public RSUser getRSUser() {
		return mRSUser;
	}

	/**
	 * Base of every service URL; before login sets mAddress, Java string concatenation inserts the
	 * text null in its place.
	 */
	private String getServiceAddress()  {
		return API_ADDRESS + mAddress;
	}

	private String getLoginAddress() {
		return getServiceAddress() + LOGIN_SERVICE;
	}

	private String getListDVRAddress() {
		return getServiceAddress() + LIST_DVR_SERVICE;
	}

	private String getListTasksAddress() {
		return getServiceAddress() + LIST_TASKS_SERVICE;
	}
	
	/**
	 * Example: device d1 gives the task path and its query followed by &deviceId=d1; the id is
	 * escaped only later, when the caller runs Uri.encode on the whole URL.
	 */
	private String getListTasksAddress(String deviceID) {
		return getListTasksAddress() + LIST_TASKS_FOR_DEVICE + deviceID;
	}

	private String getListAssetsAddress() {
		return getServiceAddress() + LIST_ASSETS_SERVICE;
	}

	private String getListAssetsAddress(String deviceID) {
		return getListAssetsAddress() + LIST_ASSETS_FOR_DEVICE + deviceID;
	}

	private String getListChannelsAddress() {
		return getServiceAddress() + LIST_CHANNELS_SERVICE;
	}
	
	private String getCreateScheduleAddress() {
		return getServiceAddress() + CREATE_SCHEDULE_SERVICE;
	}

	private String getRemoveScheduleAddress() {
		return getServiceAddress() + REMOVE_SCHEDULE_SERVICE;
	}
	
	private String getRemoveSeriesAddress() {
		return getServiceAddress() + REMOVE_SERIES_SERVICE;
	}
	
	private String getEnableScheduleAddress() {
		return getServiceAddress() + ENABLE_SCHEDULE_SERVICE;
	}
	
	/**
	 * Example: device d1 and object 7 give the prefix, the address and
	 * DeleteRecordedAsset?objectId=7&deviceId=d1.
	 */
	private String getDeleteAssetAddress(final String deviceId, final String objectId) {
		return getServiceAddress() + DELETE_ASSET.replace("##OBJECT_ID##", objectId).replace("##DEVICE_ID##", deviceId);
	}

	/**
	 * This method is used to attempt a re-login if the session has expired.
	 * @return true if a login attempt has been successful
	 * @throws RemoteSchedulerCommException 
	 */
	private boolean reLogin() throws RemoteSchedulerCommException {
		// All three stored values have to be non-null, which holds only after login has run once;
		// mAccountId may be null.
		if (mAddress != null && mUser != null && mPassword != null) {
			return login(mAddress, mUser, mPassword, mAccountId);
		}

		return false;
	}

	/**
	 * This method should be called initially to create a session or to re-create
	 * a session if the previous session has expired.
	 */
	private boolean login(final String address, final String user, final String password, String accountId) throws RemoteSchedulerCommException {
		// Stored before the request, so reLogin repeats these values even if this attempt fails.
		mAddress = address;
		mUser = user;
		mPassword = password;
		mAccountId = accountId;

		// Uri.encode leaves the listed characters & : / ? = untouched, so the URL structure
		// survives while characters such as spaces are percent-encoded; every request below uses
		// the same pattern.
		HttpPost postPost = new HttpPost(Uri.encode(getLoginAddress(), "&://?="));
		
		postPost.setHeader("Content-Type", "application/json;charset=UTF-8");
		postPost.setHeader("Accept", "application/json;charset=UTF-8");

		try {
			postPost.setEntity(new StringEntity(mLoginJSON.toString(), "utf-8"));
			final HttpResponse resp = mHttpClient.execute(postPost);
			// A non-200 status raises RemoteSchedulerCommException carrying that status, which
			// intantiate rethrows after clearing the instance.
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ItvLog.d(TAG, "" + resp.getStatusLine().getStatusCode());
				throw new RemoteSchedulerCommException(resp.getStatusLine().getStatusCode());
			}
			// mRSUser is replaced before the session check below, so it changes even when the
			// method goes on to return false.
			mRSUser = RecFactory.createRSUser(EntityUtils.toString(resp.getEntity()));

			boolean sessionValid = false;

			// Success is judged by the cookie store, not by the body: only a cookie named
			// JSESSIONID makes the result true, and a second cookie of that name changes nothing.
			final List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
			if ((cookies != null)) {
				for(Cookie cookie : cookies) {
					if (cookie.getName().equals("JSESSIONID")) {
						sessionValid = true;
					}
				}
			}

			return  sessionValid;
		} catch (final UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ParseException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		}

		// Reached only through one of the caught exceptions, each of which is logged and counted
		// as a failed login.
		return false;
	}

	/**
	 * Returns the stb entries under stBs, and wraps a single stb object into a one-element array.
	 * There is no status check and no re-login, so a missing stBs key or a body that is not JSON
	 * ends in a logged JSONException and null.
	 */
	public JSONArray listDVRs() {
		final HttpGet listGet = new HttpGet(Uri.encode(getListDVRAddress(), "&://?="));
		try {
			listGet.setHeader("Accept", "application/json;charset=UTF-8");
			final HttpResponse resp = mHttpClient.execute(listGet);
			final String json = EntityUtils.toString(resp.getEntity());
			ItvLog.d(TAG, "DVR: " + json);
			final JSONObject outer = new JSONObject(json);
			
			return parseToJSONArray(outer, "stBs", "stb");
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ParseException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		}

		return null;
	}
	
	/**
	 * Lists the record tasks without a device filter. On 413 the body is drained and reLogin runs;
	 * if it succeeds, the same request is sent once more. Returns null when recordTasks is absent
	 * and on every caught failure, including a RemoteSchedulerCommException from reLogin.
	 */
	public JSONArray listTasks() {
		ItvLog.d(TAG, "Listing tasks for WHDVR");
		final HttpGet listGet = new HttpGet(Uri.encode(getListTasksAddress(), "&://?="));
		try {
			listGet.setHeader("Accept", "application/json;charset=UTF-8");
			HttpResponse resp = mHttpClient.execute(listGet);
			if (resp.getStatusLine().getStatusCode() == 413) {
				// Drains the body so the connection is released before the same HttpGet is
				// executed again.
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(listGet);
				}
			}
			final String json = EntityUtils.toString(resp.getEntity());
			ItvLog.d(TAG, "Tasks for WHDVR: " + json);
			final JSONObject outer = new JSONObject(json);
			// optJSONObject gives null for a missing key, so a body without recordTasks yields
			// null rather than an exception.
			final JSONObject tasks = outer.optJSONObject("recordTasks");
			
			if (tasks != null) {
				return parseToJSONArray(tasks, "recordTask");
			}
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ParseException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException ex) {
			ItvLog.w(TAG, ex.toString());
		}

		return null;
	}

	/**
	 * Same flow as listTasks(), with the device id appended to the query by
	 * getListTasksAddress(String).
	 */
	public JSONArray listTasks(final String deviceID) {
		ItvLog.d(TAG, "Listing tasks for " + deviceID);
		final HttpGet listGet = new HttpGet(Uri.encode(getListTasksAddress(deviceID), "&://?="));
		try {
			listGet.setHeader("Accept", "application/json;charset=UTF-8");
			HttpResponse resp = mHttpClient.execute(listGet);
			if (resp.getStatusLine().getStatusCode() == 413) {
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(listGet);
				}
			}
			final String json = EntityUtils.toString(resp.getEntity());
			ItvLog.d(TAG, "Tasks for " + deviceID + ": " + json);
			final JSONObject outer = new JSONObject(json);
			final JSONObject tasks = outer.optJSONObject("recordTasks");
			
			if (tasks != null) {
				return parseToJSONArray(tasks, "recordTask");
			}
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ParseException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException ex) {
			ItvLog.w(TAG, ex.toString());
		}

		return null;
	}

	/**
	 * Same retry and null rules as listTasks, but reads recording entries under recordings for all
	 * devices.
	 */
	public JSONArray listAssets() {
		ItvLog.d(TAG, "Listing assets for WHDVR");
		final HttpGet listGet = new HttpGet(Uri.encode(getListAssetsAddress(), "&://?="));
		try {
			listGet.setHeader("Accept", "application/json;charset=UTF-8");
			HttpResponse resp = mHttpClient.execute(listGet);
			if (resp.getStatusLine().getStatusCode() == 413) {
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(listGet);
				}
			}
			final String json = EntityUtils.toString(resp.getEntity());
			ItvLog.d(TAG, "Assets for WHDVR: " + json);
			final JSONObject outer = new JSONObject(json);
			final JSONObject assets = outer.optJSONObject("recordings");
			
			if (assets != null) {
				return parseToJSONArray(assets, "recording");
			}
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ParseException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException ex) {
			ItvLog.w(TAG, ex.toString());
		}

		return null;
	}
	
	/**
	 * Same as listAssets(), limited by the deviceId appended in getListAssetsAddress(String).
	 */
	public JSONArray listAssets(final String deviceID) {
		ItvLog.d(TAG, "Listing assets for " + deviceID);
		final HttpGet listGet = new HttpGet(Uri.encode(getListAssetsAddress(deviceID), "&://?="));
		try {
			listGet.setHeader("Accept", "application/json;charset=UTF-8");
			HttpResponse resp = mHttpClient.execute(listGet);
			if (resp.getStatusLine().getStatusCode() == 413) {
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(listGet);
				}
			}
			final String json = EntityUtils.toString(resp.getEntity());
			ItvLog.d(TAG, "Assets for " + deviceID + ": " + json);
			final JSONObject outer = new JSONObject(json);
			final JSONObject assets = outer.optJSONObject("recordings");
			
			if (assets != null) {
				return parseToJSONArray(assets, "recording");
			}
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ParseException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException ex) {
			ItvLog.w(TAG, ex.toString());
		}

		return null;
	}

	/**
	 * Returns the channel entries under channels, with a single object wrapped into an array; like
	 * listDVRs, it has no status check and no re-login.
	 */
	public JSONArray listChannels() {
		final HttpGet listGet = new HttpGet(Uri.encode(getListChannelsAddress(), "&://?="));
		try {
			listGet.setHeader("Accept", "application/json;charset=UTF-8");
			final HttpResponse resp = mHttpClient.execute(listGet);
			final String json = EntityUtils.toString(resp.getEntity());
			ItvLog.d(TAG, "Channels: " + json);
			final JSONObject outer = new JSONObject(json);
			
			return parseToJSONArray(outer, "channels", "channel");
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ParseException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		}

		return null;
	}
	
	/**
	 * Posts the body from getCreateScheduleJSON and returns true only for a 200 response in which
	 * no returned task has a conflicts key. A 413 gets one re-login and retry, and a failed
	 * re-login raises RemoteSchedulerException with 413. Any other non-200 status raises it with
	 * that status. JSON, encoding and IO errors, and a RemoteSchedulerCommException from reLogin,
	 * are logged and give false.
	 */
	public boolean createSchedule(final String deviceID, final int channelID, final String channelType,
			final String scheduleName, final String scheduleStartTime, final long scheduleDuration, final String SeriesID) throws RemoteSchedulerException {
		
		try {
			final JSONObject create = getCreateScheduleJSON(deviceID, channelID, channelType, SeriesID, scheduleName, scheduleStartTime, scheduleDuration);
			final HttpPost postPost = new HttpPost(Uri.encode(getCreateScheduleAddress(), "&://?="));
			postPost.setHeader("Content-Type", "application/json;charset=UTF-8");
			postPost.setHeader("Accept", "application/json;charset=UTF-8");
			postPost.setEntity(new StringEntity(create.toString(), "utf8"));
			ItvLog.d(TAG, "sending rec schedule to " + deviceID + " containing " + create.toString());
			HttpResponse resp = mHttpClient.execute(postPost);
			if (resp.getStatusLine().getStatusCode() == 413) {
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(postPost);
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, 413);
				}
			}
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				resp.getEntity().consumeContent();
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, resp.getStatusLine().getStatusCode());
			}
			final String json = EntityUtils.toString(resp.getEntity());
			ItvLog.d(TAG, "Scheduled task for " + deviceID + ": " + json);
			final JSONObject outer = new JSONObject(json);
			
			// Throws JSONException if recordTasks is missing, or if recordTask is neither array
			// nor object, so such a 200 body ends in false.
			JSONArray tasks = parseToJSONArray(outer, "recordTasks", "recordTask");
		    // The first task that carries a conflicts key ends the call with code 1000 and a
		    // Conflict marker.
		    for (int i = 0, l = tasks.length(); i < l; ++i) {
				final JSONObject task = tasks.getJSONObject(i);
				if (task.has("conflicts")) {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, 1000, new Conflict());
				}
		    }
			return true;
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException ex) {
			ItvLog.w(TAG, ex.toString());
		}

		return false;
	}
	
	/**
	 * The CONTENTID class with the SERIES_PROGRAM marker is sent when a series id is given;
	 * otherwise the CONTENTNAME class with the SINGLE_PROGRAM marker is sent.
	 */
	private static final String SINGLE_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTNAME";
	private static final String SERIES_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTID";

	private static final String SINGLE_SCHEDULE_INFO = "SINGLE_PROGRAM";
	private static final String SERIES_SCHEDULE_INFO = "SERIES_PROGRAM";

	/**
	 * Builds {recordSchedule:{...}}, where both ranges have equal start and end values, so each
	 * pins one exact duration and one exact start time. deviceId is left out when it is null.
	 * seriesId must not be null. The empty string selects the single-program markers; any other
	 * value, such as 123, adds matchingId {id:123, type:TRIBUNE} and the series markers.
	 */
	private JSONObject getCreateScheduleJSON(final String deviceID, final int channelID, final String channelType,
			final String seriesId, final String scheduleName, final String scheduleStartTime, final long scheduleDuration) throws JSONException {
		final JSONObject schedule = new JSONObject();
		if (deviceID != null) {
			schedule.put("deviceId", deviceID);
		}

		final JSONObject channel = new JSONObject();
		channel.put("id", channelID);
		channel.put("type", channelType);
		
		schedule.put("matchingChannelIds", channel);

		final JSONObject durationRange = new JSONObject();
		durationRange.put("start", scheduleDuration);
		durationRange.put("end", scheduleDuration);

		schedule.put("matchingDurationRanges", durationRange);
		schedule.put("title",scheduleName);

		final JSONObject nameMatch = new JSONObject();
		nameMatch.put("subStringMatch", false);
		nameMatch.put("type", "PROGRAM");
		nameMatch.put("name", scheduleName);
		
		schedule.put("matchingName", nameMatch);
		
		final JSONObject startTimeRange = new JSONObject();
		startTimeRange.put("start", scheduleStartTime);
		startTimeRange.put("end", scheduleStartTime);
		
		schedule.put("matchingStartDateTimeRanges", startTimeRange);

		if (!seriesId.equals("")) {
			final JSONObject seriesMatch = new JSONObject();
			seriesMatch.put("id", seriesId);
			seriesMatch.put("type", "TRIBUNE");

			schedule.put("matchingId", seriesMatch);
			
			schedule.put("additionalStatusInfo", SERIES_SCHEDULE_INFO);
			schedule.put("objectClass", SERIES_SCHEDULE_CLASS);
		} else {
			schedule.put("additionalStatusInfo", SINGLE_SCHEDULE_INFO);
			schedule.put("objectClass", SINGLE_SCHEDULE_CLASS);
		}

		final JSONObject toReturn = new JSONObject();
		toReturn.put("recordSchedule", schedule);

		return toReturn;
	}

	/**
	 * Posts a recordTask body with the same 413 retry and status rules as createSchedule, but
	 * returns nothing. A caller learns of a bad status only through RemoteSchedulerException,
	 * because the caught exceptions are only logged.
	 */
	public void removeSchedule(final String deviceID, final String scheduleID, final String recordScheduleID, final String rescheduleData) throws RemoteSchedulerException {
		try {
			final JSONObject remove = getRemoveScheduleJSON(deviceID, scheduleID, recordScheduleID, rescheduleData);
			final HttpPost postPost = new HttpPost(Uri.encode(getRemoveScheduleAddress(), "&://?="));
			postPost.setHeader("Content-Type", "application/json;charset=UTF-8");
			postPost.setHeader("Accept", "application/json;charset=UTF-8");
			postPost.setEntity(new StringEntity(remove.toString(), "utf8"));
			ItvLog.d(TAG, "deleting rec schedule on " + deviceID + " containing " + remove.toString());
			HttpResponse resp = mHttpClient.execute(postPost);
			if (resp.getStatusLine().getStatusCode() == 413) {
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(postPost);
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
				}
			}
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				resp.getEntity().consumeContent();
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, resp.getStatusLine().getStatusCode());
			}
			// The success body is drained without being parsed.
			resp.getEntity().consumeContent();
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException ex) {
			ItvLog.w(TAG, ex.toString());
		}
	}

	/**
	 * rescheduleData is sent as additionalStatusInfo; a null argument leaves its key out, because
	 * JSONObject.put with a null value removes the mapping.
	 */
	private JSONObject getRemoveScheduleJSON(final String deviceID, final String scheduleID, final String recordScheduleID, final String rescheduleData) throws JSONException {
		final JSONObject task = new JSONObject();
		task.put("deviceId", deviceID);
		task.put("id", scheduleID);
		task.put("additionalStatusInfo", rescheduleData);
		task.put("recordScheduleID", recordScheduleID);
		
		final JSONObject toReturn = new JSONObject();
		toReturn.put("recordTask", task);

		return toReturn;
	}

	/**
	 * Used to set a bookmark on a recording
	 */
	public synchronized boolean setBookmark(String deviceId,
			int assetId,
			String position,
			String oldPos) throws EdgeCommException
	{

		// Stays 0 if no response arrives, so each caught exception makes the method return false.
		int statusCode = 0;
		HttpResponse resp = null;
		try {

			final List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
			postData.add(new BasicNameValuePair("deviceId", deviceId));
			postData.add(new BasicNameValuePair("objectId", String.valueOf(assetId)));
			postData.add(new BasicNameValuePair("lastPlaybackPosition", String.valueOf(position)));

			// The asset appears twice, each time as a one-element array keyed by deviceID and id.
			// Example: asset 5 moved from 10 to 20 sends recording [{id:5,
			// lastPlaybackPosition:10}] and newRecording [{id:5, lastPlaybackPosition:20}].
			JSONObject bookmark = new JSONObject().put("recordings", new JSONObject().put("recording", new JSONArray().put(0,
					new JSONObject().put("deviceID", deviceId).put("id", assetId).put("lastPlaybackPosition", oldPos))).put(
							"newRecording", new JSONArray().put(0,
									new JSONObject().put("deviceID", deviceId).put("id", assetId).put("lastPlaybackPosition", position)))
			);

			ItvLog.d(TAG, "sending bookmark " + bookmark.toString());
			// getBookmarkUrl ignores both arguments and returns the fixed UpdateRecordedAsset
			// path; being protected, a subclass may override it.
			final HttpPost postPost = new HttpPost(Uri.encode(getBookmarkUrl(assetId, position), "&://?="));
			postPost.setHeader("Content-Type", "application/json;charset=UTF-8");
			postPost.setHeader("Accept", "application/json;charset=UTF-8");
			postPost.setEntity(new StringEntity(bookmark.toString(), "utf8"));
			resp = mHttpClient.execute(postPost);
			statusCode = resp.getStatusLine().getStatusCode();
			
			if (statusCode == HttpStatus.SC_FORBIDDEN) {
				//Session has expired or a login error has occurred.  We should
				//Try to login again and then retry the bookmark again.
				resp.getEntity().consumeContent();
				// Unlike the other calls, this one reacts to 403 and calls login directly, and it
				// retries only once. A false login keeps statusCode at 403, which the next check
				// turns into EdgeCommException.
				if (login(mAddress, mUser, mPassword, mAccountId)) {
					resp = mHttpClient.execute(postPost);
					statusCode = resp.getStatusLine().getStatusCode();
				}
			} 
			
			// Any status of 400 or above raises EdgeCommException with the server's reason phrase;
			// codes below 400 other than 200 pass here but still make the result false.
			if (statusCode >= 400) {
				String reasonForFailure = resp.getStatusLine().getReasonPhrase();
				ItvLog.d(TAG, "sending bookmark failed with " + reasonForFailure);
				resp.getEntity().consumeContent();
				throw new EdgeCommException(reasonForFailure);
			}

			resp.getEntity().consumeContent();

			ItvLog.d(TAG, "setBookmark " + statusCode);
		} catch (final UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		}

		return statusCode == HttpStatus.SC_OK;
	}

	protected String getBookmarkUrl(final int assetID, final String bookmark) {
		return getServiceAddress() + BOOKMARK;
	}

	/**
	 * Synchronized on the same lock that getNextSearchPage already holds when it calls this
	 * method; the lock is reentrant, so this does not block.
	 */
	public synchronized String getSearchAddress() {
		return getServiceAddress() + SEARCH;
	}

	//Gets a page of search results as an array of JSON objects.
	public synchronized JSONArray getNextSearchPage(String queryString, ItvRootObject root) throws EdgeCommException
	{
		// A searchIndex of 0 means a fresh query: the full result set is fetched once and split
		// into pages, and later calls only advance searchIndex.
		if (searchIndex == 0)
		{
			// Only the query text is fully encoded, so characters such as & or = inside it cannot
			// split the query string.
			String url = Uri.encode(getSearchAddress() + SEARCH_PARAM, "&://?=") + Uri.encode(queryString);
			HttpGet get = new HttpGet(url);
			get.setHeader("Accept", "application/json;charset=UTF-8");

			// Set before the request, so an EdgeCommException or a body without recordings leaves
			// zero pages instead of the previous query's pages.
			paginatedSearchResults = new JSONArray[0] ;
			
			try {
				final HttpResponse resp = mHttpClient.execute(get);
				if (resp.getStatusLine().getStatusCode() >= 400) {
					String reasonForFailure = resp.getStatusLine().getReasonPhrase();
					resp.getEntity().consumeContent();
					throw new EdgeCommException(reasonForFailure);
				}
				
				final String json = EntityUtils.toString(resp.getEntity());
				ItvLog.d(TAG, "Search results for " + queryString + ": " + json);
				final JSONObject outer = new JSONObject(json);
				final JSONObject assets = outer.optJSONObject("recordings");
				
				if (assets != null) {
					final JSONArray result = parseToJSONArray(assets, "recording");
					int resultCount = result.length();
					// Example: 120 results give ceil(2.4) = 3 pages of 50, 50 and 20 entries; 0
					// results give no pages.
					int pageCount = (int) Math.ceil(resultCount / 50.0);
					paginatedSearchResults = new JSONArray[pageCount];
					for (int i = 0; i < paginatedSearchResults.length; i++) {
						JSONArray page = new JSONArray();
						for (int j = 0; j < 50; ++j) {
							int fullIndex = i * 50 + j;
							// Stops the last page at the end of the results.
							if (fullIndex >= resultCount) break;
							page.put(result.getJSONObject(fullIndex));
						}
						paginatedSearchResults[i] = page;
					}
				}
			} catch (final UnsupportedEncodingException e) {
				ItvLog.w(TAG, e.toString());
				return new JSONArray();
			} catch (final ClientProtocolException e) {
				ItvLog.w(TAG, e.toString());
				return new JSONArray();
			} catch (final IOException e) {
				ItvLog.w(TAG, e.toString());
				return new JSONArray();
			} catch (final JSONException e) {
				ItvLog.w(TAG, e.toString());
				return new JSONArray();
			}
		}

		// Hands out the current page and advances. Once a page has been returned, searchIndex is
		// above 0, so later query strings are ignored until resetPagingForSearch sets it back to
		// 0. With zero pages the index stays 0 and the next call queries again.
		return searchIndex < paginatedSearchResults.length ? paginatedSearchResults[searchIndex ++] : new JSONArray();
	}

	/**
	 * Makes the next getNextSearchPage call run its query again instead of handing out stored
	 * pages.
	 */
	public void resetPagingForSearch()
	{
		searchIndex = 0;
	}
	
	/**
	 * The root is not consulted; this overload does exactly what resetPagingForSearch() does.
	 */
	public void resetPagingForSearch(ItvRootObject root) {
		resetPagingForSearch();
	}
	
	/**
	 * Deletes a whole record schedule by posting {recordSchedule:{deviceId, id}}. The 413 retry
	 * and status rules match removeSchedule, and failures carry the REMOVE_SCHEDULE service value.
	 */
	public void removeSeries(final String deviceID, final String recordScheduleId) throws RemoteSchedulerException {
		try {
			final JSONObject remove = getRemoveSeriesJSON(deviceID, recordScheduleId);
			final HttpPost postPost = new HttpPost(Uri.encode(getRemoveSeriesAddress(), "&://?="));
			postPost.setHeader("Content-Type", "application/json;charset=UTF-8");
			postPost.setHeader("Accept", "application/json;charset=UTF-8");
			postPost.setEntity(new StringEntity(remove.toString(), "utf8"));
			ItvLog.d(TAG, "deleting rec schedule on " + deviceID + " containing " + remove.toString());
			HttpResponse resp = mHttpClient.execute(postPost);
			if (resp.getStatusLine().getStatusCode() == 413) {
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(postPost);
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
				}
			}
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				resp.getEntity().consumeContent();
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, resp.getStatusLine().getStatusCode());
			}
			resp.getEntity().consumeContent();
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException ex) {
			ItvLog.w(TAG, ex.toString());
		}
	}

	private JSONObject getRemoveSeriesJSON(final String deviceID, final String recordScheduleId) throws JSONException {
		final JSONObject schedule = new JSONObject();
		schedule.put("deviceId", deviceID);
		schedule.put("id", recordScheduleId);
		
		final JSONObject toReturn = new JSONObject();
		toReturn.put("recordSchedule", schedule);

		return toReturn;
	}
	
	/**
	 * Sends a GET with both ids in the query string instead of a JSON body. On a non-200 status
	 * the whole body is logged before RemoteSchedulerException is raised, and a failed re-login
	 * raises it with 413.
	 */
	public void removeAsset(final String deviceId, final String objectId) throws RemoteSchedulerException {
		try {
			final HttpGet getRemove = new HttpGet(Uri.encode(getDeleteAssetAddress(deviceId, objectId), "&://?="));
			getRemove.setHeader("Accept", "*/*;charset=UTF-8");
			ItvLog.d(TAG, "deleting rec asset on " + deviceId);
			HttpResponse resp = mHttpClient.execute(getRemove);
			if (resp.getStatusLine().getStatusCode() == 413) {
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(getRemove);
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
				}
			}
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				ItvLog.d(TAG, EntityUtils.toString(resp.getEntity()));
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, resp.getStatusLine().getStatusCode());
			}
			resp.getEntity().consumeContent();
		} catch (final UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	/**
	 * Posts {recordTask:{deviceId, id}} to the enable service; the 413 retry, the status check and
	 * the REMOVE_SCHEDULE service value in failures are the same as in removeSeries.
	 */
	public void enableSchedule(final String deviceID, final String recordScheduleID) throws RemoteSchedulerException {
		try {
			final JSONObject enable = getEnableScheduleJSON(deviceID, recordScheduleID);
			final HttpPost postPost = new HttpPost(Uri.encode(getEnableScheduleAddress(), "&://?="));
			postPost.setHeader("Content-Type", "application/json;charset=UTF-8");
			postPost.setHeader("Accept", "application/json;charset=UTF-8");
			postPost.setEntity(new StringEntity(enable.toString(), "utf8"));
			ItvLog.d(TAG, "deleting rec schedule on " + deviceID + " containing " + enable.toString());
			HttpResponse resp = mHttpClient.execute(postPost);
			if (resp.getStatusLine().getStatusCode() == 413) {
				resp.getEntity().consumeContent();
				if (reLogin()) {
					resp = mHttpClient.execute(postPost);
				} else {
					throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
				}
			}
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				resp.getEntity().consumeContent();
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, resp.getStatusLine().getStatusCode());
			}
			resp.getEntity().consumeContent();
		} catch (final JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final UnsupportedEncodingException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final ClientProtocolException e) {
			ItvLog.w(TAG, e.toString());
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException ex) {
			ItvLog.w(TAG, ex.toString());
		}
	}

	private JSONObject getEnableScheduleJSON(final String deviceID, final String recordScheduleID) throws JSONException {
		final JSONObject task = new JSONObject();
		task.put("deviceId", deviceID);
		task.put("id", recordScheduleID);
		
		final JSONObject toReturn = new JSONObject();
		toReturn.put("recordTask", task);

		return toReturn;
	}
	
	/**
	 * Follows every name but the last with getJSONObject, and each missing step throws
	 * JSONException. The last name is read as an array; a single object there is wrapped in a new
	 * one-element array, and any other value throws. Example: stBs, stb on {stBs:{stb:{id:1}}}
	 * gives [{id:1}]. At least one name is required, since none makes names[-1] throw.
	 */
	private JSONArray parseToJSONArray(final JSONObject object, final String... names) throws JSONException {
		int length = names.length;
		JSONObject current = object;
		for (int i = 0; i < length - 1; ++i) {
			current = current.getJSONObject(names[i]);
		}
		JSONArray array = current.optJSONArray(names[length - 1]);
		
		if (array == null) {
			array = new JSONArray();
			array.put(current.getJSONObject(names[length - 1]));
		}
		
		return array;
	}
	
	/**
	 * Extends Throwable directly rather than Exception, so a catch of Exception does not catch it;
	 * the only thrower shown is login, which stores the HTTP status of the failed request.
	 */
	public static class RemoteSchedulerCommException extends Throwable {
		private static final long serialVersionUID = 1L;
		
		private int mCode;
		
		public RemoteSchedulerCommException(final int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
	}
	
	//Marker passed along with a scheduling conflict; toString() prints "conflict".
	public static class Conflict
	{
		@Override
		public String toString()
		{
			return "conflict";
		}
	}
}
