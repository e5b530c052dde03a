/*
 * Shows the available multiscreen devices in a list and lets the user pick one as the companion
 * device. onCreateView inflates the layout, applies the branding background and the fullscreen
 * icon, then hands the root to presentView. getContentView builds the ListView over
 * getParentList() and registers this fragment with StbManager for screen changes. Added and
 * removed screens are posted into the adapter on the list's UI thread, and full list updates are
 * forwarded to the main activity. Tapping a row makes that device the companion and closes the
 * fragment.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

public class MultiscreenFragment extends ItvFragment<ItvScreenDevice> implements AdapterView.OnItemClickListener, OnItvScreenChangeListener {

    private static final String TAG = MultiscreenFragment.class.getSimpleName();
    /**
     * Created only in getContentView, so it is null before that; the screen-change callbacks check
     * for null before posting to it.
     */
    private ListView mseList;
    private ItvScreenAdapter mAdapter;

    @Override
    public Bundle saveSettings() {
        return null;    //no settings
    }

    @Override
    public void restoreState(Bundle savedState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstance) {
        FragmentLayout root = (FragmentLayout) inflater.inflate(
                R.layout.remote_fragment, container, false);
        
        try {
            // A value of -1 leaves the layout's own background in place; any other value replaces
            // it.
            int background = ItvFusionApp.getInstance(BrandingDataManager.class).getBackground();
            if (background != -1) {
                root.setBackgroundColor(background);
            }
            
        } catch (java.lang.InstantiationException ie) {
            // If the branding manager cannot be created, the error is only logged and the view is
            // still built with its default background.
            ItvLog.e(TAG, ie.toString());
        }
        
        try {
            // isFullscreen throws when the fragment is detached; in that case the controller keeps
            // the icon set in the layout.
            if (isFullscreen()) {
                ((ImageView) root.findViewById(R.id.remote_size_controller))
                        .setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) root.findViewById(R.id.remote_size_controller))
                        .setImageResource(R.drawable.btn_fullscreen_up);
            }

        } catch (FragmentDetachedException fde) {
            ItvLog.e(TAG, fde.getMessage());
        }
        
        presentView(root);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Up navigation is enabled again on every start; if the fragment is detached this is
            // skipped and logged.
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException fde) {
            ItvLog.e(TAG, fde.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MULTISCREEN;
    }

    @Override
    public Bundle saveState() {
        //no settings
        return null;
    }

    @Override
    public View getContentView(ViewGroup container) throws java.lang.InstantiationException {  

        mseList = new ListView(getActivity());
        mseList.setOnItemClickListener(this);
        // The adapter starts with the devices passed in as this fragment's parent list, and later
        // callbacks add to or remove from this same instance.
        mAdapter = new ItvScreenAdapter(
                getActivity(),
                R.layout.itv_screen,
                getParentList());
        mseList.setAdapter(mAdapter);
        // Registration is skipped when no StbManager instance exists, so no screen-change
        // callbacks are wired up from here.
        if (StbManager.getInstance() != null) {
          StbManager.getInstance().setOnItvScreenChangeListener(this);
        }
        return mseList;
    }

    @Override
    public View getTitleView(ViewGroup container)
            throws Fragment.InstantiationException {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> adaptoView, View view, int position,
            long id) {

        try {
            // The cast relies on each row view carrying its ItvScreenDevice as its tag; if the
            // fragment is detached, both steps are silently skipped.
            getMainActivity().setCompanionDevice((ItvScreenDevice) view.getTag());
            getMainActivity().dismissFragment();

        } catch (FragmentDetachedException fde) {
            // ignore
        }
    }

    @Override
    public void itvScreenAdded(final ItvScreenDevice itvScreen) {
        // post queues the adapter change onto the list's UI thread, since adapter contents must
        // only change there; nothing happens before the list has been created.
        if (mseList != null)
        mseList.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mAdapter != null) {
                        ItvLog.d(TAG, "adding " + itvScreen.toString());
                        mAdapter.add(itvScreen);
                        }
                    }
                });
    }

    @Override
    public void itvScreenRemoved(final ItvScreenDevice itvScreen) {
        if (mseList != null)
        mseList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                        ItvLog.d(TAG, "removing " + itvScreen.toString());
                        mAdapter.remove(itvScreen);
                        }
                    }
                });
    }

    @Override
    public void itvScreenListUpdated(final ItvScreenDevice[] list) {
        // A full list update goes to the main activity rather than to this fragment's adapter.
        if (mseList != null)
        mseList.post(new Runnable() {
                
                    @Override
                    public void run() {
                        try {
                        getMainActivity().onMultiscreenUpdate(list);
                        } catch (FragmentDetachedException fde) {
                          fde.printStackTrace();
                        }
                    }
                });
    }
}
