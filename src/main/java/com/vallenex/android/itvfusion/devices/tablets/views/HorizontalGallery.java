/*
 * Horizontal gallery that keeps only the adapter items in view as child views of one LinearLayout.
 * Left and right padding stand in for the items off either side, so the scroll range still spans
 * the whole content. An adapter must be set before the first pre-draw, which fills the viewport
 * once from index 0 and computes the padding. Each scroll change maps the viewport edges to item
 * indices through the adapter, recycles views leaving either end into a per-type bin, takes views
 * for entering items from that bin and recomputes the padding. Taps are mapped back to a held
 * child and reported to the click listener.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MinervaArrayAdapter;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

public class HorizontalGallery extends HorizontalScrollView implements ViewTreeObserver.OnPreDrawListener {

    private static final String TAG = HorizontalGallery.class.getSimpleName();

    private boolean initialDraw,initialLayout,invalidated;
    private int mInitialPosition,mInitFirstVisibleChild;
    /**
     * mFirstVisibleChild and mLastVisibleChild are the adapter indices of the first and last views
     * held in contentHolder. The Previously pair keeps the range from the last scroll step, which
     * onScrollChanged compares against.
     */
    private int mFirstVisibleChild, mLastVisibleChild, mPreviouslyFirstVisibleChild, mPreviouslyLastVisibleChild, mPreviousChildCount;
    private int mSpacing;

    private MinervaArrayAdapter<?> mAdapter;
    private RecycleBin mBin;
    private OnVisibleItemsChangeListener mScrollListener;
    private OnChildClickListener mClickListener;
    private OnChildLongClickListener mLongClickListener;
    private GestureDetector mDetector;

    /**
     * Item count as last read from the adapter; it bounds every index that isValidIndex accepts.
     */
    private int mChilds;

    //container for the elements
    private LinearLayout contentHolder;

    public HorizontalGallery(Context context) {
        super(context);
        initialize(context);
    }

    public HorizontalGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads android:spacing, and the other two leave mSpacing at 0. The
        // finally block returns the TypedArray even if the read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalGallery, 0, 0);
        try {
            mSpacing = a.getDimensionPixelSize(R.styleable.HorizontalGallery_android_spacing, 0);
        } finally {
            a.recycle();
        }
        initialize(context);
    }

    public HorizontalGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        setOverScrollMode(OVER_SCROLL_NEVER);
        initialDraw = true;
        initialLayout = true;
        invalidated = false;

        //create content holder
        contentHolder = new LinearLayout(context);
        setOnTouchListener(mTouchListener);
        // The holder is the scroll view's only child, so its children plus its padding set the
        // scrollable width.
        addView(contentHolder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        mInitFirstVisibleChild = 0;

        mDetector = new GestureDetector(context, mGestureListener);
        mDetector.setIsLongpressEnabled(true);

        ViewTreeObserver vto = getViewTreeObserver();
        // The initial fill in onPreDraw waits until just before the first draw, when the view has
        // a width to fill.
        vto.addOnPreDrawListener(this);
    }

    public void setAdapter(MinervaArrayAdapter<?> adapter) {
        mAdapter = adapter;
        // There is one list per view type, so getItemViewType must return values from 0 to
        // getViewTypeCount() - 1, or indexing the bin throws.
        mBin = new RecycleBin(mAdapter.getViewTypeCount());
        mChilds = mAdapter.getCount();
        mAdapter.setSpacing(mSpacing);
    }

    public ArrayAdapter<?> getAdapter() {
        return mAdapter;
    }

    /**
     * Spare item views, sorted by view type. Views are taken from the front of a list and added at
     * its back, and a view is detached from its parent before it is stored.
     */
    private class RecycleBin {
        private ArrayList<View>[] bin;
        @SuppressWarnings("unchecked")
        public RecycleBin(int size) {
            bin = new ArrayList[size];
            for(int i = 0; i < size; i++) {
                bin[i] = new ArrayList<View>();
            }
        }

        public View getFromBin(int type) {
            // Returns null when no spare view of that type exists, and getView then receives null
            // as the view to reuse.
            return bin[type].size() > 0 ? bin[type].remove(0) : null;
        }

        public void recycle(View v,int type) {
            if (v == null) {
                return;
            }
            ViewParent parent = v.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(v);
            }
            bin[type].add(v);
        }
    }

    public void notifyDataSetChanged() {
        notifyDataSetInvalid();
    }

    public void notifyDataSetInvalid() {
        mPreviousChildCount = mChilds;
        mChilds = mAdapter.getCount();
        int oldPadding = contentHolder.getPaddingLeft();
        int oldCount = contentHolder.getChildCount();
        // A smaller data set ends the shown range at its last item.
        mLastVisibleChild = Math.min(mLastVisibleChild, mChilds - 1);
        // The first index never exceeds the clamped last. For example, first 5 and last 9 with the
        // data shrinking to 7 items give last 6 and first 5.
        mFirstVisibleChild = Math.min(mFirstVisibleChild, Math.max(mLastVisibleChild, 0));
        // The padding is computed from the clamped range before the views are rebound.
        updateContentHolderPadding();

        // Each step takes the current front view, rebinds it to the next index and appends it, so
        // after oldCount steps the order is unchanged. With views for 5..9 and 7 items, 5 and 6
        // are kept, and the views for 7 to 9 are dropped without going to the bin.
        for(int i = 0; i < oldCount; i++) {
            int index = mFirstVisibleChild + i;
            View item = contentHolder.getChildAt(0);
            contentHolder.removeView(item);
            ItvLog.d(TAG, "removed view at " + index);
            // an item gone from a smaller data set leaves its view out
            if (!isValidIndex(index)) {
                continue;
            }
            contentHolder.addView(mAdapter.getView(index, item, contentHolder), mAdapter.getChildLayoutParams(index));
        }

        // When the held views cover every item, the last index is read again at the viewport's
        // right edge, and the previous range is reset for the next scroll comparison.
        if (mChilds <= contentHolder.getChildCount()) {
            mLastVisibleChild = mAdapter.getVisibleChild(getScrollX() + getWidth());
            mPreviouslyFirstVisibleChild = Math.max(mFirstVisibleChild - 1, 0);
            mPreviouslyLastVisibleChild = mLastVisibleChild;
        }

        ItvLog.d(TAG, "Children: " + mChilds);
        ItvLog.d(TAG, "First: " + mFirstVisibleChild + " Prev:" + mPreviouslyFirstVisibleChild);
        ItvLog.d(TAG, "Last: " + mLastVisibleChild + " Prev:" + mPreviouslyLastVisibleChild);
        ItvLog.d(TAG, "Displayed count updated from " + oldCount + " to " + contentHolder.getChildCount());
        ItvLog.d(TAG, "Padding updated from " + oldPadding + " to " + contentHolder.getPaddingLeft());
    }

    private void updateContentHolderPadding() {
        // The right padding fills whatever the held range and the left padding leave of the full
        // width, with a floor of 0. For example, a first-item x of 300, a range width of 300 and a
        // full width of 1000 give padding 300:400.
        int leftPadding = mAdapter.getChildPositionX(mFirstVisibleChild);
        int rightPadding = Math.max(
                mAdapter.getProperContentHolderWidth() - mAdapter.getWidth(mFirstVisibleChild, mLastVisibleChild) - leftPadding
        , 0);

        ItvLog.d(TAG, "setting padding to " + leftPadding + ":" + rightPadding);
        contentHolder.setPadding(leftPadding, 0, rightPadding, 0);
    }

    public HorizontalGallery setInitialPosition(int position) {
        this.mInitialPosition = position;
        return this;
    }

    /**
     * Should query the adapter for the children X position depending on its index
     * @param index The child's index extracted from the adapter
     * @return startX The child starting X-position
     */
    protected float getChildStartX(int index) {
        return 0;
    }

    /**
     * Should query the adapter for the children X position depending on its index
     * @param index The child's index extracted from the adapter
     * @return endX The child ending X-position
     */
    protected float getChildEndX(int index) {
        return 0;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The adapter maps an x offset to the item index at that offset, so these are the items at
        // the viewport's left and right edges.
        mFirstVisibleChild = mAdapter.getVisibleChild(l);
        mLastVisibleChild = mAdapter.getVisibleChild(getWidth() + l);

        boolean shouldScrollPad = false;

        // check for addition or removal on the left side of the screen
        if (mFirstVisibleChild > mPreviouslyFirstVisibleChild) {
            // Views leaving on the left are always taken from holder position 0 and binned under
            // the types of the old indices. For example, first moving from 2 to 4 bins the views
            // for 2 and 3.
            for(int i = 0; i < mFirstVisibleChild - mPreviouslyFirstVisibleChild; i++) {
                int index = mPreviouslyFirstVisibleChild + i;
                // remove from left
                mBin.recycle(contentHolder.getChildAt(0), mAdapter.getItemViewType(index));
            }
            shouldScrollPad = true;
        } else if (mFirstVisibleChild < mPreviouslyFirstVisibleChild) {
            // Indices run from the old first minus 1 downward, and each is inserted at position 0,
            // so the holder stays in ascending order. For example, first moving from 4 to 2
            // inserts 3 and then 2.
            for(int i = 1; i <= mPreviouslyFirstVisibleChild - mFirstVisibleChild; i++) {
                int index = mPreviouslyFirstVisibleChild - i;
                // add to left
                if (isValidIndex(index)) {
                    contentHolder.addView(mAdapter.getView(index, mBin.getFromBin(mAdapter.getItemViewType(index)), contentHolder),
                            0,
                            mAdapter.getChildLayoutParams(index));
                }
            }
            shouldScrollPad = true;
        }

        // check for addition or removal on the right side of the screen
        if (mLastVisibleChild < mPreviouslyLastVisibleChild) {
            for(int i = 0; i < mPreviouslyLastVisibleChild - mLastVisibleChild; i++) {
                int index = mPreviouslyLastVisibleChild - i;
                // remove from right
                if (contentHolder.getChildCount() - 1 >= 0) {
                    mBin.recycle(contentHolder.getChildAt(contentHolder.getChildCount() - 1),
                            mAdapter.getItemViewType(index));
                }
            }
            shouldScrollPad = true;
        } else if (mLastVisibleChild > mPreviouslyLastVisibleChild) {
            for(int i = 1; i <= mLastVisibleChild - mPreviouslyLastVisibleChild; i++) {
                int index = mPreviouslyLastVisibleChild + i;
                // add to right
                if (isValidIndex(index) && index >= mFirstVisibleChild) {
                    contentHolder.addView(mAdapter.getView(index, mBin.getFromBin(mAdapter.getItemViewType(index)), contentHolder),
                            mAdapter.getChildLayoutParams(index));
                }
            }
            shouldScrollPad = true;
        }

        // onScroll is reported on every change, while onVisibleItemsChange and the padding update
        // happen only when the range moved.
        if (mScrollListener != null) {
            mScrollListener.onScroll(l);
            if (shouldScrollPad) {
                updateContentHolderPadding();
                mScrollListener.onVisibleItemsChange(this, mFirstVisibleChild, mLastVisibleChild, mChilds);
            }
        } else if (shouldScrollPad) {
            updateContentHolderPadding();
        }

        mPreviouslyFirstVisibleChild = mFirstVisibleChild;
        mPreviouslyLastVisibleChild = mLastVisibleChild;
    }
    private void refresh() {
        initialDraw = true;
        contentHolder.removeAllViews();
        invalidate();
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < mChilds;
    }

    public static interface OnVisibleItemsChangeListener {
        public abstract void onVisibleItemsChange(HorizontalGallery gallery, int first, int last, int childs);
        public abstract void onScroll(int scrollX);
    }

    public void setOnVisibleItemsChangeListener(OnVisibleItemsChangeListener listener) {
        mScrollListener = listener;
    }

    public static interface OnChildClickListener {
        public abstract void onChildClick(HorizontalGallery gallery, View v);
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        this.mClickListener = listener;
    }

    public static interface OnChildLongClickListener {
        public abstract void onChildLongClick(HorizontalGallery gallery, View v, int offset, int position);
    }

    public void setOnChildLongClickListener(OnChildLongClickListener listener) {
        this.mLongClickListener = listener;
    }

    private HorizontalGallery getGallery() {
        return this;
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Taps whose x, relative to this view, is not below the holder's width are ignored.
            if (mClickListener != null && event.getX() < contentHolder.getWidth()) {
                // Scroll offset plus tap x gives the content x, which maps to an adapter index.
                // Subtracting the first held index gives the child's position in the holder, e.g.
                // index 7 with first 5 is child 2.
                int abs = mAdapter.getVisibleChild((int)(getScrollX() + event.getX()));
                ItvLog.d(TAG, "tap " + abs);
                int rel = abs - mFirstVisibleChild;
                if (abs < mChilds && rel >= 0 && rel < contentHolder.getChildCount()) {
                    mClickListener.onChildClick(getGallery(), contentHolder.getChildAt(rel));
                }
            }
            // Consuming the up event keeps a tap from also reaching the scroll view's own touch
            // handling.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning false here, and from onScroll and onFling, lets those events reach
            // HorizontalScrollView's own touch handling, so dragging and flinging still scroll.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }
    };

    private OnTouchListener mTouchListener = new OnTouchListener() {

        float lastDownX;
        float lastDownY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mDetector.onTouchEvent(event);
        }
    };

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void fling(int velocityX) {
        // Fling speed is cut by a third, e.g. 3000 px/s becomes 2000.
        super.fling((int)(velocityX / 1.5));
    }

    @Override
    public boolean onPreDraw() {
        // Removing the listener first makes the initial fill run only once.
        getViewTreeObserver().removeOnPreDrawListener(this);

        final int firstVisibleChild = mInitFirstVisibleChild, processingLimit = getScrollX() + getWidth();

        // Items are added while their start x is not past the viewport's right edge (scroll x plus
        // width). For example, a width of 800 with items at x 0, 300, 600 and 900 adds items 0 to
        // 2.
        for(int i = firstVisibleChild; i < mAdapter.getCount() && mAdapter.getChildPositionX(i) <= processingLimit && i < mChilds; i++) {
            // append to right
            contentHolder.addView(mAdapter.getView(i, mBin.getFromBin(mAdapter.getItemViewType(i)), contentHolder),
                    mAdapter.getChildLayoutParams(i));
        }

        mFirstVisibleChild = firstVisibleChild;
        // Child count minus 1 equals the last index because mInitFirstVisibleChild is 0; an empty
        // fill still gives 0.
        mLastVisibleChild = Math.max(contentHolder.getChildCount() - 1, 0);

        mPreviouslyFirstVisibleChild = Math.max(mFirstVisibleChild - 1, 0);
        mPreviouslyLastVisibleChild = mLastVisibleChild;

        mAdapter.updateHolderProperties();
        updateContentHolderPadding();

        initialDraw = false;
        return true;
    }
}
