/*
 * Robolectric journey tests that drive the route-tracking screen from start to finish and check
 * what each path leaves behind. A walk starts from route 2's card or from the free-navigation
 * button, and always reaches the screen through track. That method binds a directly built
 * TrackingService, launches StartRouteActivity, waits for tracking to begin and simulates four GPS
 * fixes. Each test then finalizes and saves, sends, keeps offline or discards the track, or
 * reports an event with a photo. Results are read from the latest MaterialDialog, from the local
 * track set or from the server's REST answers returned by the inherited server helper.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.CreateEventActivity;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardActivity;
import com.sylerio.caminossobrarbe.activity.SearchRouteActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.caminossobrarbe.service.TrackingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;

/**
 * Every test logs in or picks a destination zone before tracking, and the helpers share one
 * tracking controller.
 */
public class TrackingJobsTest extends AppTestBase {

    /** J14: from the route card's start button, fixes grow the track; finalize and save post it for the user. */
    @Test
    public void followRouteRecordsAndSavesTrackForTheUser() throws Exception {
        // A live environmental event on the route, where the walk ends: its alert geometry is tracked.
        java.time.Instant now = java.time.Instant.now();
        // The event is posted as the manager for route 2 and is valid from an hour ago to a day
        // ahead. Its point, 0.2050 42.3380, is the fourth and last fix that track feeds, so the
        // walk must reach it and raise the alert.
        server("POST", "events", "gestor", "gestor123", "{\"typeId\":11,\"names\":{\"es\":\"J14 nido\"},\"routeIds\":[2],"
                + "\"startDate\":\"" + now.minusSeconds(3600) + "\",\"endDate\":\"" + now.plusSeconds(86400) + "\",\"geometry\":\"POINT (0.2050 42.3380)\"}");
        MainActivity main = launch();
        logIn(main, "ana", "ana123");
        StartRouteActivity start = startRoute2(main);
        boolean alerted = false;
        // Scans every posted notification, and the |= keeps alerted true once any notification
        // title matches the alert title.
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            alerted |= start.getString(R.string.notification_alert_title).equals(n.extras.getString(android.app.Notification.EXTRA_TITLE));
        }
        assertTrue("reaching the event raises the alert notification", alerted);

