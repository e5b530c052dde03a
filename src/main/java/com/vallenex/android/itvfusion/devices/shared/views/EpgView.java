/*
 * Draws a scrollable programme guide with a header row of time-slot labels, a left column of
 * channels, and a grid of programme blocks placed by their start and end times relative to
 * startMillis. Scroll state lives in currentX (pixels from startMillis) and currentY (pixels from
 * the top of the first channel row). Touch gestures and the goTo methods drive a Scroller, and a
 * ValueAnimator applies its position frame by frame. When a scroll settles, the listener gets the
 * visible channel and second range plus the EpgHandler, and answers by posting EpgData or channel
 * logo Bitmaps back through that handler; data is kept only if it was requested for the range
 * still on screen. setChannelLineup must run before layout and drawing, and setMaxSlots before
 * setBeginTime, because onLayout, onDraw and getVisibleRect read mChannels and setBeginTime fills
 * timeLables.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * All grid drawing happens in onDraw on the canvas with clip rectangles. The screen x of a time is
 * its seconds since startMillis times mSecondWidth, minus currentX, plus mChannelWidth.
 */
public class EpgView extends FrameLayout {
	private static final String TAG = EpgView.class.getSimpleName();
	private static final int HORIZONTAL = 1;
	/**
	 * Total number of time slots; it sets mMaxX and the length of timeLables.
	 */
	private int mSlotCount;
	/**
	 * Slot count that onPreDraw uses to place the default scroll position, nowTimeSlotStartX, that
	 * many slot widths to the right of startMillis.
	 */
	private int mReverseSlotCount;
	private float mChannelWidth;
	private float mChannelHeight;
	private float mTimeslotHeight;
	/**
	 * Width of one time slot in pixels: the grid width divided by mTimeslotCount. It stays zero
	 * until calculateParams runs.
	 */
	private double mTimeslotWidth;
	/**
	 * Pixels per second. Every time-to-x conversion multiplies by it, and goToTime does nothing
	 * while it is still zero.
	 */
	private double mSecondWidth;
	private int mTimeslotMin;
	private int mTimeslotCount;
	private float mTextSize;
	private float mProgramDelimiterWidth;
	private float mThumbnailPadding, mChannelPadding, mTimeslotPadding;
	private float mThumbnailWidth, mThumbnailHeight;
	private int mChannelMarkerSize;
	/**
	 * HORIZONTAL places marker, logo and number side by side in each channel cell; any other value
	 * stacks the number over the logo.
	 */
	private int mChannelOrientation;
	private ValueAnimator mScrollAnimator;
	private Scroller mScroller;
	private EpgListener mListener;
	/**
	 * Feature flags that select the row tints, the channel markers and whether the filter icon is
	 * shown.
	 */
	private boolean mRestartTvEnabled, mCatchupTvEnabled, mRemoteSchedulingEnabled;
	/**
	 * Derived from the type of mCurrentPlayable in setCurrentPlayable; at most one of them is
	 * true.
	 */
	private boolean mPlayingLiveChannel, mPlayingCUTV;
	private Paint mBackgroundPaint, mNowTimelinePaint, mNowTimelineMarkerPaint, mChannelSelectorPaint;
	private TextPaint mTextPaint;
	private Paint mPaint;
	private int width;
	/**
	 * Index in timeLables of the slot that setBeginTime labelled as now; earlier header slots are
	 * drawn in the dimmed text color.
	 */
	private int mNowTimeslotIndex;
	/**
	 * Set while a postInvalidate is pending so that further calls coalesce; onDraw clears it when
	 * it starts.
	 */
	private boolean invalidateScheduled = false;
	/**
	 * Default colors; initializeEpgView replaces each one whose branding value is not -1.
	 */
	private int backgroundColor = 0xFF0C2F4D;
	private int selectedColor = 0xFF092033;
	private int progressBackgroundColor = 0xFF000000;
	private int progressColor = 0xFF2480CC;
	private int textColor = 0xFFA0A0A0;
	private int runningScheduleTextColor = 0xFFFFFFFF;
	private int gridColor = 0xFF0E1319;
	private int unrecordedScheduleTextColor = 0xFF666666;
	private int timelineColor = 0x5500CCFF, timelineMarkerColor = 0x5500CCFF, playingChannelColor = 0x8000CCFF;
	private float timelineMarkerWidth, playingChannelMarkerWidth;
	private TvChannel[] mChannels;
	/**
	 * Hash of each channel, matched against msg.what when a logo arrives, because logo messages
	 * are keyed by channel.hashCode().
	 */
	private int[] channelHashes;
	private ItvList<TvProgram> currentChannelData;
	private EpgPage mData;
	private ChannelLogo[] channelThumbnails;
	/**
	 * True once a logo has arrived or the channel has no image to fetch. While it is false, the
	 * call sign is drawn instead of a logo.
	 */
	private boolean[] channelThumbnailReceived;
	/**
	 * Divisor applied to fling velocities, so a fling travels a shorter distance than the raw
	 * velocity would give.
	 */
	private static int FLING_SCALE = 2;
	private GestureDetector mDetector;
	private EpgHandler mHandler;
	private long nowMillis;
	/**
	 * Pixel x of the default position, computed in onPreDraw.
	 */
	private int nowTimeSlotStartX;
	/**
	 * Time at x = 0 of the grid; every x position is measured from it.
	 */
	private long startMillis;
	/**
	 * Vertical scroll in pixels from the top of the first channel row; setCurrentY keeps it
	 * non-negative.
	 */
	private int currentY;
	/**
	 * Horizontal scroll in pixels from startMillis. On the first frame, onPreDraw replaces a
	 * negative value with the default position.
	 */
	private int currentX;
	/**
	 * Pixel x of the current time, refreshed at the start of each onDraw.
	 */
	private int nowX;
    /**
     * Pixel x of the catch-up playback position, or -1 when there is none or live TV is playing.
     */
    private int mCurrentPlaybackX;
	/**
	 * Scroll limits. mMaxX is the full grid width; mMaxY is the total height of all rows, or -1
	 * when every row fits under the header.
	 */
	private int mMaxX, mMaxY;
	private Bitmap mRecordMarker, mSeriesRecordMarker, mRecordMarkerDisabled, mSeriesRecordMarkerDisabled,
    mRecordWarningMarker, mRecordAssetMarker, mRecordCurrentMarker, mRecordFailedMarker;
	private Bitmap mChannelNdvrMarker, mChannelCutvMarker;
	/**
	 * One label per slot, allocated by setMaxSlots and filled by setBeginTime.
	 */
	private String[] timeLables;
	/**
	 * Channel of what is playing; its row gets the selection background and the highlight lines.
	 */
	private CommonInfo mCurrentChannel;
	/**
	 * Item being played; a programme whose URI equals its URI is drawn as running.
	 */
	private CommonInfo mCurrentPlayable;
	private DateFormat localizedFormat;
	/**
	 * Holds a logo together with the offsets that center it in the mThumbnailWidth by
	 * mThumbnailHeight box. A 60x20 logo in a 70x24 box gets paddingX 5 and paddingY 2; a logo
	 * larger than the box gets negative offsets.
	 */
	private class ChannelLogo {
		Bitmap logo;
		float paddingX = 0f, paddingY = 0f;
		ChannelLogo(Bitmap bmp) {
			logo = bmp;
			if (bmp != null) {
				paddingX = (mThumbnailWidth - bmp.getWidth())/2;
				paddingY = (mThumbnailHeight - bmp.getHeight())/2;
			}
		}
	};
	/**
	 * Callbacks to the host. onScrollStopped receives the visible range as channel indices and
	 * seconds (see getVisibleRect), a copy of the lineup, and the handler to post EpgData to.
	 * needChannelThumbnail receives a prepared Message whose what is the channel hash; it is meant
	 * to be sent back with the Bitmap in obj.
	 */
	public static interface EpgListener {
		public void onScrollStopped(Rect visibleArea, TvChannel[] lineup, EpgHandler handler);
		public void onScroll(int firstVisibleChannel, long visibleTime);
		public void needChannelThumbnail(final TvChannel channel, final int width, final int height, final Message msg);
		public void onClick(CommonInfo item);
		public void onLongClick(CommonInfo item, int x, int y);
		public void onFilterClick(EpgView epgView, ChannelFilter channelFilter);
	};
	/**
	 * Routes replies to the view on its looper. EpgData goes to setEpgData, and a Bitmap goes to
	 * setChannelThumbnail with msg.what as the channel hash. Messages with a null obj or any other
	 * type are ignored. Its constructor is private, so only the view creates it.
	 */
	public static class EpgHandler extends Handler {
		private EpgView mEpgView;
		private EpgHandler(EpgView epgView) {
			mEpgView = epgView;
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				if (msg.obj instanceof EpgData)
					mEpgView.setEpgData((EpgData) msg.obj);
				else if (msg.obj instanceof Bitmap)
					mEpgView.setChannelThumbnail(msg.what, (Bitmap) msg.obj);
			}
		}
		public Rect getVisibleRect() {
			return mEpgView.getVisibleRect();
		}
	};
	/**
	 * Pairs a page of programme data with the visible rect it was requested for; setEpgData
	 * compares that rect with the current one before using the page.
	 */
	public static class EpgData {
		private Rect mDataContainer;
		private EpgPage mData;
		public EpgData(Rect dataContainer, EpgPage data) {
			mDataContainer = dataContainer;
			mData = data;
		}
		public Rect getContainer() {
			return mDataContainer;
		}
		public EpgPage getData() {
			return mData;
		}
	};
    /**
     * Tint percentages passed to lightenColor. Positive values move a color toward white, negative
     * ones toward black.
     */
    private final int RESTART_TINT = 10;
    private final int CATCHUP_TINT = 20; // 20%
    private final int UNRECORDED_TINT = -50;
    private int restartTvBackgroundColor;
    private int catchupTvBackgroundColor;
    private int unrecordedTvBackgroundColor;
    private int restartScheduleTextColor;
    private int catchupScheduleTextColor;

	public EpgView(Context context) {
		this(context, null);
	}
	public EpgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads sizes from styled attributes, with the given numbers as fallbacks. It then widens the
	 * channel column for the font scale before initializeEpgView sets up colors, paints and
	 * gestures.
	 */
	public EpgView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.EpgView,
                defStyle, 0);
		try {
			mChannelWidth = a.getDimension(R.styleable.EpgView_channelWidth, 140);
			mChannelHeight = a.getDimension(R.styleable.EpgView_channelHeight, 48);
			mTimeslotHeight = a.getDimension(R.styleable.EpgView_timeslotHeight, 48);
			mTimeslotMin = a.getInt(R.styleable.EpgView_timeslotMin, 30);
			mTimeslotCount = a.getInt(R.styleable.EpgView_timeslotCount, 4);
			mTextSize = a.getDimension(R.styleable.EpgView_epgTextSize, 18);
			mProgramDelimiterWidth = a.getDimension(R.styleable.EpgView_programWidth, 4);
			// The thumbnail and marker defaults are fractions of the channel cell, so they follow
			// a themed cell size.
			mThumbnailWidth = a.getDimensionPixelSize(R.styleable.EpgView_channelThumbnailWidth, (int) mChannelWidth/2);
			mThumbnailHeight = a.getDimensionPixelSize(R.styleable.EpgView_channelThumbnailHeight, (int) mChannelHeight/2);
			mChannelMarkerSize = a.getDimensionPixelSize(R.styleable.EpgView_channelMarkerSize, (int) mChannelHeight/3);
			mChannelOrientation = a.getInt(R.styleable.EpgView_channelOrientation, HORIZONTAL);
		} finally {
		    a.recycle();
		}

		float scale = getResources().getConfiguration().fontScale;
		
		if (mChannelOrientation == HORIZONTAL) { // Widen the channel column to fit the scaled channel number
			// This is the space left for the channel number after the logo, the marker and a 25 px
			// gap; onDraw uses the same offsets to place the number. For a 140 px column, a 70 px
			// logo and a 16 px marker it is 29 px. At font scale 1.3 it becomes 37.7 px, so the
			// column grows by 8.7 px.
			float normalFontChannelNumberWidth = mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 25;
			float scaledFontChannelNumberWidth = normalFontChannelNumberWidth * scale;
			float diff = scaledFontChannelNumberWidth - normalFontChannelNumberWidth;
			mChannelWidth += diff;
		}
		initializeEpgView(context);
	}

	/**
	 * Loads branding colors, derived tints, marker bitmaps, paints, feature flags, and the
	 * scrolling and gesture objects. The constructor calls it once.
	 */
	public void initializeEpgView(Context context) {
		// Branding colors
		try {
			// A branding value of -1 means unset and keeps the default. If the manager cannot be
			// obtained, the defaults stay and only a warning is logged.
			BrandingDataManager bdm = ItvFusionApp.getInstance(BrandingDataManager.class);
			if (bdm.getEpgBackground() != -1)
				backgroundColor = bdm.getEpgBackground();
			setBackgroundColor(backgroundColor);
			if (bdm.getEpgSelectedBackground()!= -1)
				selectedColor = bdm.getEpgSelectedBackground();
			if (bdm.getEpgProgressBackground() != -1)
				progressBackgroundColor = bdm.getEpgProgressBackground();
			if (bdm.getEpgProgressBar() != -1)
				progressColor = bdm.getEpgProgressBar();
			if (bdm.getEpgTextColor() != -1)
				textColor = bdm.getEpgTextColor();
			if (bdm.getEpgRunningScheduleTextColor() != -1)
				runningScheduleTextColor = bdm.getEpgRunningScheduleTextColor();
			if (bdm.getEpgGridColor() != -1)
				gridColor = bdm.getEpgGridColor();
			if (bdm.getUnplayableTextColor() != -1)
				unrecordedScheduleTextColor = bdm.getUnplayableTextColor();
			if (bdm.getTimelineColor() != -1)
				timelineColor = bdm.getTimelineColor();
			if (bdm.getTimelineMarkerColor() != -1)
				timelineMarkerColor = bdm.getTimelineMarkerColor();
			if (bdm.getChannelSelectorColor() != -1)
				playingChannelColor = bdm.getChannelSelectorColor();
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		// Tints are derived from the final background color, so they follow any branding override.
		restartTvBackgroundColor = lightenColor(backgroundColor, RESTART_TINT);
		catchupTvBackgroundColor = lightenColor(backgroundColor, CATCHUP_TINT);
		unrecordedTvBackgroundColor = lightenColor(backgroundColor, UNRECORDED_TINT);
		
		restartScheduleTextColor = textColor;
		catchupScheduleTextColor = textColor;
		
		playingChannelMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
		timelineMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
		mRecordMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_marker, null);
		mSeriesRecordMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_ser_marker, null);
		mRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_marker_disabled, null);
		mSeriesRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_ser_marker_disabled, null);
		mRecordWarningMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_warning_marker, null);
		mRecordAssetMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_asset_marker, null);
		mRecordCurrentMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_current_marker, null);
		mRecordFailedMarker = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rec_failed_marker, null);
		mChannelNdvrMarker = BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.channel_ndvr, null);
		mChannelCutvMarker = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.channel_cutv, null);

		mHandler  = new EpgHandler(this);
		mPaint = new Paint();
		mPaint.setColor(gridColor);    
		mNowTimelinePaint = new Paint();
		mNowTimelinePaint.setColor(timelineColor);
		mNowTimelinePaint.setStrokeWidth(timelineMarkerWidth);
		mNowTimelineMarkerPaint = new Paint();
		mNowTimelineMarkerPaint.setColor(timelineMarkerColor);
		mNowTimelineMarkerPaint.setStrokeWidth(1);
		mChannelSelectorPaint = new Paint();
		mChannelSelectorPaint.setColor(playingChannelColor);
		mChannelSelectorPaint.setStrokeWidth(playingChannelMarkerWidth);
		// Feature flags are read only here.
		mRestartTvEnabled = SessionDataManager.getInstance().hasRestartTv();
		mCatchupTvEnabled = SessionDataManager.getInstance().hasCatchupTV();
		mRemoteSchedulingEnabled = false;
		try {
			// Remote scheduling counts only if the recordings manager already exists and reports
			// NDVR; an InstantiationException leaves it off.
			mRemoteSchedulingEnabled = ItvFusionApp.isInstantiated(RecordingsDataManager.class) &&
			        ItvFusionApp.getInstance(RecordingsDataManager.class).hasNDVR();
		} catch (InstantiationException e) {
		}
		
		// breakText is overridden to skip measuring: it always reports the whole text as fitting.
		mTextPaint = new TextPaint(){
			@Override
			public int breakText(String text,
					boolean measureForwards, 
					float maxWidth, 
					float[] measuredWidth) {
				return text.length();
			}
			
		};
		mTextPaint.setColor(textColor);
		mTextPaint.setSubpixelText(true);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(selectedColor);
		mTextPaint.setTextSize(mTextSize);		
		// The Scroller computes positions. The ValueAnimator from 0 to 1 only supplies frame
		// ticks, and each tick calls tickScrollAnimation; its duration is set to the Scroller's
		// duration before each start.
		mScroller = new Scroller(context, new DecelerateInterpolator(), false);
		mScrollAnimator = ValueAnimator.ofFloat(0, 1);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				tickScrollAnimation();
			}
		});
		mScrollAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// When a scroll ends, the listener is asked for data for the new range. A runnable
				// queued by updateBeginTime then runs once and is cleared.
				if (mListener != null)
					mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
				if (onAnimationEndRunnable != null) {
					onAnimationEndRunnable.run();
					onAnimationEndRunnable = null;
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		mDetector = new GestureDetector(context, mGestureListener);        
		mDetector.setIsLongpressEnabled(true);
		nowMillis = System.currentTimeMillis();
	
		// The time format follows the device's 12- or 24-hour setting and is used for the slot
		// labels.
		localizedFormat = android.text.format.DateFormat.getTimeFormat(context);

		setLayerType(LAYER_TYPE_HARDWARE, null);
		
		// One-shot listener. On the first frame the size is known, so it computes the geometry,
		// sets the default position and asks for data before anything is drawn.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {		
			@Override
			public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);
				calculateParams();
				// Example: a 1080 px view, a 140 px column, 4 slots and 2 reverse slots give (2 *
				// 940) / 4 = 470.
				nowTimeSlotStartX = (int)(mReverseSlotCount * (getWidth() - mChannelWidth) / mTimeslotCount);
				if (currentX < 0) { // Default epg view to now if no epg scroll position is currently set.
					currentX = nowTimeSlotStartX;
					ItvLog.d(TAG, "Setting currentX to " + currentX);
				}
				if (currentY == -1)
					setCurrentY(0);
				if (mListener != null)
					mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);			
				return true;
			}
		});
		
		try {
			// Without playback, past and unplayable rows use the normal background and text colors
			// instead of the dimmed ones.
			if (!ItvFusionApp.getInstance(SessionDataManager.class).hasPlayback()) {
				unrecordedTvBackgroundColor = backgroundColor;
				unrecordedScheduleTextColor = textColor;
			}
		} catch (InstantiationException e) {
		}
	}

	/**
	 * Applies one animation frame: it reads the Scroller position, clamps it into the grid,
	 * reports the scroll and redraws. Once the Scroller is finished, the animator is cancelled,
	 * and the cancel also fires onAnimationEnd, which requests data.
	 */
	private void tickScrollAnimation() {
		int oldCurrentX = currentX;
		int oldCurrentY = currentY;
		if (!mScroller.isFinished()) {
			mScroller.computeScrollOffset();            
			// X is kept between 0 and mMaxX minus the grid width. With mMaxX 11280 and a 940 px
			// grid, a fling that aims at 12000 stops at 10340.
			if (mScroller.getCurrX() >= 0 &&
					mScroller.getCurrX() + getWidth() - mChannelWidth <= mMaxX)
				currentX = mScroller.getCurrX();
			else 
				if (mScroller.getCurrX() < 0)
					currentX = 0;
				else currentX = (int) (mMaxX - getWidth() + mChannelWidth);
			// Y is kept between 0 and mMaxY minus the visible grid height, in the same way as x.
			if (mScroller.getCurrY() >= 0 &&
					mScroller.getCurrY() + getHeight() - mTimeslotHeight <= mMaxY)
				setCurrentY(mScroller.getCurrY());
			else 
				if (mScroller.getCurrY() < 0)
					setCurrentY(0);
				else setCurrentY((int) (mMaxY - getHeight() + mTimeslotHeight));
			// Stops the Scroller once the position lands, from anywhere else, on the top-left
			// corner, or on x 0 with y equal to mMaxY.
			if (oldCurrentX != 0 || oldCurrentY != 0)
				if (currentX == 0 && currentY == 0)
					mScroller.forceFinished(true);
			if (oldCurrentX != 0 || oldCurrentY != mMaxY)
				if (currentX == 0 && currentY == mMaxY)
					mScroller.forceFinished(true);
			// The first argument is the index of the top visible channel row.
			if (mListener != null)
				mListener.onScroll(currentY / (int) mChannelHeight, getCurrentTime());		} 
		if (mScroller.isFinished()) {
			mScroller.computeScrollOffset();
			mScrollAnimator.cancel();
		}
		invalidate();
	}
	/**
	 * Toggles the layer type to rebuild the hardware layer for the new bounds. It computes the
	 * geometry the first time a width is seen and requests data for the visible range.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		setLayerType(LAYER_TYPE_NONE, null);
		setLayerType(LAYER_TYPE_HARDWARE, null);
		if (width == 0)
			calculateParams();
		if (mListener != null)
			mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
	}

	/**
	 * Derives slot and second widths, scroll limits and paddings from the current size. Example: a
	 * 1080 px view, a 140 px column and 4 slots of 30 minutes give 235 px per slot and 235 / 1800
	 * = 0.1306 px per second; 48 slots make mMaxX 11280.
	 */
	private void calculateParams() {
		width = getWidth();
		mTimeslotWidth = (getWidth() - mChannelWidth) / mTimeslotCount;
		mSecondWidth = mTimeslotWidth / (mTimeslotMin * 60f);
		mMaxX = (int) (mSlotCount * mTimeslotWidth);
		// Example: 20 rows of 48 px are 960 px. A 600 px view with a 48 px header shows only 552
		// px, so mMaxY is 960. If all rows fit, mMaxY is -1 and vertical scrolling is pinned at 0.
		if (mChannels.length * mChannelHeight > getHeight() - mTimeslotHeight)
			mMaxY = (int) (mChannels.length * mChannelHeight);
		else mMaxY = -1;
		// These paddings center text of mTextSize in the header and in a channel row.
		mTimeslotPadding = (mTimeslotHeight - mTextSize) / 2;
		mChannelPadding = (mChannelHeight - mTextSize) / 2;
		if (mChannelOrientation  == HORIZONTAL)
			mThumbnailPadding = (mChannelHeight - mThumbnailHeight) / 2;
		else mThumbnailPadding = (mChannelWidth - mThumbnailWidth) / 2;
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		postInvalidate();
	}
	
	/**
	 * Paints in layers: header labels, the channel column, programme rows with their tints,
	 * markers and titles, then row separators, the now line, and the two outer grid lines. Each
	 * clipRect uses Region.Op.REPLACE, so every section sets its own clip instead of narrowing the
	 * previous one.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		invalidateScheduled = false;
		nowMillis = System.currentTimeMillis();
		// Example: 45 minutes after startMillis at 0.1306 px per second gives nowX 352.
		nowX = (int) (((nowMillis - startMillis)/1000f) * mSecondWidth);
		int width = getWidth();
		int height = getHeight();

		// Clamps currentY so that the last row stays at the bottom after the size or the lineup
		// has changed.
		if (mMaxY == -1)
			setCurrentY(0);
		else if (currentY + height - mTimeslotHeight > mMaxY)
			setCurrentY((int) (mMaxY - height + mTimeslotHeight));
		// Drawn rows run from currentY to the bottom of the view, capped at the last channel. With
		// 48 px rows, currentY 130 and a 600 px view, rows 2 to 14 are drawn.
		int firstVisibleChannel = Math.max(currentY / Math.round(mChannelHeight), 0);
		int lastVisibleChannel = Math.min((int)((currentY + height - mTimeslotHeight)/ mChannelHeight), mChannels.length - 1);
		if (lastVisibleChannel >= mChannels.length)
			lastVisibleChannel = mChannels.length - 1;
		int channelSpan = lastVisibleChannel - firstVisibleChannel + 1;
		mTextPaint.setColor(textColor);

		// Part of the first visible row that is hidden above the header; in the example it is 130
		// - 96 = 34 px. Every row y position subtracts it.
		float offset = currentY - firstVisibleChannel * mChannelHeight;
		// Draw top slot grid and time labels
		if (mChannelFilterIcon != null) {
			canvas.clipRect(0, 0, mChannelWidth, mTimeslotHeight, Region.Op.REPLACE);
			canvas.drawBitmap(mChannelFilterIcon, 0, 0, mPaint);
		}
		canvas.clipRect(mChannelWidth, 0, width, mTimeslotHeight, Region.Op.REPLACE);
		
		// Draws one slot per slot width across the view, starting at the slot under currentX, and
		// stops at the last label. currentX % mTimeslotWidth shifts the slot lines when a slot is
		// only partly visible.
		for (int i = 0; i < width / mTimeslotWidth && (int)(currentX / mTimeslotWidth + i) < timeLables.length; i++) {
			canvas.drawLine((float) (mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth), 0, 
					(float) (mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth),
					mTimeslotHeight, mPaint);
			int timeslotIndex = (int)(currentX / mTimeslotWidth + i);
			if (timeslotIndex < mNowTimeslotIndex) 
				mTextPaint.setColor(unrecordedScheduleTextColor);
			else
				mTextPaint.setColor(textColor);
			// The now slot gets the selected background and a bold, centered label; the other
			// slots are left-aligned 10 px after their line. Alignment and typeface are reset
			// afterward because the same paint draws all text.
			if (timeslotIndex == mNowTimeslotIndex) {
				mBackgroundPaint.setColor(selectedColor);
				canvas.drawRect((float)(mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth + 1.0), 
						0, 
						(float)(mChannelWidth + (i + 1) * mTimeslotWidth - currentX % mTimeslotWidth), 
						mTimeslotHeight, 
						mBackgroundPaint);
				mTextPaint.setTextAlign(Align.CENTER);
				mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
				canvas.drawText(timeLables[timeslotIndex], 
						(int)(mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth + mTimeslotWidth / 2.0),
						(int)(mTimeslotHeight - mTimeslotPadding), 
						mTextPaint);
				mTextPaint.setTextAlign(Align.LEFT);
				mTextPaint.setTypeface(Typeface.DEFAULT);
			}
			else 
				canvas.drawText(timeLables[timeslotIndex], 
						(int)(mChannelWidth + i * mTimeslotWidth - currentX % mTimeslotWidth + 10.0), 
						(int)(mTimeslotHeight - mTimeslotPadding), 
						mTextPaint);
		}
		// Channel column. Text is right-aligned by default, so the channel number ends just left
		// of the logo.
		canvas.clipRect(0, mTimeslotHeight, mChannelWidth, height, Region.Op.REPLACE);
		mTextPaint.setColor(textColor);
		mTextPaint.setTextAlign(Align.RIGHT);
		
		for (int i = 0; i < channelSpan; i++) {
			int currentIndex = firstVisibleChannel + i;
			ItvChannelObject currChannel = (ItvChannelObject) mChannels[currentIndex];
			// The +1 keeps the selection fill off the separator above. A row partly hidden under
			// the header starts at the header.
			float channelRectTop = mTimeslotHeight + Math.max(0, i * mChannelHeight - offset + 1);				
			float channelRectBottom = mTimeslotHeight + (i + 1) * mChannelHeight - offset;
			if (mCurrentChannel != null && mCurrentChannel.equals(currChannel)) {
				mBackgroundPaint.setColor(selectedColor);
				canvas.drawRect(0, channelRectTop, mChannelWidth, channelRectBottom, mBackgroundPaint);
			}
			canvas.drawLine(0, channelRectBottom, mChannelWidth, channelRectBottom, mPaint);
			if (currentIndex == mChannels.length) {
				break;
			}
			// Horizontal cells are laid out from the right: the marker 5 px from the right edge
			// and the bottom, the logo 15 px left of the marker, and the number 25 px left of the
			// logo.
			if (mChannelOrientation == HORIZONTAL) {				
				// The catch-up marker takes precedence; the NDVR marker shows only on channels
				// without it.
				if (mCatchupTvEnabled && currChannel.isCatchupEnabled()) {
					canvas.drawBitmap(mChannelCutvMarker,  
						mChannelWidth - mChannelMarkerSize - 5,
						mTimeslotHeight + (i + 1) * mChannelHeight - offset - mChannelMarkerSize - 5, 
						mPaint);	
				} else if (mRemoteSchedulingEnabled && currChannel.isNDVREnabled()) {
					canvas.drawBitmap(mChannelNdvrMarker,  
						mChannelWidth - mChannelMarkerSize - 5,
						mTimeslotHeight + (i + 1) * mChannelHeight - offset - mChannelMarkerSize - 5, 
						mPaint);	
				}
				// Shows the logo once it has arrived and is not null; otherwise the call sign is
				// drawn in the logo's place.
				if (channelThumbnailReceived[currentIndex] && channelThumbnails[currentIndex] != null) { 
					ChannelLogo chLogo = channelThumbnails[currentIndex];
					canvas.drawBitmap(chLogo.logo,
							mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 15 + chLogo.paddingX,
							mTimeslotHeight + i * mChannelHeight - offset + mThumbnailPadding + chLogo.paddingY,
							mPaint);
				} else {
					mTextPaint.setTextAlign(Align.LEFT);
					String callSign = currChannel.getCallSign();
					int maxChar = mTextPaint.breakText(callSign, true, mThumbnailWidth, null);
					if (maxChar != callSign.length()) {
						if (maxChar < 3)
							maxChar = 3;
						callSign = callSign.substring(0, maxChar - 2).concat("...");
					}
					canvas.drawText(callSign,
							(int)(mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 15),
							(int)(mTimeslotHeight + (i + 1) * mChannelHeight - offset - mChannelPadding),
							mTextPaint);	
					mTextPaint.setTextAlign(Align.RIGHT);
				}
				canvas.drawText(currChannel.getChannelNumber(),
						(int)(mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 25),
						(int)(mTimeslotHeight + (i + 1) * mChannelHeight - offset - mChannelPadding),
						mTextPaint);
			}				
			else {
				// Vertical cells stack: the marker at the top left, the logo at the bottom
				// centered by mThumbnailPadding, and the number 5 px above the logo.
				if (mCatchupTvEnabled && currChannel.isCatchupEnabled()) {
					canvas.drawBitmap(mChannelCutvMarker, 
							0,
							mTimeslotHeight + i * mChannelHeight - offset,
							mPaint);
				} else if (mRemoteSchedulingEnabled && currChannel.isNDVREnabled()) {
					canvas.drawBitmap(mChannelNdvrMarker, 
							0,
							mTimeslotHeight + i * mChannelHeight - offset,
							mPaint);
				}
				if (channelThumbnailReceived[currentIndex] && channelThumbnails[currentIndex] != null) {
					ChannelLogo chLogo = channelThumbnails[currentIndex];
					canvas.drawBitmap(chLogo.logo, 
						mThumbnailPadding + chLogo.paddingX,
						mTimeslotHeight + (i + 1) * mChannelHeight - offset - mThumbnailHeight + chLogo.paddingY,
						mPaint);
				} else {
					String callSign = currChannel.getCallSign();
					// When the measured call sign is wider than the column, maxChar is the smaller
					// of breakText's count and a count scaled by the width ratio, then an ellipsis
					// replaces the tail. Example: a 12-character sign measuring 240 px in a 140 px
					// column gives 7, so 5 characters plus the ellipsis remain.
					float callsignLength = mTextPaint.measureText(callSign);
					if (callsignLength > mChannelWidth) {
						int maxChar = mTextPaint.breakText(callSign, true, mChannelWidth, null);
						maxChar = Math.min(maxChar, (int) (callSign.length() * (mChannelWidth / callsignLength)));
						if (maxChar < 3)
							maxChar = 3;
						callSign = callSign.substring(0, maxChar - 2).concat("...");
					}
					mTextPaint.setTextAlign(Align.CENTER);
					canvas.drawText(callSign,
							(int)(mChannelWidth / 2),
							(int)(mTimeslotHeight + (i + 1) * mChannelHeight - offset - mThumbnailHeight + mTextSize),
							mTextPaint);
				}
				mTextPaint.setTextAlign(Align.CENTER);
				canvas.drawText(currChannel.getChannelNumber(),
						(int)(mChannelWidth / 2),
						(int)(mTimeslotHeight + (i + 1) * mChannelHeight - offset - mThumbnailHeight - 5),
						mTextPaint);	
				mTextPaint.setTextAlign(Align.RIGHT);
			}
		}
		mTextPaint.setTextAlign(Align.LEFT);


		// Draw program grid		
		for (int i = 0; i < channelSpan; i++) {
			int currentIndex = firstVisibleChannel + i;
			ItvChannelObject currChannel = (ItvChannelObject) mChannels[currentIndex];
			boolean technicallyPlayable = currChannel.isTechnicallyPlayable();
			// Row bounds are clamped to the header and to the bottom of the view.
			float channelRectTop = mTimeslotHeight + Math.max(0, i * mChannelHeight - offset);				
			float channelRectBottom = Math.min(height, mTimeslotHeight + (i + 1) * mChannelHeight - offset);
			canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);
			boolean currentChannelIsPlaying = false;
			if (mCurrentChannel != null && mCurrentChannel.equals(currChannel)) {
                currentChannelIsPlaying = true;
			}

			// Unplayable rows are tinted across the whole row; playable rows only up to now, so
			// past time looks dimmed.
			if (!technicallyPlayable) {
				mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
				canvas.clipRect(mChannelWidth, channelRectTop, width, channelRectBottom, Region.Op.REPLACE);
				canvas.drawRect(mChannelWidth,
						 channelRectTop, 
						 width,
						 channelRectBottom,
						 mBackgroundPaint);
			} else if (nowX > currentX) { // Shade up to now on the channel row.
				int elapsedWidth = Math.min(nowX - currentX, width);
				mBackgroundPaint.setColor(unrecordedTvBackgroundColor); 
				canvas.drawRect(mChannelWidth,
						 channelRectTop, 
						 elapsedWidth + mChannelWidth,
						 channelRectBottom,
						 mBackgroundPaint);
			}
			

			if (mData != null) {
				// Programmes for this row come from the page by channel index; when the page
				// returns null for the row, no programmes are drawn in it.
				currentChannelData = mData.getChannelWithIndex(currentIndex);
				if (currentChannelData != null) 
				{
					for (int j = 0; j < currentChannelData.size(); j++) 
					{
						TvProgram currentSchedule = currentChannelData.get(j);
						float programStartX, programEndX;
						// Both ends are x positions relative to the grid, clamped to the visible
						// grid, so a programme that started before the left edge begins at 0.
						programStartX = getProgramStartX(currentSchedule.getStartDateTime());
						programEndX = getProgramEndX(currentSchedule.getEndDateTime(), width);
						// scheduleIsCurrent includes the start and excludes the end. The other
						// flags combine it with playability, the feature flags and the schedule's
						// own restart or catch-up capability.
						boolean scheduleIsCurrent = (nowMillis >= currentSchedule.getStartDateTime() && nowMillis < currentSchedule.getEndDateTime());
						boolean currentScheduleIsNow = (technicallyPlayable &&  scheduleIsCurrent);
						// A programme counts as running when the live channel is playing and this
						// is its current programme, or when its URI equals the playable's URI.
						boolean currentScheduleIsRunning = ((mPlayingLiveChannel && currentChannelIsPlaying && currentScheduleIsNow) || (mCurrentPlayable != null && currentSchedule.getUri().equals(mCurrentPlayable.getUri())));
						boolean currentScheduleIsRestartTV = (mRestartTvEnabled && technicallyPlayable && currentScheduleIsNow && currentSchedule.isRestartEnabled());
						boolean currentScheduleIsCatchupTV = (mCatchupTvEnabled && technicallyPlayable && nowMillis > currentSchedule.getEndDateTime() && currentSchedule.isCatchupEnabled(nowMillis));
						// A programme counts as unrecorded when it has ended and catch-up is off,
						// or when it has ended on a playable channel and has no catch-up at this
						// time.
						boolean currentScheduleIsUnrecorded = ((!mCatchupTvEnabled && nowMillis > currentSchedule.getEndDateTime()) ||
								(technicallyPlayable && nowMillis > currentSchedule.getEndDateTime() && !currentSchedule.isCatchupEnabled(nowMillis)));
						
						// Paint a unique background color for the item according to what operation is available
						if (currentScheduleIsRunning) {
							// programEndX can be negative for a running programme that ended left
							// of the view; it is raised to 0 before the fill.
							programEndX = Math.max(programEndX, 0);
							mBackgroundPaint.setColor(progressBackgroundColor);
							canvas.clipRect(mChannelWidth+programStartX,channelRectTop,mChannelWidth+programEndX,channelRectBottom,Region.Op.REPLACE);
							canvas.drawRect(mChannelWidth+programStartX,
									channelRectTop, 
									mChannelWidth+programEndX, 
									channelRectBottom, 
									mBackgroundPaint);
						} 

						canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);
						if (currentScheduleIsRunning) {
							// The progress bar ends at now for live playback, and at the playback
							// x for catch-up, never left of the programme start. In any other case
							// progressWidth equals programStartX and the bar has no width.
							// Example: a programme starting at grid x 100, with playback x 250 and
							// currentX 0, gets a bar from 100 to 250.
							int progressWidth = (int) programStartX;
							mBackgroundPaint.setColor(progressColor);
							if (mPlayingLiveChannel) {
								progressWidth = Math.min(nowX-currentX, width);
							} else if (mPlayingCUTV) {
								progressWidth = Math.min(mCurrentPlaybackX-currentX, width);
								// But don't go unexpectedly backward.
								progressWidth = Math.max((int) programStartX, progressWidth);
							}
							canvas.drawRect(mChannelWidth + programStartX,
									channelRectTop, 
									progressWidth + mChannelWidth, 
									channelRectBottom, 
									mBackgroundPaint);
						} else if (currentScheduleIsNow) {
							// For the current programme only the elapsed part up to now is filled,
							// in the restart tint when restart is allowed.
							int elapsedWidth = Math.min(nowX-currentX, width);
							if (currentScheduleIsRestartTV) {
								// Paint a unique tint for restart TV
								mBackgroundPaint.setColor(restartTvBackgroundColor);
							} else {
								mBackgroundPaint.setColor(backgroundColor); // Normal color
							}
							canvas.drawRect(mChannelWidth + programStartX,
									channelRectTop, 
									elapsedWidth + mChannelWidth, 
									channelRectBottom, 
									mBackgroundPaint);
						} else if (currentScheduleIsCatchupTV) {
							// Paint a unique tint for catch up TV
							mBackgroundPaint.setColor(catchupTvBackgroundColor);
							// An ended catch-up programme is filled across its whole visible
							// width.
							canvas.drawRect(mChannelWidth + programStartX,
									channelRectTop, 
									mChannelWidth + programEndX,
									channelRectBottom, 
									mBackgroundPaint);
						}

						// Draw program delimiters
						mPaint.setStrokeWidth(mProgramDelimiterWidth);
						// A start line is always drawn, inset from the row edges by half the
						// channel padding.
						canvas.drawLine(mChannelWidth + programStartX, 
								mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding / 2,								
								mChannelWidth + programStartX, 
								mTimeslotHeight + (i + 1) * mChannelHeight - offset -mChannelPadding  / 2, 
								mPaint);
						// An end line is drawn only when a gap of more than 3 px follows before
						// the next programme, or when the last programme ends before the right
						// edge, so adjacent programmes share a single line.
						if ((currentChannelData.size() > 0 && 
							 j != currentChannelData.size() - 1 && 
							 programEndX < getProgramStartX(currentChannelData.get(j + 1).getStartDateTime()) - 3) 
							||
							(j == currentChannelData.size() - 1 && programEndX < width - mChannelWidth))
						{
							canvas.drawLine(mChannelWidth + programEndX, 
									mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding / 2, // add some padding
									mChannelWidth + programEndX, 
									mTimeslotHeight + (i + 1) * mChannelHeight - offset - mChannelPadding  / 2, 	// add some padding
									mPaint);
						}						

						// Draw program names
						canvas.clipRect(mChannelWidth + programStartX, channelRectTop, mChannelWidth + programEndX - 5, channelRectBottom, Region.Op.REPLACE);
						// The title width is the block minus a 5 px right margin, matching the
						// clip above; the marker offset is subtracted from it below.
						final float programWidthX = programEndX - 5 - programStartX;
						String programTitle = currentSchedule.getTitle();
						// A programme with no title shows the restricted text.
						if (programTitle == null)
							programTitle = getContext().getString(R.string.restricted);
						// When a recording marker is drawn 5 px from the block start, recOffset
						// becomes the marker width plus 10 px, and the title is shifted right by
						// that amount.
						int recOffset = 0;
						// Draw recording marker
						switch(currentSchedule.isScheduled()) {
						case CONFLICTING_RECORDING:
							canvas.drawBitmap(mRecordWarningMarker,
									(int)(mChannelWidth + programStartX + 5),
									(int)(mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding),
									mPaint);
							recOffset = mRecordWarningMarker.getWidth() + 10;
							break;
						case SERIES_RECORDING:
							canvas.drawBitmap(mSeriesRecordMarker,
									(int)(mChannelWidth + programStartX + 5),
									(int)(mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding),
									mPaint);
							recOffset = mSeriesRecordMarker.getWidth() + 10;
							break;
						case SERIES_RECORDING_DISABLED:
							canvas.drawBitmap(mSeriesRecordMarkerDisabled,
									(int)(mChannelWidth + programStartX + 5),
									(int)(mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding),
									mPaint);
							recOffset = mSeriesRecordMarkerDisabled.getWidth() + 10;
							break;
						case SINGLE_ASSET:
						case SERIES_ASSET:
                        	canvas.drawBitmap(mRecordAssetMarker,
                                    (int)(mChannelWidth + programStartX + 5),
                                    (int)(mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding),
                                    mPaint);
                        	recOffset = mRecordAssetMarker.getWidth() + 10;
                    		break;
						case SINGLE_RECORDING:
							// A single recording of the programme that is on now uses the
							// current-recording marker.
							if (scheduleIsCurrent) {
	                        	canvas.drawBitmap(mRecordCurrentMarker,
		                                (int)(mChannelWidth + programStartX + 5),
		                                (int)(mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding),
		                                mPaint);
	                        	recOffset = mRecordCurrentMarker.getWidth() + 10;
							} else {
								canvas.drawBitmap(mRecordMarker,
		                                (int)(mChannelWidth + programStartX + 5),
		                                (int)(mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding),
		                                mPaint);
	                        	recOffset = mRecordMarker.getWidth() + 10;
							}
                    		break;
                        case FAILED_ASSET:
                        	canvas.drawBitmap(mRecordFailedMarker,
                                    (int)(mChannelWidth + programStartX + 5),
                                    (int)(mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding),
                                    mPaint);
                    		recOffset = mRecordFailedMarker.getWidth() + 10;
                    		break;
                        case SINGLE_RECORDING_DISABLED:
                        	canvas.drawBitmap(mRecordMarkerDisabled,
                                    (int)(mChannelWidth + programStartX + 5),
                                    (int)(mTimeslotHeight + i * mChannelHeight - offset + mChannelPadding),
                                    mPaint);
                    		recOffset = mRecordMarkerDisabled.getWidth() + 10;
                    		break;
						}							
						// Program text
						if (currentScheduleIsRunning)
							mTextPaint.setColor(runningScheduleTextColor); 
						else if (currentScheduleIsUnrecorded || !technicallyPlayable)
							mTextPaint.setColor(unrecordedScheduleTextColor);
						else if (currentScheduleIsCatchupTV)
							mTextPaint.setColor(catchupScheduleTextColor); 
						else if (currentScheduleIsRestartTV)
							mTextPaint.setColor(restartScheduleTextColor);
						else
							mTextPaint.setColor(textColor); 
						// After the text color is chosen (running first, then unrecorded or
						// unplayable, catch-up, restart, normal), maxChar is the character count
						// breakText allows in the width left after the marker.
						int maxChar = mTextPaint.breakText(programTitle , true, programWidthX - recOffset, null);
						if (mChannelOrientation == HORIZONTAL) {							
							if (maxChar != programTitle.length()) {
								if (maxChar < 3)
									maxChar = 3;
								programTitle = programTitle.substring(0, maxChar - 2).concat("...");
							}
							canvas.drawText(programTitle,
								(int)(mChannelWidth + programStartX + 5 + recOffset),
								(int)(mTimeslotHeight + (i + 1) * mChannelHeight - offset - mChannelPadding),
								mTextPaint);
						}
						else {
							boolean singleLine = true;
							if (maxChar != programTitle.length()) {
								int firstIndexOfSpace = programTitle.indexOf(" ");
								if (firstIndexOfSpace == -1 || firstIndexOfSpace >= maxChar) {
									if (maxChar < 3)
										maxChar = 3;
									programTitle = programTitle.substring(0, maxChar - 2).concat("...");
								} else singleLine = false;							
							}
							if (!singleLine) {								
							        int indexOfSpace = 0; 
							        int validIndexOfSpace = 0;
							        while(indexOfSpace != -1 && indexOfSpace < maxChar) {
							            validIndexOfSpace = indexOfSpace;
							            indexOfSpace = programTitle.indexOf(" ", validIndexOfSpace + 1);
							        }
							        String firstLine = programTitle.substring(0, validIndexOfSpace);
							        String secondLine = programTitle.substring(validIndexOfSpace + 1);
									maxChar = mTextPaint.breakText(secondLine, true, programWidthX, null);
									if (maxChar != secondLine.length()) {
										if (maxChar < 3)
											maxChar = 3;
										secondLine = secondLine.substring(0, maxChar - 2).concat("...");
									}
									canvas.drawText(firstLine,
											(int) (mChannelWidth + programStartX + 5 + recOffset),
											(int) (mTimeslotHeight + (i + 1) * mChannelHeight - offset - (mChannelHeight - 2 * mTextSize) / 2 - mTextSize),
											mTextPaint);
									canvas.drawText(secondLine,
											(int) (mChannelWidth + programStartX + 5 + recOffset),
											(int) (mTimeslotHeight + (i + 1) * mChannelHeight - offset - (mChannelHeight - 2 * mTextSize) / 2),
											mTextPaint);	
							} else canvas.drawText(programTitle,
									(int) (mChannelWidth + programStartX + 5 + recOffset),
									(int) (mTimeslotHeight + (i + 1) * mChannelHeight - offset - mChannelPadding),
									mTextPaint);								
						}									
					}
				}
				// Restores the thin grid stroke after the delimiter width.
				mPaint.setStrokeWidth(1);
			}			

			// Draw playing highlight line
			if (currentChannelIsPlaying) {
				// The playing row gets two lines across the channel column and the grid. Each is
				// inset by half the stroke width so it stays inside the row.
				canvas.clipRect(0, channelRectTop, width, channelRectBottom, Region.Op.REPLACE);
				canvas.drawLine(0, 
						mTimeslotHeight + i * mChannelHeight - offset + 1 + playingChannelMarkerWidth / 2,								
						width, 
						mTimeslotHeight + i * mChannelHeight - offset + 1 + playingChannelMarkerWidth / 2, 
						mChannelSelectorPaint);
				canvas.drawLine(0, 
						mTimeslotHeight + (i + 1) * mChannelHeight - offset - playingChannelMarkerWidth / 2,								
						width, 
						mTimeslotHeight + (i + 1) * mChannelHeight - offset - playingChannelMarkerWidth / 2, 
						mChannelSelectorPaint);
			}
		}
		// Row separators across the grid are drawn after all programme fills, so none of the fills
		// cover them.
		mPaint.setStrokeWidth(1);
		mPaint.setColor(gridColor);
		canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);	
		for (int i = 0; i < channelSpan; i++) {
			canvas.drawLine(mChannelWidth, mTimeslotHeight + (i + 1) * mChannelHeight - offset, 
					width, mTimeslotHeight + (i + 1) * mChannelHeight - offset, mPaint);
		}
		// The now line is drawn only while now lies within the visible grid width.
		int nowOffset = nowX - currentX;
		if (nowOffset >= 0 && nowOffset <= width) {
			canvas.clipRect(mChannelWidth, 0, width, height, Region.Op.REPLACE);
			canvas.drawLine(mChannelWidth + nowOffset, 
					mTimeslotHeight, 
					mChannelWidth + nowOffset, 
					height,
					mNowTimelinePaint);
			// Stacked horizontal lines that widen upward form a downward triangle above the
			// header's bottom edge. With a 2 px marker width, lines from 2 to 9 px above the edge
			// span 4 to 18 px.
			for (int i = (int) timelineMarkerWidth; i < (int) (5*timelineMarkerWidth); i++)
				canvas.drawLine(mChannelWidth + nowOffset - i, 
						mTimeslotHeight - i, 
						mChannelWidth + nowOffset + i, 
						mTimeslotHeight - i,
						mNowTimelineMarkerPaint);			
		}

		// Full clip for the column and header border lines, which are drawn over everything.
		canvas.clipRect(0, 0, width, height, Region.Op.REPLACE);
		mPaint.setColor(gridColor);
		// Draw left channel grid
		canvas.drawLine(mChannelWidth, 0, mChannelWidth, height, mPaint);

		// Draw top time grid
		canvas.drawLine(0, mTimeslotHeight, width, mTimeslotHeight, mPaint);

	}

	/**
	 * The gesture detector handles the event first. A release it does not consume, such as the end
	 * of a drag without a fling, snaps the position to the nearest slot and row.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = mDetector.onTouchEvent(event);
		if (!result)
			if (event.getAction() == MotionEvent.ACTION_UP) {
				float[] snapCoords = getSnapCoords(currentX, currentY);
				mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
				mScrollAnimator.setDuration(mScroller.getDuration());
				mScrollAnimator.start();
			}		
		return result;
	}

	/**
	 * Locks each gesture to one axis. The first scroll events only measure travel until either
	 * axis passes MIN_DISTANCE; after that, all movement goes along the larger axis.
	 * actionConsumed marks a press that stopped a running scroll, so the following tap or long
	 * press does not also click.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		private boolean directionDetermined;
		private boolean vertical;
		private boolean actionConsumed;
		private static final float MIN_DISTANCE = 10;

		@Override
		public boolean onDown(MotionEvent e) {
			actionConsumed = false;
			directionDetermined = false;
			vertical = false;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Flings that arrive before the axis is known are ignored. The Scroller flings without
			// bounds, its end point is replaced with the snapped one, and tickScrollAnimation
			// clamps the position into the grid. Example: a horizontal velocity of -3000 px/s
			// becomes 1500.
			if (directionDetermined) {
				actionConsumed = false;
				mScroller.fling(currentX, currentY, 
						vertical? 0 : ((int) -velocityX)/FLING_SCALE, 
						vertical? (int) -velocityY/FLING_SCALE : 0, 
						Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
				float[] finalCoords = getSnapCoords(mScroller.getFinalX(), mScroller.getFinalY());
				mScroller.setFinalX((int) finalCoords[0]);
				mScroller.setFinalY((int) finalCoords[1]);
				mScrollAnimator.setDuration(mScroller.getDuration());
				mScrollAnimator.start();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) 
		{
			if (directionDetermined) {
				actionConsumed = false;
				distanceX = vertical ? 0 : distanceX;
				distanceY = vertical ? distanceY : 0;
				// Same clamping as in tickScrollAnimation, applied directly to the drag distance.
				if (currentX + distanceX >= 0 && currentX + distanceX + getWidth() - mChannelWidth <= mMaxX)
					currentX += distanceX;
				else 
					if (currentX + distanceX < 0)
						currentX = 0;
					else currentX = (int) (mMaxX - getWidth() + mChannelWidth);
				if (mMaxY == -1)
					setCurrentY(0);
				else
					if (currentY + distanceY >= 0 && currentY + distanceY + getHeight() - mTimeslotHeight <= mMaxY)
						setCurrentY((int) (currentY + distanceY));
					else 
						if (currentY + distanceY < 0)
							setCurrentY(0);
						else setCurrentY((int) (mMaxY - getHeight() + mTimeslotHeight));

				if (mListener != null) {
					mListener.onScroll(currentY / (int) mChannelHeight, getCurrentTime());
				}
				postInvalidate();
			} else {
				float diffX = Math.abs(e1.getX() - e2.getX());
				float diffY = Math.abs(e1.getY() - e2.getY());
				if (diffX > MIN_DISTANCE || diffY > MIN_DISTANCE) {
					directionDetermined = true;
					vertical = diffY > diffX;
				}			
			}
			// Returns false so that the detector does not report the drag as consumed, and
			// onTouchEvent snaps the position on release.
			return false;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// A tap during a scroll only stops it and snaps. Otherwise, with catch-up on, a tap on
			// the top-left cell opens the filter; anywhere else it clicks the item under the
			// finger.
			if (!mScroller.isFinished()) {
				float[] snapCoords = getSnapCoords(currentX, currentY);
				mScroller.forceFinished(true);
				mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
				mScrollAnimator.setDuration(mScroller.getDuration());
				mScrollAnimator.start();				
			}
			else if (!actionConsumed && mListener != null) {
				float x = e.getX();
				float y = e.getY();
				if (mCatchupTvEnabled && x < mChannelWidth && y < mTimeslotHeight) {
					mListener.onFilterClick(EpgView.this, mCurrentFilter);
				} else {
					mListener.onClick(getClickedObject(e.getX(), e.getY()));
				}
			}	
			return true;
		}
		@Override
		public void onShowPress(MotionEvent e) {
			// A press during a scroll stops and snaps it, and marks the gesture as consumed.
			if (!mScroller.isFinished()) {
				float[] snapCoords = getSnapCoords(currentX, currentY);
				mScroller.forceFinished(true);
				mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
				mScrollAnimator.setDuration(mScroller.getDuration());
				mScrollAnimator.start();
				actionConsumed = true;
			}
		}
		@Override
		public void onLongPress(MotionEvent e) {
			// A long press during a scroll only snaps. Otherwise it reports the channel of the
			// touched row together with the touch point.
			if (!mScroller.isFinished()) {
				float[] snapCoords = getSnapCoords(currentX, currentY);
				mScroller.forceFinished(true);
				mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
				mScrollAnimator.setDuration(mScroller.getDuration());
				mScrollAnimator.start();
			} else if (!actionConsumed && mListener != null)
				mListener.onLongClick(getClickedChannel(e.getX(), e.getY()), (int)e.getX(), (int)e.getY());
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double taps are consumed and do nothing.
			return true;
		}
	};

	public void setEpgListener(EpgListener listener) {
		mListener = listener;
	}

	/**
	 * Also fixes the number of header labels and, at the next calculateParams, mMaxX.
	 */
	public void setMaxSlots(int slots) {
		mSlotCount = slots;
		timeLables = new String[mSlotCount];
	}

	/**
	 * The position is in pixels, so it uses the slot width from calculateParams. Before that,
	 * mTimeslotWidth is 0 and currentX becomes 0.
	 */
	public void setReverseEpgSlots(int slots) {
		mReverseSlotCount = slots;
		currentX = (int) (mReverseSlotCount * mTimeslotWidth);
	}

	/**
	 * Replaces the lineup and returns the channel that was at the top of the view before, or null
	 * on the first call. Logo state is reset, and logos are requested only when a listener is set;
	 * channels with neither a direct image nor a thumbnail are marked done with no logo. Cached
	 * programme data is dropped and new data is requested for the visible range.
	 */
	public TvChannel setChannelLineup(TvChannel[] channels, ChannelFilter channelFilter) {
		TvChannel result = null;
		if (mChannels != null) {
			int first = Math.max(currentY / Math.round(mChannelHeight), 0);
			if (first >= 0 && first < mChannels.length)
				result = mChannels[first];
		}
		mChannels = channels;
		channelThumbnails = new ChannelLogo[channels.length];
		channelThumbnailReceived = new boolean[channels.length];
		channelHashes = new int[channels.length];
		for (int i = channels.length - 1; i >= 0; i--) {
			TvChannel channel = channels[i];
			if ((channel.getImage() != null && channel.getImage().direct) ||
				channel.getThumbnail() != null)	{
				channelThumbnailReceived[i] = false; // to be sure loading flag is present
				// what carries the channel hash so that setChannelThumbnail can find the index
				// again. If two channels share a hash, the logo goes to the later index.
				Message msg = mHandler.obtainMessage(channel.hashCode());
				if (mListener != null) {
					msg.arg2 = channels.length - i; // We do this in reverse order but want it loaded in first to last order
					mListener.needChannelThumbnail(channel, (int) mThumbnailWidth, (int) mThumbnailHeight, msg);
				}
			} else {
				channelThumbnailReceived[i] = true;
				channelThumbnails[i] = null;
			}
			channelHashes[i] = channels[i].hashCode();
		}
		
		// The filter icon exists only with catch-up enabled, matching the tap check in
		// onSingleTapUp.
		mChannelFilterIcon = mCatchupTvEnabled ? BitmapFactory.decodeResource(getResources(), channelFilter.drawable) : null;
		mCurrentFilter = channelFilter;
		
		mData = null;				
		calculateParams();
		requestLayout();
		if (mListener != null)
			mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
		return result;
	}
	
	public ChannelFilter getChannelFilter() {
		return mCurrentFilter;
	}

	public TvChannel[] getChannelLineup() {
		return mChannels;
	}
	
	// Re-snap the grid after a delay; the finished scroll requests fresh data
	public void forceRefresh(long delayMillis) {
		// The snap scroll runs even when the grid is already aligned, so the animator's end
		// callback fires and requests data.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				float[] snapCoords = getSnapCoords(currentX, currentY);
				mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
				mScrollAnimator.setDuration(mScroller.getDuration());
				mScrollAnimator.start();
			}
			
		}, delayMillis);
	}

	/**
	 * Floors the current epoch time to a multiple of the slot length. With 30-minute slots of
	 * 1,800,000 ms, 5,000,000 becomes 3,600,000.
	 */
	private long getNowTimeslotStartTime() {
		return (System.currentTimeMillis() / (mTimeslotMin * DateUtils.MINUTE_IN_MILLIS)) * (mTimeslotMin * DateUtils.MINUTE_IN_MILLIS);
	}

	/**
	 * True when now falls within the first visible slot width.
	 */
	private boolean isScrolledToNow() {
		return (nowX >= currentX && (nowX < currentX + mTimeslotWidth));
	}
	
	/**
	 * Pending step queued by updateBeginTime; it runs and is cleared at the end of the next scroll
	 * animation.
	 */
	private Runnable onAnimationEndRunnable;
	/**
	 * Moves the grid origin to millis while keeping the same times in view. If the view shows
	 * times before the new origin, it scrolls to millis first and rebases when that scroll ends.
	 * If the view is at now, it rebases and scrolls to now; otherwise it rebases at once. Rebasing
	 * subtracts one slot width from currentX, which matches an origin moved forward by exactly one
	 * slot.
	 */
	public void updateBeginTime(final long millis) {
		if (startMillis != millis) {			
			if (currentX < ((millis - startMillis)/1000) * mSecondWidth) {
				onAnimationEndRunnable = new Runnable() {
					@Override
					public void run() {
						setBeginTime(millis);
						currentX -= mTimeslotWidth;
						invalidate();
					}
				};
				goToTime(millis);
			} else if (isScrolledToNow()) {
				setBeginTime(millis);
				goToTime(System.currentTimeMillis());
			} else {
				setBeginTime(millis);
				currentX -= mTimeslotWidth;
				invalidate();
			}
		}
		invalidate();
	}
	
	private void setCurrentY(int y) {
		currentY = y < 0 ? 0 : y;
	}

	/**
	 * Sets the origin and labels each slot in mTimeslotMin steps. The slot whose start equals the
	 * current slot start is labelled now and becomes mNowTimeslotIndex; if no slot matches, the
	 * index keeps its previous value.
	 */
	public void setBeginTime(long millis) {		
		startMillis = millis;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		final long nowSlotStartTime = getNowTimeslotStartTime();
		for (int i = 0; i < mSlotCount; i++) {
			if (cal.getTimeInMillis() ==  nowSlotStartTime) {
				timeLables[i] = getContext().getString(R.string.now);
				mNowTimeslotIndex = i;
			} else timeLables[i] = localizedFormat.format(cal.getTime());
			cal.add(Calendar.MINUTE, mTimeslotMin);
		}
	}

	/**
	 * For a live channel, the playing row is the channel itself and there is no playback x. For a
	 * catch-up schedule, the row is the schedule's channel and the playback x is the schedule's
	 * start. Anything else clears the playing row.
	 */
	public void setCurrentPlayable(CommonInfo currentPlayable, boolean scrollToPlayingChannel) {
		// Scrolling to the playable is disabled, whatever the caller asks for
		boolean scrollToPlayable = false;
		mCurrentPlayable = currentPlayable; 
		mPlayingLiveChannel = (mCurrentPlayable == null ? false :  mCurrentPlayable.getType() == ItvObjectType.TV_CHANNEL);	
		mPlayingCUTV = (mCurrentPlayable == null ? false :  mCurrentPlayable.getType() == ItvObjectType.TV_SCHEDULE);
		if (mPlayingLiveChannel) {
			mCurrentChannel = mCurrentPlayable;
			mCurrentPlaybackX = -1;
		} else if (mPlayingCUTV){
			mCurrentChannel = ((ItvTvAssetObject)mCurrentPlayable).getChannel();
			// Example: a schedule starting one hour after startMillis at 0.1306 px per second
			// gives 470.
			mCurrentPlaybackX = (int) (((((ItvTvAssetObject)mCurrentPlayable).getStartDateTime() - startMillis)/1000f) * mSecondWidth);
		} else {	    	
			mCurrentChannel = null;
		}
		if (scrollToPlayable)
			if (mCurrentPlayable != null && !mCurrentPlayable.isRestricted())
				showPlayableInView();
		invalidate();
	}

	/**
	 * For catch-up, positions past the programme end are held at the end. Times at or before
	 * startMillis give -1.
	 */
	public void setCurrentPlaybackDateTime(long startTime) {
		if (mPlayingCUTV && mCurrentPlayable != null && startTime > ((ItvTvAssetObject) mCurrentPlayable).getEndDateTime()) 
            startTime = ((ItvTvAssetObject) mCurrentPlayable).getEndDateTime();
		if (startTime > startMillis)
            mCurrentPlaybackX = (int) (((startTime - startMillis)/1000f) * mSecondWidth);
		else mCurrentPlaybackX = -1;
	}
	
	public void goToChannel(TvChannel channel) {
		goToChannel(channel, false);
	}
	
	/**
	 * Scrolls to the requested channel, else to the playing one, else to the first. The target y
	 * is snapped so the row lines up, or the view stops at the bottom. noAnimation jumps at once
	 * and skips the data request that the end of an animation would make.
	 */
	public void goToChannel(TvChannel channel, boolean noAnimation) {
		int channelIndex = -1;
		if (channel != null) {
			for (int i = 0; i < mChannels.length; i++) {
				if (mChannels[i].equals(channel)) {
					channelIndex = i;
					ItvLog.d(TAG, "found requested channel index " + channelIndex);
					break;
				}
			}
		}
		if (channelIndex == -1 && mCurrentChannel != null) {
			for (int i = 0; i < mChannels.length; i++) {
				if (mChannels[i].equals(mCurrentChannel)) {
					channelIndex = i;
					ItvLog.d(TAG, "found playing channel index " + channelIndex);
					break;
				}
			}
		}
		if (channelIndex == -1) {
			channelIndex = 0; // Just default to the first channel
		}
		int dY = (int) getSnapCoords(currentX, channelIndex * mChannelHeight)[1] - currentY;
		if (noAnimation) {
			currentY += dY;
			postInvalidate();
		} else {
			mScroller.startScroll(currentX, currentY, 0, dY);
			mScrollAnimator.setDuration(mScroller.getDuration());
			mScrollAnimator.start();
		}
	}
	
	public void goToTime(long millis) {
		goToTime(millis, false);
	}
	
	/**
	 * Scrolls horizontally to the slot containing millis. A value of -1 means the current slot,
	 * and it also brings the playing channel into view when something is playing; forceShowChannel
	 * does the same for any time. The view moves vertically only when the playing row lies outside
	 * the visible rows.
	 */
	public void goToTime(long millis, boolean forceShowChannel) {
		if (mSecondWidth != 0) {
			ItvLog.d(TAG, "old currentX: " + currentX);
			boolean showChannel = false;
			if (millis == -1) {
				millis = getNowTimeslotStartTime();
				if (mPlayingLiveChannel || mPlayingCUTV)					
					showChannel = true;
				else showChannel = false;
			}
			if (showChannel || forceShowChannel)
				showChannel = true;
			else showChannel = false;
			// Floors the time to its slot start. The offset in seconds uses integer division
			// before scaling, so sub-second parts are dropped.
			millis = (millis / (mTimeslotMin * DateUtils.MINUTE_IN_MILLIS)) * (mTimeslotMin * DateUtils.MINUTE_IN_MILLIS);
			int dY = 0;
			if (showChannel) {
				int channelIndex = -1;
				if (mCurrentChannel != null) {
					for (int i = 0; i < mChannels.length; i++) {
						if (mCurrentChannel.equals(mChannels[i])) {
							channelIndex = i;
							break;
						}
					}
				}
				// Visible rows are computed as in getVisibleRect; when all rows fit, every channel
				// counts as visible.
				int firstVisibleChannel = Math.max((int) (currentY / mChannelHeight), 0);
				int lastVisibleChannel = mChannels.length - 1;
				if (mMaxY != -1)
					lastVisibleChannel = Math.min((int)((currentY + getHeight() - mTimeslotHeight)/ mChannelHeight), mChannels.length - 1);
				if (channelIndex  < firstVisibleChannel || channelIndex > lastVisibleChannel)
					dY = (int) getSnapCoords(currentX, channelIndex * mChannelHeight)[1] - currentY;
			}
			mScroller.startScroll(currentX, currentY, 
					(int)Math.ceil(((millis - startMillis) / 1000 * mSecondWidth) - currentX),
					dY);
			mScrollAnimator.setDuration(mScroller.getDuration());
			mScrollAnimator.start();			
		}
	}
	
	/**
	 * Jumps without animation to the slot containing millis (-1 for now) and requests data at
	 * once.
	 */
	public void setTime(long millis) {
		if (millis == -1) 
			millis = getNowTimeslotStartTime();
		millis = (millis / (mTimeslotMin * DateUtils.MINUTE_IN_MILLIS)) * (mTimeslotMin * DateUtils.MINUTE_IN_MILLIS);
			currentX = (int) Math.ceil((millis - startMillis) / 1000 * mSecondWidth);
			invalidate();
			requestDataUpdate();
	}

	public void requestDataUpdate() {
		if (mListener != null)
			mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
	}
	
	/**
	 * Jumps to the playing row when it is at or beyond either edge row, so partly hidden first and
	 * last rows count as out of view. With a catch-up position, x also moves to the snapped
	 * playback x. Data for the new range is requested directly.
	 */
	private void showPlayableInView() {
		int channelIndex = -1;
		if (mCurrentChannel != null) {
			for (int i = 0; i < mChannels.length; i++) {
				if (mCurrentChannel.equals(mChannels[i])) {
					channelIndex = i;
					break;
				}
			}
		}
		if (channelIndex >= 0 && channelIndex < mChannels.length) {
			int firstVisibleChannel = currentY / Math.round(mChannelHeight);
			int lastVisibleChannel = (int) Math.floor((currentY  + getHeight() - mTimeslotHeight)/ mChannelHeight);
			if (channelIndex <= firstVisibleChannel || channelIndex >= lastVisibleChannel) {
				// If there is a valid playback position set, scroll the epg to it
				// instead of keeping the current position. Zero is a valid CUTV position.
				float[] snaps = getSnapCoords(mCurrentPlaybackX == -1 ? currentX : mCurrentPlaybackX,
						channelIndex * mChannelHeight);
				if (mCurrentPlaybackX != -1) {
					currentX = (int) snaps[0];
				}
                setCurrentY((int) snaps[1]);
				if (mListener != null)
					mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
			}
		}
	}

	/**
	 * Keeps the page only if it was requested for exactly the range now visible. A reply for an
	 * earlier position returns false and is discarded.
	 */
	private boolean setEpgData(EpgData epgData) {		
		if (epgData.getContainer().equals(getVisibleRect())) {
			mData = epgData.getData();
			invalidate();

			return true;
		}
		return false;
	}

	/**
	 * Time at the left edge of the grid plus one second. With currentX 470 at 235 px per half
	 * hour, it is startMillis + 3,601,000.
	 */
	public long getCurrentTime() {
		return startMillis + (long) ((currentX / mSecondWidth + 1) * 1000);
	}

	/**
	 * The pair can be handed back to setScrollPositions to restore the view.
	 */
	public int[] getScrollPositions()
	{
		return new int[]{currentX, currentY};
	}

	/**
	 * Restores a saved position. currentY is clamped at 0; x is taken as given.
	 */
	public void setScrollPositions(int[] scrollPositions)
	{
		currentX = scrollPositions[0];
		setCurrentY(scrollPositions[1]);
	}
	
	/**
	 * Finds the last channel whose hash matches and stores the logo centered in the thumbnail box;
	 * an unknown hash only triggers a redraw. A null bitmap still marks the channel done, and
	 * onDraw then shows the call sign.
	 */
	private void setChannelThumbnail(int channelHash, Bitmap thumbnail) {
		int channelIndex = -1;
		for (int i = 0; i < channelThumbnails.length; i++) {
			if (channelHashes[i] == channelHash)
				channelIndex = i;
		}
		if (channelIndex != -1) {
			channelThumbnails[channelIndex] = new ChannelLogo(thumbnail);
			channelThumbnailReceived[channelIndex] = true;
		}
		postInvalidate();
	}
	
	/**
	 * Coalesces redraw requests until the next onDraw clears the flag; invalidate() is not gated.
	 */
	@Override
	public void postInvalidate() {
		if (!invalidateScheduled) {
			invalidateScheduled = true;
			super.postInvalidate();
		}
	}
	
	/**
	 * Rounds x to the nearest slot boundary and y to the nearest row, with 0 as the lower bound.
	 * Example: x 500 with 235 px slots gives 470, and y 130 with 48 px rows gives 144. When the
	 * rows from y would reach the last channel, y becomes the bottom limit, mMaxY minus the
	 * visible grid height. When all rows fit, or y is 0, y is 0.
	 */
	private float[] getSnapCoords(float x, float y) {
		float result[] = new float[2];
		result[0] = (float) Math.ceil(Math.round(x / mTimeslotWidth) * mTimeslotWidth);
		if (result[0] < 0)
			result[0] = 0;
		if (mMaxY != -1 && y != 0) 
			if ((int) ((getHeight() + y - mTimeslotHeight )/ mChannelHeight) < mChannels.length - 1 )
				result[1] = (float) (Math.ceil(Math.round(y / mChannelHeight) * mChannelHeight));
			else result[1] = mMaxY - getHeight() + mTimeslotHeight;
		else result[1] = 0;
		if (result[1] < 0)
			result[1] = 0;
		return result;
	}

	/**
	 * Returns the visible range as a Rect whose left and right are the first and last channel
	 * indices, and whose top and bottom are seconds after startMillis, not pixels. Example:
	 * currentY 130 with 48 px rows in a 600 px view gives channels 2 to 14; currentX 470 over a
	 * 940 px grid at 235 px per half hour gives about 3600 to 10800 seconds.
	 */
	public Rect getVisibleRect() {
		int firstVisibleChannel = Math.max((int) (currentY / mChannelHeight), 0);
		int lastVisibleChannel = mChannels.length - 1;
		if (mMaxY != -1) 
			lastVisibleChannel = Math.min((int)((currentY + getHeight() - mTimeslotHeight)/ mChannelHeight), mChannels.length - 1);
		int firstVisibleSec = (int) (currentX / mSecondWidth);
		int lastVisibleSec = (int) ((currentX + getWidth() - mChannelWidth) / mSecondWidth);
		return new Rect(firstVisibleChannel,
				firstVisibleSec,
				lastVisibleChannel,
				lastVisibleSec);
	}
	
	public EpgHandler getEpgHandler() {
		return mHandler;
	}

	// Each filter shows the icon of the filter that follows it.
	public enum ChannelFilter {
		ALL(R.drawable.filter_cutv),
		CATCHUP_ENABLED(R.drawable.filter_all);
		private int drawable;
		private ChannelFilter(int drawable) {
			this.drawable = drawable;
		}
		/**
		 * Cycles through the filters in declaration order, wrapping from the last to the first.
		 */
		public ChannelFilter next() {
			return ChannelFilter.values()[(ordinal() + 1) % ChannelFilter.values().length];
		}
	}
	/**
	 * Icon drawn in the top-left header cell; null when catch-up is off.
	 */
	private Bitmap mChannelFilterIcon;
	private ChannelFilter mCurrentFilter;
	/**
	 * Grid-relative x of a start time, never below 0. Example: a start one hour after startMillis
	 * at 235 px per half hour is 470, which with currentX 235 gives 235.
	 */
	private float getProgramStartX(long startDateTime) {
		return (float) Math.max(0, ((startDateTime - startMillis)/1000) * mSecondWidth - currentX);
	}

	/**
	 * Grid-relative x of an end time, at most the grid width. It is negative for programmes that
	 * ended left of the view.
	 */
	private float getProgramEndX(long endDateTime, int width) {
		return (float) Math.min(width - mChannelWidth, (((endDateTime - startMillis)/1000) * mSecondWidth)  - currentX);
	}

	/**
	 * Maps a touch to a channel in the column, or to the programme in the current page at the
	 * touched row and time. Header touches, and grid touches before data arrives, give null.
	 */
	private CommonInfo getClickedObject(float x, float y) {
		CommonInfo info = null;
		if (!(y <= mTimeslotHeight))
			if (x < mChannelWidth) {
				int index = (int) ((currentY + y - mTimeslotHeight) / mChannelHeight);
				if (index >= 0 && index < mChannels.length)
					info = mChannels[index];
			}
			else if (mData != null) {
				long time = getCurrentTime() +  ((long) ((x - mChannelWidth) / mSecondWidth) * 1000);
				info = mData.getProgram((int) ((currentY + y - mTimeslotHeight) / mChannelHeight), time);
			}
		return info;		
	}

	/**
	 * Returns the row under the touch whatever the x, or null in the header or below the last row.
	 */
	private TvChannel getClickedChannel(float x, float y) {
		TvChannel channel = null;
		if (!(y <= mTimeslotHeight)) {
			int index = (int)(currentY + y - mTimeslotHeight) / (int)mChannelHeight;
			if (index < mChannels.length) {
				channel = mChannels[index];
			}
		}
		return channel;
	}
	
    /**
     * Moves each color channel toward 255 by the given percentage of the remaining range, or
     * toward 0 by that percentage of its value when the percentage is negative; alpha becomes
     * opaque. Example: red 100 gives 100 + 155 * 10 / 100 = 115 with 10, and 50 with -50.
     */
    private int lightenColor(int color, int percentage) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        r = Math.max(0, percentage * (percentage > 0 ? 255 - r : r) / 100 + r);
        g = Math.max(0, percentage * (percentage > 0 ? 255 - g : g) / 100 + g);
        b = Math.max(0, percentage * (percentage > 0 ? 255 - b : b) / 100 + b);
        return Color.argb(255, r, g, b);
    }
}
