/*
 * Runs the on-screen side of a route tracking session: a chronometer with pause and resume, a
 * distance readout, a colored banner that follows the tracking service's proximity state, and the
 * finish, discard and save flows. It reads data from the hosting StartRouteActivity and pushes
 * plots, routes, events, alternatives and POIs into the Facade of the current
 * StartRouteMapActivity. Plots are added first, and the rest is added only once the plots layer
 * reports its data loaded. The tracking service reaches it through the listener from
 * getTrackingListener, whose status callback and onLocationChanged both call updateNotification
 * while holding trackingStateLock. onCreateView has to run before the methods that use rootView,
 * activity or chronometer, and onDestroy sets those back to null.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.AppUtils.GenericHandler;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.BaseMapActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteMapActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.sylerio.caminossobrarbe.service.TrackingService;
import com.sylerio.gsl_map_lib.ActionListener;
import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Geometry;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Most map work goes through getActivityManager().getCurrentActivity() cast to
 * StartRouteMapActivity, so each method copes with a missing map activity only where it checks for
 * null.
 */
public class StartRouteFragment extends BaseMapFragment {

    /**
     * True while the chronometer runs; startChronometer sets it and stopChronometer clears it, and
     * the pause button click branches on it.
     */
    boolean tracking = false;
    /**
     * Set true at the end of loadRouteLayers' handler, and onResume restarts the Facade update
     * timer only when it is true; it is boxed so onDestroy can null it.
     */
    Boolean routeLoaded = false;
    /**
     * Stored as chronometer base minus now at the moment of stopping, so it is zero or negative:
     * after 90 s of running it holds -90000, and startChronometer then sets the base to now -
     * 90000 so the display resumes at 0:01:30.
     */
    long pausedElapsed = 0L;
    /**
     * False until the first startChronometer call; it picks which tracking-service method that
     * call uses, and it lets the pause button restart the chronometer even without a map activity.
     */
    boolean started = false;
    /**
     * Last state passed to updateNotification: -2 waiting for a valid location, -1 no proximity
     * state, otherwise an ordinal of TrackingService.STATE. It starts at -2 so that
     * onLocationChanged can react to the first location fix.
     */
    Integer trackingState = -2;
    TextView noChronoText;
    Chronometer chronometer;
    StartRouteActivity activity;
    Route route;
    LinearLayout pauseRouteButton;
    View rootView;
    /**
     * Built the first time the save dialog is shown and then reused with a cleared selection, so
     * its selectedItems are what saveTrack receives.
     */
    MultipleSelectionCustomAdapter filterAdapter = null;
    /**
     * Positive button and name field of the open save dialog, kept so both the text watcher and
     * the adapter's selection callback can recompute whether saving is allowed.
     */
    View saveDialogButton;
    EditText saveDialogInput;
    /**
     * Set to null by the close button, after which updateInfoMessage no longer shows the help box
     * for this view.
     */
    View helpInfoContainer;
    /**
     * Serializes updateNotification calls made from onLocationChanged and from the tracking
     * listener's onStatusChanged, so the read-then-update of trackingState in onLocationChanged is
     * not interleaved.
     */
    private final Object trackingStateLock = new Object();

    private TrackingService.TrackingListener trackingListener;

    /**
     * Only ordinals above zero other than OUT's count as active; -1, -2 and the null left by
     * onDestroy all give false.
     */
    private boolean isTrackingActive() {
        return trackingState != null && trackingState > 0 &&
                trackingState != TrackingService.STATE.OUT.ordinal();
    }

