/*
 * Builds the tablet VOD screen: a title bar with either a strip of root-category tabs or a
 * breadcrumb path, and a vertical list of horizontal asset galleries. getContentView applies
 * branding colors, then displayContent loads the category on a background task.
 * addContentForCategory then adds the category's own gallery, and LoadSubCategories posts one
 * gallery per subcategory. The uiInvalidated flag is set while the galleries are rebuilt and
 * cleared when LoadSubCategories finishes or is cancelled; the visible-items listener starts
 * LoadMoreAssets page loads only while it is clear. View tags on each gallery (category, index,
 * loading flag) are the state that links galleries, listeners and tasks.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.adapters.VodAssetsAdapter;
import com.vallenex.android.itvfusion.devices.tablets.views.ExtendedHorizontalScrollView;
import com.vallenex.android.itvfusion.devices.tablets.views.ExtendedScrollView;
import com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.util.List;
import java.util.Stack;

/**
 * Class that handles displaying VOD content and changing between fullscreen and non-fullscreen mode
 */
public class VodFragment extends ItvFragment {

	private static final String TAG = VodFragment.class.getSimpleName();
	/**
	 * Scroll position of the scroll view that contains the galleries
	 */
	private int contentScrollPosition;
	/**
	 * Width of the category titles scroll view. Used for scroll distance calculations
	 */
	private int scrollViewWidth;
	/**
	 * Color of the all the subcategory titles
	 */
	private int subCategoryTextColor = Color.WHITE;
	/**
	 * Color of the category path
	 */
	private int categoryPathTextColor = Color.WHITE;
	/**
	 * Scroll positions of the title scroll view
	 */
	private int titleScrollPosition;
	
	/**
	 * Inflates the content layout, colors it from the branding of the parent category's root, and
	 * starts the asynchronous load; the view is returned while its galleries are still empty.
	 */
	@Override
	public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
		CommonInfo contentRoot = this.getParentObject();
		
		View vodContent = LayoutInflater.from(this.getActivity()).inflate(R.layout.vod_content, container, false);
	
