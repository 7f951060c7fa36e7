/*
 * Runs the screen where a user follows a route, or moves freely among points of interest, while a
 * bound TrackingService records the walk. On the first resume, a LoadDataTask reads the route,
 * variants, POIs, partner POIs, events, plots and closed-route alternatives from the local data
 * context off the main thread. onLoadFinished then wires the service to the map fragment; later
 * resumes call onLoadFinished directly. Tracking starts through a chain of location-permission,
 * notification-permission and notification-channel checks guarded by three TrackingToken objects,
 * ending in bindTrackingService, which hands the warning and alert geometries to the service. The
 * recorded track is written through buildTrack when tracking starts, on pause and on save, and a
 * repeating timer polls the server for event changes that reload the map layers.
 */
package com.sylerio.caminossobrarbe.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.android.dialog.StackedDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.AppUtils.GenericHandler;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.RequestUtils;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SingleMapPagerAdapter;
import com.sylerio.caminossobrarbe.api.model.entities.AltRoute;
import com.sylerio.caminossobrarbe.api.model.entities.EntityBase;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.server.operation.GetEvents;
import com.sylerio.caminossobrarbe.fragment.BaseMapFragment;
import com.sylerio.caminossobrarbe.fragment.StartRouteFragment;
import com.sylerio.caminossobrarbe.service.TrackingService;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.sylerio.gsl_map_lib.Geometry;
import com.sylerio.gsl_map_lib.format.WKT;
import com.sylerio.gsl_map_lib.geometry.Collection;
import com.sylerio.gsl_map_lib.geometry.LineString;
import com.sylerio.gsl_map_lib.geometry.MultiLineString;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Route, POI, event and plot state lives in plain fields. LoadDataTask and UpdateEventsTask write
 * these fields on a background thread, and main-thread callbacks read them. The only synchronized
 * pieces are the three TrackingToken fields, trackLock and loadLock.
 */
public class StartRouteActivity extends BaseDataActivity {

    /**
     * Static, so every instance of this activity shares it. It guards only the
     * viewReady/poisLoaded handshake between loadRouteOrPois, which runs in the background, and
     * markViewReady.
     */
    static final Object loadLock = new Object();
    ViewPager pager;

    SingleMapPagerAdapter pagerAdapter;

    Route route;

    /**
     * Filled by loadRouteOrPois only outside POI mode, so in POI mode it stays null. The
     * drawingElements count treats null as zero.
     */
    ArrayList<Route> variantRoutes;

    ArrayList<Event> events;

    ArrayList<POI> pois;

    ArrayList<POI> partnerPois;

    ArrayList<Plot> plots;

    /**
     * Keyed by plot id. Each value is the list of alternative routes that getRoutePlotAlternatives
     * returned for the current route and that plot.
     */
    HashMap<Long, List<AltRoute>> alternatives;

    Handler refreshHandler;

    /**
     * Milliseconds between event polls. startRefreshTimer computes it lazily on its first call,
     * and onDestroy resets it to null.
     */
    Long refreshInterval;

    Runnable refreshRunnable;

    /**
     * Id of the track row this activity writes. It is null until the first buildTrack takes a
     * fresh id from the track sequence; after that, every save and cancelTrack work on that same
     * row.
     */
    Long trackId;

    BaseDialogManager dialogManager;

    StackedDialogManager progressDialog;

    BaseDialogManager cancelDialog;

    LoadDataTask loadDataTask;

    GenericHandler saveTrackHandler;

    GenericHandler trackingUpdateHandler;

    /**
     * Holds the Handler of the most recent 15-second timeout. The timeout runnables set it back to
     * null after they fire.
     */
    Handler timeoutHandler = null;

    boolean active = false;

    /**
     * True only from onLoadFinished until the next onPause or onStop. getResumed returns it, and
     * server callbacks check it before calling onEventsChanged or markEventsUpdated.
     */
    boolean resumedWithData = false;

    /**
     * False means a single route is followed. True means free navigation among POIs with no route;
     * it is read from the freeNavigationParam extra in onCreate.
     */
    boolean poiMode = false;

    Long lastModified = null;

    /**
     * Id returned by progressDialog.show. While it is non-null, showProgressDialog adds no second
     * dialog; dismissProgressDialog clears it.
     */
    Integer progressDialogId = null;

    Integer cancelDialogId = null;

    UpdateEventsTask updateEventsTask = null;

    /**
     * Once true, onPause no longer saves the track or swaps in saveTrackHandler. The save dialog's
     * positive button sets it, and so does cancelAndFinish.
     */
    boolean saveRequested = false;

    /**
     * Number of map items that will be drawn, recomputed at the end of every loadRouteData call
     * and exposed through getDrawingElements.
     */
    int drawingElements = 0;

    /**
     * Set when CreateEventActivity returns RESULT_OK. onLoadFinished then forces an events reload
     * even when the last-modified stamp has not changed, and clears the flag.
     */
    boolean eventsChanged = false;

    /**
     * Decides whether onResume starts the full data load or only reruns onLoadFinished.
     */
    boolean startedOnce = false;

    TrackingService trackingService;

    private ServiceConnection trackingConnection;

    /**
     * True from onServiceConnected until onServiceDisconnected or unbindTrackingService. While it
     * is true, bindTrackingService does not call bindService again.
     */
    boolean serviceBound = false;

    /**
     * Location side of tracking. pendingUpdate means tracking was requested and location is
     * permitted, initialized means a decision has been made, and inProgress blocks re-entry.
     */
    final TrackingToken trackingState = new TrackingToken();

    /**
     * Notification side of tracking. pendingUpdate turns true once startTrackingService has run
     * its first bind; requestTrackingNotifications uses inProgress to ignore repeated requests.
     */
    final TrackingToken notificationState = new TrackingToken();

    /**
     * Binding side of tracking. inProgress is true while bindService waits for a connection.
     * pendingUpdate records that the geometries changed during that wait, so onServiceConnected
     * re-reads them from the fragment.
     */
    final TrackingToken serviceState = new TrackingToken();

    /**
     * Serializes buildTrack and cancelTrack's background work, so the trackId allocation and the
     * track row writes never interleave.
     */
    final Object trackLock = new Object();

    /**
     * Holds the value TrackingService.isLocatorStopped returned just before pauseTracking,
     * stopTrackingService or suspendTrackingService changed the locator;
     * getLastTrackingStatusEnabled exposes it.
     */
    boolean lastTrackingStatusEnabled = false;

    boolean showOnRouteAlternatives = false;

    boolean poisLoaded = false;

    /**
     * Set by markViewReady. Together with poisLoaded it decides which of the two sides triggers
     * refreshMapAndTreasure.
     */
    boolean viewReady = false;