    /**
     * Used by onPause and onDestroy to stop the Facade's refresh; any exception, including a
     * failed cast when another activity is current, is printed and swallowed so the lifecycle call
     * still finishes.
     */
    private void resetMapFacade() {
        try {
            StartRouteMapActivity mapActivity = ((StartRouteMapActivity) getActivityManager().getCurrentActivity());

            if (mapActivity != null) {
                if (mapActivity.getFacade() != null) {
                    mapActivity.getFacade().cancelRefresh();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts from the away-from-events color and text, which therefore also apply to -1 and to
     * STATE values other than NEAR and IN. Only -2 switches to the awaiting-location text. When a
     * map activity exists but has no route and variant selected, the text is tracking-disabled
     * whatever the state.
     */
    public void updateNotification(int state) {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        // Calculate the container color and the text resource based on activation state
        int containerColor = R.color.notification_away_from_events;
        int textResource = R.string.start_route_notification_away_from_events_text;
        int textColor = R.color.notification_away_from_events_text;

        // A missing map activity is treated like a selected route and variant, so the banner still
        // follows the state.
        if (mapActivity == null || mapActivity.isRouteAndVariantSelected()) {
            if (state == -2) {
                textResource = R.string.start_route_notification_awaiting_valid_location_text;
            } else if (state != -1) {
                // Any state other than -2 and -1 must be a valid ordinal, otherwise
                // values()[state] throws ArrayIndexOutOfBoundsException.
                TrackingService.STATE ts = TrackingService.STATE.values()[state];

                switch (ts) {
                    case NEAR: {
                        containerColor = R.color.notification_close_to_events;
                        textResource = R.string.start_route_notification_close_to_events_text;
                        textColor = R.color.notification_close_to_events_text;
                    }
                    break;

                    case IN: {
                        containerColor = R.color.notification_in_events;
                        textResource = R.string.start_route_notification_in_events_text;
                        textColor = R.color.notification_in_events_text;
                    }
                    break;
                }
            }
        } else {
            textResource = R.string.route_tracking_disabled;
        }

        // Set colors and value based on the calculated values above
        View notificationContainer = ((View) rootView.getTag(R.id.start_route_notification_container));

        // The two banner views are looked up once and cached as tags on rootView, so frequent
        // tracking callbacks skip findViewById.
        if (notificationContainer == null) {
            notificationContainer = rootView.findViewById(R.id.start_route_notification_container);
            rootView.setTag(R.id.start_route_notification_container, notificationContainer);
        }

        notificationContainer.setBackgroundColor(
                activity.getResources().getColor(containerColor));

        TextView txtElement = ((TextView) rootView.getTag(R.id.start_route_notification_value));

        if (txtElement == null) {
            txtElement = ((TextView) rootView.findViewById(R.id.start_route_notification_value));
            rootView.setTag(R.id.start_route_notification_value, txtElement);
        }

        txtElement.setTextColor(activity.getResources().getColor(textColor));
        txtElement.setText(textResource);

        // The old value is compared before being overwritten; the Integer is unboxed, so values
        // are compared, not references.
        boolean stateChanged = trackingState != state;
        trackingState = state;

        // The alternatives button is toggled only on a real state change, and only for routes with
        // closed alternatives that are shown on the route.
        if (stateChanged && mapActivity != null && activity != null &&
                activity.hasClosedRouteAlternatives() && activity.isShowOnRouteAlternatives()) {
            mapActivity.setAlternativesButtonVisible(isTrackingActive());
        }
    }

    public void updateDistance(double distance) {
        // Converts meters to kilometers with two decimals: 1234.5 becomes 1.2345 and is shown as
        // 1.23 km.
        final DecimalFormat df = new DecimalFormat("0.00 km");
        TextView distanceValue = (TextView) rootView.findViewById(R.id.start_route_distance_value);
        distanceValue.setText(df.format(distance / 1000.0));
    }

    /**
     * Does nothing when no map activity is current.
     */
    public void resetMapView() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            mapActivity.resetView();
        }
    }

    /**
     * With playing true it shows the play icon and resume label and stops the chronometer; with
     * false it shows pause and starts it. startTrackingButton passes true and pauseTracking passes
     * false.
     */
    protected void setPauseButtonState(ImageView imgPause, TextView textPause, boolean playing) {
        if (imgPause != null) {
            imgPause.setImageResource(playing ? R.drawable.ic_play : R.drawable.ic_pause);
        }

        if (textPause != null) {
            textPause.setText(playing ? R.string.button_resume : R.string.button_pause);
        }

        if (playing) {
            stopChronometer();
        } else {
            startChronometer();
        }
    }

    public void hideMapActions() {
        // Passes false for both flags of showMapActions, and does nothing without a map activity.
        BaseMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            mapActivity.showMapActions(false, false);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_start_route;
    }

    @Override
    protected Class getActivityClass() {
        return StartRouteMapActivity.class;
    }

    @Override
    public void resumeMapActivity() {
        super.resumeMapActivity();
    }

    /**
     * Rebuilds only the event side of the map for a route already being tracked. Earlier event
     * data, extents and layers are cleared first so repeated calls do not stack layers. The map is
     * marked not fully loaded until the handler below has run.
     */
    public void loadTrackedRouteLayers() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();
        final StartRouteActivity routeActivity = (StartRouteActivity) getActivity();

        if (routeActivity != null) {
            final Facade facade = mapActivity.getFacade();
            facade.cancelRefresh();
            facade.clearEventData();
            facade.removeEventLayerExtents();

            mapActivity.clearEventLayers();

            facade.setAllDataLoaded(false);

            // Runs once plots are ready. It adds events with a callback that starts the Facade
            // update timer after they are in place, then adds alternatives and marks all data
            // loaded.
            final GenericHandler handler = new GenericHandler() {
                @Override
                public void onHandle(Object obj) {
                    facade.addEventsWithCallback(routeActivity.getEvents(), true, true,
                            new GenericHandler() {
                                        @Override
                                        public void onHandle(Object obj) {
                                            facade.startUpdateTimer();
                                        }
                                    }
                    );

                    if (routeActivity.hasClosedRouteAlternatives()) {
                        mapActivity.setAlternativesButtonVisible(routeActivity.isShowOnRouteAlternatives() && isTrackingActive());
                        facade.addAlternativeRoutes(routeActivity.getAlternatives(), true);
                    }

                    facade.setAllDataLoaded(true);

                    // When getDrawingElements returns zero, notifyDataLoaded is called here
                    // directly.
                    if (routeActivity.getDrawingElements() == 0) {
                        facade.notifyDataLoaded();
                    }
                }
            };

            // Load plots before events and routes
            final ArrayList<Plot> plots = routeActivity.getPlots();
            facade.addPlots(plots);

            // With plots to draw, the rest waits for the plots layer's data-loaded event. The
            // listener unregisters itself inside its callback, so the handler runs once per call
            // even if the layer fires again.
            if (plots != null && !plots.isEmpty()) {
                ActionListener plotsDataLoaded = new ActionListener() {
                    @Override
                    public boolean actionPerformed(Event evt) {
                        handler.onHandle(null);
                        facade.getPlotsLayer().getEvents().unregister(this,
                                getString(R.string.constant_wmsclient_eventDataLoaded));
                        return false;
                    }
                };

                facade.getPlotsLayer().getEvents().register(plotsDataLoaded,
                        getString(R.string.constant_wmsclient_eventDataLoaded));
            } else {
                // Without plots there is nothing to wait for, so the handler runs at once.
                handler.onHandle(null);
            }
        }
    }

    /**
     * Initial full load: the main route if present and the variant routes right away, then after
     * the plots, the events, alternatives, POIs and partner POIs. It ends by setting routeLoaded,
     * which onResume relies on.
     */
    public void loadRouteLayers() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();
        final StartRouteActivity routeActivity = (StartRouteActivity) getActivity();
        final Facade facade = mapActivity.getFacade();

        facade.setAllDataLoaded(false);

        if (route != null) {
            ArrayList<Route> routes = new ArrayList<>();
            // The single route is wrapped in a one-element list because addRoutesWithOptions takes
            // a list.
            routes.add(route);
            facade.addRoutesWithOptions(routes, false, true, false, true);
        }

        facade.addVariantRoutes(routeActivity.getVariantRoutes());

        final GenericHandler handler = new GenericHandler() {
            @Override
            public void onHandle(Object obj) {
                // One-shot listener that starts the update timer on the map's first
                // vector-data-loaded event and then unregisters itself. It is registered before
                // addEventsToLayers, so it is already in place when adding the events produces
                // that event.
                ActionListener eventDataLoaded = new ActionListener() {
                    @Override
                    public boolean actionPerformed(Event evt) {
                        facade.startUpdateTimer();
                        facade.getMapFacade().getMap().getEvents().unregister(this,
                                getString(R.string.constant_wmsclient_eventVectorDataLoaded));
                        return false;
                    }
                };

                facade.getMapFacade().getMap().getEvents().register(eventDataLoaded,
                        getString(R.string.constant_wmsclient_eventVectorDataLoaded));

                facade.addEventsToLayers(routeActivity.getEvents(), true, true);

                // Alternatives are drawn only when there is a main route.
                if (route != null && routeActivity.hasClosedRouteAlternatives()) {
                    mapActivity.setAlternativesButtonVisible(routeActivity.isShowOnRouteAlternatives() && isTrackingActive());
                    facade.addAlternativeRoutes(routeActivity.getAlternatives(), true);
                }

                facade.addPois(routeActivity.getPOIs(), true);
                facade.addPartnerPois(routeActivity.getPartnerPOIs(), true);

                facade.setAllDataLoaded(true);

                if (routeActivity.getDrawingElements() == 0) {
                    facade.notifyDataLoaded();
                }

                routeLoaded = true;
            }
        };

        // Load plots before events and routes
        final ArrayList<Plot> plots = routeActivity.getPlots();
        facade.addPlots(plots);

        if (plots != null && !plots.isEmpty()) {
            ActionListener plotsDataLoaded = new ActionListener() {
                @Override
                public boolean actionPerformed(Event evt) {
                    handler.onHandle(null);
                    facade.getPlotsLayer().getEvents().unregister(this, getString(R.string.constant_wmsclient_eventDataLoaded));
                    return false;
                }
            };

            facade.getPlotsLayer().getEvents().register(plotsDataLoaded, getString(R.string.constant_wmsclient_eventDataLoaded));
        } else {
            handler.onHandle(null);
        }
    }

