/*
 * Holds what the tablet tab fragments share: a parent list handed in at creation, and helpers that
 * reach MainActivity and fail with FragmentDetachedException while detached. It also provides the
 * presentView step that refills the title and content containers. Subclasses supply the views,
 * type, refresh and state bundles. The notify hooks do nothing by default, except the parental
 * lock one, which refreshes.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tablet tab fragments. A fragment shows the content under its parent list: its root
 * view holds a title container and a content container, which presentView fills from getTitleView
 * and getContentView. Inside a Fragment the bare name InstantiationException is Fragment's own, so
 * the checked java.lang one is always written out.
 */
public abstract class ItvFragment extends Fragment {

	private static final String TAG = ItvFragment.class.getSimpleName();

	/**
	 * Set only by newInstance or setRootObject; getParentObject needs it non-null and non-empty.
	 */
	private List<? extends CommonInfo> parentList;

	/**
	 * new Handler() binds to the looper of the thread that creates the fragment, so posted
	 * refreshes run on that thread.
	 */
	private final Handler handler = new Handler();

	public static <T extends ItvFragment> T newInstance(Class<T> clazz, CommonInfo parent) {
		List<CommonInfo> parentList = new ArrayList<CommonInfo>();
		parentList.add(parent);
		return newInstance(clazz, parentList);
	}

	public static <T extends ItvFragment> T newInstance(Class<T> clazz, List<? extends CommonInfo> parentList) {
		T fragment;
		try {
			// Needs a public no-argument constructor, and any reflection failure is rethrown as
			// Fragment's unchecked InstantiationException. The cast to ItvFragment below is needed
			// because Java does not reach a private field through the type variable T.
			fragment = clazz.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new InstantiationException(clazz.getName(), e);
		}
		((ItvFragment) fragment).parentList = parentList;
		return fragment;
	}

	public List<? extends CommonInfo> getParentList() {
		return parentList;
	}

	public CommonInfo getParentObject() {
		// Returns the first parent; for a fragment built with a single parent, that is the parent
		// itself.
		return parentList.get(0);
	}

	/**
	 * Replaces the whole parent list with a one-element list holding the root.
	 */
	public void setRootObject(CommonInfo root) throws java.lang.InstantiationException {
		List<CommonInfo> rootList = new ArrayList<CommonInfo>();
		rootList.add(root);
		parentList = rootList;
	}

	/**
	 * Rebuilds the title and then the content inside the given fragment root; the title comes first
	 * because building the content may already report to it.
	 */
	public void presentView(View root) {
		ViewGroup titleContainer = (ViewGroup) root.findViewById(R.id.fragment_title);
		ViewGroup contentContainer = (ViewGroup) root.findViewById(R.id.fragment_content);
		// Old views are removed first, so repeated calls don't stack titles or contents.
		titleContainer.removeAllViews();
		contentContainer.removeAllViews();
		// If getTitleView fails, both containers stay empty; if getContentView fails, the new
		// title stays. Either failure is only logged.
		try {
			titleContainer.addView(getTitleView(titleContainer));
			contentContainer.addView(getContentView(contentContainer));
		} catch (java.lang.InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	public MainActivity getMainActivity() throws FragmentDetachedException {
		// The activity must be a MainActivity; the cast throws otherwise.
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			throw new FragmentDetachedException(getClass().getSimpleName() + " is not attached");
		}
		return activity;
	}

	public boolean isFullscreen() throws FragmentDetachedException {
		return getMainActivity().isFragmentFullscreen();
	}

	public void switchSize() throws FragmentDetachedException {
		getMainActivity().switchFragmentSize();
	}

	public void previewDetails(CommonInfo item) throws FragmentDetachedException {
		getMainActivity().previewDetails(item);
	}

	public void startPlaybackOf(CommonInfo item) throws FragmentDetachedException {
		getMainActivity().startPlaybackOf(item);
	}

	public void postRefresh() {
		// Runs refresh on a later turn of the looper instead of inside the current call.
		handler.post(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * Needs the view already created, and its root must be a FragmentLayout.
	 */
	public void setSizeChangedListener(SizeChangedListener listener) {
		((FragmentLayout) getView()).setSizeChangedListener(listener);
	}

	public void notifyLayoutChanged(boolean fullscreen) {
	}

	public void notifyPlaybackChanged(CommonInfo playback) {
	}

	/**
	 * Restricted items are drawn differently while locked, so the shown items are redrawn.
	 */
	public void notifyParentalLockChanged() {
		refresh();
	}

	public void notifyDataChanged(AbsDataManager source, ItvCommonObject updatedRoot) {
	}

	public abstract View getContentView(ViewGroup container) throws java.lang.InstantiationException;

	public abstract View getTitleView(ViewGroup container) throws java.lang.InstantiationException;

	public abstract ItvFragmentType getType();

	public abstract void refresh();

	public abstract Bundle saveState();

	public abstract Bundle saveSettings();

	public abstract void restoreState(Bundle savedState);
}
