/*
 * Backs an expandable list in one of two modes chosen by the constructor. In episode mode the
 * groups are the given episodes, and each group's children are its broadcast sources, filled in on
 * demand. In program mode the given TvProgram array is stored under key 0 of mSources, each
 * program is a group, and no group has children. A caller first marks a group with setLoading,
 * which shows one placeholder child, then passes the fetched episode to setSources, which replaces
 * the placeholder and highlights that group; both calls redraw the whole list. Row types pick the
 * layout, and each row shows a channel, source icons and timing text relative to the current
 * clock.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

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
import com.vallenex.android.backoffice.BrandingDataManager;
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

public class MultipleEpisodesAdapter
    extends BaseExpandableListAdapter {

  private static final String TAG = MultipleEpisodesAdapter.class.getSimpleName();

  /**
   * Its single element is null, so a loading group reports one child, and getChild returns null
   * for that child. The adapter recognises this state by comparing array identity with this
   * instance, not by content.
   */
  private static final TvProgram[] LOADING_SOURCES = new TvProgram[1];
  /**
   * Default for SparseArray lookups, so groups with no stored sources report zero children instead
   * of failing on a null array.
   */
  private static final TvProgram[] VOID_SOURCES = new TvProgram[0];

  private final Context mContext;
  private final CommonInfo[] mEpisodes;
  /**
   * Keyed by group position in episode mode; in program mode, key 0 holds the group list itself.
   */
  private final SparseArray<TvProgram[]> mSources;

  /**
   * Position of the highlighted group; -1 means none, because no valid position equals it.
   */
  private int mActivatedGroup;
  /**
   * -1 marks a branding color that was never loaded; views then keep their layout colors.
   */
  private int mTitleTextColor;
  private int mContentTextColor;

  /**
   * One Date object, reset and formatted on every past-broadcast timing string, so each call
   * overwrites the previous value.
   */
  private final Date mSourceStartDate;
  private final SimpleDateFormat mDateFormatter;

  private final String airedOn;
  private final String left;
  private final String startsIn;
  private final String day;
  private final String hour;
  private final String minute;

  private final long DAY_DURATION = 24 * 60 * 60 * 1000L;
  private final long HR_DURATION = 60 * 60 * 1000L;
  private final long MIN_DURATION = 60 * 1000L;

  public MultipleEpisodesAdapter(Context context, CommonInfo[] episodes) {
    mActivatedGroup = -1;
    mTitleTextColor = -1;
    mContentTextColor = -1;
    mContext = context;
    mSources = new SparseArray<>();

    // Checks the runtime type of the array, not its elements. Any other array must really be a
    // TvProgram[], or the cast below throws ClassCastException.
    if (episodes instanceof NumberedItem[]) {
      mEpisodes = episodes;
    } else {     // if the episodes array passed is not array of NumberedItems
                 // it must be array of TvProgram-s
      mEpisodes = null;
      mSources.put(0, (TvProgram[])episodes);
    }

    mSourceStartDate = new Date();
    mDateFormatter = new SimpleDateFormat("MM/dd", mContext.getResources().getConfiguration().locale);

    airedOn = mContext.getResources().getString(R.string.aired_on);
    left = mContext.getResources().getString(R.string.left);
    startsIn = mContext.getResources().getString(R.string.starts_in);
    day = mContext.getResources().getString(R.string.day_short);
    hour = mContext.getResources().getString(R.string.hour_short);
    minute = mContext.getResources().getString(R.string.minute_short);

    // If the branding manager cannot be created, the warning is logged and both colors stay at -1.
    try {
      mTitleTextColor = ItvFusionApp.getInstance(BrandingDataManager.class).getTitleTextColor();
      mContentTextColor = ItvFusionApp.getInstance(BrandingDataManager.class).getContenetTextColor();
    }
    catch (InstantiationException e) {
      ItvLog.w(TAG, e.toString());
    }
  }

  /**
   * Finds the matching episode, stores its sources and activates its group
   * @param episode
   * @return - the group position of the episode, or -1 if it is not found
   */
  public int setSources(TvEpisode episode) {
    for (int i = 0; i < mEpisodes.length; i++) {
      if (mEpisodes[i].equals(episode)) {
        TvProgram[] sources = episode.getSources();
        mSources.put(i, sources);
        mActivatedGroup = i;
        // Invalidation makes the list redraw every row, which picks up the new children and the
        // moved highlight.
        notifyDataSetInvalidated();
        return i;
      }
    }

    return -1;
  }

  /**
   * Stores the shared placeholder array, so the group shows exactly one loading child until
   * setSources replaces it.
   */
  public void setLoading(int group) {
    mSources.put(group, LOADING_SOURCES);
    notifyDataSetInvalidated();
  }

  @Override
  public int getGroupCount() {
    return mEpisodes != null ? mEpisodes.length : mSources.get(0, VOID_SOURCES).length;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // In program mode key 0 holds the groups themselves, so no group has children.
    return mEpisodes != null ? mSources.get(groupPosition, VOID_SOURCES).length : 0;
  }

  @Override
  public CommonInfo getGroup(int groupPosition) {
    // In program mode, a position past the end of the stored programs yields null instead of an
    // out-of-bounds error.
    return mEpisodes != null ? mEpisodes[groupPosition] : mSources.get(0, VOID_SOURCES).length > groupPosition
           ? mSources.get(0, VOID_SOURCES)[groupPosition] : null;
  }

  @Override
  public TvProgram getChild(int groupPosition, int childPosition) {
    // Returns null both for an out-of-range child and for the placeholder's null element.
    return mSources.get(groupPosition, VOID_SOURCES).length > childPosition
           ? mSources.get(groupPosition, VOID_SOURCES)[childPosition] : null;
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Every id is 0, and hasStableIds reports false, so the list cannot track rows across data
    // changes by id.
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
    View sourceItem;

    // The group type is derived from the group object's own type, so both modes can share this
    // method.
    switch (getGroupType(groupPosition)) {
      case EPISODE:
        sourceItem = convertView;
        // Branding colors are applied only when a new row is inflated; a recycled convertView of
        // the same type already carries them.
        if (sourceItem == null) {
          sourceItem =
              LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);

          if(mTitleTextColor!=-1)
            ((TextView) sourceItem.findViewById(R.id.title)).setTextColor(mTitleTextColor);

          if(mContentTextColor!=-1)
          {
            ((TextView)sourceItem.findViewById(R.id.number)).setTextColor(mContentTextColor);
            ((TextView)sourceItem.findViewById(R.id.available_on)).setTextColor(mContentTextColor);
          }
        }

        // The cast relies on every group typed EPISODE being an ItvTvEpisodeItemObject.
        setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), sourceItem);
        break;

      case SOURCE:
        sourceItem = convertView;
        if (sourceItem == null) {
          sourceItem =
              LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);

          if(mTitleTextColor!=-1)
            ((TextView) sourceItem.findViewById(R.id.title)).setTextColor(mTitleTextColor);

          if(mContentTextColor!=-1)
            ((TextView)sourceItem.findViewById(R.id.time)).setTextColor(mContentTextColor);
        }

        setSourceViewContent((TvProgram) getGroup(groupPosition), sourceItem);
        break;

      default:
        sourceItem = convertView;
        break;
    }

    // Recycled rows need this reset as well, or a reused view would keep a stale highlight.
    sourceItem.setActivated(groupPosition == mActivatedGroup);

    return sourceItem;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
      ViewGroup parent) {
    View sourceItem;

    switch (getChildType(groupPosition, childPosition)) {
      case ITEM:
        sourceItem = convertView;

        if (sourceItem == null) {
          sourceItem =
              LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);

          if(mTitleTextColor!=-1)
            ((TextView) sourceItem.findViewById(R.id.title)).setTextColor(mTitleTextColor);

          if(mContentTextColor!=-1)
            ((TextView)sourceItem.findViewById(R.id.time)).setTextColor(mContentTextColor);
        }

        setSourceViewContent(getChild(groupPosition, childPosition), sourceItem);
        break;

      // The loading row has no data to bind; the inflated layout alone is the placeholder.
      case LOADING:
        sourceItem = convertView;

        if (sourceItem == null) {
          sourceItem =
              LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
        }
        break;

      default:
        sourceItem = convertView;
        break;
    }

    return sourceItem;
  }

  private void setEpisodeViewContent(ItvTvEpisodeItemObject episode, View sourceItem) {
    // A restricted episode keeps its number and source icons and hides only its title.
    if (episode.isRestricted()) {
      ((TextView) sourceItem.findViewById(R.id.title)).setText(R.string.restricted);
    } else {
      ((TextView) sourceItem.findViewById(R.id.title)).setText(episode.getTitle());
    }
    String number = episode.getNumberAsString(mContext.getString(R.string.episode_brief), 2);
    float size;
    // The display string decides the font size: strings up to four characters use one integer
    // resource, and longer ones use the other.
    if (number.length() <= 4) {
      size = (float) mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four);
    } else {
      size = (float) mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six);
    }
    TextView episodeNumber = (TextView) sourceItem.findViewById(R.id.number);
    episodeNumber.setTextSize(size);
    episodeNumber.setText(number);

    LinearLayout sourcesContainer = (LinearLayout) sourceItem.findViewById(R.id.sources);
    // Cleared before adding icons, because a recycled row would still hold the previous episode's
    // icons.
    sourcesContainer.removeAllViews();

    for (MultipleAvailableSources.Source source : episode.getAvailableSources()) {
      switch (source) {
        case CATCHUP_TV:
          ImageView catchupIcon = new ImageView(mContext);
          catchupIcon.setImageResource(R.drawable.source_catchup_light);
          sourcesContainer.addView(catchupIcon);
          break;
        case LIVE_TV:
          ImageView liveIcon = new ImageView(mContext);
          liveIcon.setImageResource(R.drawable.source_livetv_light);
          sourcesContainer.addView(liveIcon);
          break;
        case RECORDINGS:
          ImageView recordingIcon = new ImageView(mContext);
          recordingIcon.setImageResource(R.drawable.source_recording_light);
          sourcesContainer.addView(recordingIcon);
          break;
      }
    }

    // The bound object is stored as the view tag so click handlers can recover it from the view.
    sourceItem.setTag(episode);
  }

  private void setSourceViewContent(TvProgram source, View sourceItem) {
    TvChannel channel = source.getChannel();
    // Without a channel, the poster and title are cleared explicitly, so a recycled row does not
    // show the previous channel.
    if (channel != null) {
      try {
        ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(channel,
            mContext.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen),
            mContext.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen),
            (ImageView) sourceItem.findViewById(R.id.poster));
      }
      catch (InstantiationException e) {
        ItvLog.w(TAG, e.toString());
      }
      catch (Resources.NotFoundException e) {
        ItvLog.w(TAG, e.toString());
      }
      ((TextView) sourceItem.findViewById(R.id.title)).setText(channel.getChannelNumber() + " | "
          + channel.getCallSign());
    } else {
      ((ImageView) sourceItem.findViewById(R.id.poster)).setImageDrawable(null);
      ((TextView) sourceItem.findViewById(R.id.title)).setText("");
    }
    ((TextView) sourceItem.findViewById(R.id.time)).setText(getSourceTiming(source));

    ImageView type = (ImageView) sourceItem.findViewById(R.id.type);
    // Assumes every TvProgram passed here also implements SourcedItem.
    switch (((SourcedItem) source).getSource()) {
      case CATCHUP_TV:
        type.setImageResource(R.drawable.source_catchup_light);
        break;
      case LIVE_TV:
        // A live source shows the current icon while it runs and the upcoming icon before it
        // starts. After it ends, the icon is cleared.
        if (source.isCurrentlyRunning()) {
          type.setImageResource(R.drawable.source_current_light);
        } else if (source.getStartDateTime() > System.currentTimeMillis()) {
          type.setImageResource(R.drawable.source_upcoming_light);
        } else {
          type.setImageDrawable(null);
        }
        break;
      case RECORDINGS:
        type.setImageResource(R.drawable.source_recording_light);
        break;
    }

    sourceItem.setTag(source);
  }

  private String getSourceTiming(TvProgram source) {
    long time = System.currentTimeMillis();
    StringBuilder sb = new StringBuilder();

    // Three cases are compared against one clock reading. A source that ended shows its start
    // date, one that is running shows the time remaining, and a future one shows the time until it
    // starts. Example: a program ending 90 minutes from now has offset 5,400,000 ms, which gives 1
    // hour 30 minutes followed by the remaining-time word.
    if (source.getEndDateTime() < time) {
      sb.append(airedOn).append(" ");
      mSourceStartDate.setTime(source.getStartDateTime());
      sb.append(mDateFormatter.format(mSourceStartDate));
    } else if (source.getStartDateTime() < time) {
      long offset = source.getEndDateTime() - time;
      appendStrings(offset, sb);
      sb.append(" ").append(left);
    } else {
      sb.append(startsIn).append(" ");
      long offset = source.getStartDateTime() - time;
      appendStrings(offset, sb);
    }

    return sb.toString();
  }

  /**
   * Splits milliseconds with integer division and shows only the two largest units. Example: 26 h
   * 5 min = 93,900,000 ms gives days 1, hours 2, and the 5 minutes are dropped. Anything under one
   * minute prints 0 minutes.
   */
  private void appendStrings(long time, StringBuilder sb) {
    long days = time / DAY_DURATION;
    long mod = time - days * DAY_DURATION;
    long hours = mod / HR_DURATION;
    mod = mod - hours * HR_DURATION;
    long minutes = mod / MIN_DURATION;

    if (days > 0) {
      sb.append(days).append(" ").append(day).append(" ").append(hours).append(" ").append(hour);
    } else if (hours > 0) {
      sb.append(hours).append(" ").append(hour).append(" ").append(minutes).append(" ")
          .append(minute);
    } else {
      sb.append(minutes).append(" ").append(minute);
    }
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // The placeholder child is null and therefore not selectable; real source rows are.
    return getChild(groupPosition, childPosition) != null;
  }

  private static final int ITEM = 0;
  private static final int LOADING = 1;

  @Override
  public int getChildTypeCount() {
    return 2;
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    // Only the placeholder array instance marks a loading row, so a genuinely empty sources array
    // gives no children at all.
    return mSources.get(groupPosition, VOID_SOURCES) == LOADING_SOURCES ? LOADING : ITEM;
  }

  private static final int EPISODE = 0;
  private static final int SOURCE = 1;

  @Override
  public int getGroupTypeCount() {
    return 2;
  }

  @Override
  public int getGroupType(int groupPosition) {
      ItvLog.d(TAG, "requested group type " + groupPosition);
    // The getGroup call in this method returns null for a program-mode position past the end of
    // the list.
    return getGroup(groupPosition).getType() == ItvObjectType.EPISODE ? EPISODE : SOURCE;
  }
}