    /**
     * Maps each legacy index through routeActivityOrdinalFromLegacyIndex, keeping order and
     * duplicates. A null or empty input gives null rather than an empty list, and that null is
     * what saveTrack then receives. The elements must be Integers, or the loop's cast fails.
     */
    protected ArrayList getPlotTypeCodes(ArrayList trackActivityTypes) {
        ArrayList plotTypes = null;

        if (trackActivityTypes != null && !trackActivityTypes.isEmpty()) {
            plotTypes = new ArrayList();

            for (Integer trackActivityType : (ArrayList<Integer>) trackActivityTypes) {
                int ordinal = BaseDataActivity.routeActivityOrdinalFromLegacyIndex(trackActivityType);
                plotTypes.add(ordinal);
            }
        }

        return plotTypes;
    }

    /**
     * Sets the pause icon and label directly instead of going through setPauseButtonState.
     * startChronometer does nothing if the chronometer is already running.
     */
    public void showPauseButton() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            mapActivity.onTrackingResumed();
        }

        startChronometer();

        ImageView imgPause = (ImageView) rootView.findViewById(R.id.activity_start_pause_route_btn_img);
        TextView textPause = (TextView) rootView.findViewById(R.id.activity_start_pause_route_btn_text);
        imgPause.setImageResource(R.drawable.ic_pause);
        textPause.setText(R.string.button_pause);
    }

    /**
     * The service is being bound: the map now tracks, so the banner follows the tracking states.
     * The chronometer and the locator start once the service is connected.
     */
    public void onTrackingServiceStarted() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            // The variant is marked selected before updateInfoMessage, so the help text it picks
            // reflects the selection.
            mapActivity.markVariantSelected();
        }

        this.updateInfoMessage();
    }

    public void stopTrackingUi() {
        // stopTrackingUi, finishTrackingUi and onTrackingReset share one pattern: tell the map
        // activity, if any, then refresh the help message.
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            mapActivity.onTrackingStopped();
        }

        this.updateInfoMessage();
    }

    public void finishTrackingUi() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            mapActivity.onTrackingFinished();
        }

        this.updateInfoMessage();
    }

    /**
     * The started parameter shadows the field of the same name; here it only decides whether the
     * pause button is shown at the end.
     */
    public void onLocationStatusChanged(boolean started) {
        if (rootView != null) {
            TextView txtElement = ((TextView) rootView.getTag(R.id.start_route_notification_value));

            if (txtElement == null) {
                txtElement = ((TextView) rootView.findViewById(R.id.start_route_notification_value));
                rootView.setTag(R.id.start_route_notification_value, txtElement);
            }

            if (txtElement != null) {
                // The text depends on whether location is enabled; updateNotification(-1) below
                // then sets the banner text again.
                txtElement.setText(activity.isLocationEnabled() ? R.string.route_tracking_disabled
                        : R.string.route_location_disabled);
            }
        }

        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            mapActivity.onLocationStatusChanged();
        }

        this.updateInfoMessage();
        // Passing -1 moves trackingState off -2, so later onLocationChanged calls no longer
        // promote it to OUT.
        this.updateNotification(-1);

        if (started) {
            this.showPauseButton();
        }
    }

    public void onTrackingReset() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            mapActivity.onTrackingReset();
        }

        this.updateInfoMessage();
    }

    /**
     * Only the first fix after the initial -2 matters: it moves the banner to OUT's ordinal, which
     * updateNotification shows with the away-from-events defaults. Later fixes leave the state to
     * the tracking listener.
     */
    public void onLocationChanged(Location location) {
        synchronized (trackingStateLock) {
            if (trackingState == -2) {
                updateNotification(TrackingService.STATE.OUT.ordinal());
            }
        }
    }

    protected void startTrackingButton(ImageView imgPause, TextView textPause) {
        setPauseButtonState(imgPause, textPause, true);
    }

    /**
     * Shows the help box only when a map activity exists without both route and variant selected,
     * the box has not been closed, and the application's show-tracking-info setting is on.
     */
    public void updateInfoMessage() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null && !mapActivity.isRouteAndVariantSelected() && helpInfoContainer != null &&
                ((Application) activity.getApplication()).getShowTrackingInfo()) {
            TextView txtInfoMessage = (TextView) helpInfoContainer.findViewById(R.id.map_help_info_message_text);
            boolean variantSelected = mapActivity.isVariantSelected();
            boolean bgLocationPermission = mapActivity.hasBackgroundLocationPermission();

            if (txtInfoMessage != null) {
                // Without background location and without a variant selected, it shows the
                // location-and-notification text. With background location but no variant, it
                // shows the notification text if notifications are disabled and the channel text
                // otherwise. With a variant selected, it shows the location text if background
                // location is missing and the general info text if not.
                txtInfoMessage.setText(!bgLocationPermission && !variantSelected ?
                        R.string.tracking_location_notification_info_message :
                        bgLocationPermission && !variantSelected ?
                                (!AppUtils.areNotificationsEnabled(activity) ?
                                R.string.tracking_notification_info_message :
                                R.string.tracking_notification_channel_info_message) :
                                !bgLocationPermission ? R.string.tracking_location_info_message :
                                        R.string.tracking_info_message);
            }

            // Only the close button hides the box again; this method never sets it to GONE.
            helpInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while already running, so repeated calls from showPauseButton or the pause
     * button leave the base untouched.
     */
    public void startChronometer() {
        if (!tracking) {
            if (chronometer != null) {
                // On the first start the placeholder text is swapped for the chronometer.
                if (chronometer.getVisibility() == View.GONE) {
                    chronometer.setVisibility(View.VISIBLE);
                    noChronoText.setVisibility(View.GONE);
                }

                chronometer.setBase(SystemClock.elapsedRealtime() + pausedElapsed);
                chronometer.start();
                tracking = true;

                // The activity's refresh loop is started only when there is a chronometer to run.
                activity.startRefreshLoop();
            }

            // The first start calls suspendTrackingService and later starts call
            // stopTrackingService. started becomes true only if that call did not throw, and
            // exceptions are printed, not propagated.
            try {
                if (!started) {
                    activity.suspendTrackingService();
                } else {
                    activity.stopTrackingService();
                }

                started = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void pauseTracking(ImageView imgPause, TextView textPause) {
        setPauseButtonState(imgPause, textPause, false);
    }

    /**
     * Saves the elapsed time as a negative offset. With a base 90 s in the past, pausedElapsed
     * becomes -90000, which startChronometer adds back. The activity's resetTrackingService is
     * called on each real stop.
     */
    public void stopChronometer() {
        if (tracking && chronometer != null) {
            pausedElapsed = chronometer.getBase() - SystemClock.elapsedRealtime();

            chronometer.stop();
            tracking = false;
            activity.resetTrackingService();
        }
    }

    // Swallows clicks on the layout without further action.
    public void consumeClick(View v) {
    }

    /**
     * Returns whole seconds. While running, the time since the base, for example 3725000 ms gives
     * 3725. While paused, the negated offset, for example -90000 gives 90. Without a chronometer
     * it returns 0.
     */
    public Long getTrackedTime() {
        Long value = 0L;

        if (chronometer != null) {
            if (tracking) {
                value = (chronometer.getBase() - SystemClock.elapsedRealtime()) * -1L / 1000L;
            } else {
                value = pausedElapsed * -1L / 1000L;
            }
        }

        return value;
    }

    /**
     * Returns null when no map activity is current, the same as getTrackingWarningGeometries.
     */
    public List<Geometry> getTrackingAlertGeometries() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            return mapActivity.getTrackingAlertGeometries();
        }

        return null;
    }

    /**
     * Created lazily once, so the service gets the same listener object on every call. Listening
     * is active only while the activity reports itself active.
     */
    public TrackingService.TrackingListener getTrackingListener() {
        if (trackingListener == null) {
            trackingListener = new TrackingService.TrackingListener() {
                @Override
                public boolean isListening() {
                    return activity.getActive();
                }

                @Override
                public void onDistanceChanged(double distance) {
                    updateDistance(distance);
                }

                @Override
                public void onStatusChanged(int status) {
                    // Holds the same lock as onLocationChanged so the two never interleave their
                    // updateNotification calls.
                    synchronized (trackingStateLock) {
                        updateNotification(status);
                    }
                }
            };
        }

        return trackingListener;
    }

    public List<Geometry> getTrackingWarningGeometries() {
        StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

        if (mapActivity != null) {
            return mapActivity.getTrackingWarningGeometries();
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (StartRouteActivity) getActivity();

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (activity != null) {
            chronometer = (Chronometer) rootView.findViewById(R.id.start_route_chrono);

            // The format string is read once, when the listener is created, and each tick
            // reformats the elapsed time as hours, minutes and seconds.
            chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                String chronometerFormat = activity.getString(R.string.chronometer_value);

                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Example: 3725000 ms gives 1 hour and leaves 125000, then 2 minutes and
                    // leaves 5000, then 5 seconds.
                    long elapsedMillis = (SystemClock.elapsedRealtime() - chronometer.getBase());
                    int hours = (int) (elapsedMillis / 3600000L); // Millis in an hour
                    elapsedMillis -= 3600000 * hours;
                    // The cast comes before the division, which is safe because the remainder is
                    // now below 3600000.
                    int minutes = (int) elapsedMillis / 60000; // Millis in a minute
                    elapsedMillis -= minutes * 60000L;
                    int seconds = (int) elapsedMillis / 1000;
                    chronometer.setText(String.format(chronometerFormat, hours, minutes, seconds));
                }
            });

            noChronoText = (TextView) rootView.findViewById(R.id.start_route_no_chrono);

            route = activity.getRoute();

            // The banner starts in the awaiting-location state, matching the initial
            // trackingState.
            updateNotification(-2);

            pauseRouteButton = (LinearLayout) rootView.findViewById(R.id.activity_start_pause_route_btn);

            if (pauseRouteButton != null) {
                ImageView imgPause = (ImageView) rootView.findViewById(R.id.activity_start_pause_route_btn_img);
                // The icon and label are kept as tags on the button so the click listener reaches
                // them without further lookups.
                pauseRouteButton.setTag(R.id.activity_start_pause_route_btn_img, imgPause);

                TextView textPause = (TextView) rootView.findViewById(R.id.activity_start_pause_route_btn_text);
                pauseRouteButton.setTag(R.id.activity_start_pause_route_btn_text, textPause);

                pauseRouteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (chronometer != null) {
                            ImageView imgPause = (ImageView) pauseRouteButton.getTag(R.id.activity_start_pause_route_btn_img);
                            TextView textPause = (TextView) pauseRouteButton.getTag(R.id.activity_start_pause_route_btn_text);

                            // When stopped, it starts only if tracking was started before or a map
                            // activity exists; when running, it stops.
                            if (!tracking) {
                                StartRouteMapActivity mapActivity = (StartRouteMapActivity) getActivityManager().getCurrentActivity();

                                if (started || mapActivity != null) {
                                    pauseTracking(imgPause, textPause);
                                }
                            } else {
                                startTrackingButton(imgPause, textPause);
                            }
                        }
                    }
                });
            }

            final Application application = (Application) activity.getApplication();

            View createEventButton = rootView.findViewById(R.id.start_route_create_event_button);

            if (createEventButton != null) {
                createEventButton.setVisibility(View.VISIBLE);
                createEventButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Creating an event requires being logged in; otherwise only a warning
                        // dialog is shown.
                        if (!application.isLoggedIn()) {
                            AppUtils.showAlertDialog(view.getContext(), R.string.alert_dialog_warning_title,
                                    R.string.alert_dialog_event_must_register);
                        } else {
                            activity.openCreateEvent();
                        }
                    }
                });
            }

            LinearLayout finalizeRouteButton = (LinearLayout) rootView.findViewById(R.id.activity_finalize_route_btn);

            if (finalizeRouteButton != null) {
                finalizeRouteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Once the save dialog is confirmed, the chronometer stops, the pause
                        // button is disabled and the start toolbar is replaced by the save
                        // toolbar.
                        activity.showSaveDialog(R.string.start_route_save_tracking_dialog, new GenericHandler() {
                            @Override
                            public void onHandle(Object obj) {
                                stopChronometer();

                                pauseRouteButton.setEnabled(false);

                                LinearLayout startToolbar = (LinearLayout) rootView.findViewById(R.id.start_route_start_toolbar);
                                LinearLayout saveToolbar = (LinearLayout) rootView.findViewById(R.id.start_route_save_toolbar);

                                if (startToolbar != null && saveToolbar != null) {
                                    startToolbar.setVisibility(View.GONE);
                                    saveToolbar.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
            }

            LinearLayout discardRouteButton = (LinearLayout) rootView.findViewById(R.id.activity_discard_route_btn);

            if (discardRouteButton != null) {
                discardRouteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.confirmExit(R.string.start_route_cancel_tracking);
                    }
                });
            }

            LinearLayout saveRouteButton = (LinearLayout) rootView.findViewById(R.id.activity_save_route_btn);

            if (saveRouteButton != null) {
                // When not logged in, the button is relabeled as send and a click goes to
                // saveNewTrack instead of the dialog.
                if (!application.isLoggedIn()) {
                    TextView txtView = (TextView) rootView.findViewById(R.id.button_save_track_text);

                    if (txtView != null) {
                        txtView.setText(R.string.button_send);
                    }
                }

                saveRouteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (application.isLoggedIn()) {
                            // The handlers passed in are, in order, save, cancel and dialog-shown;
                            // the dialog-shown handler wires up the name field and the type list.
                            AppUtils.showDialogWithResIds(activity, R.string.new_track_title, null,
                                    R.layout.dialog_save_new_route, false, new GenericHandler() {
                                        @Override
                                        public void onHandle(Object obj) {
                                            MaterialDialog dialog = (MaterialDialog) obj;
                                            EditText input = ((EditText) dialog.getCustomView().findViewById(R.id.dialog_save_new_track_name_input));

                                            // Get the selected track types from the adapter
                                            activity.saveTrack(input.getText().toString(),
                                                    filterAdapter != null ? getPlotTypeCodes(filterAdapter.selectedItems) : null);
                                        }
                                    }, new GenericHandler() {
                                        @Override
                                        public void onHandle(Object obj) {
                                            // Cancel clears the selection so the next dialog
                                            // starts empty; the dialog-shown handler has already
                                            // created filterAdapter by then.
                                            filterAdapter.clearSelection();
                                        }
                                    }, R.string.button_save, R.string.dialog_cancel, new GenericHandler() {
                                        @Override
                                        public void onHandle(Object obj) {
                                            MaterialDialog dialog = (MaterialDialog) obj;

                                            if (dialog != null) {
                                                saveDialogButton = dialog.getActionButton(DialogAction.POSITIVE);
                                                // Save stays disabled until there is a non-empty
                                                // name and at least one selected type.
                                                saveDialogButton.setEnabled(false);

                                                final EditText input = (EditText) dialog.getCustomView().findViewById(R.id.dialog_save_new_track_name_input);
                                                saveDialogInput = input;

                                                if (input != null) {
                                                    input.addTextChangedListener(new TextWatcher() {
                                                        public void afterTextChanged(Editable inputText) {
                                                            // Checks the same two conditions as the adapter's
                                                            // onSelectionChanged, so whichever of them changes
                                                            // last decides the button state.
                                                            saveDialogButton.setEnabled(inputText.length() > 0 &&
                                                                    filterAdapter != null && filterAdapter.getItemsSelected() > 0);
                                                        }

                                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                        }

                                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                        }
                                                    });

                                                    // Puts the cursor at the end of the prefilled text
                                                    // and asks for the soft keyboard.
                                                    input.setSelection(input.getText().length());

                                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                                                }

                                                // Set the activity type options list and react to checkbox and text changes
                                                ListView optionsList = ((ListView) dialog.findViewById(R.id.activity_selection_list_view));

                                                if (filterAdapter == null) {
                                                    // Items are built from the string array with
                                                    // position equal to the array index, which later
                                                    // serves as the legacy index for icons and plot
                                                    // codes.
                                                    String[] titles = getResources().getStringArray(R.array.track_activity_type_filter_values);
                                                    ArrayList<Item> items = new ArrayList<>();

                                                    for (int i = 0, ilen = titles.length; i < ilen; i++) {
                                                        items.add(new Item(titles[i], i, false));
                                                    }

                                                    filterAdapter = new MultipleSelectionCustomAdapter(getActivity(),
                                                            R.layout.filter_option, items) {
                                                        @Override
                                                        protected void onSelectionChanged(boolean selected, Integer position) {
                                                            super.onSelectionChanged(selected, position);

                                                            boolean hasInput = saveDialogInput != null && saveDialogInput.getText() != null
                                                                    && saveDialogInput.getText().length() > 0;
                                                            saveDialogButton.setEnabled(getItemsSelected() > 0 && hasInput);
                                                        }
                                                    };
                                                } else {
                                                    // A reused adapter has its selection cleared so each
                                                    // dialog starts with nothing checked.
                                                    filterAdapter.clearSelection();
                                                }

                                                // Set the adapter on the list view
                                                optionsList.setAdapter(filterAdapter);
                                                optionsList.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                        } else {
                            activity.saveNewTrack();
                        }
                    }
                });
            }

            // Tint icons using the same reference color
            int[] iconDrawableElements = new int[]{R.id.start_route_distance_icon, R.id.start_route_chrono_icon};

            // Both icons get the same reference tint.
            for (int drawableElementId : iconDrawableElements) {
                Drawable drawable = ((ImageView) rootView.findViewById(drawableElementId)).getDrawable();
                AppUtils.tintDrawable(activity, drawable, R.color.icons);
            }

            // Configure info help message
            helpInfoContainer = rootView.findViewById(R.id.map_help_info_container);

            if (helpInfoContainer != null) {
                final CheckBox chbxShowInfo = (CheckBox) helpInfoContainer.findViewById(R.id.tracking_info_cb);

                if (chbxShowInfo != null) {
                    chbxShowInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The checkbox means do not show again, so checking it turns the
                            // setting off.
                            application.setShowTrackingInfo(!isChecked);
                        }
                    });
                }

                View closeButton = helpInfoContainer.findViewById(R.id.tracking_info_close_btn);

                if (closeButton != null) {
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            helpInfoContainer.setVisibility(View.GONE);
                            // Nulling the field stops updateInfoMessage from showing the box
                            // again.
                            helpInfoContainer = null;
                        }
                    });

                    TextView locationSettingsText = (TextView) helpInfoContainer.findViewById(R.id.go_to_app_settings);

                    if (locationSettingsText != null) {
                        locationSettingsText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.openAppSettings();
                            }
                        });
                    }
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The Facade refresh is stopped before the references it depends on are dropped.
        resetMapFacade();

        activity = null;
        chronometer = null;
        pauseRouteButton = null;
        noChronoText = null;
        route = null;
        // routeLoaded and trackingState become null here, so the unboxing reads in onResume and
        // isTrackingActive's null check see that value.
        routeLoaded = null;
        rootView = null;
        trackingState = null;

        // The adapter's lists are emptied before the adapter is released.
        if (filterAdapter != null) {
            if (filterAdapter.allItems != null) {
                filterAdapter.allItems.clear();
            }

            if (filterAdapter.selectedItems != null) {
                filterAdapter.selectedItems.clear();
            }
        }

        filterAdapter = null;
        saveDialogButton = null;
        helpInfoContainer = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops the Facade refresh while paused; onResume restarts the update timer once routes
        // are loaded.
        resetMapFacade();

        super.onPause();
    }

    @Override
    public void onResume() {
        if (routeLoaded) {
            ((StartRouteMapActivity) getActivityManager().getCurrentActivity()).getFacade().startUpdateTimer();
        }

        super.onResume();
    }

    /**
     * One selectable activity type; position is its index in the title array, and selected is
     * toggled in place by the adapter.
     */
    static class Item {
        String label;
        int position;
        boolean selected;

        Item(String label, int position, boolean selected) {
            this.label = label;
            this.position = position;
            this.selected = selected;
        }
    }

    /**
     * Adapter for selecting several track activity types
     */
    static public class MultipleSelectionCustomAdapter extends ArrayAdapter<Item> {
        /**
         * A separate list holding the same Item objects given to the superclass, so
         * allItems.get(pos) and getItem(pos) return the same Item.
         */
        ArrayList allItems;
        /**
         * Holds the positions of the selected items as Integers.
         */
        ArrayList selectedItems;
        Integer layoutResId;
        /**
         * The context must be an Activity, or the constructor's cast fails.
         */
        WeakReference activityRef;

        public MultipleSelectionCustomAdapter(Context context, int resouceId, ArrayList<Item> items) {
            super(context, resouceId, items);
            this.allItems = new ArrayList<Item>();
            this.allItems.addAll(items);
            this.selectedItems = new ArrayList();
            this.layoutResId = resouceId;
            this.activityRef = new WeakReference((Activity) context);
        }

        public int getItemsSelected() {
            int selectedCount = 0;

            if (selectedItems != null) {
                selectedCount = selectedItems.size();
            }

            return selectedCount;
        }

        /**
         * Resets every item's flag and empties the positions without calling notifyDataSetChanged,
         * so rows already on screen keep their look until they are bound again.
         */
        public void clearSelection() {
            if (selectedItems != null) {
                selectedItems.clear();
            }

            Iterator<Item> iterator = allItems.iterator();

            while (iterator.hasNext()) {
                Item item = iterator.next();
                item.selected = false;
            }
        }

        /**
         * Because position is an Integer, remove picks remove(Object) and deletes that value
         * rather than the element at that index: with [0, 3], removing 3 leaves [0].
         */
        protected void onSelectionChanged(boolean selected, Integer position) {
            if (selected) {
                selectedItems.add(position);
            } else {
                selectedItems.remove(position);
            }
        }

        private class ViewHolder {
            CheckBox checkBox;
            TextView label;
            ImageView icon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            //  The child views in each row.
            CheckBox checkBox;
            ViewHolder holder = null;
            // Reads from allItems; the index must be in range, or get throws.
            final Item item = (Item) allItems.get(position);

            if (item != null) {
                final Activity activity = (Activity) activityRef.get();
                // The weak reference wraps convertView while the local view still holds it, so
                // get() is non-null exactly when a recycled row was passed in.
                final WeakReference<View> wViewRef = new WeakReference<View>(view);

                if (wViewRef.get() == null) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    view = inflater.inflate(this.layoutResId, null);

                    holder = new ViewHolder();
                    holder.icon = (ImageView) view.findViewById(R.id.filter_option_icon);
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.label = (TextView) view.findViewById(R.id.filter_option_label);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.filter_option_selected);

                    view.setTag(holder);

                    // One listener serves both the row and its checkbox; it works out which was
                    // clicked and reaches the same holder.
                    View.OnClickListener itemClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            // Resolve the checkbox and holder of the clicked view
                            CheckBox checkBox = null;
                            ViewHolder vh = null;

                            if (button instanceof CheckBox) {
                                checkBox = (CheckBox) button;
                                vh = (ViewHolder) checkBox.getTag(R.id.item_holder);
                            } else {
                                try {
                                    vh = ((ViewHolder) button.getTag());
                                    checkBox = vh.checkBox;
                                } catch (Exception ex) {
                                    // A clicked view without a ViewHolder tag is ignored.
                                    return;
                                }
                            }

                            // Update selection
                            int pos = ((Integer) checkBox.getTag(R.id.item_position)).intValue();
                            Item item = (Item) getItem(pos);

                            if (item != null) {
                                // A checkbox click has already flipped the box itself; setChecked
                                // here keeps it equal to the item's toggled flag.
                                item.selected = !item.selected;
                                checkBox.setChecked(item.selected);

                                if (vh != null) {
                                    if (vh.label != null) {
                                        int textColor = item.selected ? R.color.icons : R.color.disabled_icons;
                                        vh.label.setTextColor(activity.getResources().getColor(textColor));
                                    }

                                    if (vh.icon != null) {
                                        Drawable drawable = vh.icon.getDrawable();

                                        // The old tint is cleared before the new color is applied.
                                        AppUtils.clearTint(drawable);

                                        int iconColor = item.selected ? R.color.icons : R.color.disabled_icons;

                                        AppUtils.tintDrawable(activity, vh.icon.getDrawable(), iconColor);
                                    }
                                }

                                // Reports the change so the selected positions stay in step; the
                                // subclass in onCreateView also recomputes the save button.
                                onSelectionChanged(item.selected, item.position);
                            }
                        }
                    };

                    view.setOnClickListener(itemClick);
                    checkBox = holder.checkBox;
                    checkBox.setOnClickListener(itemClick);
                } else {
                    view = wViewRef.get();
                    holder = (ViewHolder) view.getTag();
                    checkBox = holder != null ? holder.checkBox : null;
                }

                if (holder != null) {
                    // Binding runs for both new and recycled rows, so checkbox, icon, color and
                    // label always follow the current item.
                    checkBox.setChecked(item.selected);

                    int icon = BaseDataActivity.trackActivityIcon(
                            BaseDataActivity.routeActivityOrdinalFromLegacyIndex(item.position), false);
                    holder.icon.setImageResource(icon);
                    Drawable drawable = holder.icon.getDrawable();

                    AppUtils.tintDrawable(activity, drawable, item.selected ? R.color.icons : R.color.disabled_icons);

                    holder.label.setTextColor(activity.getResources().getColor(item.selected ? R.color.icons : R.color.disabled_icons));
                    holder.label.setText(item.label);

                    // These tags are what the shared click listener reads to find the item and its
                    // holder.
                    checkBox.setTag(R.id.item_position, Integer.valueOf(item.position));
                    checkBox.setTag(R.id.item_holder, holder);
                }
            }

            return view;
        }
    }
}
