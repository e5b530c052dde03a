/*
 * Holds a snapshot of the recording server's DVR list, record tasks and recorded assets, fetched
 * through RemoteSchedulerManager. The constructor reads the DVRs once and loads the tasks and
 * assets. A static Handler made on the main thread then hands load to execute every five minutes
 * and reports the root to the current activity. Readers such as mark and getRecordings see
 * whatever the last load stored; pause stops the refresh and resume restarts it.
 */
package com.vallenex.android.remotescheduler;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network DVR of the account logged in at RemoteSchedulerManager: its DVRs, record tasks and
 * recorded assets, refreshed while the app is resumed. Needs prepare() on the main thread before
 * instantiate() runs on a background one.
 */
public class RecordingsDataManager extends AbsDataManager {
	private static final String TAG = RecordingsDataManager.class.getSimpleName();
	private static final String NETWORK_DVR = "Network DVR";
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private static final long REFRESH_PERIOD = 5 * 60 * 1000L;

	/**
	 * Made by prepare on the main thread; it runs the periodic refresh.
	 */
	private static Handler handler;

	private final RemoteSchedulerManager rsm;
	private final ItvRootObject root;
	/**
	 * Read once in the constructor and not refreshed afterwards, unlike tasks and recordings.
	 */
	private final JSONArray dvrs;
	/**
	 * volatile because load replaces the whole array, possibly from another thread, while the UI
	 * thread reads it; recordings is handled the same way.
	 */
	private volatile JSONArray tasks;
	private volatile ItvList<ItvRecordingObject> recordings = new ItvList<ItvRecordingObject>();

