/*
 * Shows, in an expandable list, either episodes that each expand into their airing sources, or one
 * flat list of sources as top-level rows. The constructor picks the mode from the runtime type of
 * the array. mSources maps a group index to that group's source array. setLoading puts a shared
 * placeholder there, and setSources later replaces it with the episode's real sources. The view
 * methods choose a layout from the group or child type, then fill it with title, number, channel,
 * timing text and icons. One activated row is tracked by group and child index, and every mutator
 * calls notifyDataSetInvalidated so visible rows redraw.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.SourcedItem;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link android.widget.ExpandableListAdapter} specialization to host, display and handle multiple episode instances and their sources
 */
public class MultipleEpisodesAdapter extends BaseExpandableListAdapter {
    private static final String TAG = MultipleEpisodesAdapter.class.getSimpleName();

    /**
     * One-element array holding null, so a loading group reports exactly one child. getChildType
     * recognises it by identity, not by content, and getChild returns null for it, which makes
     * that row unselectable.
     */
    private static final TvProgram[] LOADING_SOURCES = new TvProgram[] {null};
    /**
     * Empty default for SparseArray lookups, so missing keys yield length 0 instead of null.
     */
    private static final TvProgram[] VOID_SOURCES = new TvProgram[]{};

    private final Context mContext;

    /**
     * Keyed by group index: in episode mode each key holds one episode's sources; in source mode
     * key 0 holds every source, and those sources are the groups.
     */
    private final SparseArray<TvProgram[]> mSources;
    private final CommonInfo mEpisodes[];
    /**
     * Reused Date instance that getSourceTiming resets to each start time before formatting, so
     * formatting needs no new Date per row.
     */
    private final Date mSourceStartDate;
    private final SimpleDateFormat mDateFormatter;

    /**
     * Durations in milliseconds; for example one day is 24*60*60*1000 = 86,400,000.
     */
    private final long DAY_DURATION = 24*60*60*1000;
    private final long HR_DURATION =    60*60*1000;
    private final long MIN_DURATION =      60*1000;

    private final String airedOn;
    private final String left;
    private final String startsIn;
    private final String day;
    private final String hour;
    private final String minute;

    private int mActivatedGroup = 0;
    /**
     * -1 means the group row itself is activated rather than one of its children, so initially the
     * first group is highlighted.
     */
    private int mActivatedChild = -1;

    /**
     * @param context need context
     * @param episodes instances to be hosted by adapter
     */
    public MultipleEpisodesAdapter(Context context, CommonInfo[] episodes) {
        mContext = context;
        mSources = new SparseArray<TvProgram[]>();
        // Checks the runtime array type, not the element types. Any other array must be a
        // TvProgram[] at runtime or the cast below throws ClassCastException.
        if (episodes instanceof NumberedItem[]) {
            mEpisodes = episodes;
        } else {
            mEpisodes = null;
            mSources.put(0, (TvProgram[]) episodes);
        }
        mSourceStartDate = new Date();
        mDateFormatter = new SimpleDateFormat("MM/dd", mContext.getResources().getConfiguration().locale);

        airedOn = mContext.getResources().getString(R.string.aired_on);
        left = mContext.getResources().getString(R.string.left);
        startsIn = mContext.getResources().getString(R.string.starts_in);

        day = mContext.getResources().getString(R.string.day_short);
        hour = mContext.getResources().getString(R.string.hour_short);
        minute = mContext.getResources().getString(R.string.minute_short);
    }

    /**
     * associates sources with episodes and rebuilds ui
     * @param episode object with source list
     * @return coordinate of an episode
     */
    public int setSources(TvEpisode episode) {
        int result = -1;
        // Uses equals against each hosted episode and stops at the first match. That slot's entry
        // is overwritten, which also removes a loading placeholder put there by setLoading.
        for (int i = 0; i < mEpisodes.length; i++) {
            if (mEpisodes[i].equals(episode)) {
                TvProgram[] sources = episode.getSources();
                mSources.put(i, sources);
                result = i;
                break;
            }
        }
        // With no match the method returns -1 and leaves the views untouched.
        if (result != -1)
            notifyDataSetInvalidated();
        return result;
    }

    /**
     * places "load" indicator to the requested subtree
     * @param episodeNumber group index of the episode
     */
    public void setLoading(int episodeNumber) {
        // Replaces any sources already stored for this group, so its children collapse to the
        // single loading row.
        mSources.put(episodeNumber, LOADING_SOURCES);
        notifyDataSetInvalidated();
    }

