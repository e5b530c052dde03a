/*
 * Builds the list rows for search results that mix VOD items and TV entries, with two row layouts
 * chosen by object type. Movies, shows and seasons use the poster layout, and every other type
 * uses the layout passed to the constructor. The constructor loads sizes, the date and time
 * formatters and the branding tint color once. getView inflates a row only when no recycled view
 * is given, tags the row with its item, and then fills titles, thumbnails, tint and schedule text
 * by type. getItemViewType and getViewTypeCount must agree so that a recycled row is only reused
 * for an item of the same layout.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

/**
 * Adapter to handle search results data for a search category (vod/tv schedule). This is a special case as both TV 
 * and VOD results are returned. The code has to figure which data object corresponds to which category.
 */
public class SearchResultsAdapter extends MinervaArrayAdapter<CommonInfo> {

	/**
	 * Full-width layout params whose height is the channel logo search height, with a 30 px top
	 * margin.
	 */
	private ViewGroup.MarginLayoutParams channelThumbParams;
	private int posterWidth = 0;
	/**
	 * One params object shared by every child. It is null until createChildLayoutParameters runs,
	 * so onSpacingChanged and getChildLayoutParams depend on that call happening first.
	 */
	private MinervaArrayAdapter<CommonInfo>.ChildLayoutParams defaultParams;
	private DateFormat dateFormatter;
	private DateFormat timeFormatter;
	
	/**
	 * Color.WHITE is -1 as an int. While this default is kept, the -1 check in getView skips
	 * setting the tint background.
	 */
	private int unplayableTintColor = Color.WHITE;
	
	/**
	 * Must match the number of distinct values getItemViewType returns, which are 0 and 1.
	 */
	private static final int VIEW_TYPE_COUNT = 2;
	private String timeSeparator;
	/**
	 * Layout used for rows that are not posters. It is the resource id given to the constructor.
	 */
	private int resId = -1;
	
	public SearchResultsAdapter(Context context, int textViewResourceId, List<CommonInfo> objects) {
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
		initializeAdapter(context);
	}

	/**
	 * Loads resources/initializes DateFormatters for epg results.
	 */
	private void initializeAdapter(Context context) {
		// FILL_PARENT width, with the height read from the channel_logo_search_height dimension.
		channelThumbParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
										context.getResources().getDimensionPixelSize(R.dimen.channel_logo_search_height));
		channelThumbParams.topMargin = 30;
		
		// Placed between the formatted date and the formatted time in getFormattedTime.
		timeSeparator = context.getResources().getString(R.string.search_tv_schedule_time);
		// The spaces around the pattern keep the date apart from the separator when the parts are
		// joined.
		dateFormatter = new SimpleDateFormat(" MMM d ", Locale.getDefault());
		// The device's 24-hour setting is read once here, so a later change to it only takes
		// effect in a new adapter.
		if (android.text.format.DateFormat.is24HourFormat(getContext())) {
			timeFormatter = new SimpleDateFormat(" HH:mm", Locale.getDefault());
		} else {
			timeFormatter = new SimpleDateFormat(" h:mm a", Locale.getDefault());
		}
		// getDimension returns a float, and the int cast truncates it, so 150.75 px becomes 150.
		posterWidth = (int) getContext().getResources().getDimension(R.dimen.poster_width);
		
		try {
			// If the branding manager cannot be obtained, the exception is logged and the white
			// default stays.
			unplayableTintColor = ItvFusionApp.getInstance(BrandingDataManager.class).getUnplayableTintColor();
		} catch (InstantiationException e) {
			ItvLog.d(TAG, e.toString());
		}
		updateHolderProperties();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// Every item must be an ItvCommonObject, otherwise this cast throws.
		final ItvCommonObject result = (ItvCommonObject) getItem(position);
		final boolean restricted = result.isRestricted();
		