    /**
     * Progress dialog for an events reload. If it is cancelled or its 15-second timeout fires, the
     * exit confirmation opens instead of the dialog simply closing.
     */
    private void showLoadingDialog() {
        showProgressDialogWithHandler(R.string.alert_dialog_msg_loading_content, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                confirmExit(R.string.start_route_cancel_tracking_activity_back);
            }
        });
    }

    private void showProgressDialogWithHandler(int messageId, GenericHandler handler) {
        showProgressDialog(messageId, null, handler);
    }

    private void showProgressDialogWithTask(int messageId, RequestAsyncTask task) {
        showProgressDialog(messageId, task, null);
    }

    /**
     * Any open cancel dialog is removed first. The StackedDialogManager is built once with a dark
     * translucent theme, no cancelling and a custom layout; later calls reuse it.
     */
    private void showProgressDialog(int messageId, final RequestAsyncTask task, final GenericHandler handler) {
        dismissCancelDialog();

        if (progressDialog == null) {
            progressDialog = new StackedDialogManager(this);
            progressDialog.setThemeId(R.style.DarkTranslucentProgressDialog);
            progressDialog.setCancellable(false);
            progressDialog.setCustomMessageViewId(R.id.message);
            progressDialog.setContentLayoutId(R.layout.custom_update_events_progress_dialog);
        }

        // A new dialog appears only when none is showing. If both task and handler are null,
        // neither branch runs, so nothing is shown and no timeout is scheduled.
        if (progressDialogId == null && progressDialog != null) {
            if (task != null) {

                // Task variant: the timeout cancels the task itself, and the cancel listener only
                // drops the pending timeout.
                progressDialogId = progressDialog.show(messageId, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTimeout();
                    }
                });

                scheduleTaskTimeout(task);

            } else if (handler != null) {

                // Handler variant: the handler runs either when the dialog is cancelled, after
                // removing the timer, or when the 15-second timeout fires.
                progressDialogId = progressDialog.show(messageId, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTimeout();
                        handler.onHandle(null);
                    }
                });

                scheduleTimeout(handler);
            }
        }
    }

    /**
     * Posts a one-shot call to handler 15000 ms later on a Handler bound to the calling thread's
     * looper. Each call stores a new Handler in timeoutHandler, and cancelTimeout removes
     * callbacks only from the one stored there.
     */
    private void scheduleTimeout(final GenericHandler handler) {
        if (handler != null) {
            timeoutHandler = new Handler();

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.onHandle(null);
                    timeoutHandler = null;
                }
            };
            timeoutHandler.postDelayed(runnable, 15000);
        }
    }

    /**
     * Shows one alert when any loaded event of type TREASURE lists the current route. It needs
     * loaded events and a route with an id; otherwise it does nothing.
     */
    private void showTreasureAlert() {

        if (events != null && !events.isEmpty() && route != null && route.id != null) {

            // The id is wrapped in the separator on both sides. If routesList wraps each id the
            // same way, a substring match on route 12 cannot hit 112 or 123.
            String routeDelimited = EntityBase.ARRAY_SEPARATOR + route.id + EntityBase.ARRAY_SEPARATOR;

            for (Event event : events) {
                if (event.typeId == Event.EventTypeEnum.TREASURE.ordinal() && event.routesList.contains(routeDelimited)) {
                    AppUtils.showAlertDialog(this, R.string.treasure_on_route_title, R.string.treasure_on_route_msg);
                    // Stops at the first match, so several treasures on the route still give a
                    // single alert.
                    break;
                }
            }
        }
    }

    /**
     * After 15000 ms the task is cancelled with interruption, unless it was already cancelled or
     * cancelTimeout removed the runnable first.
     */
    private void scheduleTaskTimeout(final RequestAsyncTask task) {
        timeoutHandler = new Handler();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (task != null && !task.isCancelled()) {
                    task.cancel(true);
                }
                timeoutHandler = null;
            }
        };
        timeoutHandler.postDelayed(runnable, 15000);
    }

    /**
     * Returns a copy of the geometry in EPSG:4326, so the service's tracked route is never
     * altered. Input that is not a LineString comes back as an unchanged clone, and null comes
     * back as null.
     */
    private Geometry reprojectGeometry(Geometry geometry, Double[] altitudes) {

        Geometry geom = null;

        if (geometry != null) {

            // The clone is what gets reprojected and, in buildTrack, later modified by toWkt. The
            // caller's geometry stays untouched.
            geom = geometry.clone();

            if (geom instanceof LineString) {

                if (((LineString) geom).getNumComponents() > 0) {

                    // Without altitudes, each vertex of the clone is reprojected in place and the
                    // clone is returned.
                    if (altitudes == null) {
                        for (Geometry vertex : ((LineString) geom).getComponents()) {
                            vertex.changeProjection("EPSG:4326");
                        }
                    } else {
                        // With altitudes, a new 3D line is built. Vertex i takes altitudes[i] as
                        // its height, so the array is read in step with the vertex order; for
                        // example, three vertices use indexes 0, 1 and 2.
                        LineString projected = new LineString("EPSG:4326");
                        List<Geometry> points = ((LineString) geom).getComponents();
                        int index = 0;
                        for (Geometry vertex : points) {
                            Point point = (Point) vertex;
                            point.changeProjection("EPSG:4326");
                            projected.addComponent(new Point(point.getX(), point.getY(), altitudes[index++], "EPSG:4326"));
                        }

                        geom = projected;
                    }
                } else {
                    // A line with no vertices yields null, which toWkt turns into a null track
                    // geometry.
                    geom = null;
                }
            }
        }

        return geom;
    }

    /**
     * Reloads the event-driven data: events, their plots, and alternatives for the route.
     * LoadDataTask calls it through loadRouteOrPois, and UpdateEventsTask calls it alone, both off
     * the main thread. pois and partnerPois must already be non-null because their sizes are read
     * at the end.
     */
    private void loadRouteData() {

        events = new ArrayList<>();
        // Only approved, non-expired events for the selected destination are kept. The events'
        // last-modified stamp is recorded at the same time so onLoadFinished can later detect
        // server changes.
        events.addAll(application.dataContext.findNonExpiredEventsByStatus("APPROVED", getSelectedDestination()));
        lastModified = application.dataContext.getLastModified(Event.getLastModifiedEntityName());

        plots = new ArrayList<>();

        try {
            // Plots are queried only when there are events. A data error leaves the plot list
            // empty or partly filled rather than stopping the load.
            if (events.size() > 0) {
                List<Plot> plotsList = application.dataContext.getEventPlots(events);
                plots.addAll(plotsList);
            }

        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        alternatives = new HashMap<>();

        // Alternatives depend on the route, so in POI mode the map stays empty. A data error stops
        // the loop but keeps what was already collected.
        if (route != null) {

            try {
                for (Plot plot : plots) {
                    List<AltRoute> altRoutes = application.dataContext.getRoutePlotAlternatives(route.id, plot.id);

                    if (altRoutes != null && !altRoutes.isEmpty()) {
                        // If a plot id appears twice in plots, the second plot's alternatives are
                        // appended to the list already stored under that id, so the map keeps one
                        // entry per plot id.
                        if (!alternatives.containsKey(plot.id)) {
                            alternatives.put(plot.id, altRoutes);
                        } else {
                            alternatives.get(plot.id).addAll(altRoutes);
                        }
                    }
                }

            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
        }

        // Counts everything the map will draw. For example, a route (1) with 2 variants, 5 POIs, 0
        // partner POIs, 3 plots, 4 events and 2 plots with alternatives gives 1+2+5+0+3+4+2 = 17.
        drawingElements = (route != null ? 1 : 0) + (variantRoutes != null ? variantRoutes.size() : 0) + pois.size() + partnerPois.size() + plots.size() + events.size() + alternatives.size();
    }

    /**
     * Removes the dialog and its pending timeout if one is shown. The id is cleared in every case,
     * so the next showProgressDialog can open a fresh dialog.
     */
    private void dismissProgressDialog() {

        if (progressDialogId != null && progressDialog != null) {
            progressDialog.remove(progressDialogId);
            cancelTimeout();
        }

        progressDialogId = null;
    }

    private void dismissCancelDialog() {

        if (cancelDialogId != null && cancelDialog != null) {
            cancelDialog.remove(cancelDialogId);
            cancelTimeout();
        }

        cancelDialogId = null;
    }

    /**
     * Acts only when tracking was requested and the service is bound; it stops the locator but
     * leaves the service bound.
     */
    public void pauseTracking() {

        if (trackingService != null && isTrackingRequested()) {
            lastTrackingStatusEnabled = trackingService.isLocatorStopped();
            trackingService.stopLocator();
        }
    }

    /**
     * Unlike pauseTracking, this acts whenever a service is bound and calls the service's
     * pauseTracking.
     */
    public void stopTrackingService() {
        if (trackingService != null) {
            lastTrackingStatusEnabled = trackingService.isLocatorStopped();
            trackingService.pauseTracking();
        }
    }

    public void saveNewTrack() {
        saveTrack(getString(R.string.dialog_save_new_track_default_name), null);
    }

    /**
     * Before the final save, any running events reload is cancelled and polling is stopped. This
     * keeps a reload from redrawing layers while the track is uploaded.
     */
    public void saveTrack(String trackName, ArrayList<Integer> activityIds) {

        if (updateEventsTask != null && !updateEventsTask.isCancelled()) {
            updateEventsTask.cancel(true);
        }

        cancelRefreshTimer();

        showProgressDialog(R.string.saving_track_msg, null, null);

        // stopped=true marks the stored track FINALIZED. The given name replaces the stored one,
        // and the sorted activity ids are stored with it.
        Track track = buildTrack(trackName, activityIds, true);

        // Online, the track is uploaded. On success, the service's recorded data is reset and the
        // user is sent to the main screen from the confirmation dialog, whether it is confirmed or
        // cancelled. The second callback only closes dialogs.
        if (AppUtils.isNetworkAvailable(this)) {
            currentOperation = RequestUtils.uploadTrack(this, true, dialogManager, application.dataContext, application.service,
                    new GenericHandler() {
                        @Override
                        public void onHandle(final Object caller) {

                            dismissDialogs();

                            if (trackingService != null) {
                                trackingService.resetTrackingData();
                            }

                            currentOperation = null;

                            AppUtils.showDialogWithTwoButtons(StartRouteActivity.this, R.string.new_track_title,
                                    application.isLoggedIn() ? R.string.track_uploaded_message : R.string.track_saved_message,
                                    new GenericHandler() {
                                        @Override
                                        public void onHandle(Object caller) {
                                            goToMain();
                                        }
                                    }, null, null, null).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    dialogInterface.dismiss();
                                    goToMain();
                                }
                            });

                        }
                    }, new GenericHandler() {
                        @Override
                        public void onHandle(Object caller) {
                            dismissDialogs();
                            currentOperation = null;
                        }
                    },

                    new GenericHandler() {
                        @Override
                        public void onHandle(Object caller) {
                            showExitDialog(R.string.start_route_cancel_tracking_activity_back, new GenericHandler() {
                                @Override
                                public void onHandle(Object caller) {
                                    dismissDialogs();
                                    if (trackingService != null) {
                                        trackingService.resetTrackingData();
                                    }

                                    currentOperation = null;
                                    if (updateEventsTask != null) {
                                        if (!updateEventsTask.isCancelled()) {
                                            updateEventsTask.cancel(true);
                                        }
                                        updateEventsTask = null;
                                    }
                                    finish();
                                }
                            });
                        }
                    },
                    track);

        } else {
            // Offline, the track is not uploaded. buildTrack has already stored it locally, the
            // service data is reset, and a dialog explains that the track stays unsaved remotely
            // before going to the main screen.
            if (trackingService != null) {
                trackingService.resetTrackingData();
            }

            dismissDialogs();

            AppUtils.showDialogWithTwoButtons(StartRouteActivity.this, R.string.new_track_title, R.string.track_unsaved_offline_msg,
                    new GenericHandler() {
                        @Override
                        public void onHandle(Object caller) {
                            goToMain();
                        }
                    }, null, null, null).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    goToMain();
                }
            });
        }
    }

    /**
     * Any pending poll is removed before a new one is posted, so repeated calls never stack
     * several loops. The Handler and Runnable are created once and reused.
     */
    public void startRefreshTimer() {

        cancelRefreshTimer();

        if (refreshInterval == null) {
            // The configured value is multiplied by 60000, so it is taken as minutes; a value of 5
            // gives 300000 ms between polls.
            refreshInterval = Long.parseLong(getString(R.string.config_data_update_events_on_route)) * 60000L;
        }

        if (refreshHandler == null) {
            refreshHandler = new Handler();

            // Each run reposts itself, so polling continues until cancelRefreshTimer removes it.
            // Without network, that cycle only skips the server check.
            refreshRunnable = new Runnable() {
                @Override
                public void run() {

                    if (AppUtils.isNetworkAvailable(StartRouteActivity.this)) {
                        checkForEventUpdates();
                    }

                    refreshHandler.postDelayed(this, refreshInterval);
                }
            };
        }

        refreshHandler.postDelayed(refreshRunnable, refreshInterval);
    }

    /**
     * Stops both background tasks, then marks the track cancelled in the database and finishes
     * once that write returns.
     */
    protected void cancelAndFinish() {

        if (loadDataTask != null) {
            if (!loadDataTask.isCancelled()) {
                loadDataTask.cancel(true);
            }
            loadDataTask = null;
        }

        if (updateEventsTask != null) {
            if (!updateEventsTask.isCancelled()) {
                updateEventsTask.cancel(true);
            }
            updateEventsTask = null;
        }

        // Set before cancelling so that the onPause triggered by finish does not write the track
        // again as STARTED.
        saveRequested = true;

        cancelTrack(new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                finish();
            }
        });
    }

    public boolean isShowOnRouteAlternatives() {
        return showOnRouteAlternatives;
    }

    /**
     * Confirming the exit dialog cancels the track and closes the activity; the dialog also
     * unbinds the tracking service.
     */
    public void confirmExit(final int messageId) {

        showExitDialog(messageId, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                cancelAndFinish();
            }
        });
    }

    /**
     * Opens the route's profile image full screen only when the route has a profile path and the
     * image can be shown, that is, when the network is up or the file is already cached under the
     * documents path.
     */
    public void openProfileImage() {

        if (route != null) {
            final boolean networkAvailable = AppUtils.isNetworkAvailable(this);
            String documentsDirectory = application.service.getDocumentsPath();

            if (route.profileUrl != null && !route.profileUrl.isEmpty()) {
                final String imagePath = documentsDirectory + "/" + route.profileUrl;

                if (networkAvailable || AppUtils.isImageCached(imagePath)) {
                    Intent intent = new Intent();
                    intent.putExtra("title_extra", getString(R.string.profile_image_title));
                    intent.putExtra("image_source_extra", imagePath);
                    intent.setClass(this, ImageFullScreenActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Exit confirmation shared by back, home and the loading dialogs. Touching outside does not
     * close it.
     */
    public void showExitDialog(final int messageId, final GenericHandler handler) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .contentColorRes(R.color.primary_text)
                .negativeColorRes(R.color.primary_text)
                .neutralColorRes(R.color.primary_text)
                .positiveColorRes(R.color.primary_text)
                .title(R.string.start_route_cancel_dialog_title)
                .content(messageId)
                .positiveText(R.string.start_route_exit_tracking_btn)
                .negativeText(R.string.start_route_cancel_btn)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        if (handler != null) {
                            handler.onHandle(null);
                        }

                        // The handler runs before unbinding, so cancelAndFinish and other handlers
                        // can still use trackingService while it is bound.
                        unbindTrackingService();
                    }
                });

        AppUtils.applyDialogButtonColors(builder);

        MaterialDialog dialog = builder.build();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Starts the notification side of tracking once tracking has been requested. While a request
     * is in progress, repeated calls return at once.
     */
    public void requestTrackingNotifications() {

        synchronized (notificationState) {
            if (notificationState.inProgress) {
                return;
            }
        }

        if (isTrackingRequested()) {
            // With notifications already allowed, only the channel is checked; otherwise the
            // runtime permission is requested first.
            notificationState.inProgress = true;

            if (areNotificationsEnabled()) {
                checkNotificationChannel();
            } else {
                requestNotificationPermission();
            }
        }
    }

    /**
     * Calls the service's stopTracking, unlike stopTrackingService, which pauses it. It also
     * records the previous locator state.
     */
    public void suspendTrackingService() {
        if (trackingService != null) {
            lastTrackingStatusEnabled = trackingService.isLocatorStopped();
            trackingService.stopTracking();
        }
    }

    protected boolean areNotificationsEnabled() {
        return AppUtils.areNotificationsEnabled(this);
    }

    /**
     * Drops every pending callback on the current timeout Handler, which can only be a single
     * timeout runnable here.
     */
    protected void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts the service only if the app's tracking channel is enabled; otherwise it explains how
     * to turn the channel on.
     */
    protected void checkNotificationChannel() {
        String channelId = application.getNotificationChannelId();
        if (AppUtils.isNotificationChannelEnabled(this, channelId)) {
            startTrackingService();
        } else {
            showNotificationChannelDialog(channelId);
        }
    }

    public void resetTrackingService() {
        if (trackingService != null) {
            trackingService.stopTrackingAndNotifications();
        }
    }

    /**
     * Runs once. After trackingState is initialized or while a request is in progress, further
     * calls return. Without location permission, tracking is disabled with the unknown-status path
     * that asks for permission.
     */
    protected void requestLocationAndTrack() {

        synchronized (trackingState) {
            if (trackingState.inProgress || trackingState.initialized) {
                return;
            }
        }

        if (hasLocationPermission()) {
            startTrackingAfterPermission();
        } else {
            disableTracking(true);
        }
    }

    /**
     * Serializes any geometry as WKT MultiLineString text. A MultiLineString is used as is;
     * anything else is wrapped as its single member. Null input returns null.
     */
    public String toWkt(Geometry geometry) {

        String wkt = null;

        if (geometry != null) {
            WKT format = new WKT();

            Collection geom;

            if (geometry instanceof MultiLineString) {
                geom = (MultiLineString) geometry;
            } else {
                // A line with one vertex gets that vertex appended again, so it exports as a
                // two-point line. This changes the passed geometry, which in buildTrack is the
                // reprojected copy.
                if (geometry instanceof LineString && ((LineString) geometry).getComponents().size() == 1) {
                    ((LineString) geometry).addComponent(((LineString) geometry).getComponent(0));
                }
                geom = new MultiLineString();
                geom.addComponent(geometry);
            }

            wkt = format.extractGeometry(geom);
        }

        return wkt;
    }

    /**
     * First step of the events refresh chain. On success, syncEvents continues with expired events
     * and routes; on failure, only a toast is shown. The third callback reaches onEventsChanged
     * only while getResumed is true.
     */
    public void updateEventsFromServer() {

        currentOperation = RequestUtils.loadActiveEvents(this, true, null, application.dataContext, application.service,
                new GenericHandler() {
                    @Override
                    public void onHandle(Object caller) {
                        syncEvents();
                    }
                },
                new GenericHandler() {
                    @Override
                    public void onHandle(Object caller) {
                        AppUtils.showToastResource(StartRouteActivity.this, R.string.alert_dialog_error_update_events);
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object caller) {
                        if (getResumed()) {
                            onEventsChanged();
                        }
                    }
                });
    }

    /**
     * Runs saveCurrentTrack on a background thread behind a progress dialog with a 15-second
     * timeout. On success, dialogs close and handler runs. If the task ends cancelled, the
     * activity cancels the track and finishes.
     */
    public void runDatabaseUpdate(final GenericHandler handler) {

        UpdateDataBaseTask task = new UpdateDataBaseTask(this, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                saveCurrentTrack();
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                dismissDialogs();
                if (handler != null) {
                    handler.onHandle(null);
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                dismissDialogs();
                cancelAndFinish();
            }
        });

        showProgressDialogWithTask(R.string.initializing_track_msg, task);
        task.execute();
    }

    /**
     * Three cases under serviceState. With no service and no bind in flight, the service is bound
     * and started. With a connected service, only the geometries are updated. While a bind is in
     * flight, the update is marked pending.
     */
    public void bindTrackingService(List warningPoints, List alertPoints) {

        synchronized (serviceState) {

            if (trackingService == null && !serviceState.inProgress) {

                trackingConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName className,
                                                   IBinder binder) {
                        // The service is reached through its binder. The map fragment's tracking
                        // listener is passed on so location updates reach the map.
                        TrackingService.TrackingBinder b = (TrackingService.TrackingBinder) binder;
                        trackingService = b.getService();

                        StartRouteFragment f = (StartRouteFragment) pagerAdapter.getFragment(getMapFragmentClass());

                        TrackingService.TrackingListener trackingListener = null;

                        if (f != null) {
                            trackingListener = f.getTrackingListener();
                        }

                        synchronized (serviceState) {

                            List gWarningPoints = warningPoints;
                            List gAlertPoints = alertPoints;

                            // If the geometries changed while binding, the fresh ones from the
                            // fragment replace the lists captured when the bind began.
                            if (serviceState.pendingUpdate) {

                                if (f != null) {
                                    gWarningPoints = f.getTrackingWarningGeometries();
                                    gAlertPoints = f.getTrackingAlertGeometries();
                                }

                                serviceState.pendingUpdate = false;
                            }

                            // The LOCATOR ordinal is passed as the request code the service can
                            // use for its own results. After this, the update handler is installed
                            // and the pause button shown.
                            trackingService.startTracking(StartRouteActivity.this, ACTIVITY_FOR_RESULT_REQUEST_CODES.LOCATOR.ordinal(), gWarningPoints, gAlertPoints, getRouteId(), trackingListener);

                            serviceState.inProgress = false;
                            trackingService.setUpdateHandler(trackingUpdateHandler);

                            if (f != null) {
                                f.showPauseButton();
                            }

                            serviceBound = true;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        serviceBound = false;

                        synchronized (serviceState) {
                            serviceState.inProgress = false;
                        }
                    }
                };

                // bindService is only attempted when no connection is recorded. inProgress is set
                // before the call so that a concurrent call takes the pending branch.
                if (!serviceBound) {
                    serviceState.inProgress = true;

                    Intent trackingIntent = new Intent(this, TrackingService.class);
                    trackingIntent.putExtra("activity_class", getClass().getCanonicalName());
                    trackingIntent.putExtra("notification_title", getString(R.string.tracking_notification_title));
                    trackingIntent.putExtra("notification_message", getString(R.string.tracking_notification_message));

                    // A refused bind is unbound at once and the flags are reset, so a later call
                    // can try again.
                    if (!bindService(trackingIntent, trackingConnection, Context.BIND_AUTO_CREATE)) {
                        unbindService(trackingConnection);
                        serviceBound = false;
                        serviceState.inProgress = false;
                    }
                }
            } else if (trackingService != null && !serviceState.inProgress) {
                // Service ready and idle: only the warning and alert geometries are replaced, and
                // the fragment's notification state is refreshed.
                startTrackingWithGeometries(warningPoints, alertPoints);
            } else {
                // A bind is in progress. onServiceConnected will read the fragment's current
                // geometries instead of the stale ones.
                serviceState.pendingUpdate = true;
            }
        }
    }

    /**
     * Passes the service's tracking status to the map fragment's notification display, if the
     * fragment exists.
     */
    public void updateTrackingStatus(int status) {
        StartRouteFragment f = (StartRouteFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (f != null) {
            f.updateNotification(status);
        }
    }

    /**
     * Marks the stored track row with status 3 on a background thread under trackLock. Nothing is
     * written if no track was created yet. The handler runs whether the task succeeds or ends
     * cancelled.
     */
    public void cancelTrack(final GenericHandler handler) {
        UpdateDataBaseTask task = new UpdateDataBaseTask(this, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {

                synchronized (trackLock) {
                    if (trackId != null) {
                        Entity track = application.dataContext.getTrackByTrackId(trackId);

                        if (track != null) {

                            track.setStatus(3);

                            try {
                                ((ObjectSet) application.dataContext.objectSetTrack).save(track);
                            } catch (AdaFrameworkException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                dismissDialogs();
                if (handler != null) {
                    handler.onHandle(null);
                }
            }
        }, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                dismissDialogs();
                if (handler != null) {
                    handler.onHandle(null);
                }
            }
        });
        showProgressDialogWithTask(R.string.cancelling_track_msg, task);
        task.execute();
    }

    /**
     * Shows the loading dialog and reloads event data off the main thread. A failure to allocate
     * memory ends the activity with an error.
     */
    public void startEventsUpdate() {

        try {
            showLoadingDialog();

            updateEventsTask = new UpdateEventsTask(this);
            updateEventsTask.execute("");

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            showErrorAndFinish();
        }
    }

    /**
     * The service update handler is removed while the status is recomputed and the map is reset,
     * then installed again. This undoes the swap to saveTrackHandler made in onPause.
     * resumedWithData is set here, not in onResume, so getResumed stays false until the data is
     * loaded.
     */
    protected void onLoadFinished() {

        // Only with a bound service: its status is recomputed and the map is reset to match it. A
        // pending alert is also shown to the user.
        if (trackingService != null) {
            trackingService.clearUpdateHandler();

            trackingService.computeTrackingStatus();

            if (trackingService.getAlertTrackingStatusActive()) {
                application.showTrackingAlert();
            }

            StartRouteFragment f = (StartRouteFragment) pagerAdapter.getFragment(getMapFragmentClass());
            if (f != null) {
                f.resetMapView();

                f.updateDistance(trackingService.getTrackedDistance());
                f.hideMapActions();
            }

            trackingService.setUpdateHandler(trackingUpdateHandler);
        }
        active = true;

        resumedWithData = true;

        application.onActivityResumed(this);

        // The stored events stamp is compared with the current one. For example, 1000 recorded and
        // 1200 now triggers a reload; equal stamps do not, unless eventsChanged is set.
        if (lastModified != null && application != null && application.dataContext != null) {
            Long currentLastModified = application.dataContext.getLastModified(Event.getLastModifiedEntityName());

            if (eventsChanged || currentLastModified != null && lastModified.longValue() != currentLastModified.longValue()) {
                startEventsUpdate();
            }
        }

        // Cleared in every case, so a new-event result triggers at most one reload.
        eventsChanged = false;
    }

    /**
     * Intermediate save: the name and activity ids are not given, and the row stays STARTED. It
     * returns null if saving failed.
     */
    public Track saveCurrentTrack() {
        return buildTrack(null, null, false);
    }

    /**
     * Redraws the route layers on the map fragment. Outside POI mode it also checks the events for
     * a treasure on the route.
     */
    protected void refreshMapAndTreasure() {

        StartRouteFragment f = (StartRouteFragment) pagerAdapter.getFragment(getMapFragmentClass());

        if (f != null) {
            f.loadRouteLayers();

            if (route != null) {
                showTreasureAlert();
            }
        }
    }

    /**
     * Creates or updates the single track row for this activity from the service's recorded data.
     * It returns the saved Track, or null if the existing row was not found or saving failed.
     */
    public Track buildTrack(String trackName, ArrayList<Integer> activityIds, boolean stopped) {

        synchronized (trackLock) {
            Track track;

            // An existing row gets status 2. If the row cannot be found, the method skips all
            // updates and returns null.
            if (trackId != null) {
                track = (Track) application.dataContext.getTrackByTrackId(trackId);

                if (track != null) {
                    track.setStatus(2);
                }

            } else {
                // First save: an id is taken from the track sequence and kept in trackId, so later
                // calls update this row.
                track = new Track();
                trackId = application.dataContext.getTrackSequenceId();

                track.id = trackId;
                track.setStatus(1);
            }

            if (track != null) {

                if (trackName != null) {
                    track.name = trackName;
                }

                // An anonymous session stores an empty user name instead of null.
                track.user = (application.getUserName() != null ? application.getUserName() : "");

                track.trackDate = new Date();

                if (activityIds != null) {
                    Integer[] activityIdsArray = new Integer[activityIds.size()];

                    // The caller's list is sorted in place before copying, so the ids are stored
                    // in ascending order; for example, [7, 2, 5] becomes [2, 5, 7]. Without ids,
                    // an empty array is stored.
                    Collections.sort(activityIds);
                    activityIds.toArray(activityIdsArray);
                    track.setJSONActivityIds(activityIdsArray);
                } else {
                    track.setJSONActivityIds(new Integer[0]);
                }

                if (route != null) {
                    track.routeId = route.id;
                }

                // Time falls back to 0 when the map fragment is not available.
                track.time = 0L;

                StartRouteFragment f = (StartRouteFragment) pagerAdapter.getFragment(getMapFragmentClass());

                if (f != null) {
                    track.time = f.getTrackedTime();
                }

                track.distance = trackingService != null ? (float) trackingService.getTrackedDistance() : 0F;

                // Time per unit of distance: time/60 divided by distance/1000. For example, time
                // 3600 and distance 10000 give 60/10 = 6.0; zero distance gives 0.
                track.speedRate = (track.distance != 0 ? (track.time / 60D) / ((double) track.distance * 1D / 1000D) : 0D);

                // Distance per unit of time, rounded to two decimals. For time 3600 and distance
                // 10000: (10000/1000)/(3600/3600) = 10.0. Zero time gives 0.
                track.averageSpeed = (track.time > 0 ? AppUtils.roundToTwoDecimalsDouble((track.distance / 1000D) / (track.time / 3600D)) : 0D);
                track.setJSONAltitudes(trackingService != null ? trackingService.getTrackedAltitudesArray() : null);

                track.positiveElevationGain = trackingService != null ? trackingService.getTrackedPositiveElevationGain() : 0D;
                track.negativeElevationGain = trackingService != null ? trackingService.getTrackedNegativeElevationGain() : 0D;

                track.maxAltitude = trackingService != null ? trackingService.getTrackedMaxAltitude() : 0D;
                track.averageAltitude = trackingService != null ? trackingService.getTrackedAverageAltitude() : 0D;

                track.setJSONAccumulatedDistances(trackingService != null ? trackingService.getTrackedCumulativeDistanceArray() : null);

                if (trackingService != null) {
                    Geometry geometry = trackingService.getTrackedRoute();

                    // The track's altitudes are passed so each vertex can receive a height. Null
                    // leaves a 2D reprojected line.
                    geometry = reprojectGeometry(geometry, track.altitudes);

                    track.geometry = toWkt(geometry);
                } else {
                    track.geometry = null;
                }

                // stopped chooses between FINALIZED for saveTrack and STARTED for intermediate
                // saves.
                track.trackStatus = (stopped ? Track.TRACK_STATUS.FINALIZED.ordinal() : Track.TRACK_STATUS.STARTED.ordinal());

                try {
                    application.dataContext.objectSetTrack.save(track);
                } catch (AdaFrameworkException e) {
                    track = null;
                    e.printStackTrace();
                }
            }

            return track;
        }
    }

    /**
     * Runs on LoadDataTask's background thread. Outside POI mode, it loads the route and its
     * variants, then POIs, partner POIs and event data. It ends with the handshake that draws the
     * map.
     */
    protected void loadRouteOrPois() {

        if (!poiMode) {

            try {
                if (application != null && application.dataContext != null) {
                    // A data error loading the route ends the activity with a toast, before any
                    // POI or event data is read.
                    route = application.dataContext.getRouteByRouteId(routeId.toString());
                }
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                AppUtils.showToast(this, getString(R.string.error_msg_start_route_activity));
                finish();
                return;
            }

            variantRoutes = new ArrayList<>();
            if (route != null) {
                try {
                    variantRoutes.addAll(application.dataContext.getVariantRoutes(route));
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                }
            } else {
                // A route id that matches no stored route also ends the activity. The fields below
                // stay unset.
                AppUtils.showToast(this, getString(R.string.error_msg_route_data_load_activity));
                finish();
                return;
            }
        }

        // Any failure reading POIs or partner POIs leaves an empty list, never null, so
        // loadRouteData's count can read their sizes.
        pois = new ArrayList<>();
        try {
            if (application != null && application.dataContext != null) {
                pois.addAll(application.dataContext.getPOIs());
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
            pois = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            pois = new ArrayList<>();
        }

        partnerPois = new ArrayList<>();
        try {
            if (application != null && application.dataContext != null) {
                partnerPois.addAll(application.dataContext.getPartnerPOIs());
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
            partnerPois = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            partnerPois = new ArrayList<>();
        }

        loadRouteData();

        // Whichever side finishes second draws the map. Here, if markViewReady already ran, this
        // thread refreshes; otherwise markViewReady will refresh when the view is ready.
        if (!poisLoaded) {
            boolean isReady = false;

            synchronized (loadLock) {
                isReady = viewReady;
                poisLoaded = true;
            }

            if (isReady) {
                refreshMapAndTreasure();
            }
        }
    }

    /**
     * Replaces the service's warning and alert geometries on a connected service and reflects the
     * resulting status on the map.
     */
    public void startTrackingWithGeometries(List warningPoints, List alertPoints) {

        if (trackingService != null) {
            trackingService.setWarningPoints(warningPoints, alertPoints);
            updateTrackingStatus(trackingService.getTrackingStatus());
        }
    }

    /**
     * First call: marks the view ready and refreshes only if the data is already loaded. Any later
     * call refreshes the map each time.
     */
    public void markViewReady() {

        if (!viewReady) {
            boolean isLoaded = false;

            synchronized (loadLock) {
                isLoaded = poisLoaded;
                viewReady = true;
            }

            if (!isLoaded) {
                return;
            }
        }

        refreshMapAndTreasure();
    }

    /**
     * Second step of the refresh chain. The expired events are loaded, then the routes. When the
     * routes are loaded and the screen is resumed, markEventsUpdated starts the local reload.
     */
    public void syncEvents() {

        currentOperation = RequestUtils.loadExpiredEvents(this, true, null, application.dataContext, application.service,
                new GenericHandler() {
                    @Override
                    public void onHandle(Object caller) {
                        loadRoutes(StartRouteActivity.this, true, null, application.dataContext, application.service, new GenericHandler() {
                            @Override
                            public void onHandle(Object caller) {
                                currentOperation = null;
                                if (getResumed()) {
                                    markEventsUpdated();
                                }
                            }
                        }, null, new GenericHandler() {
                            @Override
                            public void onHandle(Object caller) {
                                if (getResumed()) {
                                    onEventsChanged();
                                }
                            }
                        });
                    }
                },
                new GenericHandler() {
                    @Override
                    public void onHandle(Object caller) {
                        AppUtils.showToastResource(StartRouteActivity.this, R.string.alert_dialog_error_expired_events);
                        // A failure loading expired events is reported, but the routes are still
                        // loaded. The chain reaches the local reload either way.
                        loadRoutes(StartRouteActivity.this, true, null, application.dataContext, application.service, new GenericHandler() {
                            @Override
                            public void onHandle(Object caller) {
                                currentOperation = null;
                                if (getResumed()) {
                                    markEventsUpdated();
                                }
                            }
                        }, null, new GenericHandler() {
                            @Override
                            public void onHandle(Object caller) {
                                if (getResumed()) {
                                    onEventsChanged();
                                }
                            }
                        });
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object caller) {
                        if (getResumed()) {
                            onEventsChanged();
                        }
                    }
                });
    }

    /**
     * Save confirmation. Touching outside does not close it. The positive button marks the save as
     * requested before calling handler.
     */
    public void showSaveDialog(final int messageId, final GenericHandler handler) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .contentColorRes(R.color.primary_text)
                .negativeColorRes(R.color.primary_text)
                .neutralColorRes(R.color.primary_text)
                .positiveColorRes(R.color.primary_text)
                .title(R.string.start_route_save_dialog_title)
                .content(messageId)
                .positiveText(R.string.start_route_save_tracking_btn)
                .negativeText(R.string.start_route_cancel_btn)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // Set before the handler runs, so any onPause during the save flow skips
                        // its intermediate write.
                        saveRequested = true;

                        if (handler != null) {
                            handler.onHandle(null);
                        }
                    }
                });

        AppUtils.applyDialogButtonColors(builder);

        MaterialDialog dialog = builder.build();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Unbinds only while a connection is recorded, so repeated calls from the exit dialog and
     * onDestroy do nothing after the first.
     */
    public void unbindTrackingService() {
        if (serviceBound) {
            if (trackingConnection != null) {
                unbindService(trackingConnection);
            }
            serviceBound = false;
        }
    }

    /**
     * CLEAR_TOP brings back an existing main screen and clears the activities above it instead of
     * stacking a new one.
     */
    public void goToMain() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * True only for a route whose status is CLOSED and for which at least one plot has
     * alternatives.
     */
    public boolean hasClosedRouteAlternatives() {
        return route != null && route.statusId == Route.RouteStatusEnum.CLOSED.ordinal() &&
                alternatives != null && !alternatives.isEmpty();
    }

    /**
     * A denied permission sends the user to the app's system settings page, request code 94.
     */
    @Override
    protected AppUtils.GenericHandler getDeniedHandler() {
        return new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                openAppSettings();
            }
        };
    }

    protected void dismissDialogs() {
        dismissProgressDialog();
        dismissCancelDialog();
    }

    @Override
    protected int getPermissionMessageResId() {
        // On SDK level R and above, a different location permission message is shown.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? R.string.start_route_location_permission_API_29_message : R.string.start_route_location_permission_message;
    }

    @Override
    protected int getPermissionRequestResId() {
        return R.string.start_route_location_permission_request;
    }

    public boolean isNotificationPending() {

        synchronized (notificationState) {
            return notificationState.pendingUpdate;
        }
    }

    public boolean isTrackingRequested() {

        synchronized (trackingState) {
            return trackingState.pendingUpdate;
        }
    }

    @Override
    protected AppUtils.GenericHandler getDismissHandler() {
        // Finds the text of location_permission_always_option inside the dialog's message and
        // shows it in bold. If the option text is absent from the message, the message stays
        // unchanged.
        return new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object caller) {

                MaterialDialog dialog = (MaterialDialog) caller;

                if (dialog != null && dialog.getContentView() != null) {
                    String allowingOption = getString(R.string.location_permission_always_option);

                    String content = dialog.getContentView().getText().toString();
                    int startIndex = content.indexOf(allowingOption);

                    if (startIndex >= 0) {
                        SpannableString string = new SpannableString(content);
                        StyleSpan bold = new StyleSpan(Typeface.BOLD);
                        string.setSpan(bold, startIndex, startIndex + allowingOption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        dialog.getContentView().setText(string);
                    }
                }
            }
        };
    }

    /**
     * LOCATOR has ordinal 0, which bindTrackingService passes to the service as its request code.
     */
    public enum ACTIVITY_FOR_RESULT_REQUEST_CODES {LOCATOR}

    /**
     * Opens event creation with request code 93 and passes the route id and the POI-mode flag. A
     * RESULT_OK reply later forces an events reload.
     */
    public void openCreateEvent() {

        Intent intent = new Intent();

        if (this.routeId != null) {
            intent.putExtra(BaseDataActivity.elementIdParam, this.routeId);
        }

        intent.putExtra(BaseDataActivity.freeNavigationParam, this.poiMode);

        intent.setClass(this, CreateEventActivity.class);

        startActivityForResult(intent, 93);
    }

    /**
     * First-resume load. Cancelling the loading dialog, or letting its 15-second timeout fire,
     * cancels the task and goes through cancelAndFinish.
     */
    protected void loadData() {
        loadDataTask = new LoadDataTask(this);

        showProgressDialogWithHandler(R.string.alert_dialog_msg_loading_data, new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                if (loadDataTask != null) {
                    loadDataTask.cancel(true);

                    cancelAndFinish();
                }
            }
        });

        loadDataTask.execute();
    }

    /**
     * Empty here. Callbacks call it only while getResumed is true.
     */
    public void onEventsChanged() {

    }

    /**
     * Starts the location check directly instead of showing a permission dialog, hence the null
     * result.
     */
    @Override
    protected MaterialDialog requestLocationPermission() {
        requestLocationAndTrack();
        return null;
    }

    /**
     * Records the refresh time on the application before reloading the local events, so the stamp
     * reflects the server sync just finished.
     */
    public void markEventsUpdated() {
        Date now = new Date();

        application.setLastUpdated(now);

        startEventsUpdate();
    }

    /**
     * Shown when the notification permission was refused. Going to settings returns with request
     * code 96; cancelling turns tracking off and resets the notification state.
     */
    protected void showNotificationsDisabled() {
        AppUtils.dismissPermissionDialog();

        GenericHandler alertHandler = new GenericHandler() {
            @Override
            public void onHandle(Object data) {
                openAppSettingsForResult(96);
            }
        };

        GenericHandler cancelHandler = new GenericHandler() {
            @Override
            public void onHandle(Object caller) {
                disableTracking(false);
                dismissDialogs();
                resetNotificationState();
            }
        };

        AppUtils.showMaterialDialog(this,
                getString(R.string.notifications_disabled_title),
                getString(R.string.notifications_disabled_track_disabled_msg),
                alertHandler, cancelHandler, null, getString(R.string.go_to_app_settings), getString(R.string.cancel_btn), null, false, null);
    }

    public void startRefreshLoop() {
        startRefreshTimer();
    }

    /**
     * Marks the notification side as decided but not running, and switches the map fragment's
     * tracking UI off.
     */
    public void resetNotificationState() {
        synchronized (notificationState) {
            notificationState.pendingUpdate = false;
            notificationState.initialized = true;
            notificationState.inProgress = false;

            BaseMapFragment f = (BaseMapFragment) getPagerAdapter().getFragment(getMapFragmentClass());

            if (f instanceof StartRouteFragment) {
                ((StartRouteFragment) f).stopTrackingUi();
            }
        }
    }

    /**
     * First successful call binds the service and starts it with the fragment's geometries. Later
     * calls only update the geometries when the service reports they changed.
     */
    public void startTrackingService() {
        synchronized (notificationState) {

            BaseMapFragment f = null;
            if (getPagerAdapter() != null) {
                f = (BaseMapFragment) getPagerAdapter().getFragment(getMapFragmentClass());
            }

            // pendingUpdate goes true before binding, so a second call during the bind takes the
            // update branch instead of binding again.
            if (!notificationState.pendingUpdate) {
                notificationState.pendingUpdate = true;
                notificationState.initialized = true;
                notificationState.inProgress = false;

                application.setUpdateUserDataOnMain();

                if (f instanceof StartRouteFragment) {
                    bindTrackingService(((StartRouteFragment) f).getTrackingWarningGeometries(), ((StartRouteFragment) f).getTrackingAlertGeometries());
                    ((StartRouteFragment) f).onTrackingServiceStarted();
                }
            } else {

                // If the service is not ready yet, the change is marked pending for
                // onServiceConnected, rather than being sent now.
                if (f instanceof StartRouteFragment) {
                    synchronized (serviceState) {
                        if (trackingService != null && !serviceState.inProgress) {
                            if (trackingService.warningPointsChanged(((StartRouteFragment) f).getTrackingWarningGeometries(), ((StartRouteFragment) f).getTrackingAlertGeometries())) {
                                startTrackingWithGeometries(((StartRouteFragment) f).getTrackingWarningGeometries(), ((StartRouteFragment) f).getTrackingAlertGeometries());
                            }
                        } else {
                            serviceState.pendingUpdate = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns location tracking off and writes the current track. When track is true and no decision
     * was made before, it also asks for location permission again once the write has finished.
     */
    protected void disableTracking(final boolean track) {

        synchronized (trackingState) {

            // Computed before initialized is set below, so it is true only on the first decision.
            // A later call cannot reopen the permission prompt.
            final boolean unknownStatus = track && !trackingState.initialized;

            trackingState.pendingUpdate = false;
            trackingState.initialized = true;
            trackingState.inProgress = false;

            runDatabaseUpdate(new GenericHandler() {
                @Override
                public void onHandle(Object caller) {

                    if (getPagerAdapter() != null) {
                        BaseMapFragment f = (BaseMapFragment) getPagerAdapter().getFragment(getMapFragmentClass());

                        if (f instanceof StartRouteFragment) {
                            ((StartRouteFragment) f).onLocationStatusChanged(!track);
                        }

                        // Both rationale callbacks start tracking because granted is true in this
                        // branch. The background location message is used when more than one
                        // location permission is requested.
                        if (unknownStatus) {
                            requestLocationPermissionDialog(true);

                            final boolean granted = AppUtils.hasAllPermissions(StartRouteActivity.this, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            });

                            if (granted) {

                                AppUtils.requestPermissionsWithRationale(StartRouteActivity.this, getLocationPermissions(),
                                        97,
                                        getString(getPermissionRequestResId()),
                                        getString(granted && getLocationPermissions().length > 1 ? R.string.start_route_background_location_permission_message : getPermissionMessageResId()), new GenericHandler() {
                                            @Override
                                            public void onHandle(Object caller) {
                                                if (granted) {
                                                    startTrackingAfterPermission();
                                                } else {
                                                    disableTracking(false);
                                                }
                                            }
                                        }, new GenericHandler() {
                                            @Override
                                            public void onHandle(Object caller) {
                                                if (granted) {
                                                    startTrackingAfterPermission();
                                                } else {
                                                    disableTracking(false);
                                                }
                                            }
                                        }, getDismissHandler(), true, getDeniedHandler());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks tracking as requested, turns location on if needed, then writes the current track in
     * the background before resetting the fragment's tracking view.
     */
    protected void startTrackingAfterPermission() {
        synchronized (trackingState) {
            trackingState.pendingUpdate = true;
            trackingState.initialized = true;
            trackingState.inProgress = false;

            // locationEnabled comes from the base activity; onLocationGranted runs only when it is
            // still off.
            if (!locationEnabled) {
                onLocationGranted();
            }

            runDatabaseUpdate(new GenericHandler() {
                @Override
                public void onHandle(Object caller) {
                    if (getPagerAdapter() != null) {
                        BaseMapFragment f = (BaseMapFragment) getPagerAdapter().getFragment(getMapFragmentClass());

                        if (f instanceof StartRouteFragment) {
                            ((StartRouteFragment) f).onTrackingReset();
                        }
                    }
                }
            });
        }
    }

    /**
     * Forwards location fixes to the map fragment. Fixes are dropped if the fragment is not
     * present.
     */
    public void onLocationChanged(Location location) {
        StartRouteFragment f = (StartRouteFragment) pagerAdapter.getFragment(getMapFragmentClass());

        if (f != null) {
            f.onLocationChanged(location);
        }
    }

    public void openAppSettings() {
        openAppSettingsForResult(null);
    }

    /**
     * Opens this app's details page in system settings. Without an override, the result returns
     * with request code 94, which onActivityResult handles with 96.
     */
    public void openAppSettingsForResult(Integer requestCodeOverride) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, requestCodeOverride != null ? requestCodeOverride.intValue() : 94);
    }

    /**
     * Restores the route id and title that onSaveInstanceState wrote, using the same bundle keys.
     */
    @Override
    public void restoreSession(Bundle savedInstanceState) {
        super.restoreSession(savedInstanceState);

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(BaseDataActivity.bundleElementIdKey)) {
                routeId = savedInstanceState.getLong(BaseDataActivity.bundleElementIdKey);
            }

            if (savedInstanceState.containsKey(BaseDataActivity.bundleElementTitleKey)) {
                elementTitle = savedInstanceState.getString(BaseDataActivity.bundleElementTitleKey);
            }
        }
    }

    /**
     * Removes only the pending poll; the Handler and Runnable are kept so startRefreshTimer can
     * reuse them.
     */
    public void cancelRefreshTimer() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Periodic check. A full refresh starts only when the server response says events were
     * modified since the last sync, and a null response is ignored. Errors show a toast.
     */
    public void checkForEventUpdates() {

        currentOperation = RequestUtils.loadEvents(this, true, null, application.dataContext, application.service,
                new GenericHandler() {
                    @Override
                    public void onHandle(final Object caller) {
                        if (caller != null && ((GetEvents.Response) caller).isModifiedSince) {
                            updateEventsFromServer();
                        }
                    }
                },
                new GenericHandler() {
                    @Override
                    public void onHandle(Object caller) {
                        currentOperation = null;
                        AppUtils.showToastResource(StartRouteActivity.this, R.string.alert_dialog_error_update_events);
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object caller) {
                        if (getResumed()) {
                            onEventsChanged();
                        }
                    }
                });
    }

    /**
     * Re-checks notifications when the dialog's action runs. If they are enabled, the service
     * starts; otherwise tracking is disabled and the notification state reset. The message depends
     * on whether the whole app or only the channel is off.
     */
    protected void showNotificationChannelDialog(final String channelId) {
        GenericHandler alertHandler = new GenericHandler() {
            @Override
            public void onHandle(Object data) {
                if (areNotificationsEnabled()) {
                    startTrackingService();
                    dismissDialogs();
                } else {
                    disableTracking(false);
                    dismissDialogs();
                    resetNotificationState();
                }
            }
        };

        AppUtils.showNotificationsDisabledDialog(this, 96, channelId, alertHandler,
                getString(R.string.notifications_disabled_title),
                getString(areNotificationsEnabled() ? R.string.notifications_channel_disabled_msg : R.string.notifications_disabled_msg));
    }

    /**
     * On Android 13 and above, POST_NOTIFICATIONS is requested with a rationale, request code 95.
     * On older versions there is no runtime permission, so only the channel dialog is shown.
     */
    protected void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppUtils.requestPermissionsWithRationale(this, new String[]{
                            Manifest.permission.POST_NOTIFICATIONS
                    }, 95, getString(R.string.post_notifications_permissions_title),
                    getString(R.string.post_notifications_permissions_message),
                    new GenericHandler() {
                        @Override
                        public void onHandle(Object caller) {
                            checkNotificationChannel();
                        }
                    }, new GenericHandler() {
                        @Override
                        public void onHandle(Object caller) {
                            dismissDialogs();
                            resetNotificationState();
                        }
                    }, null,
                    true, new GenericHandler() {
                        @Override
                        public void onHandle(Object caller) {
                            AppUtils.openNotificationSettings(StartRouteActivity.this, 96, application.getNotificationChannelId());
                        }
                    });
        } else {
            showNotificationChannelDialog(application.getNotificationChannelId());
        }
    }

    public void consumeClick(View view) {
        // Intentionally empty: consumes the click
    }

    public boolean getActive() {
        return this.active;
    }

    /**
     * Alternatives are exposed only for a CLOSED route; any other status gives null.
     */
    public HashMap<Long, List<AltRoute>> getAlternatives() {
        return route != null && route.statusId == Route.RouteStatusEnum.CLOSED.ordinal() ?
                alternatives : null;
    }

    public int getDrawingElements() {
        return drawingElements;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public boolean getLastTrackingStatusEnabled() {
        return lastTrackingStatusEnabled;
    }

    @Override
    public Class<?> getMapFragmentClass() {
        return StartRouteFragment.class;
    }

    public ArrayList<POI> getPOIs() {
        return pois;
    }

    @Override
    public BasePagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public ArrayList<POI> getPartnerPOIs() {
        return partnerPois;
    }

    public ArrayList<Plot> getPlots() {
        return plots;
    }

    public boolean getResumed() {
        return resumedWithData;
    }

    public Route getRoute() {
        return this.route;
    }

    public String getRouteTitle() {
        return this.elementTitle;
    }

    /**
     * The service's recorded line, still in its original projection; null when no service is
     * bound.
     */
    public LineString getTrackedRoute() {
        return trackingService != null ? trackingService.getTrackedRoute() : null;
    }

    public ArrayList<Route> getVariantRoutes() {
        return variantRoutes;
    }

    /**
     * 93 is event creation, 94 is app settings, and 96 is notification settings. Any other code
     * goes to the base activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 93:
                if (resultCode == RESULT_OK) {
                    eventsChanged = true;
                }
                break;

            // 94 falls through into 96's handling. Only 96 re-checks notifications first.
            case 94:

            case 96:
                if (requestCode == 96) {
                    if (areNotificationsEnabled()) {
                        startTrackingService();
                    } else {
                        resetNotificationState();
                    }
                }

                // Location is rechecked first. If tracking was not yet requested and fine location
                // is now granted, tracking starts and the info message updates.
                if (!isTrackingRequested() &&
                        (hasLocationPermission() ||
                                AppUtils.hasAllPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}))) {

                    startTrackingAfterPermission();

                } else if (!isNotificationPending()) {
                    // If the notification side has not started, the service starts when
                    // notifications allow it. The break then skips the info-message update.
                    if (areNotificationsEnabled()) {
                        startTrackingService();
                    }
                    break;
                }

                // Reached after starting location tracking, or when notifications are already
                // pending. The fragment refreshes its info message either way.
                BaseMapFragment f = (BaseMapFragment) getPagerAdapter().getFragment(getMapFragmentClass());
                if (f instanceof StartRouteFragment) {
                    ((StartRouteFragment) f).updateInfoMessage();
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit(R.string.start_route_cancel_tracking_activity_back);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * An OutOfMemoryError anywhere in setup ends the activity through showErrorAndFinish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            // Set before super.onCreate, so the base activity has the error message from the
            // start.
            errorMessageRes = R.string.error_msg_start_route_activity_try_again;

            super.onCreate(savedInstanceState);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (savedInstanceState != null) {
                restoreSession(savedInstanceState);
            }

            setContentView(R.layout.activity_single_tab);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            AppUtils.setBackNavigationIcon(toolbar);

            poiMode = false;
            Intent startIntent = getIntent();

            if (startIntent != null && startIntent.hasExtra(BaseDataActivity.freeNavigationParam)) {
                poiMode = startIntent.getBooleanExtra(BaseDataActivity.freeNavigationParam, false);
            }

            // Outside POI mode, a missing or default route id ends the activity before any views
            // or handlers are built.
            if (!poiMode && (this.routeId == null || this.routeId.longValue() == BaseDataActivity.defaultElementId)) {
                finish();
                return;
            }

            pagerAdapter = new SingleMapPagerAdapter(getSupportFragmentManager(), this);

            if (dialogManager == null) {
                dialogManager = new BaseDialogManager(this);
                dialogManager.setDialogClass(CustomMaterialProgressDialog.class);
            }

            application.setCurrentActivity(this);

            // Set up the ViewPager with the adapter.
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            // Keeps up to two pages on each side alive, so the map fragment is not destroyed when
            // off screen.
            pager.setOffscreenPageLimit(2);

            showOnRouteAlternatives = getResources().getBoolean(R.bool.config_show_on_route_alternatives);

            // Installed on the service while the screen is showing; every service update resets
            // the map view. Errors are printed rather than thrown so the service callback does not
            // fail.
            trackingUpdateHandler = new GenericHandler() {
                @Override
                public void onHandle(Object caller) {

                    try {
                        StartRouteFragment f = (StartRouteFragment) pagerAdapter.getFragment(getMapFragmentClass());

                        if (f != null && trackingService != null) {
                            f.resetMapView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Installed on the service while paused; each update writes the current track as
            // STARTED. Errors are printed so the service keeps running.
            saveTrackHandler = new GenericHandler() {
                @Override
                public void onHandle(Object caller) {

                    try {
                        saveCurrentTrack();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            showErrorAndFinish();
        }
    }

    @Override
    protected void onDestroy() {

        // The tracking service's resources are released, the service is unbound and its reference
        // dropped.
        stopped = true;

        // Views, data lists, dialogs and handlers are cleared and nulled so that background
        // callbacks arriving later find nothing to draw into.
        pager = null;

        if (pagerAdapter != null) {
            pagerAdapter.clearFragments();
        }

        pagerAdapter = null;

        route = null;

        if (events != null) {
            events.clear();
        }
        events = null;

        if (plots != null) {
            plots.clear();
        }
        plots = null;

        if (pois != null) {
            pois.clear();
        }
        pois = null;

        if (partnerPois != null) {
            partnerPois.clear();
        }
        partnerPois = null;

        application.setCurrentActivity(null);

        dialogManager = null;

        progressDialog = null;

        progressDialogId = null;

        // Polling is stopped, and the in-flight server operation and events reload are cancelled,
        // before the service is released.
        cancelRefreshTimer();

        refreshHandler = null;
        refreshInterval = null;
        refreshRunnable = null;

        if (currentOperation != null) {
            currentOperation.cancel();
        }

        currentOperation = null;

        if (updateEventsTask != null && !updateEventsTask.isCancelled()) {
            updateEventsTask.cancel(true);
        }

        updateEventsTask = null;

        lastModified = null;

        if (trackingService != null) {
            trackingService.releaseResources();
        }

        unbindTrackingService();

        trackingService = null;

        if (alternatives != null) {
            alternatives.clear();
        }

        alternatives = null;

        if (variantRoutes != null) {
            variantRoutes.clear();
        }

        variantRoutes = null;

        saveTrackHandler = null;
        trackingUpdateHandler = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                confirmExit(R.string.start_route_cancel_tracking_activity_back);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen writes the current track. The service's update handler is swapped so each
     * later update saves it again, until onLoadFinished reinstalls trackingUpdateHandler.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The UI handler is removed first, so no map reset runs during the save.
        if (!saveRequested && trackingService != null) {
            trackingService.clearUpdateHandler();
            saveCurrentTrack();

            trackingService.setUpdateHandler(saveTrackHandler);
        }

        active = false;

        application.onActivityPaused(this);

        resumedWithData = false;
    }

    /**
     * 95 is the notification permission, 97 is location, and any other code goes to the base
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 95:

                // An empty result, as after an interrupted request, counts as refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkNotificationChannel();
                } else {
                    showNotificationsDisabled();
                }

                break;

            case 97:

                boolean permitted = false;

                // Only the fine location entry decides. For permissions [FINE, BACKGROUND] with
                // results [GRANTED, DENIED], permitted is true and tracking starts.
                locationLoop:
                for (int i = 0; i < grantResults.length; i++) {

                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {

                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            permitted = true;
                        }
                        break locationLoop;
                    }
                }

                if (permitted) {
                    startTrackingAfterPermission();
                } else {
                    disableTracking(false);
                    return;
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Coming back from the stopped state, the notification status is refreshed from the service.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (application != null) {

            if (trackingService != null) {
                updateTrackingStatus(trackingService.getTrackingStatus());
            }
        }

        active = true;
    }

    /**
     * The first resume loads all data through LoadDataTask, which calls onLoadFinished when done.
     * Later resumes call it directly with the data already loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!startedOnce) {
            startedOnce = true;
            loadData();
        } else {
            onLoadFinished();
        }
    }

    /**
     * Keeps the route id and title so restoreSession can rebuild the screen after the process is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            if (this.routeId != null) {
                savedInstanceState.putLong(BaseDataActivity.bundleElementIdKey, this.routeId);
            }

            if (this.elementTitle != null) {
                savedInstanceState.putString(BaseDataActivity.bundleElementTitleKey, this.elementTitle);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    /**
     * Clears the same flags as onPause, so getResumed stays false until the next onLoadFinished.
     */
    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        resumedWithData = false;
    }

    /**
     * Three flags shared by the location, notification and binding steps. Each instance is read
     * and written inside a synchronized block on itself.
     */
    final static class TrackingToken {

        boolean pendingUpdate;

        boolean inProgress;

        boolean initialized;

        public TrackingToken() {
            pendingUpdate = false;
            inProgress = false;
            initialized = false;
        }
    }

    /**
     * Runs loadRouteOrPois off the main thread and reports success as true only when the activity
     * was still alive. It calls onLoadFinished unless cancelled.
     */
    static class LoadDataTask extends BaseActivity.RequestAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = false;
            try {
                StartRouteActivity activity = (StartRouteActivity) activityRef.get();
                if (activity != null) {
                    activity.loadRouteOrPois();

                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            StartRouteActivity activity = (StartRouteActivity) activityRef.get();
            if (activity != null) {

                // A cancelled load does not finish setup. The task reference is cleared either way
                // so loadData can start a new one.
                if (!isCancelled()) {

                    activity.onLoadFinished();
                }

                activity.loadDataTask = null;
            }
        }

        LoadDataTask(StartRouteActivity a) {
            super(a);
        }

        /**
         * Closes the loading dialog and forgets the task. It expects the activity to be alive.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            StartRouteActivity activity = (StartRouteActivity) activityRef.get();
            activity.dismissDialogs();
            activity.loadDataTask = null;
        }
    }

    /**
     * Generic background task. workHandler runs off the main thread, and its exceptions are
     * printed and swallowed. successHandler or cancelHandler runs afterwards on the main thread.
     */
    static class UpdateDataBaseTask extends BaseActivity.RequestAsyncTask<String, Integer, String> {

        GenericHandler workHandler;

        GenericHandler successHandler;

        GenericHandler cancelHandler;

        @Override
        protected String doInBackground(String... params) {

            try {
                if (workHandler != null) {
                    workHandler.onHandle(null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Chooses the success path unless the task was cancelled, for example by the 15-second
            // timeout from scheduleTaskTimeout.
            if (!isCancelled()) {
                if (successHandler != null) {
                    successHandler.onHandle(null);
                }
            } else if (cancelHandler != null) {
                cancelHandler.onHandle(null);
            }
        }

        UpdateDataBaseTask(StartRouteActivity a, GenericHandler wh, GenericHandler sh, GenericHandler ch) {
            super(a);
            this.workHandler = wh;
            this.successHandler = sh;
            this.cancelHandler = ch;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Reloads events, plots and alternatives in the background. It then redraws the tracked-route
     * layers and closes the loading dialog.
     */
    static class UpdateEventsTask extends BaseActivity.RequestAsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                StartRouteActivity activity = (StartRouteActivity) activityRef.get();
                if (activity != null) {
                    activity.loadRouteData();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            StartRouteActivity activity = (StartRouteActivity) activityRef.get();

            // A cancelled reload skips redrawing, but dialogs are still closed and the task
            // reference cleared.
            if (!isCancelled()) {
                StartRouteFragment f = (StartRouteFragment) activity.pagerAdapter.getFragment(activity.getMapFragmentClass());

                if (f != null) {
                    f.loadTrackedRouteLayers();
                }
            }

            activity.dismissDialogs();
            activity.updateEventsTask = null;
        }

        UpdateEventsTask(StartRouteActivity a) {
            super(a);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            StartRouteActivity activity = (StartRouteActivity) activityRef.get();
            activity.dismissDialogs();
            activity.updateEventsTask = null;
        }
    }
}
