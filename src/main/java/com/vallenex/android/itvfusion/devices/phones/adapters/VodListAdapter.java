/*
 * Shows VOD catalogue items in a list, all inflated from the single layout resource passed to the
 * constructor. Branding colors are resolved once per adapter from the root of the given category,
 * and per row for root categories. getView resets the per-row state left by recycling and then
 * follows one of three paths. Root categories and recommendation roots become compact header rows
 * with a branded icon and background. The recommendations root gets a compact row without
 * branding. Every other item gets a description, an unplayable tint and a poster loaded through
 * VodDataManager.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

import java.util.List;

public class VodListAdapter<T extends CommonInfo> extends ArrayAdapter<T> {
    private RelativeLayout.LayoutParams mPosterParams;
    private RelativeLayout.LayoutParams mCategoryIconParams;
    /**
     * Kept from initBranding as the branding of the adapter's root category. getView looks up each
     * row's own branding separately.
     */
    private BrandingDataManager.VodCategoryBranding categoryBranding;
    private BrandingDataManager branding = null;
    /**
     * -1 means no branding color applies and the layout's colors are kept.
     */
    private int titleColor = -1;
    private int contentColor = -1;
    private int unplayableTintColor = -1;
    /**
     * The title colors of the first inflated layout. They are used to restore the default title
     * color on recycled rows that a branded row had recolored.
     */
    private ColorStateList layoutTitleColors;

    /**
     * The same resource passed to ArrayAdapter as textViewResourceId. Here it is inflated as the
     * entire row layout.
     */
    private int resId;

    public VodListAdapter(Context context, int textViewResourceId,
                          List<T> objects, CommonInfo category) {
        super(context, textViewResourceId, objects);
        resId = textViewResourceId;
        createPosterLayoutParams(context);
        try {
            initBranding(category);
        } catch (InstantiationException e) {
            // nothing needs to be done here, branding is disabled.
        }
    }

    public VodListAdapter(Context context, int textViewResourceId,
                          T[] objects, CommonInfo category) {
        super(context, textViewResourceId, objects);
        resId = textViewResourceId;
        createPosterLayoutParams(context);
        try {
            initBranding(category);
        } catch (InstantiationException e) {
            // nothing needs to be done here, branding is disabled.
        }
    }

    private void createPosterLayoutParams(Context context) {
        // getDimension returns a float, and the cast truncates it. getView requests thumbnails
        // with getDimensionPixelSize, which rounds, so the two sizes can differ by a pixel.
        int posterWidth = (int) context.getResources().getDimension(R.dimen.poster_list_width);
        final int posterHeight = (int) context.getResources().getDimension(R.dimen.poster_list_height);
        final int categoryIconSize = (int) context.getResources().getDimension(R.dimen.category_icon_size);
        mPosterParams = new RelativeLayout.LayoutParams(posterWidth, posterHeight);
        mPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // The smaller square frame used in place of the poster frame for root category header
        // rows.
        mCategoryIconParams = new RelativeLayout.LayoutParams(categoryIconSize, categoryIconSize);
        mCategoryIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    /**
     * Takes the global title and content colors first, then lets branding for the category's root
     * override each color it defines. If VodDataManager is unavailable, the exception at the root
     * lookup comes before any color is read, so all colors stay -1 while branding is already set.
     */
    private void initBranding(CommonInfo category) throws InstantiationException {
        try {
            branding = ItvFusionApp.getInstance(BrandingDataManager.class);
            CommonInfo parent = ItvFusionApp.getInstance(VodDataManager.class).getRootForCategory(category);

            titleColor = branding.getTitleTextColor();
            contentColor = branding.getContenetTextColor();

            if (parent != null) {
                categoryBranding = branding.getBrandingForCategory(parent);

                if (categoryBranding != null) {
                    if (categoryBranding.hasTitleTextColor()) {
                        titleColor = categoryBranding.getTitleTextColor();
                    }

                    if (categoryBranding.hasContentTextColor()) {
                        contentColor = categoryBranding.getContentTextColor();
                    }
                }				
            }

            unplayableTintColor = branding.getUnplayableTintColor();

        } catch (InstantiationException e) {
            // nothing needs to be done here, branding is disabled.
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // First let's verify, that it is inflated before. If yes, we can reference it directly, otherwise inflate it.
            // We'll need LayoutInflater for that.
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resId, null);
            // Done once per inflation. The tint color is a property of the layout and is not reset
            // per row.
            if(unplayableTintColor != -1) view.findViewById(R.id.vod_phone_asset_tint).setBackgroundColor(unplayableTintColor);
            if(layoutTitleColors == null) layoutTitleColors = ((TextView)view.findViewById(R.id.vod_phone_asset_title)).getTextColors();
        }
        ItvCommonObject object = (ItvCommonObject)getItem(position);

        // Items that are not categories, and categories with a thumbnail, get the fixed asset row
        // height. Categories without one wrap their content. Root rows below override this again.
        if(object.getType() != ItvObjectType.CATEGORY || object.getThumbnail() != null)
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelOffset(R.dimen.asset_list_height)));
        else
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String title = object.getTitle();
        if(title == null) title = getContext().getString(R.string.restricted);
        ((TextView)view.findViewById(R.id.vod_phone_asset_title)).setText(title);
        // Clears any background color a branded root row left on a recycled view. Below API 16
        // only the older setBackgroundDrawable method exists.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)//android.os.Build.VERSION_CODES.JELLY_BEAN = 16
            view.setBackgroundDrawable(null);
        else
            view.setBackground(null);
        // The poster, stars and tint are reset on every bind because a recycled view may still
        // carry a header row's icon frame or visibility.
        view.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.INVISIBLE); //will be visible after loading images.
        view.findViewById(R.id.vod_phone_asset_stars).setVisibility(View.GONE);
        view.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mPosterParams);
        view.findViewById(R.id.vod_phone_asset_tint).setVisibility(View.GONE);
        // Starts from the adapter-wide title color and may be replaced by the row's own category
        // branding.
        int textColor = titleColor;
        try {
            // && binds tighter than ||, so a row is a header when it is either a root VOD category
            // or a root recommendation category. The recommendations manager is only fetched for
            // recommendation items.
            if ((object.getType() == ItvObjectType.CATEGORY && ItvFusionApp.getInstance(VodDataManager.class).isRootCategory(object) ||
                    object.getType() == ItvObjectType.RECOMMENDATION && ItvFusionApp.getInstance(RecommendationsDataManager.class).isRootCategory(object))) {
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mCategoryIconParams);
                // Branding is looked up for the row's own category, not the adapter's root. A null
                // manager means no branding.
                BrandingDataManager.VodCategoryBranding categoryBranding = branding == null ? null : branding.getBrandingForCategory(object);
                if (categoryBranding != null) {
                    if(categoryBranding.hasBackgroundColor())view.setBackgroundColor(categoryBranding.getBackgroundColor());
                    if(categoryBranding.hasIcon()) {
                        ((ImageView)view.findViewById(R.id.vod_phone_asset_poster)).setImageBitmap(categoryBranding.getIcon());
                        view.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.INVISIBLE);
                    }
                    if (categoryBranding.hasTitleTextColor()) {
                        textColor = categoryBranding.getTitleTextColor();
                    }
                }
                view.findViewById(R.id.vod_phone_asset_description).setVisibility(View.GONE);
            } else if (ItvFusionApp.isInstantiated(RecommendationsDataManager.class) && object == ItvFusionApp.getInstance(RecommendationsDataManager.class).getVodRecommendationsRoot()) {
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mCategoryIconParams);
                view.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
                view.findViewById(R.id.vod_phone_asset_description).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.vod_phone_asset_description).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.vod_phone_asset_description)).setText(object.getDescription());
                // The tint shows only for items that are neither technically playable nor
                // restricted.
                view.findViewById(R.id.vod_phone_asset_tint).setVisibility(object.isTechnicallyPlayable() ?
                        View.GONE : (object.isRestricted() ? View.GONE : View.VISIBLE));
                ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(object,            ImageUsage.DETAILS,
                        getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_width), getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_height),
                        (ImageView)view.findViewById(R.id.vod_phone_asset_poster));
                if(!object.isNotAllowedForPlayback()) {
                }
            }
            // Without a branding color the saved layout colors are restored, undoing any color a
            // previous branded row set on this view.
            if (textColor != -1) {
                ((TextView) view.findViewById(R.id.vod_phone_asset_title)).setTextColor(textColor);
            } else {
                ((TextView) view.findViewById(R.id.vod_phone_asset_title)).setTextColor(layoutTitleColors);
            }
            if (contentColor != -1) {
                ((TextView) view.findViewById(R.id.vod_phone_asset_description)).setTextColor(contentColor);
            }
            // The tag is set inside the try block. If a manager lookup throws, the row is returned
            // with whatever tag it held before.
            view.setTag(object);
        } catch (InstantiationException e) {//ignore
        }
        return view;
    }
}
