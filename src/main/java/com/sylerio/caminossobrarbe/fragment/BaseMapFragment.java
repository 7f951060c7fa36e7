/*
 * Hosts a map activity inside a fragment through a TabHost with a single tab, using the activity
 * manager from LocalActivityManagerFragment. Subclasses supply the layout and the activity class.
 * onCreateView inflates the layout, sets up the tab host and adds a tab whose content is the
 * intent from createMapIntent, which carries the element id and the three flag fields. The pause,
 * resume and refresh methods reach the hosted activity through the manager's current activity.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.BaseMapActivity;

/**
 * A fragment that hosts a map activity.
 */
public abstract class BaseMapFragment extends LocalActivityManagerFragment {
    /**
     * Sent as the static-map extra. Like the other two flags, it must be set before onCreateView,
     * because createMapIntent reads it there.
     */
    protected boolean hideControls = false;
    protected boolean showLegend = true;
    protected boolean showToolbar = true;
    /**
     * False while onCreateView builds the tab host, and true once the map tab has been added.
     */
    protected boolean tabsReady;

    /**
     * Activity class started as the content of the single map tab.
     */
    protected abstract Class getActivityClass();

    protected abstract int getLayoutResId();

    /**
     * Builds the intent for the hosted map activity. The element id is copied only when the host
     * activity's intent has it, so a missing id stays missing rather than becoming -1. The three
     * flags are always sent, taken from the fields as they are at this moment.
     */
    protected Intent createMapIntent() {
        final Intent activityIntent = new Intent(getActivity(), getActivityClass());
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra(BaseDataActivity.elementIdParam)) {
            activityIntent.putExtra(BaseDataActivity.elementIdParam, intent.getLongExtra(BaseDataActivity.elementIdParam, -1L));
        }
        activityIntent.putExtra(BaseMapActivity.staticMapParam, hideControls);
        activityIntent.putExtra(BaseMapActivity.layerTreeParam, showLegend);
        activityIntent.putExtra(BaseMapActivity.userLocationParam, showToolbar);
        return activityIntent;
    }

    /**
     * Each of these three methods forwards to the hosted activity only when the activity manager
     * exists and its current activity is a BaseMapActivity; otherwise it does nothing.
     */
    public void pauseMapActivity() {
        if (getActivityManager() != null && (getActivityManager().getCurrentActivity() instanceof BaseMapActivity)) {
            final BaseMapActivity activity = (BaseMapActivity) getActivityManager().getCurrentActivity();
            if (activity != null) activity.onLocatorStopped();
        }
    }

    public void resumeMapActivity() {
        if (getActivityManager() != null && (getActivityManager().getCurrentActivity() instanceof BaseMapActivity)) {
            final BaseMapActivity activity = (BaseMapActivity) getActivityManager().getCurrentActivity();
            if (activity != null) activity.startLocator();
        }
    }

    public void refreshMapActivity() {
        if (getActivityManager() != null && (getActivityManager().getCurrentActivity() instanceof BaseMapActivity)) {
            final BaseMapActivity activity = (BaseMapActivity) getActivityManager().getCurrentActivity();
            if (activity != null) activity.refreshMapState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(getLayoutResId(), container, false);
        tabsReady = false;

        final TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // Must run before addTab, because a tab whose content is an Intent needs the activity
        // manager to start that activity.
        tabHost.setup(getActivityManager());

        tabHost.addTab(tabHost.newTabSpec("map").setIndicator("map").setContent(createMapIntent()));

        tabsReady = true;
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
