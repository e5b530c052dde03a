/*
 * Shows a phone live TV guide: an EpgView grid of channels over time, with a scrollable row of day
 * tabs above it. getContentView builds the grid and loads the channel lineup, and getTitleView
 * builds the day tabs through populateDays. Scrolling the grid highlights the matching day tab,
 * and tapping a tab moves the grid to that day. RefreshHandler re-runs itself about one second
 * after each minute boundary to update the grid's begin time, current playback and data, until
 * onFragmentHidden stops it. Grid callbacks fetch EPG pages and thumbnails, open programme
 * details, start channel playback and switch the channel filter.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.Fragment;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.ExtendedHorizontalScrollView;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LiveTvFragment extends ItvFragment<ItvRootObject> {
    private static final String TAG = LiveTvFragment.class.getSimpleName();

    private LinearLayout daysHolder;
    private FrameLayout tvContent;
    private EpgView epgView;
    /**
     * Number of day tabs and the span the grid may scroll over; fixed at construction.
     */
    private final int MAX_DISPLAYED_DAYS;
    private int currentStartChannel;
    /**
     * Start of the day last highlighted by setSelectedDay; saved by saveState through
     * getContentRoot.
     */
    private long currentStartTime;
    /**
     * A single handler per fragment, so the refresh chain started in getContentView and the
     * one-shot refreshes share one message queue.
     */
    private RefreshHandler refreshHandler = new RefreshHandler(this);

    /**
     * Horizontal scroll offset of the day tabs, kept current by the scroll listener and written by
     * saveState.
     */
    private int titleScrollPosition;

    /**
     * While true, taps on day tabs are ignored.
     */
    private boolean locked = false;

    public LiveTvFragment() {
        super();
        // Fourteen days plus the reverse EPG days when the session has them; for example 7 reverse
        // days give 21 tabs.
        MAX_DISPLAYED_DAYS = 14 + (SessionDataManager.getInstance().hasReverseEpg() ? SessionDataManager.getInstance().getReverseEpgDays() : 0);
        currentStartChannel = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.live_tv, container, false);
        try {
            int color = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            // -1 means branding has no background override, so the layout's own background stays.
            if (color != -1) {
                root.setBackgroundColor(color);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        root.findViewById(R.id.live_tv_size_controller).setOnClickListener(sizeChangeClickListener);
        presentView(root);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateChannelLineup();
        // Focus is requested in a posted runnable so it runs after the view is attached and laid
        // out.
        getView().findViewById(R.id.live_tv_size_controller).post(new Runnable() {

            @Override
            public void run() {
                // The fragment may have lost its view between posting and running, so both lookups
                // are checked again.
                if (getView() != null && getView().findViewById(R.id.live_tv_size_controller) != null) {
                    getView().findViewById(R.id.live_tv_size_controller).requestFocus();
                }
            }
        });
    }

    /**
     * Reloads channels for the grid's current filter, then jumps straight to the channel that
     * setChannelLineup reports as current. Does nothing before getContentView has created the
     * grid.
     */
    private void updateChannelLineup() {
        TvChannel currentChannel;
        TvChannel[] channels;
        try {
            if (epgView != null) {
                EpgView.ChannelFilter currentFilter = epgView.getChannelFilter();
                channels = null;
                switch (currentFilter) {
                    case ALL:
                        channels = ItvFusionApp.getInstance(EpgDataManager.class).getChannelLineup();
                        break;
                    case CATCHUP_ENABLED:
                        channels = ItvFusionApp.getInstance(EpgDataManager.class).getCutvChannels();
                        break;
                }
                currentChannel = this.epgView.setChannelLineup(channels, currentFilter);
                this.epgView.goToChannel(currentChannel, true);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle state) {
        // NOT USED
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.LIVE_TV;
    }

    @Override
    public void notifyLayoutChanged(boolean fullscreen) {
        super.notifyLayoutChanged(fullscreen);

        // Delayed by a second; handleMessage first clears every pending message, so this collapses
        // with an already queued minute refresh instead of adding a second chain.
        refreshHandler.sendEmptyMessageDelayed(0, DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public void notifyDataChanged(AbsDataManager manager, ItvCommonObject root) {
        super.notifyDataChanged(manager, root);
        ItvLog.d(TAG, manager.getClass().getSimpleName() + " received update");
        // Only EPG and recording updates affect what the grid draws; other managers are just
        // logged.
        if (manager.getClass() == EpgDataManager.class || manager.getClass() == RecordingsDataManager.class) {
            postRefresh();
        }

    }

    /**
     * Fills the tab row with one tab per day, starting reverse-EPG days before today, and stores
     * the row for setSelectedDay. The first jump to the current time is posted, so it runs after
     * layout and after the grid exists.
     */
    private void populateDays(final LinearLayout daysSelector, int days) throws java.lang.InstantiationException {
        daysHolder = daysSelector;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getActivity().getResources().getDimensionPixelSize(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
        // Floors the local time (UTC plus the zone offset) to a day boundary, then subtracts the
        // offset to reach local midnight. With an offset of +2h, 01:00 local floors to that local
        // day, not the UTC day before. The result is only used to highlight the starting tab.
        long today = ((System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / DateUtils.DAY_IN_MILLIS) * DateUtils.DAY_IN_MILLIS - TimeZone.getDefault().getOffset(System.currentTimeMillis());

        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        // Hour 24 makes the lenient calendar move to next midnight; minus one day gives today's
        // midnight, and the reverse days go further back. With 7 reverse days the first tab starts
        // at midnight seven days ago.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.add(Calendar.DATE, -1 - SessionDataManager.getInstance().getReverseEpgDays());

        BrandingDataManager bm = ItvFusionApp.getInstance(BrandingDataManager.class);
        int selectedColor = bm.getSelectedTabTextColor();
        int unselectedColor = bm.getNonselectedTabTextColor();

        for (int i = 0; i < days; i++) {
            TextView day = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, daysSelector, false);
            day.setLayoutParams(params);
            // The plain tag is the time a tap navigates to; the keyed tag always keeps the real
            // midnight for matching in setSelectedDay.
            day.setTag(cal.getTimeInMillis());
            day.setTag(R.id.epg_day_timestamp, cal.getTimeInMillis());

            // Labels depend on the tab index relative to today's index, the reverse-day count.
            // With 0 reverse days, tab 0 is Today, tab 1 Tomorrow and no tab is Yesterday.
            if (i == SessionDataManager.getInstance().getReverseEpgDays() - 1) {
                day.setText(R.string.yesterday);
            } else if (i == SessionDataManager.getInstance().getReverseEpgDays()) {
                day.setText(R.string.today);
                // Tapping Today passes -1 to goToTime, the same value the posted initial jump
                // uses, instead of today's midnight.
                day.setTag(-1l);
            } else if (i == SessionDataManager.getInstance().getReverseEpgDays() + 1) {
                day.setText(R.string.tomorrow);
            } else {
                day.setText(DateFormat.format("E M/d", cal));
            }
            day.setOnClickListener(dayClickListener);
            day.setBackgroundResource(R.drawable.day_selector_doublesided);

            // -1 means no branding color; a missing selected or unselected color falls back to the
            // one from the inflated tab's own color list.
            if (selectedColor != -1 || unselectedColor != -1) {
                ColorStateList normalColor = day.getTextColors();
                ColorStateList mixedColors = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                        new int[]{
                                selectedColor == -1 ? normalColor.getColorForState(new int[]{android.R.attr.state_selected}, -1) : selectedColor,
                                unselectedColor == -1 ? normalColor.getDefaultColor() : unselectedColor
                        });
                day.setTextColor(mixedColors);
            }
            daysSelector.addView(day);
            // roll changes only the day of the month, so the month and year are bumped by hand on
            // wrap. Jan 31 rolls to Jan 1, then the month roll gives Feb 1; Dec 31 goes to Dec 1,
            // then Jan 1, then the year roll gives January 1 of the next year.
            cal.roll(Calendar.DATE, true);

            if (cal.get(Calendar.DATE) == 1) {
                cal.roll(Calendar.MONTH, true);
                if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
                    cal.roll(Calendar.YEAR, true);
                }
            }

            // The tab row's parent must be an ExtendedHorizontalScrollView. Widths are not
            // measured yet here, so the posted call below sets the arrows again after layout.
            showArrows((ExtendedHorizontalScrollView) daysSelector.getParent());

        }

        daysSelector.post(new Runnable() {

            @Override
            public void run() {
                showArrows((ExtendedHorizontalScrollView) daysSelector.getParent());
                goToTime(-1, true);
            }
        });

        setSelectedDay(today);
    }

    private void showArrows(ExtendedHorizontalScrollView daysScroller) {
        // The left arrow shows once scrolled past the start; the right arrow shows while the
        // content width minus the viewport width is still ahead. Also reattaches both arrow
        // listeners each time.
        if (daysScroller.getScrollX() > 0) {
            ((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.VISIBLE);
        } else {
            ((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.INVISIBLE);
        }
        if (daysScroller.getScrollX() < daysScroller.getChildAt(0).getWidth() - daysScroller.getWidth()) {
            ((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.VISIBLE);
        } else {
            ((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.INVISIBLE);
        }

        ((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_right).setOnClickListener(rightArrowListener);
        ((View) daysScroller.getParent()).findViewById(R.id.live_tv_arrow_left).setOnClickListener(leftArrowListener);

    }

    /**
     * Returns an absolute scroll position, not a distance: the left edge of the tab cut by the
     * right border. With 100 px tabs, scrollX 250 and width 480, (730 / 100) * 100 gives 700, so
     * that tab moves to the left edge.
     */
    private int getScrollDistanceRight(ExtendedHorizontalScrollView scroller) {
        int currentPosition = scroller.getScrollX();
        int width = scroller.getWidth();

        return ((currentPosition + width) / getActivity().getResources().getDimensionPixelSize(R.dimen.day_width))
                * getActivity().getResources().getDimensionPixelSize(R.dimen.day_width);
    }

    /**
     * Returns an absolute position one screen of whole tabs back. With 100 px tabs, width 480 and
     * scrollX 700: 4 visible, ceil(7.0) = 7, so (7 - 4) * 100 = 300. Near the start the result can
     * be negative, such as -100 at scrollX 250.
     */
    private int getScrollDistanceLeft(ExtendedHorizontalScrollView scroller) {
        int currentPosition = scroller.getScrollX();
        int width = scroller.getWidth();
        int dayWidth = (int) getActivity().getResources().getDimension(R.dimen.day_width);
        int visibleDays = width / dayWidth;
        int currentlyVisibleView = (int) Math.ceil(currentPosition / (double) dayWidth);

        return (currentlyVisibleView - visibleDays) * dayWidth;
    }

    /**
     * Static handler that holds its fragment directly; every message, whatever its what value,
     * triggers a full grid refresh.
     */
    private static class RefreshHandler extends Handler {

        private LiveTvFragment mFragment;

        private RefreshHandler(LiveTvFragment fragment) {
            super();
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                ItvLog.d(TAG, "update received");
                // Clearing the queue first keeps at most one refresh pending, however many sources
                // send messages.
                stop();

                if (mFragment.epgView != null && mFragment.epgView.getVisibility() != View.VISIBLE) {
                    ItvLog.d(TAG, "epg view is invisible, skipping refresh");
                }
                // Milliseconds to the next whole minute plus one second. At 12:34:20.500, the next
                // minute is 12:35:00.000, so 39500 + 1000 = 40500 ms and the refresh runs at
                // 12:35:01.
                long next = (1000 * (1 + (System.currentTimeMillis() / 1000 / 60)) * 60) - System.currentTimeMillis() + 1000;
                if (mFragment.epgView != null && ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                    ItvLog.d(TAG, "Refreshing EPG");
                    // Uses the same 30-minute argument as getContentView so the refreshed begin
                    // time lines up with the initial one.
                    mFragment.epgView.updateBeginTime(ItvFusionApp.getInstance(EpgDataManager.class).getStartTime(30 * 60 * 1000));
                    mFragment.epgView.setCurrentPlayable(mFragment.getMainActivity().getCurrentPlayback(), false);
                    mFragment.epgView.setCurrentPlaybackDateTime(mFragment.getMainActivity().getCurrentPlaybackDateTime());
                    mFragment.epgView.requestDataUpdate();
                } else {
                    ItvLog.d(TAG, "missing refresh, view is null?");
                }

                ItvLog.d(TAG, "rescheduling refresh");
                // Only reached without an exception; after a failure the queue is empty, so
                // refreshing stops until another message is sent.
                sendEmptyMessageDelayed(0, next);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        public void stop() {
            ItvLog.d(TAG, "removing all updates");
            removeCallbacksAndMessages(null);
        }
    }

    private void goToTime(long time) {
        goToTime(time, false);
    }

    /**
     * instant jumps the grid at once; otherwise EpgView's animated goToTime is used.
     */
    private void goToTime(long time, boolean instant) {
        if (instant) {
            epgView.setTime(time);
        } else {
            epgView.goToTime(time);
        }
    }

    /**
     * Selects the single tab whose midnight is at most time and less than a day before it, and
     * clears all others; a time outside every tab leaves none selected. Needs daysHolder to hold
     * MAX_DISPLAYED_DAYS tabs, which populateDays creates.
     */
    private void setSelectedDay(long time) {
        for (int i = 0; i < MAX_DISPLAYED_DAYS; i++) {
            Long tag = (Long) daysHolder.getChildAt(i).getTag(R.id.epg_day_timestamp);
            if (tag <= time && tag + DateUtils.DAY_IN_MILLIS > time) {
                daysHolder.getChildAt(i).setSelected(true);
            } else {
                daysHolder.getChildAt(i).setSelected(false);
            }
        }
        currentStartTime = time;
    }

    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    @Override
    public void refresh() {
        // Sends a message without delay; handleMessage drops any queued minute refresh and
        // schedules the next one itself.
        refreshHandler.sendEmptyMessage(0);
    }

    public void resize(boolean shrinked) {
        epgView.forceRefresh(10);
    }

    protected float shrinkedChannelHeight = 0;

    /**
     * Marks the item as the grid's current playable, then updates its playback time; if that
     * lookup fails the earlier time stays.
     */
    public void playbackChanged(ItvCommonObject itvObject) {
        epgView.setCurrentPlayable(itvObject, true);
        try {
            epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
        } catch (FragmentDetachedException | java.lang.InstantiationException ex) {
            // no big deal
        }
    }

    @Override
    public void notifyShrinkStarted() {

    }

    private View.OnClickListener leftArrowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Assumes the scroller is the first child of the arrow's parent, the same view found
            // by id below.
            int scrollDistanceLeft = getScrollDistanceLeft((ExtendedHorizontalScrollView) ((ViewGroup) v.getParent()).getChildAt(0));
            ((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.live_tv_days_selector)).setSmoothScrollingEnabled(true);
            ((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.live_tv_days_selector)).smoothScrollTo(scrollDistanceLeft, 0);

        }
    };

    private View.OnClickListener rightArrowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int scrollDistanceRight = getScrollDistanceRight((ExtendedHorizontalScrollView) ((ViewGroup) v.getParent()).getChildAt(0));
            ((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.live_tv_days_selector)).setSmoothScrollingEnabled(true);
            ((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.live_tv_days_selector)).smoothScrollTo(scrollDistanceRight, 0);
        }
    };

    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!locked) {
                // The tag is a day's midnight, or -1 for the Today tab.
                goToTime((Long) v.getTag());
            }
        }
    };

    private EpgView.EpgListener epgListener = new EpgView.EpgListener() {
        @Override
        public void onScroll(int offset, long time) {
            // Keeps the highlighted day tab in step as the grid scrolls.
            setSelectedDay(time);
        }

        @Override
        public void onScrollStopped(Rect position, TvChannel[] channels, EpgView.EpgHandler handler) {
            try {
                EpgDataManager manager = ItvFusionApp.getInstance(EpgDataManager.class);
                // position.top is a seconds offset from the manager's start time. Each span is
                // widened by one so both edges of the rect count, for example left 5 and right 9
                // give 5.
                long startTime = manager.getStartTime() + position.top * DateUtils.SECOND_IN_MILLIS;
                EpgPage epgPage = manager.optEpgPage(position.left, position.width() + 1, startTime, position.height() + 1, epgView.getChannelLineup());
                // The page available at once is handed to the grid straight away with what -1; the
                // multithreaded request follows for the same area.
                handler.sendMessage(handler.obtainMessage(-1, new EpgView.EpgData(position, epgPage)));
                manager.getMultithreadedEpgPage(position.left, position.width() + 1, startTime, position.height() + 1, channels);
            } catch (java.lang.InstantiationException e) {
            }
        }

        @Override
        public void needChannelThumbnail(TvChannel channel, int width, int height, Message message) {
            // The instance check means getInstance here does not reach its exception path; without
            // a manager the request is dropped.
            if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
                try {
                    ItvFusionApp.getInstance(EpgDataManager.class).getBitmap(channel, width, height, message);
                } catch (java.lang.InstantiationException e) {
                    // should not ever reach this since we check if instatiated before
                }
            }
        }

        @Override
        public void onClick(CommonInfo item) {
            if (item != null) {

                try {
                    switch (item.getType()) {
                        case TV_SCHEDULE:
                            getMainActivity().presentNewFragment(ItvFragment.newInstance(DetailsFragment.class, item).setActionBarTitle(item.getTitle()));
                            break;
                        case TV_CHANNEL:
                            // For a local companion screen and a playable channel the layout
                            // switches to half screen before playback starts.
                            if (getMainActivity().getCompanionScreenType() == CompanionScreenType.LOCAL && item.isTechnicallyPlayable()) {
                                getMainActivity().setInstantHalfscreen();
                            }
                            startPlaybackOf((ItvCommonObject) item);
                            break;
                    }
                } catch (FragmentDetachedException e) {
                    ItvLog.e(TAG, e.getMessage());
                } catch (Fragment.InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }


        }

        @Override
        public void onLongClick(CommonInfo item, int x, int y) {
        }

        @Override
        public void onFilterClick(EpgView epg, EpgView.ChannelFilter currentFilter) {
            // Toggles between the full lineup and catch-up channels. Unlike updateChannelLineup,
            // the grid is not moved to a current channel here.
            try {
                switch (currentFilter) {
                    case ALL:
                        epg.setChannelLineup(ItvFusionApp.getInstance(EpgDataManager.class).getCutvChannels(), EpgView.ChannelFilter.CATCHUP_ENABLED);
                        break;
                    case CATCHUP_ENABLED:
                        epg.setChannelLineup(ItvFusionApp.getInstance(EpgDataManager.class).getChannelLineup(), EpgView.ChannelFilter.ALL);
                        break;
                }
            } catch (java.lang.InstantiationException e) {

            }
        }
    };

    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        EpgDataManager manager = ItvFusionApp.getInstance(EpgDataManager.class);

        tvContent = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.new_live_tv_content, parent, false);
        epgView = (EpgView) tvContent.findViewById(R.id.epg_view);
        epgView.setEpgListener(epgListener);
        // load the channel lineup for the initial filter
        EpgView.ChannelFilter filter = EpgView.ChannelFilter.ALL;
        TvChannel[] channels = null;
        switch (filter) {
            case ALL:
                channels = manager.getChannelLineup();
                break;
            case CATCHUP_ENABLED:
                channels = manager.getCutvChannels();
                break;
        }
        epgView.setChannelLineup(channels, filter);
        // 48 slots per day, two per hour: 21 days give 1008 slots, and 7 reverse days give 336
        // reverse slots.
        epgView.setMaxSlots(MAX_DISPLAYED_DAYS * 2 * 24);
        epgView.setReverseEpgSlots(SessionDataManager.getInstance().getReverseEpgDays() * 2 * 24);
        // Starts the refresh chain at one second past the next whole minute, the same formula as
        // in handleMessage.
        refreshHandler.sendEmptyMessageDelayed(0, (1000 * (1 + (System.currentTimeMillis() / 1000 / 60)) * 60) - System.currentTimeMillis() + 1000);
        epgView.setBeginTime(manager.getStartTime(30 * 60 * 1000));

        return tvContent;
    }

    @Override
    public View getTitleView(ViewGroup parent) throws java.lang.InstantiationException {
        // Starts the tab row scrolled so today's tab, at index reverse-days, is at the left edge;
        // with 7 reverse days and 100 px tabs that is 700 px.
        titleScrollPosition = SessionDataManager.getInstance().getReverseEpgDays() * (int) getActivity().getResources().getDimension(R.dimen.day_width);

        RelativeLayout tvTitle = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_title, parent, false);
        populateDays((LinearLayout) tvTitle.findViewById(R.id.live_tv_days_holder), MAX_DISPLAYED_DAYS);
        ((ExtendedHorizontalScrollView) tvTitle.findViewById(R.id.live_tv_days_selector)).setInitialScrollPosition(titleScrollPosition);
        ((ExtendedHorizontalScrollView) tvTitle.findViewById(R.id.live_tv_days_selector)).setScrollStateListener(new ExtendedHorizontalScrollView.IScrollStateListener() {
            // These callbacks hide or show the arrows when the scroller reaches or leaves either
            // end, and keep titleScrollPosition current for saveState.
            @Override
            public void onScrollMostRight(View scroller) {
                ItvLog.d(TAG, "Hiding right arrow");
                ((View) scroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollMostLeft(View scroller) {
                ItvLog.d(TAG, "Hiding left arrow");
                ((View) scroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrollFromMostLeft(View scroller) {
                ItvLog.d(TAG, "Showing left arrow");
                ((View) scroller.getParent()).findViewById(R.id.live_tv_arrow_left).setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollFromMostRight(View scroller) {
                ItvLog.d(TAG, "Showing right arrow");
                ((View) scroller.getParent()).findViewById(R.id.live_tv_arrow_right).setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollChanged(int position) {
                titleScrollPosition = position;

            }
        });
        return tvTitle;
    }

    public Long[] getContentRoot() {
        // Packs the start channel and the highlighted day's start time into one array for
        // saveState.
        return new Long[]{(long) currentStartChannel, currentStartTime};
    }

    public Integer getTitleRoot() {
        return titleScrollPosition;
    }

    @Override
    public Bundle saveState() {
        Bundle state = new Bundle();
        Long[] contentRoot = getContentRoot();
        state.putLongArray("CONTENT_STATE", new long[]{contentRoot[0], contentRoot[1]});
        state.putInt("SCROLL_POSITION", titleScrollPosition);
        // Needs the grid from getContentView; both its scroll positions and its filter name are
        // saved.
        state.putIntArray("EPG_POSITIONS", epgView.getScrollPositions());
        state.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());
        return state;
    }

    @Override
    public void notifyParentalLockChanged() {
        // Channels are reloaded before the base class is told of the lock change, and the current
        // playback is then reported again; a detached fragment skips that report.
        updateChannelLineup();
        super.notifyParentalLockChanged();
        try {
            notifyPlaybackChanged(getMainActivity().getCurrentPlayback());
        } catch (FragmentDetachedException e) {
            // no big deal here;
        }
    }

    @Override
    public void onFragmentShown() throws FragmentDetachedException {
        // Reloads the lineup each time the fragment is shown, before the base class handles it.
        updateChannelLineup();
        super.onFragmentShown();
    }

    @Override
    public void onFragmentHidden() {
        if (refreshHandler != null) {
            // Cancels every pending refresh, so the grid is not refreshed while hidden; the chain
            // restarts only when a new message is sent, for example through refresh or
            // notifyLayoutChanged.
            refreshHandler.stop();
        }
        super.onFragmentHidden();
    }
}
