/*
 * Builds a two-page overlay for choosing a screen and acting on it. Tapping a row in the list
 * fills the action page with that device and flips to it, and hide returns to the list. Action
 * buttons are appended in addAction order. Each button's local flag is kept in a parallel list
 * that showActions walks to set tags and visibility.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.multiscreen.ItvScreenDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Two pages: the list of screens (the companion checked), and the actions for the screen tapped
 * in it. Each action view has the id it was added with and the chosen screen as its tag; actions
 * not offered for this screen itself are hidden when it is the one chosen.
 */
public class MseFlipper extends ViewFlipper {
	/**
	 * Child indexes for setDisplayedChild; they hold because the constructor adds the list first
	 * and the action page second.
	 */
	private static final int LIST = 0, ACTIONS = 1;

	private final ListView mList;
	private final LinearLayout mActions;
	private final TextView mDeviceName;
	/**
	 * Entry i belongs to action child i + 1 of mActions, because child 0 is the device name.
	 */
	private final List<Boolean> mOfferedLocally = new ArrayList<Boolean>();

	public MseFlipper(Context context) {
		this(context, null);
	}

	public MseFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mList = new ListView(context);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter must yield ItvScreenDevice items, since the item is cast before the
				// action page is shown.
				showActions((ItvScreenDevice) parent.getItemAtPosition(position));
			}
		});
		addView(mList);
		mActions = new LinearLayout(context);
		mActions.setOrientation(LinearLayout.VERTICAL);
		mDeviceName = new TextView(context);
		mActions.addView(mDeviceName);
		addView(mActions);
	}

	public void addAction(int titleRes, int actionViewId, boolean offeredLocally, View.OnClickListener listener) {
		Button action = new Button(getContext());
		action.setId(actionViewId);
		action.setText(titleRes);
		action.setOnClickListener(listener);
		mActions.addView(action);
		mOfferedLocally.add(offeredLocally);
	}

	public void setListAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	/**
	 * Shows the screen list with the companion checked. What plays now is not needed by the list.
	 */
	public void showList(ItvScreenDevice companion, CommonInfo nowPlaying) {
		setVisibility(VISIBLE);
		setDisplayedChild(LIST);
		// Clearing first drops a check left from an earlier showing; a null or absent companion
		// leaves nothing checked.
		mList.clearChoices();
		for (int i = 0; i < mList.getCount(); i++) {
			if (mList.getItemAtPosition(i).equals(companion)) {
				mList.setItemChecked(i, true);
			}
		}
	}

	private void showActions(ItvScreenDevice device) {
		mDeviceName.setText(device.getName());
		for (int i = 0; i < mOfferedLocally.size(); i++) {
			View action = mActions.getChildAt(i + 1);
			// The tag is how an action's click listener learns which device was chosen.
			action.setTag(device);
			// Shown when offered locally or when the device is remote: an action added with
			// offeredLocally false disappears only when the tapped device is local.
			action.setVisibility(mOfferedLocally.get(i) || !device.isLocal() ? VISIBLE : GONE);
		}
		setDisplayedChild(ACTIONS);
	}

	public boolean isShowingActions() {
		return getDisplayedChild() == ACTIONS;
	}

	public void hide() {
		// Resetting to the list keeps isShowingActions false while the flipper is hidden.
		setDisplayedChild(LIST);
		setVisibility(GONE);
	}

	/**
	 * Redraws the list after the screens or the companion changed.
	 */
	public void update() {
		// Adapters that are not a BaseAdapter get no change notification here.
		if (mList.getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
		}
	}
}
