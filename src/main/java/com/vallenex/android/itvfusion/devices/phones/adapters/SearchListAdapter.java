/*
 * Builds the phone search-result rows for mixed TV and VOD items, using one of three layouts
 * chosen from each item's type. initializeAdapter runs once from either constructor and prepares
 * the date and time formatters, the poster sizes and the branding colors that getView then applies
 * to every row. getView inflates a layout only when no recycled view is passed in. It sets the
 * row's tag to the current item before loading images, so that the bitmap listener on series rows
 * can read the item type from the holder's tag. Each type branch then loads a thumbnail through
 * EpgDataManager or VodDataManager, or sets a fallback icon.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.NotifiableImageView;
import com.vallenex.android.utils.BitmapUtil;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchListAdapter extends ArrayAdapter<CommonInfo> {
    private static final String TAG = SearchListAdapter.class.getSimpleName();
    /**
     * Pixel sizes read once from dimension resources. channelHeight replaces posterHeight when a
     * channel logo is loaded instead of a poster.
     */
    private int posterWidth, posterHeight, channelHeight;
    private android.widget.RelativeLayout.LayoutParams mPosterParams;
    /**
     * -1 means no branding color was found, and the layout's own colors are left in place. The
     * fields keep this value if the branding manager cannot be obtained.
     */
    private int titleColor = -1;
    private int contentColor = -1;
    private int unplayableTintColor = -1;
    private DateFormat dateFormatter;
    private DateFormat timeFormatter;
    private String dateLabel, timeLabel;

    /**
     * Both constructors hand the items to ArrayAdapter and then share the same setup in
     * initializeAdapter.
     */
    public SearchListAdapter(Context context, int textViewResourceId,
                             List<CommonInfo> objects) {
        super(context, textViewResourceId, objects);
        initializeAdapter(context);
    }

    public SearchListAdapter(Context context, int textViewResourceId,
                             CommonInfo[] objects) {
        super(context, textViewResourceId, objects);
        initializeAdapter(context);
    }

    private void initializeAdapter(Context context) {

        // The leading and trailing spaces separate the formatted parts once getFormattedTime joins
        // them to the labels.
        dateFormatter = new SimpleDateFormat(" MMM d ", Locale.getDefault());

        // Follows the device's 12/24-hour setting. For 14:30 this gives " 14:30" in 24-hour mode
        // and " 2:30 PM" otherwise.
        if (android.text.format.DateFormat.is24HourFormat(getContext()))
            timeFormatter = new SimpleDateFormat(" HH:mm", Locale.getDefault());
        else
            timeFormatter = new SimpleDateFormat(" h:mm a", Locale.getDefault());
        dateLabel = context.getString(R.string.search_tv_schedule_date);
        timeLabel = context.getString(R.string.search_tv_schedule_time);

        posterWidth = context.getResources().getDimensionPixelSize(R.dimen.poster_list_width);
        posterHeight = context.getResources().getDimensionPixelSize(R.dimen.poster_list_height);
        channelHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_logo_search_height);
        mPosterParams = new RelativeLayout.LayoutParams(posterWidth, posterHeight);
        // One LayoutParams instance is shared by every inflated row, so all rows get the same
        // centred poster frame.
        mPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // ItvFusionApp.getInstance throws InstantiationException when the branding manager is
        // unavailable. The colors then stay -1.
        try {
            BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
            titleColor = branding.getTitleTextColor();
            contentColor = branding.getContenetTextColor();
            unplayableTintColor = branding.getUnplayableTintColor();
        } catch (InstantiationException e) {
            // nothing needs to be done here, branding is disabled.
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns (0, 1, 2). The list
        // uses it to recycle a convertView only into a row of the same layout.
        return 3;
    }

    @Override
    public int getItemViewType (int position)
    {
        // Schedule and recording rows share layout 0, bundles and assets use 1, and movie, season
        // and show rows use 2. Any other type falls back to 0.
        switch (getItem(position).getType()) {
            case TV_SCHEDULE:
            case RECORDING:
                return 0;
            case BUNDLE:
            case ASSET:
                return 1;
            case MOVIE:
            case SEASON:
            case SHOW:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Maps the view type to a layout resource. The -1 default is never reached, because
     * getItemViewType only returns 0 to 2.
     */
    private int getLayoutResource(int position) {
        switch (getItemViewType(position)) {
            case 0: return R.layout.search_phone_schedule;
            case 1: return R.layout.search_phone_asset;
            case 2: return R.layout.search_phone_series;
            default: return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Setup inside this block happens once per inflated view and persists through recycling.
        // That covers the poster frame params, the tint color and the bitmap listener.
        if (view == null) {
            // First let's verify, that it is inflated before. If yes, we can reference it directly, otherwise inflate it.
            // We'll need LayoutInflater for that.
            int resId = getLayoutResource(position);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resId, null);
            view.findViewById(R.id.vod_poster_callsign_frame).setLayoutParams(mPosterParams);
            // The tint view is looked up with a null check because not every one of the three
            // layouts has to contain it.
            if (unplayableTintColor != -1) {
                View unplayableTint = view.findViewById(R.id.vod_phone_asset_tint);
                if (unplayableTint != null)
                    unplayableTint.setBackgroundColor(unplayableTintColor);
            }

            if (getItemViewType(position) == 2) {  // series layout: poster background follows the item type
                final NotifiableImageView image = (NotifiableImageView)view.findViewById(R.id.vod_phone_asset_poster);
                image.setHolder(view);
                // The listener fires when the poster's bitmap is set, and it may fire after the
                // view has been rebound to a different item. That is why it reads the type from
                // the holder's tag at call time rather than capturing the item.
                image.setOnBitmapSetListener(new NotifiableImageView.OnBitmapSetListener() {
                    @Override
                    public void onBitmapSet(NotifiableImageView image, Bitmap bmp) {
                        // A null bitmap hides the poster instead of showing an empty frame.
                        if (bmp == null) {
                            image.setVisibility(View.INVISIBLE);
                        } else {
                            image.setVisibility(View.VISIBLE);
                            Drawable bkg;
                            int color;
                            ItvObjectType previousType;

                            ItvObjectType currentType = ((CommonInfo)image.getHolder().getTag()).getType();

                            // The value returned by setObjectType is compared with the current
                            // type. The background is rebuilt only when the view switches type. A
                            // recycled season row keeps its season background and only has it
                            // retinted, in the else branch.
                            if ((previousType = image.setObjectType(currentType)) != currentType) {
                                switch(currentType) {
                                    case MOVIE:
                                    case SHOW:
                                        bkg = null;
                                        // Movies and shows drop any season background and padding
                                        // left on a recycled view.
                                        image.setBackgroundDrawable(null);
                                        image.setPadding(0, 0, 0, 0);
                                        break;

                                    case SEASON:
                                        // mutate() gives this row its own drawable state, so the
                                        // color filter set below does not tint the same resource
                                        // drawable used by other rows.
                                        bkg = getContext().getResources().getDrawable(R.drawable.season_bkg_small).mutate();
                                        color = BitmapUtil.getColor(bmp, 10);
                                        // LightingColorFilter multiplies each channel by 0xFF,
                                        // which leaves it unchanged, then adds the color taken
                                        // from the poster bitmap. This pushes the season
                                        // background toward that color.
                                        ColorFilter tint = new LightingColorFilter(0xFFFFFFFF, color);
                                        bkg.setColorFilter(tint);
                                        image.setBackgroundDrawable(bkg);
                                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (currentType == ItvObjectType.SEASON) {
                                // The view was already a season, so the existing background
                                // drawable is reused and only its color filter is replaced.
                                color = BitmapUtil.getColor(bmp, 3);
                                ColorFilter tint = new LightingColorFilter(0xFFFFFFFF, color);
                                image.getBackground().setColorFilter(tint);
                                image.setScaleType(ImageView.ScaleType.FIT_XY);

                            }
                        }
                    }
                });
            }
        }
        // The cast assumes every list item is an ItvCommonObject. The tag must be set before any
        // thumbnail load so the series listener reads the current item.
        ItvCommonObject commonObject = (ItvCommonObject) getItem(position);
        view.setTag(commonObject);
        ImageView poster = (ImageView) view.findViewById(R.id.vod_phone_asset_poster);
        // Hidden until a bitmap arrives or a branch below makes it visible explicitly.
        poster.setVisibility(View.INVISIBLE);
        TextView title = (TextView) view.findViewById(R.id.vod_phone_asset_title);

        if(titleColor != -1) {
            title.setTextColor(titleColor);
        }

        // Restricted items show a generic restricted label instead of their real title.
        if (!commonObject.isRestricted()) {
            title.setText(commonObject.getTitle());
        } else {
            title.setText(R.string.restricted);
        }

        TextView description = (TextView) view.findViewById(R.id.vod_phone_asset_description);
        description.setText(commonObject.getDescription());
        if (contentColor != -1) {
            TextView tv = (TextView) view.findViewById(R.id.vod_phone_asset_title);
            // The title keeps the title color when one exists and falls back to the content color.
            tv.setTextColor(titleColor != -1 ? titleColor : contentColor);
            tv = (TextView) view.findViewById(R.id.vod_phone_asset_description);
            tv.setTextColor(contentColor);
        }

        // The getInstance calls throw InstantiationException when a data manager is unavailable.
        // The row is then returned without the title icon being set, and the remaining steps of
        // that branch are skipped.
        try {

            int drawableId;
            switch(commonObject.getType()) {
                case MOVIE:
                case SHOW:
                    drawableId = R.drawable.ic_livetv;
                    ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(commonObject,ImageUsage.BROWSE,posterWidth, posterHeight,poster);
                    // Movie and show rows show no description text.
                    description.setText("");
                    break;
                case SEASON:
                    ItvTvSeasonItemObject season = (ItvTvSeasonItemObject)commonObject;
                    drawableId = R.drawable.ic_livetv;
                    // This lookup is guarded with isInstantiated, so a season row without an EPG
                    // manager still gets its season label and icon instead of ending in the catch
                    // below.
                    if (ItvFusionApp.isInstantiated(EpgDataManager.class))
                        ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(season, ImageUsage.BROWSE, posterWidth, posterHeight, poster);
                    String seasonString = "";
                    // A season number of -1 means there is no number, so the description stays
                    // empty.
                    if (season.getNumber() != -1)
                        seasonString = season.getNumberAsString(getContext().getString(R.string.season), 2);
                    description.setText(seasonString);
                    break;
                case RECORDING:
                    drawableId = R.drawable.search_pvr_icon;
                    // Integer arithmetic multiplies first. A posterHeight of 90 gives 180/3 = 60
                    // px of bottom padding, which leaves the top third for the channel logo.
                    poster.setPadding(0,0,0,posterHeight * 2/3);
                    TvChannel channel = ItvFusionApp.getInstance(EpgDataManager.class).getChannelWithId(((TvProgram) commonObject).getChannelId());

                    // A logo is requested only when the channel exists and has a thumbnail.
                    // Otherwise the default recording logo is shown, and the call sign falls back
                    // to an empty string below.
                    if (channel != null && channel.getThumbnail() != null)
                        ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(channel, ImageUsage.DETAILS, posterWidth, channelHeight, poster);
                    else
                        poster.setImageResource(R.drawable.search_pvr_default_logo);

                    if (contentColor != -1) {
                        TextView tv = (TextView) view.findViewById(R.id.vod_phone_asset_time);
                        tv.setTextColor(contentColor);
                        tv = (TextView) view.findViewById(R.id.vod_phone_asset_callsign);
                        tv.setTextColor(contentColor);
                    }


                    ((TextView)view.findViewById(R.id.vod_phone_asset_time)).
                            setText(getFormattedTime(new Date(((TvProgram)commonObject).getStartDateTime())));
                    ((TextView)view.findViewById(R.id.vod_phone_asset_callsign)).
                            setText(channel != null ? channel.getCallSign() : "");

                    ((ImageView)view.findViewById(R.id.vod_phone_asset_poster)).setBackgroundResource(R.drawable.search_epg_bkg);
                    // The tint shows only for items that are neither technically playable nor
                    // restricted. Restricted items already show the restricted title.
                    view.findViewById(R.id.vod_phone_asset_tint).setVisibility(commonObject.isTechnicallyPlayable() ?
                            View.GONE : (commonObject.isRestricted() ? View.GONE : View.VISIBLE));
                    poster.setVisibility(View.VISIBLE);
                    break;
                case TV_SCHEDULE:
                    drawableId = R.drawable.ic_livetv;
                    poster.setPadding(0,0,0,posterHeight * 2/3);
                    // This reuses the channel variable declared in the RECORDING case, because
                    // switch cases share one scope.
                    channel = ItvFusionApp.getInstance(EpgDataManager.class).getChannelWithId(((TvProgram) commonObject).getChannelId());
                    if (channel != null) {
                        ((TextView)view.findViewById(R.id.vod_phone_asset_callsign)).
                                setText(channel.getCallSign());
                        // Channels with a default image load it through the size-only putThumbnail
                        // overload. Others, and unknown channels, show the live TV icon right
                        // away.
                        if (channel.hasDefaultImage())
                            ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(channel, posterWidth, channelHeight, poster);
                        else {
                            ((TextView)view.findViewById(R.id.vod_phone_asset_callsign)).
                                    setText(channel.getCallSign());
                            poster.setImageResource(R.drawable.ic_livetv);
                            poster.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ((TextView)view.findViewById(R.id.vod_phone_asset_callsign)).
                                setText("");
                        poster.setImageResource(R.drawable.ic_livetv);
                        poster.setVisibility(View.VISIBLE);
                    }

                    ((TextView)view.findViewById(R.id.vod_phone_asset_time)).
                            setText(getFormattedTime(new Date(((TvProgram)commonObject).getStartDateTime())));

                    if (contentColor != -1) {
                        TextView tv = (TextView) view.findViewById(R.id.vod_phone_asset_time);
                        tv.setTextColor(contentColor);
                        tv = (TextView) view.findViewById(R.id.vod_phone_asset_callsign);
                        tv.setTextColor(contentColor);
                    }
                    // Unlike recordings, schedule rows are tinted only while the program is
                    // currently running and not playable, and never when restricted.
                    final boolean tintVisible = !commonObject.isTechnicallyPlayable() && ((TvProgram) commonObject).isCurrentlyRunning();
                    view.findViewById(R.id.vod_phone_asset_tint).setVisibility(tintVisible ?
                            ( commonObject.isRestricted() ? View.GONE : View.VISIBLE) : View.GONE);
                    // Catch-up styling requires both catch-up support and an end time already in
                    // the past. Both casts assume schedule items are ItvProgramObject instances.
                    if(((ItvProgramObject)commonObject).isCatchupEnabled() && ((ItvProgramObject)commonObject).getEndDateTime() < System.currentTimeMillis()) {
                        drawableId = R.drawable.channel_cutv;
                        ((ImageView)view.findViewById(R.id.vod_phone_asset_poster)).setBackgroundResource(R.drawable.search_catch_up_bkg);
                    } else {
                        ((ImageView)view.findViewById(R.id.vod_phone_asset_poster)).setBackgroundResource(R.drawable.search_epg_bkg);
                    }
                    break;
                case BUNDLE:
                case ASSET:
                    view.findViewById(R.id.vod_phone_asset_tint).setVisibility(commonObject.isTechnicallyPlayable() ?
                            View.GONE : (commonObject.isRestricted() ? View.GONE : View.VISIBLE));
                    ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(commonObject,
                            ImageUsage.DETAILS, posterWidth, posterHeight,
                            poster);
                    drawableId = R.drawable.ic_vod;
                    break;
                // Types not listed above still get the live TV title icon, with no thumbnail.
                default:
                    drawableId = R.drawable.ic_livetv;
            }
            ((ImageView)view.findViewById(R.id.title_icon)).setImageResource(drawableId);
        } catch (Resources.NotFoundException e) {
            // Missing resources or managers are logged and the partially filled row is still
            // returned.
            ItvLog.w(TAG, e.toString());
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        return view;
    }

    /**
     * Joins the schedule labels and the formatted parts in this order: date label, month
     * abbreviation and day, time label, then the time in the device's clock style.
     */
    private String getFormattedTime(Date date) {
        return dateLabel + dateFormatter.format(date) + timeLabel + timeFormatter.format(date);
    }
}
