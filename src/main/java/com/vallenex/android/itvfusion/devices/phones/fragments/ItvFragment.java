/*
 * Base class of the phone pages. newInstance creates a page and stores its parent list.
 * onCreateView inflates the vod root and calls presentView, which adds the page's title and
 * content views. MainActivity then drives the page through the notify hooks and onFragmentShown.
 * Pages reach the activity only through getMainActivity, which throws FragmentDetachedException
 * once the page is detached, and redraws go to the main thread through postRefresh.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

import java.util.Collections;
import java.util.List;

/**
 * Base of the phone pages. A page is opened for a parent (one object or a list), puts its title
 * view and content view into the holders of its root, and is kept informed by MainActivity of
 * layout, data, parental lock and playback changes.
 */
public abstract class ItvFragment<T> extends Fragment {
	private static final String TAG = ItvFragment.class.getSimpleName();

	/**
	 * Set only in newInstance, so pages must be created through it.
	 */
	private List<T> parentList;
	private String actionBarTitle;
	/**
	 * Bound to the main looper, so posted refreshes run on the UI thread whichever thread posts
	 * them.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * A list parent becomes the parent list; any other parent becomes a list of one.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <F extends ItvFragment<?>> F newInstance(Class<F> cls, Object parent) {
		F fragment;
		try {
			// Needs a public no-argument constructor; reflection failures are rethrown as the
			// unchecked Fragment.InstantiationException.
			fragment = cls.newInstance();
		} catch (java.lang.InstantiationException | IllegalAccessException e) {
			throw new Fragment.InstantiationException(e.toString(), e);
		}
		((ItvFragment) fragment).parentList = parent instanceof List ? (List) parent : Collections.singletonList(parent);
		return fragment;
	}

	public ItvFragment<T> setActionBarTitle(String title) {
		// Returns this so the call can be chained onto newInstance.
		actionBarTitle = title;
		return this;
	}

	public T getParentObject() {
		// An empty parent list gives null; otherwise this is the first element.
		return parentList.isEmpty() ? null : parentList.get(0);
	}

	public List<T> getParentList() {
		return parentList;
	}

	public abstract ItvFragmentType getType();

	/**
	 * The bar shown above the content, or null for none.
	 */
	public abstract View getTitleView(ViewGroup container) throws java.lang.InstantiationException;

	public abstract View getContentView(ViewGroup container) throws java.lang.InstantiationException;

	/**
	 * A page keeps no state and no settings unless it says otherwise.
	 */
	public Bundle saveState() {
		return null;
	}

	public void restoreState(Bundle state) {
	}

	public Bundle saveSettings() {
		return null;
	}

	public MainActivity getMainActivity() throws FragmentDetachedException {
		if (getActivity() == null) {
			throw new FragmentDetachedException(getClass().getSimpleName() + " is not attached");
		}
		// The cast assumes the host activity is the phone MainActivity.
		return (MainActivity) getActivity();
	}

	/**
	 * The page root of the pages that do not build their own: the branded vod layout, whose size
	 * button switches between the full and the half screen.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentLayout root = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
		try {
			int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
			// A value of -1 leaves the layout's own background in place.
			if (background != -1) {
				root.setBackgroundColor(background);
			}
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		root.findViewById(R.id.vod_size_controller).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					switchSize();
				} catch (FragmentDetachedException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		});
		// Title and content are added before the root is returned, so they are in place for the
		// page's first layout.
		presentView(root);
		return root;
	}

	/**
	 * The title is built before the content, which may need it (the guide's day tabs).
	 */
	public void presentView(View root) {
		ViewGroup title = (ViewGroup) root.findViewById(R.id.fragment_title);
		ViewGroup content = (ViewGroup) root.findViewById(R.id.fragment_content);
		try {
			// If either view getter throws InstantiationException, it is logged and nothing after
			// it is added, so a failing title also leaves out the content.
			View titleView = getTitleView(title);
			if (titleView != null) {
				title.addView(titleView);
			}
			content.addView(getContentView(content));
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	public boolean isFullscreen() throws FragmentDetachedException {
		// The page size belongs to MainActivity; the page only asks for it and forwards the
		// switch.
		return getMainActivity().isFragmentFullscreen();
	}

	public void switchSize() throws FragmentDetachedException {
		getMainActivity().switchFragmentSize();
	}

	public void startPlaybackOf(ItvCommonObject playable) throws FragmentDetachedException {
		getMainActivity().startPlaybackOf(playable);
	}

	/**
	 * Runs refresh() on the UI thread, since data managers report from their own threads.
	 */
	public void postRefresh() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Subclasses override refresh; posting twice runs it twice.
				refresh();
			}
		});
	}

	/**
	 * Redraws the page from its data; pages with nothing to redraw keep this.
	 */
	protected void refresh() {
	}

	/**
	 * Hooks MainActivity calls on the page on top; a page that reacts overrides them. Parental,
	 * playback and bookmark changes redraw the page.
	 */
	public void notifyLayoutChanged(boolean fullscreen) {
	}

	public void notifyDataChanged(AbsDataManager manager, ItvCommonObject root) {
	}

	public void notifyShrinkStarted() {
	}

	public void notifyParentalLockChanged() {
		postRefresh();
	}

	public void notifyPlaybackChanged(CommonInfo playing) {
		postRefresh();
	}

	public void notifyPlayableUpdated() {
		postRefresh();
	}

	public void setPlayableObject(CommonInfo playable) {
		// Setting the played object counts as a playback change, so by default it redraws the
		// page.
		notifyPlaybackChanged(playable);
	}

	public void setSizeChangedListener(SizeChangedListener listener) {
		// Before onCreateView, or once the view is gone, the listener is dropped. The cast relies
		// on the root being the FragmentLayout that onCreateView inflates.
		if (getView() != null) {
			((FragmentLayout) getView()).setSizeChangedListener(listener);
		}
	}

	/**
	 * Called when the page comes on top again.
	 */
	public void onFragmentShown() throws FragmentDetachedException {
		showTitle(getMainActivity());
	}

	/**
	 * The home page shows its title without Up; the others show theirs with Up.
	 */
	private void showTitle(MainActivity activity) {
		if (getType() == ItvFragmentType.MAIN) {
			activity.setNavigationUpDisabled();
			// A null title leaves the home page's current action bar title unchanged.
			if (actionBarTitle != null) {
				activity.getActionBar().setTitle(actionBarTitle);
			}
		} else {
			activity.setNavigationUpEnabled(actionBarTitle);
		}
	}

	public void onFragmentHidden() {
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Also run on start, so a page shows its title the first time it appears, not only
			// when it comes back on top.
			showTitle(getMainActivity());
		} catch (FragmentDetachedException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Tells MainActivity which page type went away; a detached page only logs.
			getMainActivity().notifyFragmentDestroyed(getType(), true);
		} catch (FragmentDetachedException e) {
			ItvLog.w(TAG, e.toString());
		}
	}
}