		try {
			// Branding is optional; without a BrandingDataManager the background stays as inflated
			// and both title colors stay WHITE.
			if (ItvFusionApp.isInstantiated(BrandingDataManager.class)) {
				BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);
				CommonInfo rootCategory = ItvFusionApp.getInstance(VodDataManager.class).getRootForCategory(contentRoot);
				// When the data manager finds no root, the shown category itself is used to look
				// up branding.
				if (rootCategory == null) {
					rootCategory = contentRoot;
				}
				
				if (rootCategory != null) {
					BrandingDataManager.VodCategoryBranding categoryBranding = branding.getBrandingForCategory(rootCategory);
					if (categoryBranding != null) {
						if (categoryBranding.hasBackgroundColor()) {
							vodContent.setBackgroundColor(categoryBranding.getBackgroundColor());
						}
						if (categoryBranding.hasTitleTextColor()) {
							// One branded color feeds both the subcategory titles and the
							// breadcrumb path text.
							this.subCategoryTextColor = categoryBranding.getTitleTextColor();
							this.categoryPathTextColor = categoryBranding.getTitleTextColor();
						}
					}
				}
			}
		} catch (Fragment.InstantiationException e) {
			// Only Fragment.InstantiationException is caught here;
			// java.lang.InstantiationException from getInstance leaves through the method's throws
			// clause.
			ItvLog.w(TAG, e.toString());
		}
		
		// Must run after the branding block because the galleries built later read
		// subCategoryTextColor.
		displayContent(vodContent, contentRoot);
		
		return vodContent;
	}

	/**
	 * Displays content for the given category in a background thread
	 * @param vodContent content to be displayed/modified
	 * @param category category whose content should be displayed
	 */
	private void displayContent(final View vodContent, final CommonInfo category) {
		// Loads the category off the UI thread through its type's default data manager; success
		// fills the galleries in onPostExecute, and a failed load cancels the task so onCancelled
		// swaps in the error layout.
		new ParallelTask<CommonInfo, Void, CommonInfo>() {
			
			@Override
			protected CommonInfo doInBackground(CommonInfo... params) {
				try {
					// params[0] is the category handed to exec below.
					ItvLog.d(TAG, "Displaying content for " + params[0].getType());
					((LoadableCategory)params[0].getType().getDefaultDataManager()).loadSubCategory(params[0]);
				} catch (EdgeCommException e) {
					// Both communication and instantiation failures cancel, so the category is
					// routed to onCancelled instead of onPostExecute.
					this.cancel(true);
				} catch (java.lang.InstantiationException e) {
					this.cancel(true);
				}
				
				// The category is returned even after cancellation so the callbacks receive it.
				return params[0];
			}
			
			@Override
			protected void onPostExecute(CommonInfo param) {
				// The fragment may have been detached while loading; without an activity there is
				// nothing to inflate into.
				if (vodContent == null || getActivity() == null)
					return;

				try {
					addContentForCategory((LinearLayout) vodContent.findViewById(R.id.vod_expanded_galleries), param);
				} catch (java.lang.InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}

			@Override
			protected void onCancelled(CommonInfo param) {
				// The content root is cast to ExtendedScrollView and its parent to FrameLayout; if
				// it was already taken off screen there is no parent and nothing is shown.
				FrameLayout parentView = (FrameLayout) ((ExtendedScrollView) vodContent).getParent();
				if (parentView == null) {
					return;
				}
				
				// The content's exact child position is found so the error layout takes the same
				// slot in the parent.
				int index = -1;
				
				for(int i = 0; i < parentView.getChildCount(); i++) {
					if (parentView.getChildAt(i) == vodContent) {
						index = i;
						break;
					}
				}
				
				if (index != -1) {
					View commErr = LayoutInflater.from(getActivity()).inflate(R.layout.comm_error, parentView, false);
					// The error view copies the content's visibility, so hidden content stays
					// hidden after the swap.
					commErr.setVisibility(vodContent.getVisibility());
					// Adding at index pushes the content to index + 1 before it is removed, so the
					// order of the parent's other children is kept.
					parentView.addView(commErr, index);
					parentView.removeView(vodContent);
				}
			}
		}.exec(category);
	}
	
	
	/**
	 * Populates the given linear layout with galleries containing data for a given category.
	 * @param categoriesView LinearLayout to be populated
	 * @param categoryRoot Category whose subcategories should be presented
	 * @throws java.lang.InstantiationException exception thrown if data managers are not properly initialized
	 */
	private void addContentForCategory(LinearLayout categoriesView, CommonInfo categoryRoot) throws java.lang.InstantiationException {
		//Remove existing galleries from vod_expanded_galleries, set up flag so that controllers are not responding and call
		//AsyncTask that will display appropriate content
		categoriesView.removeAllViews();
		// Raised before any gallery exists so the visible-items listener starts no page loads
		// during the rebuild; LoadSubCategories clears it in both onPostExecute and onCancelled.
		uiInvalidated = true;
		
		
		// The manager comes from the category's type, so recommendation and ordinary VOD
		// categories are served by their own managers.
		LoadableCategory dataManager = ((LoadableCategory)categoryRoot.getType().getDefaultDataManager());
		
		dataManager.getAllSubCategories(categoryRoot).size();
		
		RelativeLayout mainCategoryContent = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.vod_single_category,
				categoriesView, false);
		// INVISIBLE keeps the title's space in the layout while hiding the main gallery's title.
		mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_title).setVisibility(View.INVISIBLE);
	    HorizontalGallery gallery = (HorizontalGallery) mainCategoryContent.findViewById(R.id.vod_expanded_single_gallery_gallery);
	    // False lets the visible-items listener request the next page.
	    gallery.setTag(R.id.vod_category_loading, false);
	    // Only CATEGORY galleries page in more items; other types keep what the adapter starts
	    // with.
	    if (categoryRoot.getType() == ItvObjectType.CATEGORY) {
	    	gallery.setOnVisibleItemsChangeListener(onVisibleItemsChangeListener);
	    }
	    
	    gallery.setOverScrollMode(View.OVER_SCROLL_NEVER);
	    gallery.setTag(R.id.vod_category, categoryRoot);
	    // The main gallery takes index 0; subcategory galleries are numbered from 1 in
	    // LoadSubCategories.
	    gallery.setTag(R.id.index, 0);
	    gallery.setFocusableInTouchMode(true);
	    gallery.setAdapter(new VodAssetsAdapter(this.getActivity(), R.layout.vod_assets_item, dataManager.getCategoryPlayables(categoryRoot, true)));
	    gallery.setOnChildClickListener(onItemClickListener);
	    
	    // With no playables the whole row is GONE, so the subcategory galleries move up into its
	    // place.
	    if(dataManager.getCategoryPlayables(categoryRoot, true).isEmpty()) {
	    	mainCategoryContent.setVisibility(View.GONE);
	    }
	    
	    // Added before LoadSubCategories starts, so every subcategory gallery is appended below
	    // it.
	    categoriesView.addView(mainCategoryContent);
	    new LoadSubCategories().exec(categoriesView);
	}
	
	/**
	 * Marks currently displayed category as selected and unselectable, all others as unselected and selectable
	 * @param categoriesSelector LinearLayout that contains category titles
	 */
	private void setSelectedCategory(LinearLayout categoriesSelector) {
		
		// Each tab's tag must be an ItvCommonObject; the tab equal to the parent object is
		// disabled and selected so clicking it again does nothing, and every other tab is
		// re-enabled. With a null parent object every tab ends up enabled and unselected.
		for(int i = 0; i < categoriesSelector.getChildCount(); i++) {
			if (this.getParentObject() != null && ((ItvCommonObject) categoriesSelector.getChildAt(i).getTag()).equals(this.getParentObject())) {
				categoriesSelector.getChildAt(i).setEnabled(false);
				categoriesSelector.getChildAt(i).setSelected(true);
			} else {
				categoriesSelector.getChildAt(i).setEnabled(true);
				categoriesSelector.getChildAt(i).setSelected(false);
			}
		}
	}
	
	
	/**
	 * Populates the given category view with categories that are root of the given category
	 * @param categoriesSelector LinearLayout that will include clickable titles of root categories
	 * @param currentCategory current category
	 * @throws java.lang.InstantiationException exception thrown if data managers are not properly initialized
	 */
	private void populateRootCategories(LinearLayout categoriesSelector, CommonInfo currentCategory) throws java.lang.InstantiationException {
		//First, determine whether current category is a root, if so, set up single category
		//If not, find its root and populate it with root categories, then select currently selected category
		if (((LoadableCategory)currentCategory.getType().getDefaultDataManager()).isRootCategory(currentCategory)) {
			// A root category gets the full tab strip, then its own tab is highlighted.
			this.populateRootCategories(categoriesSelector);
			this.setSelectedCategory(categoriesSelector);
		} else {
			CommonInfo category = currentCategory;
			// The path is collected by walking parents until a root. Example: current C, parent B,
			// grandparent A (a root): the loop inserts C, then B at index 0 giving [B, C]; A ends
			// the loop and is inserted after it, giving [A, B, C].
			Stack<CommonInfo> categoryPath = new Stack<CommonInfo>();
			do {
				// Inserting at index 0 puts the root at the bottom of the stack, so pop later
				// returns the current category first.
				categoryPath.insertElementAt(category, 0);
				category = ItvFusionApp.getInstance(VodDataManager.class).getParentForCategory(category);
			} while (!ItvFusionApp.getInstance(VodDataManager.class).isRootCategory(category));
			categoryPath.insertElementAt(category, 0);
			ItvLog.d(TAG, "Category path length: " + categoryPath.size());
		    /*
			 * Construct a stack that contains all objects in the path to the category. Then, display
			 * them in a single TextView, separated by '>'
			 */
			this.populateRootCategories(categoriesSelector, categoryPath);
		}
	}
	
	/**
	 * Handles populating categories when multiple roots are involved. All of them should be displayed in a single
	 * TextView, separated by '>'
	 * @param categoriesSelector LinearLayout that contains SINGLE TextView that will show full category selected
	 * @param path Stack that contains the path to the selected category
	 */
	private void populateRootCategories(LinearLayout categoriesSelector, Stack<CommonInfo> path) {
		
		
		// The selector sits in a scroll view inside the title bar; every child of the bar,
		// scroller and arrows included, is removed and replaced by one breadcrumb text.
		RelativeLayout titleBar = (RelativeLayout) ((View) categoriesSelector.getParent()).getParent();
		titleBar.removeAllViews();

		// Stores the scroller's current width in scrollViewWidth.
		this.scrollViewWidth = ((ExtendedHorizontalScrollView) categoriesSelector.getParent()).getWidth();
		ItvLog.d(TAG, "ScrollView width: " + this.scrollViewWidth);
		
		ViewGroup.LayoutParams categoryParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		String categoryPath = "";
		
		// Builds the text from the current category backwards. With [A, B, C]: pop C gives " > C",
		// pop B gives " > B > C", pop A gives "A > B > C" and no separator because the stack is
		// empty.
		while(!path.isEmpty()) {
			CommonInfo category = path.pop();
			categoryPath = category.getTitle() + categoryPath;
			if (path.size() != 0) {
				categoryPath = " > " + categoryPath;
			}
		}
		
		ItvLog.d(TAG, categoryPath);
		// The epg_day layout is reused as a plain TextView for the path.
		TextView categoryPathView = (TextView) LayoutInflater.from(VodFragment.this.getActivity()).inflate(R.layout.epg_day, categoriesSelector, false);
		categoryPathView.setLayoutParams(categoryParams);
		categoryPathView.setSingleLine();
		// Ellipsizing at the start keeps the end of the path, the current category, visible when
		// the text is too long.
		categoryPathView.setEllipsize(TextUtils.TruncateAt.START);
		categoryPathView.setText(categoryPath);
		categoryPathView.setFocusable(false);
		categoryPathView.setBackgroundResource(R.drawable.day_selector_doublesided);
		// WHITE means no branded color, so the layout's own text color stays.
		if (this.categoryPathTextColor != Color.WHITE) {
			categoryPathView.setTextColor(this.categoryPathTextColor);
		}
		titleBar.addView(categoryPathView);
		
	}

	/**
	 * Handles populating categories when only single root is involved
	 * @param categoriesSelector LinearLayout that will contain the category views
	 */
	@SuppressLint("NewApi")
	private void populateRootCategories(final LinearLayout categoriesSelector) throws java.lang.InstantiationException {
		
		// Each category view gets a fixed width and fills the scroller's height
		ViewGroup.LayoutParams categoryParams = new ViewGroup.LayoutParams((int) getResources().getDimension(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Cleared first so repeated calls rebuild the strip instead of adding duplicate tabs.
		categoriesSelector.removeAllViews();
		ItvList<CommonInfo> rootCategories = new ItvList<CommonInfo>();
		// The recommendations root, when its manager exists, becomes the first tab ahead of every
		// VOD root.
		if (ItvFusionApp.isInstantiated(RecommendationsDataManager.class))
			rootCategories.add(ItvFusionApp.getInstance(RecommendationsDataManager.class).getVodRecommendationsRoot());
		
		rootCategories.addAll(new ItvList<CommonInfo>(ItvFusionApp.getInstance(VodDataManager.class).getAllRootCategories()));
		
		//We'll be using branding throughout the method
		BrandingDataManager branding = null;
		// Null branding skips all coloring below and leaves each tab as inflated.
		if (ItvFusionApp.isInstantiated(BrandingDataManager.class)) 
			branding = ItvFusionApp.getInstance(BrandingDataManager.class);
		//Go through all root categories and populate them in the category holder, where each category has given parameters
		for (CommonInfo category : rootCategories) {
			LinearLayout categoryView = (LinearLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.vod_category, categoriesSelector, false);
			TextView categoryTitle = (TextView) categoryView.findViewById(R.id.vod_category_title);
			categoryView.setLayoutParams(categoryParams);
			
			ImageView categoryIcon = (ImageView) categoryView.findViewById(R.id.vod_category_icon);
			
			categoryTitle.setText(category.getTitle());
			
			if (branding != null) {
				// Global tab colors are the starting point; a category's own title color may
				// replace both below.
				int selectedTabColor = branding.getSelectedTabTextColor();
				int nonselectedTabColor = branding.getNonselectedTabTextColor();
				CommonInfo rootCategory = category;
				if (rootCategory != null) {
					BrandingDataManager.VodCategoryBranding categoryBranding = branding.getBrandingForCategory(rootCategory);
					if (categoryBranding != null && categoryBranding.hasBackgroundColor()) {
						// The gradient runs top to bottom from the category's background color to
						// a fixed third color.
						GradientDrawable brandedBackground = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] {
										categoryBranding.getBackgroundColor(),
										categoryBranding.getBackgroundColor(),
										0xe1191919
								});
						brandedBackground.setGradientCenter(0, 0.8f);
						Drawable currentBackground = categoryView.getBackground();
						// Layered so the tab's existing background is drawn over the branded
						// gradient.
						LayerDrawable layerList = new LayerDrawable(new Drawable[] {
								brandedBackground,
								currentBackground
						});
						
						// setBackground exists only from Jelly Bean; older platforms need
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							categoryView.setBackgroundDrawable(layerList);
						} else {
							categoryView.setBackground(layerList);
						}
					}
					
					if (categoryBranding != null && categoryBranding.hasIcon()) {
						categoryIcon.setImageBitmap(categoryBranding.getIcon());
					}
					
					if (categoryBranding != null) {
						int categoryTitleColor = categoryBranding.getTitleTextColor();
						// A non-white category title color replaces both selected and unselected
						// colors, so such a tab looks the same in both states.
						if (categoryTitleColor != Color.WHITE) {
							selectedTabColor = nonselectedTabColor = categoryTitleColor;
						}
					}
					
				}
				
				// The first matching state set wins, so the selected entry must come before the
				// empty set, which matches every state.
				int[][] stateArray = new int[2][];
				stateArray[0] = new int[] { android.R.attr.state_selected };
				stateArray[1] = new int[] { };
				
				// The layout's own colors are the fallback for any branded color left at WHITE.
				ColorStateList currentState = categoryTitle.getTextColors();
				int defaultColor = currentState.getDefaultColor();
				int selectedColor = currentState.getColorForState(stateArray[0], defaultColor);
				
				// Example: selectedTabColor WHITE and nonselectedTabColor red give the layout's
				// selected color when selected and red otherwise.
				if (selectedTabColor != Color.WHITE) {
					selectedColor = selectedTabColor;
				}
				if (nonselectedTabColor != Color.WHITE) {
					defaultColor = nonselectedTabColor;
				}
				
				ColorStateList stateList = new ColorStateList(stateArray, new int[] {
						selectedColor,
						defaultColor
				});
				
				categoryTitle.setTextColor(stateList);
			}
			// The tag is what categoryClickListener opens and what setSelectedCategory compares.
			categoryView.setTag(category);
			categoryView.setOnClickListener(categoryClickListener);
			categoriesSelector.addView(categoryView);
		}
		//With all of them added, put scroll view to proper position
		categoriesSelector.post(new Runnable() {
			
			@Override
			public void run() {
				VodFragment.this.showArrows((ExtendedHorizontalScrollView) categoriesSelector.getParent());
				
				((ExtendedHorizontalScrollView) categoriesSelector.getParent()).scrollTo(VodFragment.this.titleScrollPosition, 0);
			}
		});
		((ExtendedHorizontalScrollView) categoriesSelector.getParent()).setScrollStateListener(new ExtendedHorizontalScrollView.IScrollStateListener() {
			
			@Override
			public void onScrollMostRight(View scroller) {
				((View) scroller.getParent()).findViewById(R.id.vod_arrow_right).setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public void onScrollMostLeft(View scroller) {
				((View) scroller.getParent()).findViewById(R.id.vod_arrow_left).setVisibility(View.INVISIBLE);
				
			}
			
			@Override
			public void onScrollFromMostLeft(View scroller) {
				((View) scroller.getParent()).findViewById(R.id.vod_arrow_left).setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onScrollFromMostRight(View scroller) {
				((View) scroller.getParent()).findViewById(R.id.vod_arrow_right).setVisibility(View.VISIBLE);
				
			}

			@Override
			public void onScrollChanged(int x) {
				VodFragment.this.titleScrollPosition = x;				
			}
		});
	}
	
	/**
	 * Determines whether any arrows that are currently displayed should be visible
	 * @param categoriesScroller ExtendedHorizontalScrollView that contains LinearLayout with all root categories
	 */
	private void showArrows(ExtendedHorizontalScrollView categoriesScroller) {
		ItvLog.d(TAG, "Currently scrolled position: " + categoriesScroller.getScrollX());
		// Any scroll past zero means tabs are hidden on the left.
		if (categoriesScroller.getScrollX() > 0) {
			((View) categoriesScroller.getParent()).findViewById(R.id.vod_arrow_left).setVisibility(View.VISIBLE);
		} else {
			((View) categoriesScroller.getParent()).findViewById(R.id.vod_arrow_left).setVisibility(View.INVISIBLE);
		}
		
		// The largest scroll is content width minus viewport width. Example: 1000 px of tabs in a
		// 600 px scroller gives 400, so at scrollX 400 the right arrow hides.
		if (categoriesScroller.getScrollX() < categoriesScroller.getChildAt(0).getWidth() - categoriesScroller.getWidth()) {
			((View) categoriesScroller.getParent()).findViewById(R.id.vod_arrow_right).setVisibility(View.VISIBLE);
		} else {
			((View) categoriesScroller.getParent()).findViewById(R.id.vod_arrow_right).setVisibility(View.INVISIBLE);
		}
		
		((View) categoriesScroller.getParent()).findViewById(R.id.vod_arrow_left).setOnClickListener(leftArrowListener);
		((View) categoriesScroller.getParent()).findViewById(R.id.vod_arrow_right).setOnClickListener(rightArrowListener);
	}
	
	/**
	 * Calculates the scroll position to move to when the right arrow is pressed
	 * @param scroller scroll view that holds the category titles
	 * @return target horizontal scroll position
	 */
	private int getScrollDistanceRight(ExtendedHorizontalScrollView scroller) {
		// Moves one screenful of whole tabs to the right. Example: tab width 150, scroller 600
		// gives 4 visible tabs; at scrollX 320, floor(2.13) is 2, so the target is (2 + 4) * 150 =
		// 900.
		int currentPosition = scroller.getScrollX();
		int width = scroller.getWidth();
		int dayWidth = (int) getResources().getDimension(R.dimen.day_width);
		
		int visibleDays = width / dayWidth;
		
		int currentlyVisibleView = (int) Math.floor((currentPosition / (double)dayWidth));
		
		return (currentlyVisibleView + visibleDays) * dayWidth;
	}

	/**
	 * Moves one screenful left; ceil treats a partly shown tab as the current one. Example: tab
	 * width 150, scroller 600, scrollX 900 gives 6 - 4 = 2, so the target is 300.
	 */
	private int getScrollDistanceLeft(ExtendedHorizontalScrollView scroller) {
		int currentPosition = scroller.getScrollX();
		int width = scroller.getWidth();
		int dayWidth = (int) getResources().getDimension(R.dimen.day_width);
		
		int visibleDays = width / dayWidth;
		
		int currentlyVisibleView = (int) Math.ceil(currentPosition / (double)dayWidth);
		
		return (currentlyVisibleView - visibleDays) * dayWidth;
	}
	
	
	
	/**
	 * Builds the title bar: a tab strip for a root category, a breadcrumb path otherwise.
	 */
	@Override
	public View getTitleView(ViewGroup titleContainer) throws java.lang.InstantiationException {
		View vodTitle = LayoutInflater.from(this.getActivity()).inflate(R.layout.vod_title, titleContainer, false);
		
		try {
			// Only Fragment.InstantiationException is logged; java.lang.InstantiationException
			// propagates to the caller.
			populateRootCategories((LinearLayout) vodTitle.findViewById(R.id.vod_categories_holder), this.getParentObject());
		} catch (Fragment.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		return vodTitle;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			ItvList<CommonInfo> categoriesList = new ItvList<CommonInfo>();
			if (SessionDataManager.getInstance().hasRecommendations() && ItvFusionApp.isInstantiated(RecommendationsDataManager.class)) {
				categoriesList.add(ItvFusionApp.getInstance(RecommendationsDataManager.class).getVodRecommendationsRoot());
			}
			categoriesList.addAll(new ItvList<CommonInfo>(ItvFusionApp.getInstance(VodDataManager.class).getAllRootCategories()));
	
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}		
	}
	
	/**
	 * Listener used to handle scrolling of galleries, i.e. when currently visible items have changed.
	 * When the last visible item nears the end of the loaded items, it starts an AsyncTask that will load more
	 * data.
	 */
	private HorizontalGallery.OnVisibleItemsChangeListener onVisibleItemsChangeListener = new HorizontalGallery.OnVisibleItemsChangeListener() {
		
		@Override
		public void onVisibleItemsChange(HorizontalGallery gallery, int firstVisibleItem, int lastVisibleItem, int totalItems) {
			
			@SuppressWarnings("unused")
            int index = (Integer) gallery.getTag(R.id.index);
			
			ItvCommonObject root;
			// The main gallery is tagged with vod_category and subcategory galleries with
			// vod_subcategory; the same order of checks is used in LoadMoreAssets.
			if (gallery.getTag(R.id.vod_category) != null) {
				root = (ItvCommonObject) gallery.getTag(R.id.vod_category);
			} else {
				root = (ItvCommonObject) gallery.getTag(R.id.vod_subcategory);
			}
			
			
			// The flag is true both while a page is loading and once the end of the category was
			// reached, so either stops new requests.
			boolean categoryAlreadyLoading = (Boolean) gallery.getTag(R.id.vod_category_loading);
			//We're running out of assets, tell VodDataManager to fetch more as soon as possible
			try {
				// Loads only when the UI is settled, no load is running, the end was not reached,
				// and the last visible item is within 25 of the total. Example: 60 items loaded
				// means loading starts once lastVisibleItem passes 35.
				if (!VodFragment.this.uiInvalidated && lastVisibleItem > totalItems - 25 && !categoryAlreadyLoading && 
						!ItvFusionApp.getInstance(VodDataManager.class).isEndOfCategoryReached(root)) {
					// Set before the task starts so further scroll events do not start a second
					// load for the same gallery.
					gallery.setTag(R.id.vod_category_loading, true);
					new LoadMoreAssets().exec(gallery);
				}	
			} catch (java.lang.InstantiationException e) {
				
			}
		}

		@Override
		public void onScroll(int scrollX) {
			
		}
	};
	
	
	
	/**
	 * AsyncTask that handles additional downloading of assets and updating UI
	 *
	 */
	private class LoadMoreAssets extends ParallelTask<HorizontalGallery, Void, HorizontalGallery> {

		/**
		 * The page and end state are written on the background thread and read in onPostExecute.
		 */
		private ItvList<CommonInfo> nextPage;
		private ItvCommonObject root = null;
		boolean endOfCategoryReached = false;

		@Override
		protected HorizontalGallery doInBackground(HorizontalGallery... params) {
			try {
				// The main gallery pages through its type's own manager; subcategory galleries
				// always page through VodDataManager.
				if (params[0].getTag(R.id.vod_category) != null) {
					root = (ItvCommonObject) params[0].getTag(R.id.vod_category);
					ItvLog.d(TAG, " Requesting more for " + root.getTitle());
					nextPage = ((LoadableCategory)root.getType().getDefaultDataManager()).getNextPage(root);
					ItvLog.d(TAG, "Got " + nextPage.size() + " for " + root.getTitle());
				} else {
					root = (ItvCommonObject) params[0].getTag(R.id.vod_subcategory);
					ItvLog.d(TAG, " Requesting more for " + root.getTitle());
					nextPage = ItvFusionApp.getInstance(VodDataManager.class).getNextPage(root);
					ItvLog.d(TAG, "Got " + nextPage.size() + " for " + root.getTitle());
				}

				// Read after fetching so it reflects the page just received.
				endOfCategoryReached = ItvFusionApp.getInstance(VodDataManager.class).isEndOfCategoryReached(root);
				
			} catch (EdgeCommException e) {
				this.cancel(true);
			} catch (java.lang.InstantiationException e) {
				this.cancel(true);
			}
			
			return params[0];
		}

		@Override
		protected void onPostExecute(HorizontalGallery gallery) {
			//Add fetched assets to the current adapter and tell gallery to update its children
			
			((VodAssetsAdapter)gallery.getAdapter()).addAll(nextPage);
			
			// The adapter already holds the new items; the gallery is told to redraw its children
			// from it.
			gallery.notifyDataSetChanged();
			// Storing the end state as the loading flag lets the listener ask again (false) or
			// stops it for good (true).
			gallery.setTag(R.id.vod_category_loading, endOfCategoryReached);
			
		}

		@Override
		protected void onCancelled(HorizontalGallery param) {

			// A failed page leaves the gallery free to ask for it again.
			param.setTag(R.id.vod_category_loading, false);
		}
	}
	
	
	/**
	 * AsyncTask used for populating current vod category with contents of all subcategories
	 *
	 */
	private class LoadSubCategories extends ParallelTask<LinearLayout, Void, LinearLayout> {
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected LinearLayout doInBackground(final LinearLayout... params) {
			try {
				// For a recommendations view, the asset now playing is recorded as last seen
				// before subcategories load; getMainActivity failing on a detached fragment is
				// caught below.
				if(VodFragment.this.getParentObject().getType() == ItvObjectType.RECOMMENDATION) {
					ItvPlayableObject currentAsset = getMainActivity().getCurrentAssetPlayable();
					if (currentAsset != null) {
						ItvFusionApp.getInstance(RecommendationsDataManager.class).setLastSeenAsset(currentAsset);
					}
				}

				final ItvList<CommonInfo> subcategories = ((LoadableCategory)VodFragment.this.getParentObject().getType().getDefaultDataManager()).getAllSubCategories(VodFragment.this.getParentObject());

                if (subcategories != null) {
                    // k counts subcategories, and i is its final copy for the posted runnable,
                    // giving indices 1, 2, ... after the main gallery's 0.
                    int k = 0;
                    for (final CommonInfo subCategory : subcategories) {
                        // Each subcategory is loaded on the background thread; the first failure
                        // cancels the whole task and returns, and rows already posted stay on
                        // screen.
                        try {
                            ((LoadableCategory) subCategory.getType().getDefaultDataManager()).loadSubCategory(subCategory);
                        } catch (EdgeCommException e) {
                            this.cancel(true);
                            return null;
                        } catch (Fragment.InstantiationException e) {
                            this.cancel(true);
                            return null;
                        }

                        final int i = ++k;
                        // Row views are built on the UI thread; posting in loop order keeps rows
                        // in subcategory order.
                        params[0].post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    ItvLog.d(TAG, subCategory.toString());
                                    // Used as the initial loading flag, so a category already at
                                    // its end never asks for more pages.
                                    boolean endOfCategoryReached = ItvFusionApp.getInstance(VodDataManager.class).isEndOfCategoryReached(subCategory);

                                    RelativeLayout category = (RelativeLayout) ((LayoutInflater) params[0].getContext()
                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vod_single_category, params[0], false);
                                    // Subcategory rows have no up button.
                                    category.findViewById(R.id.vod_expanded_single_gallery_upbtn).setVisibility(View.GONE);
                                    TextView subCategoryTitle = (TextView) category.findViewById(R.id.vod_expanded_single_gallery_title);
                                    subCategoryTitle.setText(subCategory.getTitle());
                                    if (VodFragment.this.subCategoryTextColor != Color.WHITE) {
                                        subCategoryTitle.setTextColor(VodFragment.this.subCategoryTextColor);
                                    }
                                    HorizontalGallery gallery = (HorizontalGallery) category.findViewById(R.id.vod_expanded_single_gallery_gallery);
                                    gallery.setTag(R.id.vod_category_loading, endOfCategoryReached);
                                    if (subCategory.getType() == ItvObjectType.CATEGORY) {
                                        gallery.setOnVisibleItemsChangeListener(onVisibleItemsChangeListener);
                                    }
                                    gallery.setTag(R.id.vod_subcategory, subCategory);
                                    gallery.setTag(R.id.index, i);
                                    gallery.setInitialPosition(100);
                                    List<? extends CommonInfo> subCatContent = null;
                                    subCatContent = ((LoadableCategory) subCategory.getType().getDefaultDataManager()).getCategory(subCategory, true);
                                    gallery.setAdapter(new VodAssetsAdapter(params[0].getContext(),
                                            R.layout.vod_assets_item, subCatContent));

                                    // Emptiness is checked with the manager matching the
                                    // subcategory's type; empty rows are added but GONE.
                                    if (subCategory.getType() == ItvObjectType.RECOMMENDATION) {
                                        if (ItvFusionApp.getInstance(RecommendationsDataManager.class).getCategoryPlayables(subCategory, true).isEmpty()) {
                                            category.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (ItvFusionApp.getInstance(VodDataManager.class).getCategory(subCategory, true).isEmpty()) {
                                            category.setVisibility(View.GONE);
                                        }
                                    }
                                    gallery.setOnChildClickListener(onItemClickListener);
                                    ((ExtendedScrollView) params[0].getParent()).setScrollPosition(contentScrollPosition);
                                    params[0].addView(category);
                                } catch (java.lang.InstantiationException e) {
                                    ItvLog.w(TAG, e.toString());
                                }
                            }
                        });
                    }
                }
			} catch (java.lang.InstantiationException e) {
				this.cancel(true);
				return null;
			} catch (FragmentDetachedException e) {
				this.cancel(true);
				return null;
			}
			
			// Returned only when every subcategory loaded; onPostExecute then clears
			// uiInvalidated.
			return params[0];
		}

		@Override
		public void onPostExecute(LinearLayout categoriesView) {
			//Re-enable controllers once the subcategories have been added
			uiInvalidated = false;
		}

		@Override
		public void onCancelled(LinearLayout categoriesView) {

			// Re-enable controllers when a subcategory failed to load as well
			uiInvalidated = false;
		}
	}

	/**
	 * Listeners that handles clicks on main VOD category
	 */
	private View.OnClickListener categoryClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the category set on the tab in populateRootCategories.
			ItvCommonObject category = (ItvCommonObject) v.getTag();
			
			if (category == null)
				return;

            try {
                // If we're not attached, we have nowhere to present ourselves to
                View layout = getView();
                if (layout != null) {
                    // The root object is switched first so presentView rebuilds the existing
                    // layout for the clicked category.
                    VodFragment.this.setRootObject(category);
                    VodFragment.this.presentView(layout);
                }
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
	};
	
	/**
	 * Listener that handles click of the left scroll arrow of the horizontal category scroll view
	 */
	private View.OnClickListener leftArrowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The arrow's parent holds the scroller as its first child; the result is an absolute
			// target position, not an offset.
			int distance = getScrollDistanceLeft((ExtendedHorizontalScrollView) ((ViewGroup) v.getParent()).getChildAt(0));
			((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.vod_categories_selector)).smoothScrollTo(distance, 0);
		}
	};
	
	/**
	 * Listener that handles click of the right scroll arrow of the horizontal category scoll view
	 */
	private View.OnClickListener rightArrowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int distance = getScrollDistanceRight((ExtendedHorizontalScrollView) ((ViewGroup) v.getParent()).getChildAt(0));
			((ExtendedHorizontalScrollView) ((View) v.getParent()).findViewById(R.id.vod_categories_selector)).smoothScrollTo(distance, 0);
		}
	};
	
	/**
	 * Listener that handles clicking on front end button that changes size of the VOD window
	 */
	private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // FragmentDetachedException is only logged, so a click while detached does
                // nothing.
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(VodFragment.TAG, e.getMessage());
            }
        }
	};
	
	/**
	 * Listener that is called when user clicks on the particular asset preview
	 */
	private HorizontalGallery.OnChildClickListener onItemClickListener = new HorizontalGallery.OnChildClickListener() {
		
		@Override
		public void onChildClick(HorizontalGallery parent, final View child) {
			ItvLog.d(TAG, "" + child.getTag(R.id.index));
			// The child's tag decides the action: assets and bundles open a preview, categories
			// open a nested screen.
			ItvCommonObject item = (ItvCommonObject) child.getTag();
			
			switch(item.getType()) {
			case ASSET:
				// Activated only briefly as click feedback; the posted runnable clears it after
				// 200 ms.
				child.setActivated(true);
				
				try {
					previewDetails(item);
				} catch (FragmentDetachedException e) {
					ItvLog.e(TAG, e.getMessage());
				}
				
				
				child.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						child.setActivated(false);
					}
				}, 200);
				break;
			case BUNDLE:
				child.setActivated(true);
				
				try {
					previewDetails(item);
				} catch (FragmentDetachedException e) {
					ItvLog.e(TAG, e.getMessage());
				}
				
				
				child.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						child.setActivated(false);
					}
				}, 200);
				break;
			case CATEGORY:
                try {
                    // A nested category gets its own new VodFragment rather than reusing this one.
                    getMainActivity().presentFragment(newInstance(VodFragment.class, item));
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
                break;
			default:
				break;
			}
		}
	};

	/**
	 * Static, so one bundle is shared by every VodFragment instance.
	 */
	private static Bundle savedContentState;


	@Override
	public Bundle saveState() {
		// Returns the bundle last given to restoreState, or null before any restore.
		return savedContentState;
	}
	
	@Override
	public Bundle saveSettings() {
		return savedContentState;
	}
	
	@Override
	public void restoreState(Bundle savedState) {
		// The bundle is kept before the lookup; a URI that matches no category leaves the root
		// object unchanged.
		savedContentState = savedState;
		String uri = savedState.getString("category_uri");
		try {
			CommonInfo category = ItvFusionApp.getInstance(VodDataManager.class).getCategoryByUri(uri);
			if (category != null)
				this.setRootObject(category);
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
	
	/**
	 * Flag used to disable controllers until certain event has been finished
	 */
	private boolean uiInvalidated;
	/**
	 * Asks every gallery row to redraw its data; rows without a gallery are skipped.
	 */
	@Override
	public void refresh() {
		View content = this.getView();
		
		if (content != null) {
			LinearLayout list = (LinearLayout) content.findViewById(R.id.vod_expanded_galleries);
			int count = list.getChildCount();
			
			for (int i = 0; i < count; i++) {
				HorizontalGallery gallery = (HorizontalGallery) list.getChildAt(i).findViewById(R.id.vod_expanded_single_gallery_gallery);
				if(gallery != null) {
					gallery.notifyDataSetInvalid();
				}
			}
		}
			
	}
	
	/**
	 * Sets up VOD content and creates controllers
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Inflates the fragment shell, applies the branded background, wires the size button and
		// fills the layout through presentView.
		FragmentLayout vodFragment = (FragmentLayout) inflater.inflate(R.layout.vod, parent, false);
		try {
			int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
			// WHITE is treated as no branded background, so the layout's own background remains.
			if (background != Color.WHITE)
				vodFragment.setBackgroundColor(background);
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		vodFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);
		try {
	        // The size button's icon is set from the current fullscreen mode.
	        if (this.isFullscreen()) {
	        	((ImageView) vodFragment.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
	        } else {
	        	((ImageView) vodFragment.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
	        }
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.getMessage());
		}
		
		// Content and title are filled in before the view is handed back to the framework.
		this.presentView(vodFragment);
		return vodFragment;
	}
	
	@Override
	public ItvFragmentType getType() {
		return ItvFragmentType.VOD;
	}
}
