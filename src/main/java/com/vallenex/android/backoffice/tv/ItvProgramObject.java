/*
 * Parses one schedule entry and answers time-based questions about it: whether it is running,
 * expired or open to catch-up, and which source to play it from. The channel and the recording
 * state are set after parsing; everything else is fixed at construction.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.SourcedItem;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import org.json.JSONObject;

/**
 * A program in a channel's schedule. Times are milliseconds since the epoch; the duration, in
 * seconds, is that of start to end.
 */
public class ItvProgramObject extends ItvPlayableObject implements TvProgram, SourcedItem {
	private final long endDateTime;
	private final int channelId;
	private final boolean catchupEnabled;
	private final long expiresDateTime;
	private final boolean restartEnabled;
	/**
	 * This is not parsed and stays null until setChannel is called.
	 */
	private TvChannel channel;
	private Task scheduled = Task.NONE;

	public ItvProgramObject(JSONObject json) {
		super(json);
		endDateTime = json.optLong("endDateTime");
		// startDateTime is set by the parent constructor, so this must come after super. For
		// example, start 1,000,000 and end 4,600,000 give 3600 seconds.
		duration = (int) ((endDateTime - startDateTime) / 1000);
		channelId = json.optInt("channelId");
		catchupEnabled = json.optBoolean("catchupEnabled");
		expiresDateTime = json.optLong("expiresDateTime");
		restartEnabled = json.optBoolean("restartEnabled");
	}

	@Override
	public long getEndDateTime() {
		return endDateTime;
	}

	@Override
	public TvChannel getChannel() {
		return channel;
	}

	@Override
	public void setChannel(TvChannel channel) {
		this.channel = channel;
	}

	@Override
	public int getChannelId() {
		return channelId;
	}

	/**
	 * Whether the program can be watched as catch-up at the given time: catch-up is allowed for it
	 * and has not expired.
	 */
	@Override
	public boolean isCatchupEnabled(long currentTime) {
		return catchupEnabled && !isExpired(currentTime);
	}

	public boolean isCatchupEnabled() {
		// Uses the wall clock, so the answer changes as time passes.
		return isCatchupEnabled(System.currentTimeMillis());
	}

	/**
	 * An expiry time of 0 means the program never expires.
	 */
	@Override
	public boolean isExpired(long currentTime) {
		// For example, expiry 5000 is not expired at 4999 and is expired from 5000 on.
		return expiresDateTime > 0 && currentTime >= expiresDateTime;
	}

	@Override
	public long getExpiresDateTime() {
		return expiresDateTime;
	}

	@Override
	public boolean isRestartEnabled() {
		return restartEnabled;
	}

	@Override
	public boolean isCurrentlyRunning() {
		long now = System.currentTimeMillis();
		// Running means from the start up to, but not including, the end.
		return startDateTime <= now && now < endDateTime;
	}

	/**
	 * Task.NONE, never null, when not scheduled.
	 */
	@Override
	public Task isScheduled() {
		return scheduled;
	}

	/**
	 * Task.NONE or null clears the schedule.
	 */
	@Override
	public void scheduleForRecording(Task scheduledTask) {
		scheduled = scheduledTask != null ? scheduledTask : Task.NONE;
	}

	/**
	 * Catch-up once the program has ended and catch-up is allowed, live TV otherwise.
	 */
	@Override
	public MultipleAvailableSources.Source getSource() {
		long now = System.currentTimeMillis();
		// Both checks use one reading of the clock. A program that has ended, allows catch-up and
		// has expiry 0 gives CATCHUP_TV; a program that is still running, or whose catch-up has
		// expired, gives LIVE_TV.
		return now >= endDateTime && isCatchupEnabled(now) ? MultipleAvailableSources.Source.CATCHUP_TV : MultipleAvailableSources.Source.LIVE_TV;
	}
}
