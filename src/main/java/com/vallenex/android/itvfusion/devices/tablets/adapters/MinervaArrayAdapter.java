package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

/**
 * {@link android.widget.ArrayAdapter} extension that keeps track of actual item sizes and positions
 * and provides advanced layout parameters for its children
 */
public abstract class MinervaArrayAdapter<T> extends ArrayAdapter<T> {
    protected static final String TAG = MinervaArrayAdapter.class.getSimpleName();
    private int mProperContentHolderWidth;  // overall size of all children which might be less than hosting holder's
    private int mSpacing; // space between adjacent children
    private int childPositions[] = new int[0];

    public MinervaArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        mProperContentHolderWidth = 0;
        mSpacing = 0;
    }

    /**
    * set new spacing in pixels
    * @param spacing spaces between adjacent children
     */
    public final void setSpacing(int spacing) {
        mSpacing = spacing;
        onSpacingChanged();
    }

    /**
     * get current spacing in pixels
     * @return currently set spacing
     */
    public final int getSpacing() {
        return mSpacing;
    }

    /**
     * implementation should set defaults for items LayoutParams and/or perform other possible calculations like height of the holder line
     */
    public abstract void onSpacingChanged();

    /**
     * implementation should return proper width of the child at input position based on input LayoutParams
     * @param position of item
     * @return proper width
     */
    public abstract int getChildWidth(int position);

    /**
     * should assign layout parameters to current specified position
     * @param position item child position
     * @return corresponding parameters
     */
    public abstract ChildLayoutParams getChildLayoutParams(int position);

    /**
     * @return proper holders width based on number of children and spacing
     */
    public final int getProperContentHolderWidth() {
        return mProperContentHolderWidth;
    }

    /**
     * get coordinate for specified items position
     * @param position item position
     * @return Childs position in respect to holders origin
     */
    public final int getChildPositionX(int position) {
        // Before any items are built the array is empty and every position maps to 0. Otherwise
        // the position must lie in 0..getCount()-1.
        return childPositions.length == 0 ? 0 : childPositions[position];
    }

    /**
     * should be called after all expected items are added to adapter. recalculates child positions and holder width
     */
    public final void updateHolderProperties() {
        int toBuild = getCount();
        childPositions = new int[toBuild];
        mProperContentHolderWidth = 0;
        for (int childToBuild = 0; childToBuild < toBuild; childToBuild++) {
            // A child's X is the sum of all preceding widths plus one spacing per preceding child.
            // With widths 100 and 120 and spacing 10, the positions are 0 and 110 and the holder
            // width is 240, which includes a trailing spacing.
            childPositions[childToBuild] = mProperContentHolderWidth;
            mProperContentHolderWidth += getChildWidth(childToBuild);
            mProperContentHolderWidth += getSpacing();
        }
        // Runs last, so subclasses building their parameters already see the final positions and
        // holder width.
        createChildLayoutParameters();
    }

    public abstract void createChildLayoutParameters();

    /**
     * search for first view within holder to be partially or fully visible based on its position and holders offset
     * @param positionX holder's offset
     * @return most likely to be first visible position
     */
    public final int getVisibleChild(int positionX) {
        int result = 0;
        // Advances while the next child starts strictly before positionX. With positions 0, 110
        // and 230, an offset of 150 gives 1 and an offset of 110 gives 0. An empty adapter gives
        // 0.
        while (result < getCount() - 1 && childPositions[result + 1] < positionX)
            result++;
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Positions are rebuilt on every data change, so adding items through the adapter keeps
        // them current.
        updateHolderProperties();
    }

    /**
     * calculates width covered by the items in the given range
     * @param firstItemPosition first child position
     * @param lastItemPosition last child position
     * @return width of the range
     */
    public int getWidth(int firstItemPosition, int lastItemPosition) {
        if (lastItemPosition + 1 < getCount()) {
            return childPositions[lastItemPosition + 1] - childPositions[firstItemPosition];
        } else {
            // The last item in the range adds its own width plus one spacing, matching the first
            // branch. For the range 0..1 with widths 100 and 120 and spacing 10, the result is
            // 240.
            return getCount() == 0 ? 0 : childPositions[lastItemPosition] - childPositions[firstItemPosition] + getChildWidth(lastItemPosition) + getSpacing();
        }
    }


    public class ChildLayoutParams extends LinearLayout.LayoutParams {
        public ChildLayoutParams(int width, int height) {
            super(width, height);
            // Half the spacing on each side, so two neighbours together leave one spacing. An odd
            // value loses a pixel: 7 becomes 3 + 3.
            leftMargin = mSpacing / 2;
            rightMargin = mSpacing / 2;
        }
    }
}