		// The layout is chosen only when a row is inflated. A recycled row keeps its layout, which
		// is why the view type must match the item.
		if (v == null) {
			switch (this.getItemViewType(position)) {
				// poster type for showing movies/seasons
				case 1:
	                // The poster layout ignores resId and always uses series_assets_item.
	                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.series_assets_item, null);
					NotifiableImageView poster = (NotifiableImageView) v.findViewById(R.id.assets_item_poster);
					final View posterHolder = v;
					// Links the image to its row so the bitmap listener can read the row's tag,
					// which is the item bound most recently.
					poster.setHolder(posterHolder);
					// Runs when a bitmap arrives. A null bitmap hides the image. Otherwise the
					// frame is rebuilt only if the row's object type has changed since the last
					// bitmap, and re-tinted in place for a season of the same type.
					poster.setOnBitmapSetListener(new NotifiableImageView.OnBitmapSetListener() {
						@Override
						public void onBitmapSet(NotifiableImageView image, Bitmap bmp) {
							if (bmp == null) {
								image.setVisibility(View.INVISIBLE);
							} else {
								image.setVisibility(View.VISIBLE);
								// The tag is set again on every bind, so a recycled row reports
								// its new item's type here, not the type the row was created for.
								ItvObjectType currentObjectType = ((CommonInfo) image.getHolder().getTag()).getType();
								// setObjectType stores the new type and returns the previous one.
								// Comparing the two tells whether the background has to be
								// swapped.
								ItvObjectType previousObjectType = image.setObjectType(currentObjectType);
								if (currentObjectType == previousObjectType) {
									if (currentObjectType == ItvObjectType.SEASON) {
										// LightingColorFilter with a WHITE multiplier keeps each
										// pixel and adds the color taken from the bitmap. The
										// existing season background is re-tinted for the new
										// poster.
										int color = BitmapUtil.getColor(bmp, 3);
										ColorFilter colorFilter = new LightingColorFilter(Color.WHITE, color);
										image.getBackground().setColorFilter(colorFilter);
										image.setScaleType(ImageView.ScaleType.FIT_XY);
									}
	                            } else {
	                                switch (currentObjectType) {
	                                    case SEASON:
	                                        // mutate() gives this row its own drawable state, so
	                                        // the tint does not spread to other uses of
	                                        // season_bkg.
	                                        Drawable seasonBkg = getContext().getResources().getDrawable(R.drawable.season_bkg).mutate();
	                                        int color = BitmapUtil.getColor(bmp, 3);
	                                        ColorFilter colorFilter = new LightingColorFilter(Color.WHITE, color);
	                                        seasonBkg.setColorFilter(colorFilter);
	                                        image.setBackgroundDrawable(seasonBkg);
	                                        image.setScaleType(ImageView.ScaleType.FIT_XY);
	                                        break;
	                                    case MOVIE:
	                                    case SHOW:
	                                        // Movies and shows drop the frame and the padding. The
	                                        // title padding set after the switch then uses the
	                                        // image's right padding of 0.
	                                        image.setBackgroundDrawable(null);
	                                        image.setPadding(0, 0, 0, 0);
	                                        break;
	                                }
	                                ((TextView)(image.getHolder()).findViewById(R.id.assets_subcat_title)).setPadding(0, 0, image.getPaddingRight(), 0);
	                                ((TextView)(image.getHolder()).findViewById(R.id.assets_subcat_season)).setPadding(0, 0, image.getPaddingRight(), 0);
	                            }
	                        }
						}
					});
					break;
				// Every other type uses the constructor's layout.
				default:
					vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(resId, null);
					// The tint view may be missing from that layout, hence the null check before
					// it is colored.
					final View tint = v.findViewById(R.id.assets_item_tint);
					// Setting tint color
					if (unplayableTintColor != -1 && tint != null) {
						tint.setBackgroundColor(unplayableTintColor);
					}
			}
		}
		
		// Tagged before binding, so the bitmap listener and callers see the current item.
		v.setTag(result);
		ItvLog.d(TAG, "populating view for " + result.getTitle() + " restricted " + result.isRestricted());
	// Binding errors are caught and logged below, and the view is still returned, possibly only
	// partly filled.
	try {
			((TextView) v.findViewById(R.id.assets_subcat_title)).setMaxLines(2);

			ImageView poster = (ImageView)v.findViewById(R.id.assets_item_poster);
			// Clears any bitmap left over from a recycled row before the new thumbnail is
			// requested.
			poster.setImageBitmap(null);
			switch(result.getType()) {
				case MOVIE:
				case SHOW:
					// Clearing the background for shows.
					v.setBackgroundDrawable(null);
					NotifiableImageView imagePoster = (NotifiableImageView)v.findViewById(R.id.assets_item_poster);
					// The thumbnail is requested only when the EPG manager exists. Otherwise the
					// poster stays cleared.
					if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
						ItvFusionApp.getInstance(EpgDataManager.class)
								.putThumbnail(
										result,
										ImageUsage.BROWSE,
										(int) getContext().getResources().getDimension(R.dimen.poster_width),
										(int) getContext().getResources().getDimension(R.dimen.poster_height), 
										imagePoster);
					}
					//use the title of the show/movie
					String titleText = null;
					// The title is used only when the item is not restricted and the BROWSE
					// image's direct flag is false. In any other unrestricted case the text is
					// cleared to null.
					if (!restricted && !result.getImage(ImageUsage.BROWSE).direct) {
						titleText = result.getTitle();
					}
					//If restricted, we don't use the title.
					if (restricted) {
						titleText = getContext().getString(R.string.restricted);
					}
                    ((TextView) v.findViewById(R.id.assets_subcat_title)).setText(titleText);
                    ((TextView) v.findViewById(R.id.assets_subcat_season)).setText("");
					break;
				case SEASON:
					// Clearing the background for season.
					v.setBackgroundDrawable(null);
					// SEASON items must be ItvTvSeasonItemObject for this cast.
					ItvTvSeasonItemObject season =  (ItvTvSeasonItemObject) result;
					NotifiableImageView imagePosterForSeason = (NotifiableImageView) v.findViewById(R.id.assets_item_poster);
					if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
						ItvFusionApp.getInstance(EpgDataManager.class)
								.putThumbnail(
										result,
										ImageUsage.BROWSE,
										(int) getContext().getResources().getDimension(R.dimen.poster_width),
										(int) getContext().getResources().getDimension(R.dimen.poster_height), 
										imagePosterForSeason);
					}
					//use the title of the show
					String titleTextForSeason = "";
					String seasonLabel = "";
					if (!restricted && !season.getImage(ImageUsage.BROWSE).direct) {
  					 titleTextForSeason = season.getTitle();
						// A number of -1 leaves the season label empty.
						if (season.getNumber() != -1) {
							seasonLabel = season.getNumberAsString(getContext().getString(R.string.season), 2);
						}
	                }
					//If restricted, we don't use the title.
					if (restricted) {
                        titleTextForSeason = getContext().getString(R.string.restricted);
					}
                    ((TextView) v.findViewById(R.id.assets_subcat_title)).setText(titleTextForSeason);
                    ((TextView) v.findViewById(R.id.assets_subcat_season)).setText(seasonLabel);
					break;
				// The whole schedule row is bound only when the EPG manager exists.
				case TV_SCHEDULE:
					if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
						final TextView channelTitle = (TextView) v.findViewById(R.id.assets_channel_title);
						final TvChannel channel = ItvFusionApp.getInstance(EpgDataManager.class).getChannelWithId(((TvProgram) result).getChannelId());
						if (channel != null) {
							// The tint shows only when the channel is not technically playable,
							// the program is running now and the item is not restricted. For
							// example, an unplayable channel with a running, unrestricted program
							// gives VISIBLE, and a restricted one gives GONE.
							int tintVisibility = (!channel.isTechnicallyPlayable() && ((TvProgram) result).isCurrentlyRunning())
														? (result.isRestricted() ? View.GONE : View.VISIBLE) : View.GONE;
							v.findViewById(R.id.assets_item_tint).setVisibility(tintVisibility);

							// A channel image is drawn into the poster and hides the call sign.
							// Without one, the call sign text is shown.
							if (channel.hasDefaultImage()) {
								ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(
										channel,
										(int) getContext().getResources().getDimension(R.dimen.poster_width),
										(int) getContext().getResources().getDimension(R.dimen.channel_logo_search_height),
										poster);
								channelTitle.setVisibility(View.GONE);
							} else {
								channelTitle.setText(channel.getCallSign());
								channelTitle.setVisibility(View.VISIBLE);
							}
						} else {
							// When the channel is unknown, the tint, call sign and poster are
							// cleared.
							v.findViewById(R.id.assets_item_tint).setVisibility(View.GONE);
							channelTitle.setText("");
							poster.setImageBitmap(null);
						}
						v.findViewById(R.id.assets_subcat_title).setVisibility(View.VISIBLE);
						String title = result.getTitle();
						//If restricted, don't show the title of the program
						if (restricted) {
							title = getContext().getString(R.string.restricted);
						}
						
						// End times are compared in epoch milliseconds. An ended program with
						// catch-up gets the catch-up background and the "recorded on" label, and
						// anything else gets the schedule look.
						if (((ItvProgramObject) result).isCatchupEnabled() && ((ItvProgramObject) result).getEndDateTime() < System.currentTimeMillis()) {
							v.findViewById(R.id.vod_phone_asset_poster).setBackgroundResource(R.drawable.search_catch_up_bkg);
							((TextView) v.findViewById(R.id.assets_subcat_on)).setText(R.string.recorded_on);
						} else {
							v.findViewById(R.id.vod_phone_asset_poster).setBackgroundResource(R.drawable.search_epg_bkg);
							((TextView) v.findViewById(R.id.assets_subcat_on)).setText(R.string.search_tv_schedule_date);
						}

						((TextView) v.findViewById(R.id.assets_subcat_title)).setText(title);

						((TextView) v.findViewById(R.id.assets_subcat_starttime)).setText(getFormattedTime(new Date(((TvProgram) result).getStartDateTime())));
					}
					break;
				// Recordings always hide the call sign and the title icon, unless the fallback
				// logo below shows the icon again.
				case RECORDING:
					if (ItvFusionApp.isInstantiated(EpgDataManager.class)) {
						//Program logo/small title
						v.findViewById(R.id.assets_channel_title).setVisibility(View.GONE);
						v.findViewById(R.id.title_icon).setVisibility(View.GONE);
						v.findViewById(R.id.assets_item_tint).setVisibility(View.GONE);
						final TvChannel recrodingChannel = ItvFusionApp.getInstance(EpgDataManager.class)
								.getChannelWithId(((TvProgram) result).getChannelId());
						// This sets the final tint state and replaces the hide just above. The
						// tint is visible only for an unrestricted item that is not technically
						// playable.
						v.findViewById(R.id.assets_item_tint).setVisibility(result.isTechnicallyPlayable() ? View.GONE : (result.isRestricted() ? View.GONE : View.VISIBLE));
						v.findViewById(R.id.assets_subcat_title).setVisibility(View.VISIBLE);
						v.findViewById(R.id.vod_phone_asset_poster).setBackgroundResource(R.drawable.search_epg_bkg);
						String title = result.getTitle();
						// Unlike the other cases, a recording falls back to the restricted text on
						// a null title, not on the restricted flag.
						if (title == null) {
							title = getContext().getString(R.string.restricted);
						}
						((TextView) v.findViewById(R.id.assets_subcat_title)).setText(title);
						((TextView) v.findViewById(R.id.assets_subcat_on)).setText(R.string.recorded_on);
						((TextView) v.findViewById(R.id.assets_subcat_starttime)).setText(getFormattedTime(new Date(((TvProgram) result).getStartDateTime())));
						// Without a channel, or with neither an image nor a thumbnail, the bundled
						// default logo is shown in title_icon instead.
						if (recrodingChannel == null || (recrodingChannel.getImage() == null && recrodingChannel.getThumbnail() == null)) {
							ImageView channelImage = (ImageView) v.findViewById(R.id.title_icon);
							channelImage.setImageResource(R.drawable.search_pvr_default_logo);
							channelImage.setVisibility(View.VISIBLE);
						} else {
							// Otherwise the channel logo is loaded into the poster at poster width
							// by logo height.
							ItvFusionApp.getInstance(EpgDataManager.class)
									.putThumbnail(
											recrodingChannel,
											(int) getContext().getResources().getDimension(R.dimen.poster_width),
											(int) getContext().getResources().getDimension(R.dimen.channel_logo_search_height),
											poster);
						}						
					}
					break;
				// VOD items request their DETAILS image through the VOD manager at poster size.
				case BUNDLE:
				case ASSET:
					//program logo/small title
					int tintVisibility = result.isTechnicallyPlayable() ? View.GONE : (result.isRestricted() ? View.GONE : View.VISIBLE);
					v.findViewById(R.id.assets_item_tint).setVisibility(tintVisibility);
					if (ItvFusionApp.isInstantiated(VodDataManager.class)) {
						ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(
								result,
								ImageUsage.DETAILS,
								(int) getContext().getResources().getDimension(R.dimen.poster_width),
								(int) getContext().getResources().getDimension(R.dimen.poster_height),
								(ImageView) v.findViewById(R.id.assets_item_poster));
					}
					// The title text shows only when the item has no thumbnail. When there is one,
					// the poster stands in for the title.
					if (result.getThumbnail() == null) {
						v.findViewById(R.id.assets_subcat_title).setVisibility(View.VISIBLE);
						String assetTitle = result.getTitle();
						//If restricted, don't show the title of the program
						if (restricted) {
							assetTitle = getContext().getString(R.string.restricted);
						}
                        ((TextView) v.findViewById(R.id.assets_subcat_title)).setText(assetTitle);
					} else {
						v.findViewById(R.id.assets_subcat_title).setVisibility(View.GONE);
					}
					break;
			}
		} catch (IndexOutOfBoundsException e) {
			// Index errors, missing resources and unavailable managers are logged without being
			// rethrown.
			ItvLog.w(TAG, e.toString());
		} catch (Resources.NotFoundException e) {
			ItvLog.w(TAG, e.toString());
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		return v;
	}
	
	/**
	 * Returns the date, the separator and the time, the time following the device's 24 hour clock setting.
	 */
	private String getFormattedTime(Date date) {
		// Produces the date, the separator and the time, for example " Mar 5 " + separator + "
		// 2:05 PM" on a 12-hour device.
		return dateFormatter.format(date) + timeSeparator + timeFormatter.format(date);
	}

	@Override
	public int getChildWidth(int index) {
		// Every item gets the poster width, whatever its type.
		int retval = posterWidth;
		ItvCommonObject result = (ItvCommonObject) getItem(index);
		switch (result.getType()) {
			case BUNDLE:
				break;
			case ASSET:
				break;
			case SEASON:
				break;
		}
		return retval;
	}
	
	@Override
	public MinervaArrayAdapter<CommonInfo>.ChildLayoutParams getChildLayoutParams(int index) {
		// The shared defaultParams object is returned for every index.
		ChildLayoutParams retval = defaultParams;
		ItvCommonObject result = (ItvCommonObject) getItem(index);
		retval = defaultParams;
		switch (result.getType()) {
			default:
				break;
		}
		return retval;
	}

	@Override
	public void onSpacingChanged() {
		// Half the spacing goes to each side. A spacing of 21 gives 10 px per side, because
		// integer division drops the odd pixel.
		defaultParams.leftMargin = getSpacing() / 2;
		defaultParams.rightMargin = getSpacing() / 2;
	}
	
	@Override
	public void createChildLayoutParameters() {
		// Width is the poster width, and height fills the parent. This must run before
		// onSpacingChanged.
		defaultParams = new ChildLayoutParams(posterWidth, ViewGroup.LayoutParams.FILL_PARENT);
	}
	
	@Override
	public int getItemViewType(int position) {			
		// 1 selects the poster layout and 0 selects the constructor's layout, matching the switch
		// in getView.
		ItvCommonObject result = (ItvCommonObject)getItem(position);

		int type = 0;
		switch(result.getType()) {
			case MOVIE:
			case SHOW:
			case SEASON:
				type = 1;
				break;
			default:
				type = 0;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

}
