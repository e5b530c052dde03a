/*
 * Keeps the live-TV channel lineup and, for each channel, a growing list of schedules fetched page
 * by page from ItvEdgeManager, then answers guide-grid, current-program and channel-navigation
 * queries from that data. The constructor fetches the lineup, and setChannelLineup sizes the
 * parallel per-channel arrays (epgData, epgLastDateTime, endOfEpgReached, reverseEpgRequested) to
 * it, so every index into them is a position in channelLineup and not in a filtered lineup.
 * getMultithreadedEpgPage queues tasks on EXECUTOR_POOL: browse tasks call getNextPage until a
 * requested window is covered, and bulk tasks swap stored schedules for detailed ones. Both kinds
 * change a channel's list under that channel object's lock and then notify the activity. Detail
 * lookups go through get, which checks the channel and schedule caches before sending a detail
 * request.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Message;
import android.widget.ImageView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgDataManager extends AbsDataManager {
	/**
	 * Rounding granularity for getStartTime(): 1800000 ms is 30 minutes, so start times fall on
	 * half-hour boundaries.
	 */
	private static final long DEFAULT_EPG_TIME_SLOT = 1800000L;
	private static final String TAG = EpgDataManager.class.getSimpleName();
	
	/**
	 * Extends Throwable, so callers must catch or declare it; getCurrentScheduledProgram throws it
	 * when collected data does not cover the present and more pages may still arrive.
	 */
	public static class EpgNotCollectedException extends Throwable {
		private static final long serialVersionUID = 8080307246009297963L;
		private EpgNotCollectedException(TvChannel channel) {
			super(channel.getTitle() + " is still missing EPG data for " + System.currentTimeMillis());
		}
	}
	
	/**
	 * Registers the singleton only once, and only when the session has live TV; otherwise it does
	 * nothing, so later lookups of this manager can fail.
	 */
	public static void instantiate(ItvFusionApp minervaApp) throws InstantiationException {
		if (!ItvFusionApp.isInstantiated(EpgDataManager.class) && SessionDataManager.getInstance().hasLiveTv()) {
			ItvFusionApp.onSingletonInstantiated(new EpgDataManager());
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so the null check on rootObject in the
	 * constructor sees this value.
	 */
	private ItvRootObject rootObject = ItvFusionApp.getInstance(ItvEdgeManager.class).getRoot(ItvObjectType.LIVE_TV);
	/**
	 * The lineup as received; restoreChannelLineup goes back to it after deleteNonPlayableChannels
	 * has replaced channelLineup.
	 */
	private TvChannel receivedLineup[];
	protected TvChannel channelLineup[];
	protected TvChannel catchupChannelLineup[];
	protected TvChannel nonAdultChannelLineup[];
	protected TvChannel nonAdultCutvChannelLineup[];
	/**
	 * Index i holds the schedules of channelLineup[i] in arrival order: reverse (past) EPG first,
	 * then forward pages appended one after another.
	 */
	protected ItvList<TvProgram> epgData[];
	/**
	 * End time in ms of the last program in the most recent non-empty forward page; it stays 0
	 * until such a page arrives.
	 */
	protected long epgLastDateTime[];
	protected HashMap<String, TvChannel> channelsCache;
	protected HashMap<TvProgram, VideoDetails> pastSchedulesCache;
	protected HashMap<TvProgram, VideoDetails> presentSchedulesCache;
	protected HashMap<TvProgram, VideoDetails> futureSchedulesCache;
	/**
	 * Set when a page comes back shorter than REQUEST_PAGE_SIZE or a page request fails; from then
	 * on getNextPage fetches nothing and isEpgCollected reports true.
	 */
	protected boolean endOfEpgReached[];
	/**
	 * True once reverse EPG has been requested for the channel, or from the start when reverse EPG
	 * is disabled.
	 */
	protected boolean reverseEpgRequested[];
	private final boolean reverseEpgEnabled;

	protected EpgDataManager() throws InstantiationException {
		if (rootObject == null)
			throw new InstantiationException("could not find LIVE_TV root object");
		try {
			receivedLineup = new ItvList<TvChannel>().parseFromJSONArray(
					ItvFusionApp.getInstance(ItvEdgeManager.class).getAll(rootObject),
					ItvChannelObject.class
					).toCastArray(ItvChannelObject.class);
			ItvLog.d(TAG, "got " + receivedLineup.length + " channels");
		} catch (EdgeCommException e) {
			ItvLog.w(TAG, e.toString());
			if (receivedLineup == null)
				receivedLineup = new ItvList<TvChannel>().toCastArray(ItvChannelObject.class);
		}
		// Must be set before setChannelLineup, which reads it to seed reverseEpgRequested.
		reverseEpgEnabled = ItvFusionApp.getInstance(SessionDataManager.class).hasReverseEpg();
		setChannelLineup(receivedLineup);
		ItvFusionApp.getInstance(SessionDataManager.class).onDataManagerInstantiated(rootObject);
	}
	
	/**
	 * Two passes: count the playable channels, then compact them in order. Example: [A, B
	 * unplayable, C] gives a size of 2; A goes to slot 0, B raises the skip count to 1, C goes to
	 * slot 2-1=1. The lineup change discards all collected EPG.
	 */
	public int deleteNonPlayableChannels() throws InstantiationException {
		int playableChannelCount = 0;
		for (TvChannel c : channelLineup)
			if (c.isTechnicallyPlayable())
				playableChannelCount++;
		TvChannel filteredLineup[] = new TvChannel[playableChannelCount];
		int unplayableChannels = 0;
		for (int i = 0; i < channelLineup.length; i++) {
			if (channelLineup[i].isTechnicallyPlayable()) {
				filteredLineup[i - unplayableChannels] = channelLineup[i];
			} else {
				unplayableChannels++;
				ItvLog.d(TAG, channelLineup[i].getTitle() + " is unplayable");
			}
		}
		setChannelLineup(filteredLineup);
		ItvLog.d(TAG, "removed " + unplayableChannels + " unplayable channels");
		return unplayableChannels;
	}
	
	/**
	 * Like any lineup change, this resets every per-channel array, so EPG collected for the
	 * filtered lineup is lost.
	 */
	public void restoreChannelLineup() {
		setChannelLineup(receivedLineup);
	}
	
	public int getChannelLineupSize() {
		return channelLineup.length;
	}
	
	private void setChannelLineup(TvChannel lineup[]) {
		channelLineup = lineup;
		// Every per-channel array is rebuilt to the new lineup's length, so all collected EPG and
		// the end flags are discarded on each lineup change; the lineups built from it go too.
		catchupChannelLineup = nonAdultChannelLineup = nonAdultCutvChannelLineup = null;
		epgData = new ItvList[channelLineup.length];
		epgLastDateTime = new long[channelLineup.length];
		endOfEpgReached = new boolean[channelLineup.length];
		reverseEpgRequested = new boolean[channelLineup.length];
		// With reverse EPG disabled, every flag starts true, so getNextPage never requests it.
		boolean reverseEpgAlreadyFetched = !reverseEpgEnabled;
		for (int i = 0; i < channelLineup.length; i++) {
			epgData[i] = new ItvList<TvProgram>();
			endOfEpgReached[i] = false;
			reverseEpgRequested[i] = reverseEpgAlreadyFetched;
		}
		channelsCache = new HashMap<String, TvChannel>();
		pastSchedulesCache = new HashMap<TvProgram, VideoDetails>();
		presentSchedulesCache = new HashMap<TvProgram, VideoDetails>();
		futureSchedulesCache = new HashMap<TvProgram, VideoDetails>();
	}
	
	/**
	 * Browse-only form: plain ItvProgramObject schedules, with no bulk detail request.
	 */
	public void getMultithreadedEpgPage(int startingChannel, int channelSpan, long startDateTime, int timeSpan, TvChannel lineup[]) {
		getMultithreadedEpgPage(startingChannel, channelSpan, startDateTime, timeSpan, lineup, ItvProgramObject.class);
	}
	
	@SuppressWarnings("unchecked")
	public void getMultithreadedEpgPage(int startingChannel, int channelSpan, long startDateTime, int timeSpan, TvChannel lineup[], Class<? extends TvProgram> schedClass) {
		ItvList<TvProgram> bulkGetObjects = null;
		// A detailed (VideoDetails) schedClass makes already-collected windows queue their
		// not-yet-detailed schedules for a single bulk request.
		boolean performAsBulk = VideoDetails.class.isAssignableFrom(schedClass);
		for (int j = 0; j < channelSpan; j++) {
			// Wraps the start into the lineup in either direction; Java's % keeps the sign, so
			// with 10 channels a start of -2 gives -2 and then 8.
			int i = (startingChannel + j) % lineup.length;
			if (i < 0)
				i += lineup.length;
			final TvChannel channel = lineup[i];
			// The per-channel arrays are indexed by the full lineup, while lineup may be a
			// filtered one, so the position is looked up again.
			final int channelNum = findChannel(channel, channelLineup);
			if (isEpgCollected(channelNum, startDateTime, timeSpan)) {
				if (performAsBulk) {
					List<TvProgram> collectedEpg = getCollectedEpg(channelNum, startDateTime, timeSpan);
					if (collectedEpg != null) {
						for (TvProgram t : collectedEpg) {
							if (!VideoDetails.class.isAssignableFrom(t.getClass())) {
								if (bulkGetObjects == null)
									bulkGetObjects = new ItvList<TvProgram>();
								bulkGetObjects.add(t);
							}
						}
					}
				}
			} else {
				// Uncollected windows are browsed with the superclass of a detailed class; those
				// schedules become detailed only through a bulk request on a later call, once the
				// window counts as collected.
				Class<? extends TvProgram> browseClass = VideoDetails.class.isAssignableFrom(schedClass)
						? (Class<? extends TvProgram>) schedClass.getSuperclass() : schedClass;
				EXECUTOR_POOL.execute(getChannelBrowseRunnable(channel, startDateTime, timeSpan, browseClass));
			}
		}
		// One bulk task covers the schedules of every channel in this page.
		if (bulkGetObjects != null) {
			ItvLog.d(TAG, "scheduling a bulk get for " + bulkGetObjects.size() + " schedules");
			EXECUTOR_POOL.execute(getBulkScheduleGetRunnable(bulkGetObjects, schedClass));
		}
	}
	
	// Start values up to 946684800000L are schedule offsets relative to the current program, not timestamps
	private List<TvProgram> getCollectedEpg(int channelNum, long startDateTime, int timeSpan) {
		ItvList<TvProgram> listToReturn = null;
		if (startDateTime <= 946684800000L) {
			ItvLog.d(TAG, "getting already collected epg for channel " + channelNum + " from " + startDateTime + " span " + timeSpan);
			long currentDateTime = System.currentTimeMillis();
			ItvList<TvProgram> collectedEpg = new ItvList<TvProgram>(epgData[channelNum]);
			int collectedEpgSize = collectedEpg.size();
			if (collectedEpg.isEmpty())
				return null;
			// Counts the leading programs that ended before now, so offset 0 is the first program
			// not yet ended; this relies on the list being in start order.
			int endedPrograms = 0;
			for (TvProgram pi : collectedEpg) {
				if (pi.getEndDateTime() >= currentDateTime)
					break;
				endedPrograms++;
			}
			// Example: 10 collected, 3 ended, start 1, span 2: 7 >= 1, so i runs 1..3 inclusive,
			// realIndex 4..6, and three programs are returned; a span of n yields up to n+1
			// programs.
			if (collectedEpg.size() - endedPrograms >= startDateTime) {
				listToReturn = new ItvList<TvProgram>();
				for (int i = (int) startDateTime; i <= timeSpan + startDateTime; i++) {
					int realIndex = i + endedPrograms;
					// Negative offsets reach back into ended programs; going past the first
					// collected program returns null.
					if (realIndex < 0) {
						ItvLog.e(TAG, "requested " + startDateTime + ":" + timeSpan + " on a channel with " + collectedEpgSize + " of which reverse are " + endedPrograms);
						return null;
					}
					if (collectedEpg.size() <= realIndex)
						break;
					listToReturn.add(collectedEpg.get(realIndex));
				}
				ItvLog.d(TAG, "found " + listToReturn.size() + " collected schedules");
			}
		} else {
			// Timestamp mode: only when collection reaches the start; timeSpan is in seconds, and
			// programs that end at or after the start and begin before start+timeSpan*1000 are
			// kept.
			if (epgLastDateTime[channelNum] >= startDateTime) {
				ItvList<TvProgram> collectedEpg = epgData[channelNum];
				if (collectedEpg.isEmpty())
					return null;
				listToReturn = new ItvList<TvProgram>();
				for (TvProgram pi : collectedEpg) {
					if (pi.getStartDateTime() >= startDateTime + timeSpan * 1000L)
						break;
					if (pi.getEndDateTime() >= startDateTime)
						listToReturn.add(pi);
				}
			}
		}
		return listToReturn;
	}

	private boolean isEpgCollected(int channelNum, long startDateTime, int timeSpan) {
		// Offset mode needs more than start+timeSpan programs that have not ended. Example: start
		// 1, span 2 needs at least 4, matching indexes 0..3 after the ended ones in
		// getCollectedEpg.
		if (startDateTime <= 946684800000L) {
			long currentDateTime = System.currentTimeMillis();
			ItvList<TvProgram> collectedEpg = epgData[channelNum];
			int endedPrograms = 0;
			int collectedEpgSize = collectedEpg.size();
			for (int i = 0; i < collectedEpgSize; i++) {
				TvProgram pi = collectedEpg.get(i);
				if (pi.getEndDateTime() >= currentDateTime)
					break;
				endedPrograms++;
			}
			return (collectedEpg.size() > 0 && collectedEpg.size() - endedPrograms > timeSpan + startDateTime) || endOfEpgReached[channelNum];
		} else {
			// Timestamp mode: collected once the last page's end reaches the window end. A reached
			// end counts as collected in both modes, which stops the browse loop.
			return epgLastDateTime[channelNum] >= startDateTime + timeSpan * 1000 || endOfEpgReached[channelNum];
		}
	}
	
	private Runnable getChannelBrowseRunnable(final TvChannel channel, final long startDateTime, final int timeSpan, final Class<? extends TvProgram> schedClass) {
		return new Runnable() {
			@Override
			public void run() {
				// Serializes browse tasks for one channel; a second queued task re-checks
				// isEpgCollected after waiting and exits without fetching when the first task has
				// already covered the window.
				synchronized (channel) {
					ItvLog.d(TAG, "will collect epg for " + channel.getCallSign() + " from " + startDateTime + " to " + timeSpan);
					int channelNum = findChannel(channel, channelLineup);
					long start = System.currentTimeMillis();
					boolean collectedASinglePage = false;
					// getNextPage sets endOfEpgReached on a short page, which ends this loop; a
					// failed request also ends it through the break.
					while (!isEpgCollected(channelNum, startDateTime, timeSpan)) {
						try {
							getNextPage(channelNum, schedClass);
							collectedASinglePage = true;
						} catch (EdgeCommException e) {
							ItvLog.e(TAG, e.toString());
							break;
						} catch (InstantiationException e) {
							ItvLog.w(TAG, e.toString());
							break;
						}
					}
					// The activity is notified only when at least one page was fetched; an
					// IllegalStateException from getting or notifying it is logged and ignored.
					if (collectedASinglePage) {
						ItvLog.d(TAG, "EPG loaded for " + channel.getChannelNumber() + " index " + channelNum + " took " + (System.currentTimeMillis() - start) + " ms");
						try {
							getMinervaActivity().onDataManagerUpdate(EpgDataManager.this, (ItvCommonObject) channel);
						} catch (IllegalStateException e) {
							ItvLog.w(TAG, e.toString());
						}
					}
				}
			}
		};
	}
	
	@SuppressWarnings("unchecked")
	private <T extends TvProgram> Runnable getBulkScheduleGetRunnable(final ItvList<TvProgram> schedules, final Class<T> schedClass) {
		return new Runnable() {
			@Override
			public void run() {
				ItvLog.d(TAG, "Executing the bulk get runnable, initial request is for " + schedules.size() + " schedules");
				ArrayList<String> uris = null;
				for (TvProgram s : schedules) {
					// The stored entry is checked again because another task may already have
					// replaced it with the detailed class since this batch was built, or a lineup
					// change since then may have dropped it.
					TvProgram cachedSchedule = getSchedule(s);
					// Only schedules still stored and not yet of schedClass are requested.
					if (cachedSchedule != null && cachedSchedule.getClass() != schedClass) {
						if (uris == null)
							uris = new ArrayList<String>();
						uris.add(s.getUri());
					}
				}
				if (uris != null) {
					ItvLog.d(TAG, "Only " + uris.size() + " are not instances of " + schedClass.getSimpleName());
					// Sized to the URI count so toArray fills this array.
					String ary[] = new String[uris.size()];
					boolean dataChanged = false;
					try {
						ItvList<T> completedObjects = new ItvList<T>().parseFromJSONArray(
								ItvFusionApp.getInstance(ItvEdgeManager.class).getAsBulk(uris.toArray(ary), rootObject),
								schedClass);
						ItvLog.d(TAG, "received " + completedObjects.size() + " schedules from the bulk get request");
						// Each returned schedule gets its channel by id and replaces the stored
						// entry with the same URI; the activity is notified (with no object) only
						// if at least one replacement happened.
						for (T t : completedObjects) {
							setChannelForProgram(t);
							if (setSchedule(t))
								dataChanged = true;
						}
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					} catch (EdgeCommException e) {
						ItvLog.w(TAG, e.toString());
					}
					if (dataChanged) {
						try {
							getMinervaActivity().onDataManagerUpdate(EpgDataManager.this, null);
						} catch (IllegalStateException e) {
							ItvLog.w(TAG, e.toString());
						}
					}
				}
			}
		};
	}
	
	/**
	 * Linear search of the full lineup by id; -1 when no channel has that id.
	 */
	private int findChannelWithId(int channelId) {
		for (int i = 0; i < channelLineup.length; i++)
			if (channelLineup[i].getChannelId() == channelId)
				return i;
		return -1;
	}
	
	/**
	 * Returns the stored instance with the same URI, which may be of a different class than the
	 * argument; null when the channel or URI is not found.
	 */
	private TvProgram getSchedule(TvProgram schedule) {
		int channelNum = findChannelWithId(schedule.getChannelId());
		if (channelNum != -1) {
			// Under the channel's lock, as browse runnables append to its list.
			synchronized (channelLineup[channelNum]) {
				ItvList<TvProgram> timeSlice = epgData[channelNum];
				for (TvProgram s : timeSlice) {
					if (s.getUri().equals(schedule.getUri()))
						return s;
				}
			}
		}
		return null;
	}
	
	/**
	 * Replaces the first stored entry with the same URI in place, so list order and the collected
	 * range are unchanged; false when nothing matched.
	 */
	private boolean setSchedule(TvProgram schedule) {
		int channelNum = findChannelWithId(schedule.getChannelId());
		if (channelNum != -1) {
			synchronized (channelLineup[channelNum]) {
				ItvList<TvProgram> timeSlice = epgData[channelNum];
				for (int i = 0; i < timeSlice.size(); i++) {
					if (timeSlice.get(i).getUri().equals(schedule.getUri())) {
						ItvLog.d(TAG, "found " + schedule.getTitle());
						timeSlice.set(i, schedule);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads collected data only and starts no fetch. The row count is clamped to the lineup end:
	 * offset 8, span 5 on 10 channels gives 2 rows. RecordingsDataManager marks the page only if
	 * it already exists.
	 */
	public EpgPage optEpgPage(int channelOffset, int channelSpan, long startDateTime, int timeSpan, TvChannel lineup[]) {
		EpgPage epgPage = new EpgPage(channelOffset, channelSpan, startDateTime);
		int minSpan = channelSpan;
		if (channelOffset + channelSpan > lineup.length)
			minSpan = lineup.length - channelOffset;
		for (int i = 0; i < minSpan; i++) {
			int channelNum = findChannel(lineup[channelOffset + i], channelLineup);
			epgPage.set(i, getTimeSpan(channelNum, startDateTime, timeSpan));
		}
		if (ItvFusionApp.isInstantiated(RecordingsDataManager.class)) {
			try {
				ItvFusionApp.getInstance(RecordingsDataManager.class).mark(epgPage);
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.toString());
			}
		}
		return epgPage;
	}

	public TvChannel getChannelByUri(String channelUri) {
		for (TvChannel channel : channelLineup)
			if (channel.getUri().equals(channelUri))
				return channel;
		return null;
	}
	
	/**
	 * Depends on the parental lock; throws when ParentalControlManager cannot be obtained.
	 */
	public TvChannel[] getCutvChannels() throws InstantiationException {
		return ItvFusionApp.getInstance(ParentalControlManager.class).isLocked() ? getNonAdultCutvChannels() : getAllCutvChannels();
	}
	
	/**
	 * Built on first use and reused until the next lineup change clears it.
	 */
	private TvChannel[] getAllCutvChannels() {
		if (catchupChannelLineup == null) {
			ItvList<TvChannel> cutvChannels = new ItvList<TvChannel>();
			for (TvChannel channel : channelLineup)
				if (channel.isCatchupEnabled())
					cutvChannels.add(channel);
			catchupChannelLineup = cutvChannels.toCastArray(ItvChannelObject.class);
		}
		return catchupChannelLineup;
	}
	
	private TvChannel[] getNonAdultChannels() {
		if (nonAdultChannelLineup == null) {
			ItvList<TvChannel> nonAdultChannels = new ItvList<TvChannel>();
			for (TvChannel channel : channelLineup)
				if (!channel.isAdult())
					nonAdultChannels.add(channel);
			nonAdultChannelLineup = nonAdultChannels.toCastArray(ItvChannelObject.class);
			ItvLog.d(TAG, "there are only " + nonAdultChannelLineup.length + " non restricted channels");
		}
		return nonAdultChannelLineup;
	}
	
	/**
	 * Built from getAllCutvChannels, so it also fills that cache.
	 */
	private TvChannel[] getNonAdultCutvChannels() {
		if (nonAdultCutvChannelLineup == null) {
			ItvList<TvChannel> nonAdultCutvChannels = new ItvList<TvChannel>();
			for (TvChannel c : getAllCutvChannels())
				if (!c.isAdult())
					nonAdultCutvChannels.add(c);
			nonAdultCutvChannelLineup = nonAdultCutvChannels.toCastArray(ItvChannelObject.class);
		}
		return nonAdultCutvChannelLineup;
	}
	
	private ItvList<TvProgram> getChannelEpg(int channelNum) {
		return new ItvList<TvProgram>(epgData[channelNum]);
	}

	/**
	 * Indexes the lineup returned by getChannelLineup, which is the non-adult one while the
	 * parental lock is on, so this index can differ from the internal per-channel index; out of
	 * range gives null.
	 */
	public TvChannel getChannel(int channelNum) {
		return getChannel(channelNum, getChannelLineup());
	}
	
	private TvChannel getChannel(int channelNum, TvChannel lineup[]) {
		return channelNum >= 0 && channelNum < lineup.length ? lineup[channelNum] : null;
	}
	
	/**
	 * Durations are in seconds. Example: programs 10:00-10:30, 10:30-11:00, 11:00-11:30, start
	 * 10:15, span 1800 s. The first loop stops at 10:00 because it ends after 10:15; the second
	 * adds it and 10:30, then stops at 11:00, which begins at or after 10:45.
	 */
	private ItvList<TvProgram> getTimeSpan(int channelNum, long startDateTime, int timeSpan) {
		ItvList<TvProgram> timeSpanEpg = new ItvList<TvProgram>();
		if (epgData[channelNum].size() == 0) {
			ItvLog.d(TAG, "still no data for " + channelLineup[channelNum].getCallSign());
			return timeSpanEpg;
		}
		int i = 0;
		long pistart;
		for (; i < epgData[channelNum].size(); i++) {
			pistart = epgData[channelNum].get(i).getStartDateTime();
			if (pistart + epgData[channelNum].get(i).getDuration() * 1000 > startDateTime)
				break;
		}
		for (; i < epgData[channelNum].size(); i++) {
			if (epgData[channelNum].get(i).getStartDateTime() >= startDateTime + timeSpan * 1000) {
				pistart = epgData[channelNum].get(i).getStartDateTime();
				if (pistart + epgData[channelNum].get(i).getDuration() * 1000 >= startDateTime)
					break;
			}
			timeSpanEpg.add(epgData[channelNum].get(i));
		}
		return timeSpanEpg;
	}
	
	@SuppressWarnings("unchecked")
	private <T extends TvProgram> ItvList<T> getNextPage(int channelNum, Class<T> schedClass) throws EdgeCommException, InstantiationException {
		if (endOfEpgReached[channelNum])
			return new ItvList<T>();
		boolean loadedReverseEpg = false;
		// Reverse EPG is fetched once per channel, only while nothing is collected, so past
		// programs sit before forward pages in the list.
		if (epgData[channelNum].size() == 0 && !reverseEpgRequested[channelNum]) {
			final long timeBeforeTimeShift = System.currentTimeMillis();
			loadedReverseEpg = true;
			// Set before the request, so a failed reverse request is not repeated on the next
			// call.
			reverseEpgRequested[channelNum] = true;
			ItvList<T> timeShiftBrowse;
			if (VideoDetails.class.isAssignableFrom(schedClass)) {
				// browse for the schedule uris, then fetch the details as a bulk get
				JSONArray arrayResponse = ItvFusionApp.getInstance(ItvEdgeManager.class).getReverseEpg(getChannel(channelNum, channelLineup));
				String programUris[] = new String[arrayResponse.length()];
				for (int i = 0; i < programUris.length; i++) {
					try {
						programUris[i] = arrayResponse.getJSONObject(i).getString("uri");
					} catch (JSONException e) {
						ItvLog.e(TAG, e.toString());
					}
				}
				timeShiftBrowse = new ItvList<T>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getAsBulk(programUris, rootObject), schedClass);
			} else {
				timeShiftBrowse = new ItvList<T>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getReverseEpg(getChannel(channelNum, channelLineup)), schedClass);
			}
			setChannelForProgram(timeShiftBrowse, channelLineup[channelNum]);
			epgData[channelNum].addAll(timeShiftBrowse);
			ItvLog.d(TAG, "Reverse EPG request took " + (System.currentTimeMillis() - timeBeforeTimeShift) + " ms got " + timeShiftBrowse.size());
		}
		ItvList<T> nextPage;
		try {
			long startMillis = System.currentTimeMillis();
			if (VideoDetails.class.isAssignableFrom(schedClass)) {
				JSONArray nextEpgPage = ItvFusionApp.getInstance(ItvEdgeManager.class).getNextEpgPage(getChannel(channelNum, channelLineup));
				String programUris[] = new String[nextEpgPage.length()];
				for (int i = 0; i < programUris.length; i++) {
					try {
						programUris[i] = nextEpgPage.getJSONObject(i).getString("uri");
					} catch (JSONException e) {
						ItvLog.e(TAG, e.toString());
					}
				}
				nextPage = new ItvList<T>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getAsBulk(programUris, rootObject), schedClass);
			} else {
				nextPage = new ItvList<T>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getNextEpgPage(getChannel(channelNum, channelLineup)), schedClass);
			}
			long endMillis = System.currentTimeMillis();
			ItvLog.d(TAG, "EPG loading reuest for " + channelNum + " took " + (endMillis - startMillis) + " ms, received " + schedClass.getSimpleName());
			setChannelForProgram(nextPage, channelLineup[channelNum]);
		} catch (EdgeCommException e) {
			endOfEpgReached[channelNum] = true;
			throw e;
		}
		// A page shorter than REQUEST_PAGE_SIZE is taken as the last page.
		if (nextPage.size() < ItvEdgeManager.REQUEST_PAGE_SIZE)
			endOfEpgReached[channelNum] = true;
		if (nextPage.size() == 0) {
			nextPage = new ItvList<T>();
		} else {
			// Right after the reverse EPG, the first forward program may equal the last reverse
			// one; the reverse copy is dropped so the program appears only once.
			if (loadedReverseEpg && epgData[channelNum].size() > 0 && nextPage.get(0).equals(epgData[channelNum].get(epgData[channelNum].size() - 1)))
				epgData[channelNum].remove(epgData[channelNum].size() - 1);
			epgData[channelNum].addAll(nextPage);
			TvProgram lastPiInPage = nextPage.get(nextPage.size() - 1);
			// Example: a last start of 1000000 ms and a duration of 1800 s give 1000000+1800000 =
			// 2800000.
			epgLastDateTime[channelNum] = lastPiInPage.getStartDateTime() + lastPiInPage.getDuration() * 1000;
		}
		return nextPage;
	}
	
	/**
	 * Sets the known channel directly, with no lookup by id.
	 */
	private void setChannelForProgram(ItvList<? extends TvProgram> schedules, TvChannel channel) {
		for (TvProgram s : schedules)
			s.setChannel(channel);
	}
	
	/**
	 * Looks the channel up by id in the full lineup; the channel is set to null when no channel
	 * has that id.
	 */
	public void setChannelForProgram(TvProgram program) {
		program.setChannel(getChannelWithId(program.getChannelId()));
	}
	
	public void setChannelForProgram(ItvList<? extends TvProgram> schedules) {
		for (TvProgram s : schedules)
			setChannelForProgram(s);
	}
	
	public void setChannelForProgram(TvProgram[] schedules) {
		for (TvProgram s : schedules)
			setChannelForProgram(s);
	}
	
	/**
	 * Returns the non-adult lineup while the parental lock is on; null if ParentalControlManager
	 * cannot be obtained.
	 */
	public TvChannel[] getChannelLineup() {
		try {
			return ItvFusionApp.getInstance(ParentalControlManager.class).isLocked() ? getNonAdultChannels() : channelLineup;
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString() + " returning null channel lineup");
			return null;
		}
	}
	
	/**
	 * Same search as findChannelWithId but returns the channel; it casts each entry to
	 * ItvChannelObject.
	 */
	public TvChannel getChannelWithId(int channelId) {
		int channelNum = -1;
		for (int i = 0; i < channelLineup.length; i++) {
			if (((ItvChannelObject) channelLineup[i]).getChannelId() == channelId) {
				channelNum = i;
				break;
			}
		}
		if (channelNum == -1)
			return null;
		ItvLog.d(TAG, "Found channel index: " + channelNum);
		return channelLineup[channelNum];
	}
	
	public long getStartTime() {
		return getStartTime(DEFAULT_EPG_TIME_SLOT);
	}
	
	public long getStartTime(long timeSlot)  {
		// Subtracts the reverse EPG window from now, then rounds down to a multiple of timeSlot by
		// integer division. Example: 5400100 with slot 1800000 gives 3*1800000 = 5400000.
		return (System.currentTimeMillis() - SessionDataManager.getInstance().getReverseEpgMillis()) / timeSlot * timeSlot;
	}

	public ItvRootObject getRoot() {
		return rootObject;
	}

	/**
	 * Searches the displayed lineup, which may be filtered; internal code uses the private form
	 * with channelLineup. Entries are matched with equals, and -1 means not found.
	 */
	public int findChannel(TvChannel channel) {
		return findChannel(channel, getChannelLineup());
	}
	
	private int findChannel(TvChannel channel, TvChannel lineup[]) {
		int channelNum = -1;
		if (channel != null)
			for (int i = 0; i < lineup.length; i++)
				if (lineup[i].equals(channel)) {
					channelNum = i;
					break;
				}
		if (channelNum == -1)
			ItvLog.w(TAG, "channel not found!");
		return channelNum;
	}
		
	/**
	 * channelNum indexes getChannelLineup(). Walks forward to the first channel with a playback
	 * URL. Without roundRobin it returns null after the last index; with it, the walk goes from
	 * the end back to 0 and gives up on returning to channelNum.
	 */
	public TvChannel getNextPlayableChannel(int channelNum, boolean roundRobin) {
		int nextChannel = channelNum;
		TvChannel lineup[] = getChannelLineup();
		while (true) {
			if (nextChannel < lineup.length - 1) {
				nextChannel++;
			} else {
				if (roundRobin) {
					nextChannel = 0;
				} else {
					ItvLog.d(TAG, "Next playable channel not found, wrap is " + roundRobin);
					return null;
				}
			}
			if (nextChannel == channelNum) {
				ItvLog.d(TAG, "Next playable channel not found, wrap is " + roundRobin + ", got to " + channelNum + " again");
				return null;
			}
			ItvLog.d(TAG, lineup[nextChannel].getCallSign() + " <" + lineup[nextChannel].getPlaybackUrl() + ">");
			if (lineup[nextChannel].hasPlaybackUrl()) {
				ItvLog.d(TAG, "Next playable channel found: " + nextChannel);
				return lineup[nextChannel];
			}
		}
	}
	
	/**
	 * Mirror of getNextPlayableChannel, walking backwards and wrapping from 0 to the last index.
	 */
	public TvChannel getPrevPlayableChannel(int channelNum, boolean roundRobin) {
		int prevChannel = channelNum;
		TvChannel lineup[] = getChannelLineup();
		while (true) {
			if (prevChannel > 0) {
				prevChannel--;
			} else {
				if (roundRobin) {
					prevChannel = lineup.length - 1;
				} else {
					ItvLog.d(TAG, "Prev playable channel not found, wrap is " + roundRobin);
					return null;
				}
			}
			if (prevChannel == channelNum) {
				ItvLog.d(TAG, "Prev playable channel not found, wrap is " + roundRobin + ", got to " + channelNum + " again");
				return null;
			}
			ItvLog.d(TAG, lineup[prevChannel].getCallSign() + " <" + lineup[prevChannel].getPlaybackUrl() + ">");
			if (lineup[prevChannel].hasPlaybackUrl()) {
				ItvLog.d(TAG, "Previous playable channel found: " + prevChannel);
				return lineup[prevChannel];
			}
		}
	}
	
	/**
	 * Returns the start of the first collected program that begins after now, or -1 when none is
	 * collected.
	 */
	public long getNextProgramStartTime(TvChannel channel) {
		long currentTime = System.currentTimeMillis();
		int channelNum = findChannel(channel, channelLineup);
		if (epgData[channelNum].size() != 0) {
			for (int i = 0; i < epgData[channelNum].size(); i++) {
				if (epgData[channelNum].get(i).getStartDateTime() > currentTime)
					return epgData[channelNum].get(i).getStartDateTime();
			}
		}
		return -1L;
	}
	
	public long getLastProgramStartTime(int channelNum) {
		// -1 when nothing is collected for the channel.
		return epgData[channelNum].size() == 0 ? -1L : epgData[channelNum].get(epgData[channelNum].size() - 1).getStartDateTime();
	}

	public boolean isEndOfEpgReached(int channel) {
		return endOfEpgReached[channel];
	}
	
	/**
	 * Returns the live array, so a caller sees later updates; setChannelLineup replaces it.
	 */
	public boolean[] getEndOfEpgReachedData() {
		return endOfEpgReached;
	}
	
	@Override
	public void putThumbnail(CommonInfo itvObject, int width, int height, ImageView imageView) throws InstantiationException {
		putThumbnail(itvObject, itvObject.getDefaultImageUsage(), width, height, imageView);
	}
	
	public void putThumbnail(CommonInfo itvObject, ImageUsage usage, int width, int height, ImageView imageView) throws InstantiationException {
		ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().displayImage(itvObject, usage, width, height, imageView);
	}
	
	public void getBitmap(CommonInfo itvObject, int width, int height, Message msg) throws InstantiationException {
		getBitmap(itvObject, itvObject.getDefaultImageUsage(), width, height, msg);
	}
	
	public void getBitmap(CommonInfo itvObject, ImageUsage usage, int width, int height, Message msg) throws InstantiationException {
		ItvFusionApp.getInstance(ItvEdgeManager.class).getImageManager().displayImage(itvObject, usage, width, height, msg);
	}
	
	/**
	 * Returns null when the channel is unknown, or when the EPG has ended and nothing collected
	 * can cover now (empty, starts later, or ends earlier). Otherwise it returns the program whose
	 * [start, start+duration s) holds now. With no such program, more data may still come, so it
	 * throws.
	 */
	public TvProgram getCurrentScheduledProgram(TvChannel channel) throws EpgNotCollectedException {
		long currentTime = System.currentTimeMillis();
		int channelNum = findChannel(channel, channelLineup);
		if (channelNum == -1)
			return null;
		ItvList<TvProgram> collectedEpg = getChannelEpg(channelNum);
		boolean endOfEpgReached = isEndOfEpgReached(channelNum);
		int count = collectedEpg.size();
		if (endOfEpgReached && (count == 0 || collectedEpg.get(0).getStartDateTime() > currentTime || collectedEpg.get(count - 1).getStartDateTime() + collectedEpg.get(count - 1).getDuration() * 1000L < currentTime))
			return null;
		for (int i = 0; i < count; i++)
			if (collectedEpg.get(i).getStartDateTime() <= currentTime && collectedEpg.get(i).getStartDateTime() + collectedEpg.get(i).getDuration() * 1000L > currentTime)	
				return collectedEpg.get(i);
		throw new EpgNotCollectedException(channel);
	}
	
	public ItvTvAssetObject getCurrentProgram(TvChannel channel) throws EdgeCommException, InstantiationException {
		int channelNum = findChannel(channel, channelLineup);
		if (channelNum == -1)
			return null;
		// A 1-second window at now picks the running program from collected data; only when none
		// is found is the current schedule requested.
		ItvList<TvProgram> programList = getTimeSpan(channelNum, System.currentTimeMillis(), 1);
		TvProgram program = null;
		if (programList.size() != 0) {
			program = programList.get(0);
		} else {
			programList = new ItvList<TvProgram>().parseFromJSONArray(ItvFusionApp.getInstance(ItvEdgeManager.class).getCurrentEpgSchedule(channel), ItvProgramObject.class);
			setChannelForProgram(programList, channel);
			if (programList.size() != 0)
				program = programList.get(0); 
		}
		// A schedule that is not yet an asset is resolved through get, which uses the cache or
		// makes a detail request.
		return program == null ? null : (program instanceof ItvTvAssetObject ? (ItvTvAssetObject) program : (ItvTvAssetObject) get(program));
	}
	
	public ItvTvAssetObject getTvAssetObject(CommonInfo itvObject) throws EdgeCommException, InstantiationException {
		switch (itvObject.getType()) {
		case TV_SCHEDULE:
			return (ItvTvAssetObject) get(itvObject);
		case TV_CHANNEL:
			return getCurrentProgram((ItvChannelObject) itvObject);
		default:
			ItvLog.w(TAG, "Unexpected type: " + itvObject.getType().name());
			return null;
		}
	}

	/**
	 * Builds the object class named by the JSON "contentType"; any failure, such as a missing key
	 * or an unknown type, is logged and yields null.
	 */
	@Override
	public ItvCommonObject parse(JSONObject jsonObject) {
		try {
			ItvCommonObject object = ItvJSONParser.parse(ItvObjectType.valueOf(jsonObject.getString("contentType")).getDefaultClass(), jsonObject);
			if (object instanceof TvProgram)
				setChannelForProgram((TvProgram) object);
			return object;
		} catch (Exception e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * For each channel, it takes the first program starting after currentTimeMillis if it is
	 * earlier than the minimum found so far. Example: channels with next starts 10:30 and 10:15
	 * give 10:15; -1 when no program is upcoming.
	 */
	public long getNextEpgUpdateTime(long currentTimeMillis) {
		long min = Long.MAX_VALUE;
		for (int i = 0; i < epgData.length; i++) {
			ItvList<TvProgram> programs = epgData[i];
			for (TvProgram program : programs) {
				long startTimeMillis = program.getStartDateTime();
				if (startTimeMillis > currentTimeMillis && startTimeMillis < min) {
					min = startTimeMillis;
					break;
				}
			}
		}
		return min == Long.MAX_VALUE ? -1 : min;
	}
	
	/**
	 * Output row i is the clone of the stored list of lineup[i], found by position in the full
	 * lineup.
	 */
	public ItvList<TvProgram>[] getChachedEpg(TvChannel lineup[]) {
		ItvLog.d(TAG, "coping cache");
		ItvList<TvProgram> out[] = new ItvList[lineup.length];
		for (int i = 0; i < out.length; i++) {
			int channelNum = findChannel(lineup[i], channelLineup);
			out[i] = (ItvList<TvProgram>) epgData[channelNum].clone();
		}
		return out;
	}
	
	/**
	 * Reflection failures while parsing are logged and return null. Schedule details go to
	 * putProgramInCache under the parent schedule; channel details go to channelsCache under the
	 * parent's URI.
	 */
	protected ItvCommonObject getDetailedInfo(CommonInfo itvObjectParent) throws EdgeCommException, InstantiationException {
		ItvObjectType type = itvObjectParent.getType();
		ItvCommonObject details = null;
		try {
			switch (type) {
			case TV_SCHEDULE:
				details = ItvJSONParser.parse(ItvTvAssetObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(itvObjectParent));
				setChannelForProgram((TvProgram) details);
				putProgramInCache((TvProgram) itvObjectParent, (VideoDetails) details);
				break;
			case TV_CHANNEL:
				details = ItvJSONParser.parse(ItvChannelObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getDetails(itvObjectParent));
				channelsCache.put(itvObjectParent.getUri(), (TvChannel) details);
				break;
			default:
				break;
			}
		} catch (NoSuchMethodException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.w(TAG, e.toString());
		}
		return details;
	}
	
	/**
	 * Any failure gives an empty ItvTrailerObject rather than null; getTrailer returns null only
	 * for null details.
	 */
	private ItvTrailerObject getTrailerObject(ItvTvAssetObject details) throws InstantiationException {
		try {
			return ItvJSONParser.parse(ItvTrailerObject.class, ItvFusionApp.getInstance(ItvEdgeManager.class).getTrailer(details));
		} catch (EdgeCommException e) {
			ItvLog.w(TAG, e.toString());
		} catch (NoSuchMethodException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.w(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InvocationTargetException e) {
			ItvLog.w(TAG, e.toString());
		}
		return new ItvTrailerObject();
	}
	
	public ItvTrailerObject getTrailer(ItvTvAssetObject details) throws InstantiationException {
		return details != null ? getTrailerObject(details) : null;
	}
	
	@Override
	public CommonInfo get(CommonInfo itvObjectParent) throws EdgeCommException, InstantiationException {
		CommonInfo object = null;
		if (itvObjectParent.getUri() != null)
			object = getFromCache(itvObjectParent);
		if (object == null)
			object = getDetailedInfo(itvObjectParent);
		return object;
	}
	
	/**
	 * The schedule is first removed from all three maps, and only programs that have not started
	 * are stored again. Ended or running programs keep no entry, so get requests their details
	 * anew.
	 */
	private void putProgramInCache(TvProgram scheduledProgram, VideoDetails programAsset) {
		long currentTime = System.currentTimeMillis();
		pastSchedulesCache.remove(scheduledProgram);
		presentSchedulesCache.remove(scheduledProgram);
		futureSchedulesCache.remove(scheduledProgram);
		if (scheduledProgram.getEndDateTime() < currentTime) {
			return;
		} else if (scheduledProgram.getStartDateTime() < currentTime && scheduledProgram.getEndDateTime() >= currentTime) {
			return;
		} else if (scheduledProgram.getEndDateTime() >= currentTime && scheduledProgram.getStartDateTime() >= currentTime) {
			futureSchedulesCache.put(scheduledProgram, programAsset);
		}
	}
	
	/**
	 * Channels are looked up by URI; schedules by whether they ended, are running, or lie ahead at
	 * the current time; other types return null.
	 */
	private CommonInfo getFromCache(CommonInfo itvObjectParent) {
		if (itvObjectParent instanceof TvChannel)
			return channelsCache.get(itvObjectParent.getUri());
		TvProgram epgProgramInfo = null;
		if (itvObjectParent instanceof TvProgram) {
			epgProgramInfo = (TvProgram) itvObjectParent;
		} else {
			return null;
		}
		long currentTime = System.currentTimeMillis();
		return epgProgramInfo.getEndDateTime() < currentTime ? pastSchedulesCache.get(epgProgramInfo) : epgProgramInfo.getStartDateTime() < currentTime ? presentSchedulesCache.get(epgProgramInfo) : futureSchedulesCache.get(epgProgramInfo);
	}
	
	@Override
	public void cleanup() {
	}
}