    @Override
    public int getGroupCount() {
        return mEpisodes != null ? mEpisodes.length : mSources.get(0, VOID_SOURCES).length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // In source mode the sources are themselves groups, so every group reports zero children.
        TvProgram[] sources = mEpisodes != null ? mSources.get(groupPosition, VOID_SOURCES) : VOID_SOURCES;
        return sources.length;
    }

    @Override
    public CommonInfo getGroup(int groupPosition) {
        CommonInfo result = null;
        if (mEpisodes != null) {
            result = mEpisodes[groupPosition];
        } else {
            CommonInfo[] sources = mSources.get(0, VOID_SOURCES);
            // Out-of-range positions give null instead of throwing.
            result = sources.length > groupPosition ? sources[groupPosition] : null;
        }
        return result;
    }

    @Override
    public TvProgram getChild(int groupPosition, int childPosition) {
        TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
        return sources.length > childPosition ? sources[childPosition] : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0; hasStableIds returning false tells the list not to rely on them.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // getGroupTypeCount returns 2, so the list only hands back a convertView inflated for the
        // same type.
        switch (getGroupType(groupPosition)) {
            case 0: // episode
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);
                }
                // An episode-type group is assumed to be an ItvTvEpisodeItemObject; another
                // CommonInfo of type EPISODE would fail this cast.
                setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), convertView);
                break;
            case 1: // source
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                }
                setSourceViewContent((TvProgram) getGroup(groupPosition), convertView);
                break;
        }
        // A group row is highlighted only when no child is activated.
        convertView.setActivated(groupPosition == mActivatedGroup && -1 == mActivatedChild);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Type 1 occurs only while the group holds LOADING_SOURCES; the loading layout needs no
        // content binding.
        switch (getChildType(groupPosition, childPosition)) {
            case 0: // source
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                }
                setSourceViewContent(getChild(groupPosition, childPosition), convertView);
                break;
            case 1: // loading
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
                }
                break;
        }
        convertView.setActivated(groupPosition == mActivatedGroup && childPosition == mActivatedChild);
        return convertView;
    }

    private void setEpisodeViewContent(ItvTvEpisodeItemObject episode, View view) {
        if (episode.isRestricted()) {
            ((TextView)(view.findViewById(R.id.title))).setText(R.string.restricted);
        } else {
            ((TextView)(view.findViewById(R.id.title))).setText(episode.getTitle());
        }
        // The length of the formatted number picks the text size: up to four characters uses one
        // integer resource, longer strings the other.
        String episodeNumberString = episode.getNumberAsString(mContext.getString(R.string.episode_brief), 2);
        float textSize;
        if (episodeNumberString.length() <= 4)
            textSize = mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four);
        else
            textSize = mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six);

        TextView episodeNumberTextView = ((TextView)(view.findViewById(R.id.number)));
        episodeNumberTextView.setTextSize(textSize);
        episodeNumberTextView.setText(episodeNumberString);

        // render sources
        LinearLayout sources = ((LinearLayout) view.findViewById(R.id.sources));
        // Source values other than the three cases below add no icon.
        sources.removeAllViews(); // since we re-use views
        MultipleAvailableSources.Source[] availableSources = episode.getAvailableSources();
        for (MultipleAvailableSources.Source source : availableSources) {
            switch (source) {
                case LIVE_TV: {
                    ImageView v = new ImageView(mContext);
                    v.setImageResource(R.drawable.source_livetv);
                    sources.addView(v);
                    break;
                }

                case RECORDINGS: {
                    ImageView v = new ImageView(mContext);
                    v.setImageResource(R.drawable.source_recording);
                    sources.addView(v);
                    break;
                }

                case CATCHUP_TV: {
                    ImageView v = new ImageView(mContext);
                    v.setImageResource(R.drawable.source_catchup);
                    sources.addView(v);
                    break;
                }
            }
        }

        // The tag lets click handlers recover the bound episode from the view.
        view.setTag(episode);
    }

    /**
     * The source must also implement SourcedItem, since its source kind is read through that cast
     * below.
     */
    private void setSourceViewContent(TvProgram source, View view) {
        // channel logo and name
        TvChannel channel = source.getChannel();
        if (channel != null) {
            try {
                // A failure to get the EpgDataManager or to find the dimension is only logged; the
                // title is still set below.
                ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(
                    channel,
                    mContext.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen),
                    mContext.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen),
                    (ImageView) view.findViewById(R.id.poster));
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (Resources.NotFoundException e) {
                ItvLog.w(TAG, e.toString());
            }
            ((TextView) view.findViewById(R.id.title)).setText(channel.getChannelNumber() + " | " + channel.getCallSign());
        } else {
            ((TextView) view.findViewById(R.id.title)).setText("");
            ((ImageView) view.findViewById(R.id.poster)).setImageDrawable(null);
        }

        // staring in | ended | in-progress
        ((TextView) view.findViewById(R.id.time)).setText(getSourceTiming(source));

        // set item type
        ImageView sourceView = (ImageView)(view.findViewById(R.id.type));
        switch(((SourcedItem)source).getSource()) {
            case LIVE_TV:
                // A LIVE_TV airing that has already ended gets no type icon.
                if (source.isCurrentlyRunning()) {
                    sourceView.setImageResource(R.drawable.source_current);
                } else if (source.getStartDateTime() > System.currentTimeMillis()) {
                    sourceView.setImageResource(R.drawable.source_upcoming);
                } else {
                    sourceView.setImageDrawable(null);
                }
                break;
            case RECORDINGS:
                sourceView.setImageResource(R.drawable.source_recording);
                break;
            case CATCHUP_TV:
                sourceView.setImageResource(R.drawable.source_catchup);
                break;
        }

        view.setTag(source);
    }

    private String getSourceTiming(TvProgram source) {
        String result = "";
        long now = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        // Three cases by the current time. Ended shows the aired-on date in MM/dd. Running shows
        // the time left until the end. Otherwise it shows the time until the start. A start
        // exactly equal to now falls into the last branch with delta 0, giving "0" minutes.
        if (source.getEndDateTime() < now) {    // already ended
            builder.append(airedOn).append(" ");
            mSourceStartDate.setTime(source.getStartDateTime());
            builder.append(mDateFormatter.format(mSourceStartDate));
        } else if (source.getStartDateTime() < now) {        // already started
            // The end is not before now here, so delta is never negative.
            long delta = source.getEndDateTime() - now;
            appendStrings(delta, builder);
            builder.append(" ").append(left);
        } else {                             // not yet started
            builder.append(startsIn).append(" ");
            long delta = source.getStartDateTime() - now;
            appendStrings(delta, builder);
        }
        result = builder.toString();
        return result;
    }

    /**
     * Shows only the two largest units and truncates the rest. For example 93,900,000 ms gives 1
     * day, leaves 7,500,000, then 2 hours and 5 minutes, and prints days and hours only. Under
     * 60,000 ms prints 0 minutes.
     */
    private void appendStrings(long delta, StringBuilder builder) {
        long days = delta / DAY_DURATION;
        delta -= days * DAY_DURATION;
        long hrs = delta / HR_DURATION;
        delta -= hrs * HR_DURATION;
        long mins = delta / MIN_DURATION;
        if (days > 0) {
            builder.append(days).append(" ").append(day).append(" ").append(hrs).append(" ").append(hour);
        } else if (hrs > 0) {
            builder.append(hrs).append(" ").append(hour).append(" ").append(mins).append(" ").append(minute);
        } else {
            builder.append(mins).append(" ").append(minute);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Loading placeholders and out-of-range children return null, so they can't be selected.
        return getChild(groupPosition, childPosition) != null;
    }

    /**
     * update activation states
     * @param groupPosition newly activated group
     * @param childPosition newly activated child
     */
    public void setActivatedItem(int groupPosition, int childPosition) {
        mActivatedGroup = groupPosition;
        mActivatedChild = childPosition;
        // Full invalidation forces every visible row to re-evaluate its activated state.
        notifyDataSetInvalidated();
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Identity comparison: a group is loading only when it holds the shared LOADING_SOURCES
        // instance.
        return mSources.get(groupPosition, VOID_SOURCES) == LOADING_SOURCES ? 1 : 0;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        ItvLog.d(TAG, "requested group type " + groupPosition);
        // Logs on every call. Any group whose object type is not EPISODE, including every source
        // in source mode, uses the source layout.
        return getGroup(groupPosition).getType() == ItvObjectType.EPISODE ? 0 : 1;
    }
}
