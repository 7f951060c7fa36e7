/*
 * Runs a LocalActivityManager inside a fragment so that embedded activities follow the fragment's
 * lifecycle. The manager is created in onCreate, with its state restored from the saved bundle.
 * Pause, resume, stop and destroy calls are forwarded to it, and its state is saved under the same
 * key. Subclasses reach it through getActivityManager.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.app.LocalActivityManager;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class LocalActivityManagerFragment extends BaseFragment {
    private LocalActivityManager activityManager;

    protected LocalActivityManager getActivityManager() {
        return activityManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one written in onSaveInstanceState, or embedded activity state is
        // lost on recreation.
        Bundle savedState = savedInstanceState != null ? savedInstanceState
                .getBundle("localActivityManagerState") : null;
        // The true argument puts the manager in single mode, in which only one embedded activity
        // is resumed at a time.
        activityManager = new LocalActivityManager(getActivity(), true);
        activityManager.dispatchCreate(savedState);
    }

    @Override
    public void onDestroy() {
        if (activityManager != null) {
            try {
                // Passes whether the host is finishing. Exceptions are printed so the fragment's
                // own destroy still runs.
                activityManager.dispatchDestroy(getActivity().isFinishing());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activityManager = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        activityManager.dispatchPause(getActivity().isFinishing());
    }

    @Override
    public void onResume() {
        super.onResume();
        activityManager.dispatchResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle map_state = activityManager.saveInstanceState();
        outState.putBundle("localActivityManagerState", map_state);
    }

    @Override
    public void onStop() {
        super.onStop();
        activityManager.dispatchStop();
    }
}