	/**
	 * Runs on the handler's thread. It queues a load plus an activity update through execute, then
	 * posts itself again, so refreshes repeat every REFRESH_PERIOD until pause removes the
	 * callback.
	 */
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			execute(new Runnable() {
				@Override
				public void run() {
					load();
					try {
						getMinervaActivity().onDataManagerUpdate(RecordingsDataManager.this, root);
					} catch (IllegalStateException e) {
						// An IllegalStateException from getMinervaActivity is logged, and the
						// refresh keeps going.
						ItvLog.w(TAG, e.toString());
					}
				}
			});
			// This is re-posted on every run, whether or not the queued load has finished.
			handler.postDelayed(this, REFRESH_PERIOD);
		}
	};

	public static void prepare() throws CalledFromWrongThreadException {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new CalledFromWrongThreadException(TAG + ".prepare() must be called from main thread");
		// new Handler() binds to the calling thread's looper, which is why the main-thread check
		// comes first. The field is static, so every instance shares it, and resume and pause need
		// prepare to have run.
		handler = new Handler();
	}

	/**
	 * Loads the DVRs, tasks and recordings and starts the refresh; throws when no recording server
	 * login exists.
	 */
	public static void instantiate(ItvFusionApp app) throws InstantiationException {
		RecordingsDataManager manager = new RecordingsDataManager();
		// The manager is registered before resume starts the refresh. If
		// RemoteSchedulerManager.getInstance throws in the constructor, nothing is registered.
		ItvFusionApp.onSingletonInstantiated(manager);
		// The first refresh comes REFRESH_PERIOD after this, since the constructor has just
		// loaded.
		manager.resume();
	}

	protected RecordingsDataManager() throws InstantiationException {
		rsm = RemoteSchedulerManager.getInstance();
		try {
			// The root points at the server's search address and is typed DVR and marked
			// searchable. put returns the same object, so one chain builds it.
			root = new ItvRootObject(new JSONObject().put("uri", rsm.getSearchAddress()).put("contentType", ItvObjectType.DVR.name())
					.put("title", NETWORK_DVR).put("searchable", true));
		} catch (JSONException e) {
			throw new InstantiationException(e.toString());
		}
		dvrs = rsm.listDVRs();
		load();
	}

	/**
	 * Assets and tasks are fetched separately. A null answer from either keeps its previous value,
	 * so a failed fetch leaves the last data in place.
	 */
	private void load() {
		JSONArray assets = rsm.listAssets();
		if (assets != null)
			recordings = new ItvList<ItvRecordingObject>().parseFromJSONArray(assets, ItvRecordingObject.class);
		JSONArray t = rsm.listTasks();
		if (t != null)
			tasks = t;
	}

	public ItvRootObject getRoot() {
		return root;
	}

	/**
	 * The recorded assets as of the last load.
	 */
	public ItvList<ItvRecordingObject> getRecordings() {
		return recordings;
	}

	public boolean hasNDVR() {
		// True only when the server lists a DVR named exactly "Network DVR".
		return getDeviceId(NETWORK_DVR) != null;
	}

	/**
	 * The id of the DVR with this name, or null.
	 */
	private String getDeviceId(String dvrName) {
		// A null dvrs finds nothing; otherwise the first DVR with a matching name wins.
		for (int i = 0; dvrs != null && i < dvrs.length(); i++)
			if (dvrName.equals(dvrs.optJSONObject(i).optString("name")))
				return dvrs.optJSONObject(i).optString("id");
		return null;
	}

	public void resume() {
		// Removing first leaves at most one pending refresh however often resume is called, and
		// the next run is a full period away.
		handler.removeCallbacks(refresh);
		handler.postDelayed(refresh, REFRESH_PERIOD);
	}

	public void pause() {
		handler.removeCallbacks(refresh);
	}

	/**
	 * The recording with this object's uri, reloaded so it carries the server's bookmark.
	 */
	@Override
	public ItvRecordingObject get(CommonInfo object) {
		// Calls load on the calling thread each time before searching. Uris are compared with
		// equals, and null is returned when none matches.
		load();
		for (ItvRecordingObject recording : recordings)
			if (recording.getUri().equals(object.getUri()))
				return recording;
		return null;
	}

	@Override
	public ItvRecordingObject parse(JSONObject object) {
		return new ItvRecordingObject(object);
	}

	@Override
	public void putThumbnail(CommonInfo object, int width, int height, ImageView view) throws InstantiationException {
		ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().displayImage(object, object.getDefaultImageUsage(), width, height, view);
	}

	/**
	 * Stores the playable's position (seconds) on the server as the bookmark of the recording.
	 */
	public void setBookmark(String dvrName, Playable playable, int oldPosition) throws EdgeCommException {
		// Both positions go as decimal strings; for example, 125 seconds becomes "125". An unknown
		// dvrName passes a null device id.
		rsm.setBookmark(getDeviceId(dvrName), playable.getPlayableId(), String.valueOf(playable.getPosition()), String.valueOf(oldPosition));
	}

	/**
	 * Marks each program of the page with its record task, or as recorded, or with Task.NONE.
	 */
	public void mark(EpgPage page) throws InstantiationException {
		// Channel indexes run from 0 up to EpgDataManager's lineup size. A channel the page lacks
		// gives null programs and is skipped.
		int channels = ItvFusionApp.getInstance(EpgDataManager.class).getChannelLineupSize();
		for (int i = 0; i < channels; i++) {
			ItvList<TvProgram> programs = page.getChannelWithIndex(i);
			// Every program gets a value, so a program that is no longer scheduled or recorded is
			// reset to Task.NONE.
			for (int j = 0; programs != null && j < programs.size(); j++)
				programs.get(j).scheduleForRecording(getTask(programs.get(j)));
		}
	}

	/**
	 * A task or recording matches a program by channel id and start time.
	 */
	private Task getTask(TvProgram program) {
		// Copied to a local so the scan uses one array even if load replaces tasks in the
		// meantime.
		JSONArray t = tasks;
		for (int i = 0; t != null && i < t.length(); i++) {
			JSONObject task = t.optJSONObject(i);
			// Channel id and start time must both be equal, and the first matching task wins. A
			// task with a conflicts key is CONFLICTING_RECORDING whatever its status. Otherwise
			// "SERIES_PROGRAM" means SERIES_RECORDING, and anything else means SINGLE_RECORDING.
			if (task.optInt("channelId") == program.getChannelId() && task.optLong("startDateTime") == program.getStartDateTime())
				return task.has("conflicts") ? Task.CONFLICTING_RECORDING
						: "SERIES_PROGRAM".equals(task.optString("additionalStatusInfo")) ? Task.SERIES_RECORDING : Task.SINGLE_RECORDING;
		}
		// Recordings are checked only when no task matches, so a scheduled task outranks an
		// existing asset in the same slot.
		for (ItvRecordingObject recording : recordings)
			if (recording.getChannelId() == program.getChannelId() && recording.getStartDateTime() == program.getStartDateTime())
				return Task.SINGLE_ASSET;
		return Task.NONE;
	}
}
