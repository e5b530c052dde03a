/*
 * Shows the live TV guide on tablets: a scrollable strip of day tabs in the title area and an
 * EpgView grid in the content area, kept in step in both directions. Tapping a tab or an arrow
 * moves the strip or the grid, and scrolling the grid highlights the tab whose day holds the first
 * visible time. Guide data reaches the grid through the listener's onScrollStopped, which asks
 * EpgDataManager for the visible slot range and passes the result to the view's handler. A
 * RefreshHandler re-reads the begin time and the current playback once a minute while the fragment
 * is resumed. restoreState must run before getContentView for the saved filter and grid positions
 * to be applied, and setSelectedDay needs the tabs that getTitleView builds.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.tablets.views.ExtendedHorizontalScrollView;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LiveTvFragment extends ItvFragment {

	private static final String TAG = LiveTvFragment.class.getSimpleName();
	/**
	 * Days of past guide shown before today, read once when the fragment is constructed; 0 when
	 * the session has no reverse guide.
	 */
	private final int REVERSE_DAYS = SessionDataManager.getInstance()
			.hasReverseEpg() ? SessionDataManager.getInstance()
			.getReverseEpgDays() : 0;
	/**
	 * Total day tabs and grid days: the past days plus two weeks, e.g. 7 past days gives 21 tabs
	 * with today at index 7.
	 */
	private final int MAX_DISPLAYED_DAYS = REVERSE_DAYS + 14;
	protected float shrinkedChannelHeight = 0;
	private EpgView epgView;
	private int titleScrollPosition;
	private LinearLayout daysHolder;
	private RefreshHandler refreshHandler = new RefreshHandler(this);

	// Listeners -------------------------------------------------
	private View.OnClickListener leftArrowListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Assumes the days selector is the first child of the arrow's parent, since the
			// distance is measured on getChildAt(0) while the scroll is applied to the view found
			// by id.
			int distance = getScrollDistanceLeft((ExtendedHorizontalScrollView) ((ViewGroup) view
					.getParent()).getChildAt(0));
			((ExtendedHorizontalScrollView) ((View) view.getParent())
					.findViewById(R.id.live_tv_days_selector))
					.setSmoothScrollingEnabled(true);
			((ExtendedHorizontalScrollView) ((View) view.getParent())
					.findViewById(R.id.live_tv_days_selector)).smoothScrollTo(
					distance, 0);
		}
	};
	private View.OnClickListener rightArrowListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int distance = getScrollDistanceRight((ExtendedHorizontalScrollView) ((ViewGroup) view
					.getParent()).getChildAt(0));
			((ExtendedHorizontalScrollView) ((View) view.getParent())
					.findViewById(R.id.live_tv_days_selector))
					.setSmoothScrollingEnabled(true);
			((ExtendedHorizontalScrollView) ((View) view.getParent())
					.findViewById(R.id.live_tv_days_selector)).smoothScrollTo(
					distance, 0);
		}
	};
	private View.OnClickListener dayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The tag is the day's midnight timestamp, except on the today tab, where it is -1,
			// the same value used for the first positioning in populateDays.
			goToTime((Long) view.getTag());
		}
	};
	private EpgView.EpgListener epgListener = new EpgView.EpgListener() {

		@Override
		public void onScroll(int firstVisibleChannel, long firstVisibleTime) {
			setSelectedDay(firstVisibleTime);
		}

		@Override
		public void onScrollStopped(Rect slots, TvChannel[] channels,
				EpgView.EpgHandler handler) {
			try {
				EpgDataManager epg = ItvFusionApp
						.getInstance(EpgDataManager.class);
				// slots.top is an offset in seconds from the guide start, so it is scaled to
				// milliseconds before being added.
				long startTime = epg.getStartTime() + (long) slots.top * 1000;
				// Rect width and height exclude the far edge, so one is added to get inclusive
				// counts of channels and slots. The result of optEpgPage goes to the handler at
				// once, and then the same range is requested again through
				// getMultithreadedEpgPage.
				EpgPage epgPage = epg.optEpgPage(slots.left, slots.width() + 1,
						startTime, slots.height() + 1,
						epgView.getChannelLineup());
				handler.sendMessage(handler.obtainMessage(-1, new EpgView.EpgData(
						slots, epgPage)));
				epg.getMultithreadedEpgPage(slots.left, slots.width() + 1,
						startTime, slots.height() + 1, channels);
				epgView.setCurrentPlaybackDateTime(getMainActivity()
						.getCurrentPlaybackDateTime());
			} catch (java.lang.InstantiationException ie) {
			} catch (FragmentDetachedException e) {
			}
		}

		@Override
		public void needChannelThumbnail(TvChannel channel, int width,
				int height, Message callback) {
			try {
				// Skips the request when the EPG manager has not been created yet, so the callback
				// message is never sent in that case.
				if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
					ItvFusionApp.getInstance(EpgDataManager.class).getBitmap(
							channel, width, height, callback);
				}
			} catch (java.lang.InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
		}

		@Override
		public void onLongClick(CommonInfo itvObject, int x, int y) {

		}

		@Override
		public void onClick(CommonInfo itvObject) {
			// A null object is ignored; schedules open their details, channels start playing, and
			// any other type does nothing.
			if (itvObject != null) {
				switch (itvObject.getType()) {
				case TV_SCHEDULE:
					try {
						previewDetails(itvObject);
					} catch (FragmentDetachedException e) {
						ItvLog.e(TAG, e.getMessage());
					}
					break;
				case TV_CHANNEL:
					ItvLog.d(TAG, "channel clicked, content is encrypted "
							+ ((Playable) itvObject).isEncrypted());
					try {
						startPlaybackOf(itvObject);
					} catch (FragmentDetachedException e) {
						ItvLog.e(TAG, e.getMessage());
					}
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onFilterClick(EpgView epgView, EpgView.ChannelFilter currentFilter) {
			try {
				// Toggles between the two filters: the full lineup switches to catch-up channels,
				// and the catch-up list switches back to the full lineup.
				switch (currentFilter) {
				case ALL:
					epgView.setChannelLineup(ItvFusionApp
							.getInstance(EpgDataManager.class).getCutvChannels(),
							EpgView.ChannelFilter.CATCHUP_ENABLED);
					break;
				case CATCHUP_ENABLED:
					epgView.setChannelLineup(ItvFusionApp
							.getInstance(EpgDataManager.class)
							.getChannelLineup(), EpgView.ChannelFilter.ALL);
					break;
				default:
					break;
				}
			} catch (java.lang.InstantiationException ie) {
			}
		}
	};
	private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				switchSize();
			} catch (FragmentDetachedException e) {
				ItvLog.e(TAG, e.getMessage());
			}
		}
	};
	private Bundle savedState = new Bundle();

	// -----------------------------------------------------------

	private void populateDays(LinearLayout holder, int days)
			throws java.lang.InstantiationException {
		// Kept so setSelectedDay can find the tabs later; each tab carries its day's start in
		// R.id.epg_day_timestamp.
		this.daysHolder = holder;
		ItvLog.i(TAG, "" + holder.getWidth());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				(int) getActivity().getResources().getDimension(
						R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
		// Start of the current local day: local time cut to the day, shifted back by the zone
		// offset, used only to highlight the starting tab. In UTC+2 at 01:00 local (23:00 UTC the
		// day before), it is 22:00 UTC the day before, which is local midnight.
		long millis = ((System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / DateUtils.DAY_IN_MILLIS)
				* DateUtils.DAY_IN_MILLIS
				- TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// Hour 24 rolls the lenient calendar to the next midnight, and stepping back one day plus
		// the past days lands on the first tab's midnight, e.g. today minus 7 days when
		// REVERSE_DAYS is 7.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 24);
		calendar.add(Calendar.DATE, -1 - REVERSE_DAYS);

		BrandingDataManager branding = ItvFusionApp
				.getInstance(BrandingDataManager.class);
		int selectedDayColor = branding.getSelectedTabTextColor();
		int unselectedDayColor = branding.getNonselectedTabTextColor();

		for (int i = 0; i < days; i++) {
			TextView view = (TextView) LayoutInflater.from(getActivity())
					.inflate(R.layout.epg_day, holder, false);
			view.setLayoutParams(params);
			// The today tab overrides the plain tag with -1 below, which is why the real timestamp
			// is also stored under its own key for setSelectedDay.
			view.setTag(calendar.getTimeInMillis());
			view.setTag(R.id.epg_day_timestamp, calendar.getTimeInMillis());
			// With no past days the yesterday index is -1 and never matches, so the strip starts
			// at today.
			if (i == REVERSE_DAYS - 1)
				view.setText(R.string.yesterday);
			else if (i == REVERSE_DAYS) {
				view.setText(R.string.today);
				view.setTag((long) -1);
			} else if (i == REVERSE_DAYS + 1)
				view.setText(R.string.tomorrow);
			else
				view.setText(DateFormat.format("E M/d", calendar));
			view.setOnClickListener(dayClickListener);
			// A value of -1 means the branding sets no color. If either color is set, a new list
			// is built and the missing one is filled from the tab's own colors; as the variables
			// are overwritten, that fallback is resolved on the first tab and reused for the rest.
			if (selectedDayColor != -1 || unselectedDayColor != -1) {
				ColorStateList colors = view.getTextColors();
				// The selected state comes first because a ColorStateList uses the first matching
				// entry and the empty entry matches every state.
				int[][] states = new int[][] { new int[] { android.R.attr.state_selected }, // selected
				new int[] {} // default
				};
				if (selectedDayColor == -1)
					selectedDayColor = colors.getColorForState(
							new int[] { android.R.attr.state_selected }, -1);
				if (unselectedDayColor == -1)
					unselectedDayColor = colors.getDefaultColor();
				int[] newColors = new int[] { selectedDayColor,
						unselectedDayColor };
				ColorStateList csl = new ColorStateList(states, newColors);
				view.setTextColor(csl);
			}
			holder.addView(view);
			// Rolling DATE alone wraps within the month, so reaching day 1 also rolls the month,
			// and reaching January also rolls the year: Jan 31 becomes Jan 1 and then Feb 1, and
			// Dec 31 becomes Dec 1, then Jan 1, then Jan 1 of the next year.
			calendar.roll(Calendar.DATE, true);
			if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
				calendar.roll(Calendar.MONTH, true);
				if (calendar.get(Calendar.MONTH) == Calendar.JANUARY)
					calendar.roll(Calendar.YEAR, true);
			}
			showArrows((ExtendedHorizontalScrollView) holder.getParent());
		}

		// Posted to run after the current pass, once the new tabs have had a chance to be
		// measured, so the arrow check uses real widths; the grid then jumps instantly with -1,
		// the same value the today tab carries.
		holder.post(new Runnable() {

			@Override
			public void run() {
				showArrows((ExtendedHorizontalScrollView) holder.getParent());
				goToTime(-1, true);
			}
		});
		setSelectedDay(millis);
	}

	private void showArrows(ExtendedHorizontalScrollView scrollView) {
		if (scrollView.getScrollX() > 0)
			((View) scrollView.getParent()).findViewById(
					R.id.live_tv_arrow_left).setVisibility(View.VISIBLE);
		else
			((View) scrollView.getParent()).findViewById(
					R.id.live_tv_arrow_left).setVisibility(View.INVISIBLE);

		// The right arrow shows while the strip can still scroll, that is while the offset is
		// below content width minus viewport width. Listeners are rebound on every call.
		if (scrollView.getScrollX() < (scrollView.getChildAt(0).getWidth() - scrollView
				.getWidth()))
			((View) scrollView.getParent()).findViewById(
					R.id.live_tv_arrow_right).setVisibility(View.VISIBLE);
		else
			((View) scrollView.getParent()).findViewById(
					R.id.live_tv_arrow_right).setVisibility(View.INVISIBLE);

		((View) scrollView.getParent()).findViewById(R.id.live_tv_arrow_right)
				.setOnClickListener(rightArrowListener);
		((View) scrollView.getParent()).findViewById(R.id.live_tv_arrow_left)
				.setOnClickListener(leftArrowListener);
	}

	// Private Methods
	private int getScrollDistanceRight(ExtendedHorizontalScrollView scrollView) {
		// The division and multiplication are in float and cancel apart from rounding, so the
		// result is the viewport's right edge: offset 200, width 600 and day width 100 give 800,
		// one viewport further on.
		return (int) ((scrollView.getScrollX() + scrollView.getWidth())
				/ getActivity().getResources().getDimension(
						R.dimen.day_width) * getActivity().getResources()
				.getDimension(R.dimen.day_width));
	}

	private int getScrollDistanceLeft(ExtendedHorizontalScrollView scrollView) {
		int currentPostion = scrollView.getScrollX();
		int scrollViewWidth = scrollView.getWidth();
		int dayWidth = (int) getActivity().getResources().getDimension(
				R.dimen.day_width);
		// Steps back one viewport of whole days from the first partly visible tab: offset 850,
		// width 600 and day width 100 give 6 days, tab 9, and a target of 300. Near the start the
		// result can be negative, e.g. offset 150 gives -400.
		int viewPortDays = scrollViewWidth / dayWidth;
		int currentlyVisibleView = (int) Math
				.ceil((double) currentPostion / dayWidth);
		return (currentlyVisibleView - viewPortDays) * dayWidth;
	}

	private void goToTime(long time) {
		goToTime(time, false);
	}

	private void goToTime(long time, boolean instant) {
		// Instant jumps use setTime; tab clicks go through goToTime, which the grid may animate.
		if (instant)
			epgView.setTime(time);
		else
			epgView.goToTime(time);
	}

	private void setSelectedDay(long time) {
		// Selects each tab whose day holds the time, a half-open range from midnight up to the
		// next midnight, and clears the rest; it reads exactly MAX_DISPLAYED_DAYS children, so the
		// strip must already be filled.
		for (int i = 0; i < MAX_DISPLAYED_DAYS; i++) {
			Long timestamp = (Long) daysHolder.getChildAt(i).getTag(
					R.id.epg_day_timestamp);
			if (timestamp <= time
					&& timestamp + DateUtils.DAY_IN_MILLIS > time)
				daysHolder.getChildAt(i).setSelected(true);
			else
				daysHolder.getChildAt(i).setSelected(false);
		}
	}

	@Override
	public void refresh() {
		// Routed through the handler so the update runs on its thread and restarts the per-minute
		// chain.
		refreshHandler.sendEmptyMessage(0);
	}

	public void resize(boolean smaller) {
		epgView.forceRefresh(10L);
	}

	public void playbackChanged(CommonInfo itvObject) {
		if (epgView != null) {
			// Marked as playable only when there is an object and it is not restricted.
			epgView.setCurrentPlayable(itvObject,
					(itvObject != null && !itvObject.isRestricted()));
			if (itvObject != null) {
				try {
					// For channels and schedules the grid also jumps to the playback moment.
					if (itvObject.getType() == ItvObjectType.TV_CHANNEL
							|| itvObject.getType() == ItvObjectType.TV_SCHEDULE) {
						long time = getMainActivity()
								.getCurrentPlaybackDateTime();
						epgView.setCurrentPlaybackDateTime(time);
						epgView.goToTime(time, true);
					}
				} catch (FragmentDetachedException e) {

				}
			}

		}
	}

	public void notifyShringStarted() {
	}

	// Overriden methods
	@Override
	public View getContentView(ViewGroup container)
			throws java.lang.InstantiationException {

		EpgDataManager epg = ItvFusionApp.getInstance(EpgDataManager.class);
		FrameLayout content = (FrameLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.new_live_tv_content, container, false);

		epgView = (EpgView) content.findViewById(R.id.epg_view);
		epgView.setEpgListener(epgListener);
		TvChannel[] channels = null;
		EpgView.ChannelFilter filter = EpgView.ChannelFilter.ALL;
		try {
			// A missing key makes valueOf fail, and the catch keeps the ALL default.
			filter = EpgView.ChannelFilter.valueOf(getSavedState().getString(
					"CHANNEL_FILTER"));
		} catch (Exception e) {

		}
		switch (filter) {
		case ALL:
			channels = epg.getChannelLineup();
			break;
		case CATCHUP_ENABLED:
			channels = epg.getCutvChannels();
			break;
		default:
			break;
		}
		epgView.setChannelLineup(channels, filter);
		// 48 half-hour slots per day
		epgView.setMaxSlots(MAX_DISPLAYED_DAYS * 48);
		epgView.setReverseEpgSlots(REVERSE_DAYS * 48);

		int[] epgPositions = getSavedState().getIntArray("EPG_POSITIONS");
		// Without saved positions -1 is passed for both axes.
		if (epgPositions == null)
			epgPositions = new int[] { -1, -1 };
		epgView.setScrollPositions(epgPositions);

		// first refresh one second after the next full minute
		refreshHandler.sendEmptyMessageDelayed(0,
				(System.currentTimeMillis() / 1000 / 60 + 1) * 1000 * 60
						- System.currentTimeMillis() + 1000);
		// 1800000 ms is thirty minutes, the same value the refresh handler passes.
		epgView.setBeginTime(epg
				.getStartTime(1800000L));
		try {
			epgView.setCurrentPlayable(getMainActivity().getCurrentPlayback(),
					false);
			epgView.setCurrentPlaybackDateTime(getMainActivity()
					.getCurrentPlaybackDateTime());
		} catch (FragmentDetachedException e) {

		}

		// This immediate refresh makes the handler drop the delayed message above, because it
		// removes every pending message with code 0 before rescheduling.
		refreshHandler.sendEmptyMessage(0);
		return content;
	}

	@Override
	public View getTitleView(ViewGroup titleRoot)
			throws java.lang.InstantiationException {
		// Starts the strip scrolled past the past days by whole tab widths, so today is the
		// leftmost visible tab.
		titleScrollPosition = REVERSE_DAYS * (int) getActivity().getResources().getDimension(R.dimen.day_width);
		RelativeLayout title = (RelativeLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.live_tv_title, titleRoot,
				false);
		populateDays(
				(LinearLayout) title.findViewById(R.id.live_tv_days_holder),
				MAX_DISPLAYED_DAYS);
		((ExtendedHorizontalScrollView) title.findViewById(R.id.live_tv_days_selector)).setInitialScrollPosition(titleScrollPosition);
		((ExtendedHorizontalScrollView) title.findViewById(R.id.live_tv_days_selector)).setScrollStateListener(new ExtendedHorizontalScrollView.IScrollStateListener() {
			
			@Override
			public void onScrollMostRight(View scrollView) {
				ItvLog.d(TAG, "Hiding right arrow");
				((View) scrollView.getParent()).findViewById(
						R.id.live_tv_arrow_right).setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onScrollMostLeft(View scrollView) {
				ItvLog.d(TAG, "Hiding left arrow");
				((View) scrollView.getParent()).findViewById(
						R.id.live_tv_arrow_left).setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onScrollFromMostLeft(View scrollView) {
				ItvLog.d(TAG, "Showing left arrow");
				((View) scrollView.getParent()).findViewById(
						R.id.live_tv_arrow_left).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onScrollFromMostRight(View scrollView) {
				ItvLog.d(TAG, "Showing right arrow");
				((View) scrollView.getParent()).findViewById(
						R.id.live_tv_arrow_right).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onScrollChanged(int currentScrollX) {
				// Tracks the strip's offset so saveState and getTitleRoot report where the user
				// left it.
				titleScrollPosition = currentScrollX;
			}
		});
		return title;
	}

	public Integer getTitleRoot() {
		return titleScrollPosition;
	}

	@Override
	public Bundle saveState() {
		Bundle state = new Bundle();
		
		// The content state is always saved as two zeros.
		Long[] contentRoot = { 0L, 0L };
		state.putLongArray("CONTENT_STATE", 
				new long[]{contentRoot[0], contentRoot[1]});
		state.putInt("SCROLL_POSITION", titleScrollPosition);
		// Uses the same keys that getContentView reads back through restoreState; epgView must
		// exist by this point.
		state.putIntArray("EPG_POSITIONS", epgView.getScrollPositions());
		state.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());
		return state;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ItvLog.d(TAG, "getView()");
		RelativeLayout tvFragment = (RelativeLayout) inflater.inflate(
				R.layout.live_tv, container, false);
		try {
			int color = ItvFusionApp.getInstance(BrandingDataManager.class)
					.getBackground();
			// -1 means the branding sets no background, so the layout's own background stays.
			if (color != -1)
				tvFragment.setBackgroundColor(color);
		} catch (java.lang.InstantiationException ie) {
			ItvLog.w(TAG, ie.toString());
		}
		tvFragment.findViewById(R.id.live_tv_size_controller)
				.setOnClickListener(sizeChangeClickListener);
		try {
			// The size button's icon follows the current fullscreen state.
			if (isFullscreen())
				((ImageView) tvFragment
						.findViewById(R.id.live_tv_size_controller))
						.setImageResource(R.drawable.btn_fullscreen_dn);
			else
				((ImageView) tvFragment
						.findViewById(R.id.live_tv_size_controller))
						.setImageResource(R.drawable.btn_fullscreen_up);
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.toString());
		}
		presentView(tvFragment);
		return tvFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the refresh chain at once when the fragment becomes visible again.
		if (refreshHandler != null)
			refreshHandler.sendEmptyMessage(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears every pending message, which stops the per-minute chain until onResume.
		if (refreshHandler != null)
			refreshHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.LIVE_TV;
	}

	@Override
	public void notifyPlaybackChanged(CommonInfo itvObject) {
		playbackChanged(itvObject);
	}

	@Override
	public void notifyLayoutChanged(boolean isFullscreen) {
		super.notifyLayoutChanged(isFullscreen);
		// Runs after the base class has handled the change and asks the grid to redraw.
		resize(isFullscreen);

	}

	@Override
	public void notifyDataChanged(AbsDataManager source,
			ItvCommonObject updatedObjectRoot) {
		super.notifyDataChanged(source, updatedObjectRoot);
		ItvLog.d(TAG, source.getClass().getSimpleName() + " update received");
		// Exact class comparison, so only these two managers trigger a redraw and subclasses of
		// them do not.
		if (source.getClass() == EpgDataManager.class
				|| source.getClass() == RecordingsDataManager.class)
			postRefresh();
	}
	
	// Used to update the channels according parental lock settings.
	@Override
	public void notifyParentalLockChanged() {
		try {
		// Reloads the lineup for the active filter so the grid reflects the new lock settings,
		// then re-sends the current playback so its marker and position are refreshed too.
		EpgView.ChannelFilter currentFilter = epgView.getChannelFilter();
		TvChannel[] lineup = null;
			switch (currentFilter) {
			case ALL:
				lineup = ItvFusionApp.getInstance(EpgDataManager.class).getChannelLineup();
				break;
			case CATCHUP_ENABLED:
				lineup = ItvFusionApp.getInstance(EpgDataManager.class).getCutvChannels();
				break;
			default:
				break;
			}
			epgView.setChannelLineup(lineup, currentFilter);
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		super.notifyParentalLockChanged();
		try {
			notifyPlaybackChanged(getMainActivity().getCurrentPlayback()); 
		} catch (FragmentDetachedException e) {
			
		}
	}

	@Override
	public Bundle saveSettings() {
		return null;
	}

	@Override
	public void restoreState(Bundle wholeState) {
		// Only stored here; getContentView reads it when it builds the grid.
		savedState = wholeState;
	}
	
	private Bundle getSavedState() {
		// An empty Bundle until restoreState replaces it, so lookups on it then return null.
		return savedState;
	}

	// Handlers
	private static class RefreshHandler extends Handler {

		/**
		 * A plain reference to the fragment, set once in the constructor and never cleared.
		 */
		private LiveTvFragment mFragment;

		private RefreshHandler(LiveTvFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			ItvLog.d(TAG, "update message received");
			// Drops any queued refreshes so that a burst of requests becomes one update followed
			// by one rescheduled message.
			removeMessages(0);
			try {
				// Does nothing while the grid has not been built or the EPG manager is not yet
				// created, but the next tick is still scheduled below.
				if (mFragment != null && mFragment.epgView != null
						&& ItvFusionApp.isInstantiated(EpgDataManager.class)) {
					mFragment.epgView.updateBeginTime(ItvFusionApp
							.getInstance(EpgDataManager.class)
							.getStartTime(
									1800000L));
					mFragment.epgView.setCurrentPlayable(mFragment
							.getMainActivity().getCurrentPlayback(), false);
					mFragment.epgView.setCurrentPlaybackDateTime(mFragment
							.getMainActivity().getCurrentPlaybackDateTime());
					// The grid is told its begin time, the current playback and its position, and
					// then asked to fetch data again.
					mFragment.epgView.requestDataUpdate();
				}
			} catch (java.lang.InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			} catch (FragmentDetachedException fde) {
				ItvLog.w(TAG, fde.toString());
			}
			// next refresh at the start of the next minute
			sendEmptyMessageDelayed(
					0,
					(System.currentTimeMillis() / 1000 / 60 + 1) * 1000 * 60
							- System.currentTimeMillis());

		}
	}

}