        // J16's entry while on the route: the create-event screen refuses an event without a type.
        start.findViewById(R.id.start_route_create_event_button).performClick();
        // Robolectric only records the intent, so the form is built from it by hand. The class
        // check confirms that the button opened the create-event screen.
        Intent report = shadowOf(start).getNextStartedActivity();
        assertEquals(CreateEventActivity.class.getName(), report.getComponent().getClassName());
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, report).setup().get();
        // The save button may appear only after the form loads, so the test waits up to 5 s before
        // clicking it.
        runUntil(() -> create.findViewById(R.id.create_event_activity_save_button) != null, 5000);
        create.findViewById(R.id.create_event_activity_save_button).performClick();
        assertTrue(messageShown(R.string.activity_create_event_no_type_message));
        // Dismissing stops this message from counting as showing, so later checks see only the
        // dialogs that follow.
        ShadowDialog.getLatestDialog().dismiss();

        // Finalizing asks for confirmation, and the positive answer swaps in the save toolbar
        // checked below.
        start.findViewById(R.id.activity_finalize_route_btn).performClick();
        positive();
        assertEquals(View.VISIBLE, start.findViewById(R.id.start_route_save_toolbar).getVisibility());
        start.findViewById(R.id.activity_save_route_btn).performClick();
        runUntil(() -> true, 500);
        // cancelled once: the reopened dialog's Save button follows its own name field
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        start.findViewById(R.id.activity_save_route_btn).performClick();
        runUntil(() -> true, 500);
        MaterialDialog save = (MaterialDialog) ShadowDialog.getLatestDialog();
        String name = "J14 track " + System.nanoTime();
        ((EditText) save.getCustomView().findViewById(R.id.dialog_save_new_track_name_input)).setText(name);
        // A name with no activity type leaves Save disabled, and ticking the first type in the
        // list enables it.
        assertFalse("a name alone doesn't save", save.getActionButton(DialogAction.POSITIVE).isEnabled());
        ListView types = (ListView) save.findViewById(R.id.activity_selection_list_view);
        // Builds the row view for position 0 from the adapter and clicks its selection control,
        // relying on that click to update the adapter's selected state.
        types.getAdapter().getView(0, null, types).findViewById(R.id.filter_option_selected).performClick();
        assertTrue(save.getActionButton(DialogAction.POSITIVE).isEnabled());
        save.getActionButton(DialogAction.POSITIVE).performClick();

        // The upload is asynchronous, so the test waits up to 20 s for its confirmation message.
        runUntil(() -> messageShown(R.string.track_uploaded_message), 20000);
        JsonNode tracks = server("GET", "users/ana/tracks", "ana", "ana123");
        JsonNode posted = null;
        // The nanoTime suffix makes the name unique, so at most this run's track matches.
        for (JsonNode t : tracks) {
            if (name.equals(t.path("name").asText())) posted = t;
        }
        assertTrue("the server holds the track for ana", posted != null);
        // The fixes run from 0.1900 42.3300 to 0.2050 42.3380, roughly 1.2 km east and 0.9 km
        // north. That is about 1.5 km in a straight line, so a zero distance means the fixes were
        // not recorded.
        assertTrue(posted.path("distance").asDouble() > 0);
    }

    /** J15: free navigation from the search screen records without a route; a guest sends it without auth. */
    @Test
    public void freeNavigationAsGuestSendsTrack() throws Exception {
        // No logIn here, so the whole walk runs as a guest.
        MainActivity main = launch();
        main.findViewById(R.id.destination_zona_zero).performClick();
        main.findViewById(R.id.menu_search_route).performClick();
        SearchRouteActivity search = Robolectric.buildActivity(SearchRouteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        search.findViewById(R.id.activity_routes_free_navigation_btn).performClick();
        StartRouteActivity start = track(shadowOf(search).getNextStartedActivity());
        // Without a route id the screen still stays open and records.
        assertFalse(start.isFinishing());
        start.findViewById(R.id.start_route_create_event_button).performClick();
        assertTrue("a guest can't report", messageShown(R.string.alert_dialog_event_must_register));
        ShadowDialog.getLatestDialog().dismiss();

        start.findViewById(R.id.activity_finalize_route_btn).performClick();
        positive();
        // For a guest the save button's label reads as the send text rather than save.
        assertEquals(start.getString(R.string.button_send), ((TextView) start.findViewById(R.id.button_save_track_text)).getText().toString());
        start.findViewById(R.id.activity_save_route_btn).performClick();
        runUntil(() -> messageShown(R.string.track_saved_message), 20000);
        Application app = (Application) start.getApplication();
        // Reloads the local tracks and checks that none still carries the default name, which is
        // what a saved guest track would be called.
        app.dataContext.objectSetTrack.fill();
        for (com.sylerio.caminossobrarbe.api.model.entities.Track t : app.dataContext.objectSetTrack) {
            assertNotEquals("a sent guest track isn't left for upload", start.getString(R.string.dialog_save_new_track_default_name), t.name);
        }
    }

    /** Offline, a finished track isn't lost: it stays in the local database with a negative id for the later upload. */
    @Test
    public void offlineTrackStaysLocalWithNegativeId() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.destination_zona_zero).performClick();
        StartRouteActivity start = startRoute2(main);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network goes away only after the fixes are recorded, so only the save step sees the
        // device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        start.findViewById(R.id.activity_finalize_route_btn).performClick();
        positive();
        start.findViewById(R.id.activity_save_route_btn).performClick();
        runUntil(() -> messageShown(R.string.track_unsaved_offline_msg), 10000);
        Application app = (Application) start.getApplication();
        app.dataContext.objectSetTrack.fill();
        boolean kept = false;
        for (com.sylerio.caminossobrarbe.api.model.entities.Track t : app.dataContext.objectSetTrack) {
            // The null check comes first because t.id < 0 unboxes the Long. Any default-named
            // track with a negative id sets kept.
            kept |= start.getString(R.string.dialog_save_new_track_default_name).equals(t.name) && t.id != null && t.id < 0;
        }
        assertTrue(kept);
    }

    /** J16: while on a route and logged in, a typed event placed by a tap on the route line, with a camera photo, is posted with it. */
    @Test
    public void reportIncidentWithPhotoPostsIt() throws Exception {
        MainActivity main = launch();
        logIn(main, "pere", "pere123");
        StartRouteActivity start = startRoute2(main);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(start.getPackageManager());
        // The form offers a photo only if a camera exists, so the device reports the camera
        // feature.
        pm.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers a handler for ACTION_IMAGE_CAPTURE so the capture intent resolves. The package
        // and class names only need to be non-empty.
        pm.addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Granting CAMERA up front avoids a runtime permission prompt when the photo button is
        // pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start.findViewById(R.id.start_route_create_event_button).performClick();
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // The cast exposes the map facade, whose drawing mode and route layer the wait below
        // checks.
        com.sylerio.caminossobrarbe.activity.BaseMapActivity map = (com.sylerio.caminossobrarbe.activity.BaseMapActivity) mapActivity(create);
        // the form's map takes a point once drawing is on, and route 2's line is on it
        runUntil(() -> map.getFacade() != null && map.getFacade().isDrawing() && map.getFacade().layerHasFeatures("routes_layer"), 15000);

        create.findViewById(R.id.activity_create_event_type_value).performClick();
        Intent selector = shadowOf(create).getNextStartedActivity();
        android.app.Activity chooser = Robolectric.buildActivity(com.sylerio.caminossobrarbe.activity.CreateEventFilterSelectorActivity.class, selector).setup().get();
        ListView options = chooser.findViewById(R.id.filter_list_view);
        // Option 2 is chosen, and the asserts below expect label 2 of
        // full_event_type_filter_values on the form and typeId 2 on the server.
        options.getAdapter().getView(2, null, options).performClick();
        runUntil(() -> true, 300);
        // If the click did not already close the chooser, a back press ends it so that its result
        // is final.
        if (!chooser.isFinishing()) {
            chooser.onBackPressed();
        }
        // Results between activities built by hand are not routed, so the chooser's result code
        // and intent are delivered to the form manually.
        shadowOf(create).receiveResult(selector, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        String type = create.getResources().getStringArray(R.array.full_event_type_filter_values)[2];
        assertEquals(type, ((TextView) create.findViewById(R.id.activity_create_event_type_value)).getText().toString());
        String description = "J16 " + System.nanoTime();
        ((EditText) create.findViewById(R.id.activity_create_event_description_value)).setText(description);

        create.findViewById(R.id.create_event_activity_save_button).performClick();
        // Saving with a type and a description but no point must show the no-geometry message.
        assertTrue("a point is required", messageShown(R.string.activity_create_event_no_geometry_message));
        ShadowDialog.getLatestDialog().dismiss();
        // on route 2's line, halfway along its first segment
        googleMap(map).clickMap(new com.google.android.gms.maps.model.LatLng(42.3340, 0.1975));
        runUntil(() -> true, 500);

        create.findViewById(R.id.button_photo).performClick();
        runUntil(() -> true, 300);
        Intent capture = shadowOf(create).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT holds the FileProvider uri the form gave the camera. For example, a path of
        // /fotos/x.jpg leaves x.jpg as the file name.
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The camera writes where the FileProvider uri points: "fotos" is the app's external Pictures folder.
        java.io.File photo = new java.io.File(create.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES),
                output.getPath().substring("/fotos/".length()));
        // Writes a 64×48 JPEG at quality 80 to that file, as the camera app would, before
        // reporting RESULT_OK.
        try (OutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(create).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        runUntil(() -> true, 500);
        // The indicator counts attached photos, so one capture reads "1".
        assertEquals("1", ((TextView) create.findViewById(R.id.button_photo_indicator_value)).getText().toString());

        create.findViewById(R.id.create_event_activity_save_button).performClick();
        runUntil(() -> true, 300);
        // Confirms the dialog that the second save raises before posting.
        positive();
        runUntil(create::isFinishing, 20000);
        // The form finishes on success and shows this toast for the event type chosen.
        assertEquals(create.getString(R.string.event_other_creation_ok), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        JsonNode posted = null;
        for (JsonNode e : server("GET", "users/pere/events", "pere", "pere123")) {
            if (e.path("descriptions").toString().contains(description)) posted = e;
        }
        assertTrue("the server holds the event", posted != null);
        assertEquals(2, posted.path("typeId").asInt());
        // A newly reported event is expected to be PENDING, with exactly one uploaded image.
        assertEquals("PENDING", posted.path("status").asText());
        assertEquals(1, posted.path("imageUrls").size());
        // The geometry is WKT, longitude first: the tap at LatLng(42.3340, 0.1975) comes back as
        // POINT (0.1975 42.334), with the trailing zero dropped.
        assertEquals("the point is where the route line was tapped", "POINT (0.1975 42.334)", posted.path("geometry").asText());
    }

    /** J14: in the background the track so far is stored locally; discarding it then drops it. */
    @Test
    public void pausedTrackIsStoredLocallyAndDiscardDropsIt() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.destination_zona_zero).performClick();
        StartRouteActivity start = startRoute2(main);
        Application app = (Application) start.getApplication();
        // Pausing the controller puts the screen in the background, which must write the
        // unfinished track to the local database.
        tracking.pause();
        app.dataContext.objectSetTrack.fill();
        com.sylerio.caminossobrarbe.api.model.entities.Track stored = null;
        for (com.sylerio.caminossobrarbe.api.model.entities.Track t : app.dataContext.objectSetTrack) {
            // trackStatus is stored as an int, so it is compared with the STARTED ordinal. If more
            // than one matches, the last one wins.
            if (t.trackStatus == com.sylerio.caminossobrarbe.api.model.entities.Track.TRACK_STATUS.STARTED.ordinal()) stored = t;
        }
        assertTrue("the track is stored locally, unfinished", stored != null);
        assertTrue("with the walked distance", stored.distance > 0);
        // routeId is a Long, so it is compared with a boxed 2L rather than with an int.
        assertEquals(Long.valueOf(2L), stored.routeId);

        // The screen is resumed before finalizing so that the buttons act on a foreground
        // activity.
        tracking.resume();
        start.findViewById(R.id.activity_finalize_route_btn).performClick();
        positive();
        start.findViewById(R.id.activity_discard_route_btn).performClick();
        // Confirms the discard, after which the screen finishes and the stored track must be gone
        // by its id.
        positive();
        runUntil(start::isFinishing, 10000);
        assertEquals(null, app.dataContext.getTrackByTrackId(stored.id));
    }

    /**
     * Set by each call to track and holds the controller of the latest tracking screen, so pause
     * and resume act on that same instance.
     */
    private org.robolectric.android.controller.ActivityController<StartRouteActivity> tracking;

    /** Route 2's card, its start button, then tracking along it. */
    private StartRouteActivity startRoute2(MainActivity main) throws Exception {
        // elementIdParam 2L opens route 2, whose line the fixes in track follow.
        Intent card = new Intent(main, RouteCardActivity.class).putExtra(BaseDataActivity.elementIdParam, 2L);
        RouteCardActivity routeCard = Robolectric.buildActivity(RouteCardActivity.class, card).setup().get();
        routeCard.findViewById(R.id.activity_start_route).performClick();
        return track(shadowOf(routeCard).getNextStartedActivity());
    }

    /** Starts the screen, hosts its map, feeds fixes along route 2 and checks the track grew. */
    private StartRouteActivity track(Intent intent) throws Exception {
        // Grants location, background location and notification permissions before setup, so that
        // starting to track does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The service binder must be registered before setup, because the screen binds while it is
        // being created.
        serveTracking();
        tracking = Robolectric.buildActivity(StartRouteActivity.class, intent).setup();
        StartRouteActivity start = tracking.get();
        mapActivity(start);
        // Tracking has started once the pause/resume button shows the pause label. The test waits
        // up to 15 s for that.
        runUntil(() -> start.getString(R.string.button_pause).contentEquals(
                ((TextView) start.findViewById(R.id.activity_start_pause_route_btn_text)).getText()), 15000);
        LocationManager lm = (LocationManager) start.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long t = System.currentTimeMillis();
        // Each pair is {longitude, latitude}, and consecutive fixes are about 0.005° east and
        // 0.0027° north of each other. The last fix is the event point used by the first test.
        for (double[] p : new double[][] {{0.1900, 42.3300}, {0.1950, 42.3327}, {0.2000, 42.3353}, {0.2050, 42.3380}}) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLongitude(p[0]);
            l.setLatitude(p[1]);
            l.setAltitude(900);
            l.setAccuracy(5);
            // Fix times step 20 s apart, starting 20 s after the current time.
            l.setTime(t += 20000);
            l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            // past the locator's minimum interval between fixes
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        }
        // The distance label must have moved off "0 km", so at least one fix counted.
        assertNotEquals("0 km", ((TextView) start.findViewById(R.id.start_route_distance_value)).getText().toString());
        return start;
    }

    /**
     * Clicks the positive button of the latest dialog, which must be a MaterialDialog or the cast
     * fails.
     */
    private static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static boolean messageShown(int resId) {
        // instanceof is false for a null dialog, so the method returns false when no dialog has
        // been shown yet.
        Dialog d = ShadowDialog.getLatestDialog();
        // True only when that dialog is still showing and its content text equals the given string
        // resource.
        return d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getContentView() != null
                && RuntimeEnvironment.getApplication().getString(resId).contentEquals(((MaterialDialog) d).getContentView().getText());
    }

    /** Robolectric binds no service by itself: TrackingService is created and its binder handed to the bind the screen makes. */
    private static void serveTracking() {
        Context start = RuntimeEnvironment.getApplication();
        // The extras carry the tracked activity's class name and the notification title and
        // message.
        Intent bind = new Intent(start, TrackingService.class).putExtra("activity_class", StartRouteActivity.class.getCanonicalName())
                .putExtra("notification_title", start.getString(R.string.tracking_notification_title))
                .putExtra("notification_message", start.getString(R.string.tracking_notification_message));
        // The service is created with the same intent its binder is requested with, so onBind sees
        // those extras.
        TrackingService service = Robolectric.buildService(TrackingService.class, bind).create().get();
        // Any bindService to the TrackingService component now connects to this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(start, TrackingService.class), service.onBind(bind));
    }
}
