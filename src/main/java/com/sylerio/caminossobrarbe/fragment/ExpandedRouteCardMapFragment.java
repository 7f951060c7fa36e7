/*
 * Shows one route on an embedded map: the main route with its starting points, its variant routes
 * and its plots are drawn first, through the facade of the map activity that the activity manager
 * reports as current. Events, POIs and partner POIs are added in a second phase. When there are
 * plots, that phase waits for the plots layer's data-loaded event; otherwise it runs at once.
 * After the map signals that vector data has loaded, the update timer starts. Pause and destroy
 * cancel the refresh, and resume restarts the timer only once loading has finished.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.ExpandedMapRouteCardActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardMapActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.sylerio.caminossobrarbe.mapviewer.MapActivity;
import com.sylerio.gsl_map_lib.ActionListener;
import com.sylerio.gsl_map_lib.Event;

import java.util.ArrayList;

public class ExpandedRouteCardMapFragment extends BaseMapFragment {
    /**
     * Cached in onCreateView so the start-route button can launch StartRouteActivity through the
     * hosting activity.
     */
    ExpandedMapRouteCardActivity routeCardActivity;
    /**
     * Becomes true only at the end of the second loading phase; onResume reads it to decide
     * whether to restart the update timer.
     */
    Boolean dataLoaded = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_expanded_route_card_map;
    }

    @Override
    protected Class getActivityClass() {
        // loadRoute and releaseMapFacade cast the manager's current activity to
        // RouteCardMapActivity, so this class and those casts must agree.
        return RouteCardMapActivity.class;
    }

    /**
     * Must run after the embedded map activity is current, because it reads that activity's facade
     * at once and casts the host activity to ExpandedMapRouteCardActivity.
     */
    public void loadRoute() {
        final MapActivity mapActivity = (RouteCardMapActivity) getActivityManager().getCurrentActivity();
        // The facade call takes a list, so the single route is wrapped in one.
        final ArrayList routes = new ArrayList<>();
        final ExpandedMapRouteCardActivity expandedActivity = (ExpandedMapRouteCardActivity) getActivity();
        routes.add(expandedActivity.getRoute());
        final Facade facade = mapActivity.getFacade();
        // initially assume data isn't fully loaded
        facade.setAllDataLoaded(false);
        // load main route geometry
        facade.addRoutesWithStartingPoints(routes, false, true, true);
        // add variant routes
        facade.addVariantRoutes(expandedActivity.getVariantRoutes());
        // add plots from initial load
        final ArrayList<Plot> plots = expandedActivity.getPlots();
        facade.addPlots(plots);
        // The second phase, shared by the plots-loaded listener and the no-plots path.
        final AppUtils.GenericHandler handler = new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object param) {
                // This listener removes itself the first time the map reports vector data loaded,
                // so later vector loads do not start the timer again.
                facade.getMapFacade().getMap().getEvents().register(new ActionListener() {
                    @Override
                    public boolean actionPerformed(Event arg0) {
                        facade.startUpdateTimer();
                        facade.getMapFacade().getMap().getEvents().unregister(this,
                                getString(R.string.constant_wmsclient_eventVectorDataLoaded));
                        return false;
                    }
                },getString(R.string.constant_wmsclient_eventVectorDataLoaded));
                // add events and POIs
                facade.addEventsToLayers(expandedActivity.getEvents(), true, true);
                facade.addPois(expandedActivity.getPOIs(), true);
                // add partner POIs
                facade.addPartnerPois(expandedActivity.getPartnerPOIs(), true);
                // we assume data is fully loaded after populating surrounding POIs
                facade.setAllDataLoaded(true);
                // Set last, so onResume cannot restart the timer for a route whose layers are
                // still being added.
                dataLoaded = true;
            }
        };
        // A null or empty plot list skips the wait and runs the second phase straight away.
        if (plots != null && !plots.isEmpty()) {
            // wait for the plots to be loaded before continuing
            facade.getPlotsLayer().getEvents().register(new ActionListener() {
                @Override
                public boolean actionPerformed(Event arg0) {
                    handler.onHandle(null);
                    // The listener removes itself after one call, so a later plots reload does not
                    // add events and POIs a second time.
                    facade.getPlotsLayer().getEvents().unregister(this, getString(R.string.constant_wmsclient_eventDataLoaded));
                    return false;
                }
            }, getString(R.string.constant_wmsclient_eventDataLoaded));
        } else {
            // continue without waiting
            handler.onHandle(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
        View ret = super.onCreateView(arg0, arg1, arg2);
        routeCardActivity = (ExpandedMapRouteCardActivity) getActivity();
        // Not every layout variant may have this button, so the listener is attached only when it
        // is found.
        View startRoute = (LinearLayout) ret.findViewById(R.id.activity_expanded_map_start_route);
        if (startRoute != null) {
            startRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routeCardActivity.launchActivity(StartRouteActivity.class);
                }
            });
        }
        return ret;
    }

    /**
     * Any exception is printed and swallowed, so onPause and onDestroy still reach their super
     * calls.
     */
    private void releaseMapFacade() {
        // stop update timer
        try {
            final RouteCardMapActivity mapActivity = (RouteCardMapActivity) getActivityManager().getCurrentActivity();
            if (mapActivity != null && mapActivity.getFacade() != null) {
                mapActivity.getFacade().cancelRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The refresh is cancelled before the superclass teardown runs, while the current activity
        // can still be looked up.
        releaseMapFacade();
        super.onDestroy();
        dataLoaded = null;
        routeCardActivity = null;
    }

    @Override
    public void onPause() {
        releaseMapFacade();
        super.onPause();
    }

    /**
     * If the fragment pauses before loading finishes, the timer stays off until the vector-data
     * listener in loadRoute starts it.
     */
    @Override
    public void onResume() {
        // restart timer
        if (dataLoaded) {
            final RouteCardMapActivity mapActivity = (RouteCardMapActivity) getActivityManager().getCurrentActivity();
            if (mapActivity != null && mapActivity.getFacade() != null) {
                mapActivity.getFacade().startUpdateTimer();
            }
        }
        super.onResume();
    }
}
