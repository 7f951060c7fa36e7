/*
 * Robolectric tests that drive the user history screen (tracks, events and comments tabs), the
 * track card and two map screens as a user would, and check both what is shown and the data behind
 * it. Tests set up their data either with server() requests made under a user's credentials or by
 * saving a Track directly into the app's dataContext. They reach a screen through openHistory or
 * by building the activity from the intent another screen started, and they wait on asynchronous
 * loads with runUntil. The private helpers at the end find list rows by name or body, read text
 * views, log in from the launcher, drive the activity-type selector and post a track. Names end in
 * System.nanoTime(), so rows made by one run are not confused with pre-existing data such as the
 * "Ainsa - Boltaña" track.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.ExpandedMapTrackCardActivity;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.caminossobrarbe.activity.ViewEventsActivity;
import com.sylerio.caminossobrarbe.activity.TrackActivityTypeFilterSelectorActivity;
import com.sylerio.caminossobrarbe.activity.TrackCardActivity;
import com.sylerio.caminossobrarbe.activity.UserHistoryActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.service.TrackingService;
import com.sylerio.gsl_map_lib.MapViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The app-level helpers used throughout (launch, runUntil, server, mapActivity, googleMap,
 * downloadThroughPicker) are not declared here and are reached through AppTestBase.
 */
public class HistoryAndMapToolsJobsTest extends AppTestBase {

    @Test
    public void j24MyTracksListTotalsDeleteAndCard() throws Exception {
        // The nanoTime suffix keeps the name unique, so row() matches only this run's track even
        // if earlier runs left tracks behind.
        String name = "j24 track " + System.nanoTime();
        // The track is 4250 (distance) over 3725 s, and postTrack returns its server id for the
        // local and remote checks at the end.
        long id = postTrack("ana", "ana123", name, 4250, 3725);
        UserHistoryActivity history = openHistory("ana", "ana123");
        ListView list = history.findViewById(R.id.lvTracks);
        // The list fills asynchronously, so the test waits for the new track's row before reading
        // it.
        runUntil(() -> row(list, name) >= 0, 10000);
        View row = list.getAdapter().getView(row(list, name), null, list);
        // 3725 s splits as 3600 + 120 + 5, which is 1 h, 2 min and 5 s, formatted with the
        // trailing spaces the string resource expects.
        assertEquals(history.getString(R.string.user_track_time, "1h ", "2m ", "5s "),
                ((TextView) row.findViewById(R.id.tv_track_time)).getText().toString());
        TextView total = history.findViewById(R.id.user_tracks_total_distance);
        assertTrue(total.getText().toString(), total.getText().length() > 0);

        // type filter: one type picked in the selector the list opens, then a second one added
        String[] types = history.getResources().getStringArray(R.array.history_track_activity_type_filter_values);
        // Entry 14 of the filter values is the only type picked at this point. The label then
        // shows that type's own name rather than a count.
        pickType(history, types[14]);
        // The pre-existing "Ainsa - Boltaña" track leaves the list under this filter. Its absence
        // is the sign that the filtered reload has landed.
        runUntil(() -> row(list, "Ainsa - Boltaña") < 0, 5000);
        assertEquals(types[14], text(history, R.id.activity_routes_type_value));
        assertTrue(row(list, name) >= 0);
        // Every row left after filtering must carry the MTB activity ordinal among its activity
        // ids.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(java.util.Arrays.asList(((Track) list.getAdapter().getItem(i)).getJSONActivityIds())
                    .contains(com.sylerio.caminossobrarbe.api.model.entities.Route.RouteActivityEnum.GEO_ROUTES_MTB.ordinal()));
        }
        // Picking a second type widens the filter, so both tracks must show again.
        pickType(history, types[1]);
        runUntil(() -> row(list, "Ainsa - Boltaña") >= 0 && row(list, name) >= 0, 5000);
        // With more than one type picked, the label switches to a count, here "2".
        assertEquals(history.getString(R.string.activity_routes_selected_options, "2"), text(history, R.id.activity_routes_type_value));

        // delete in the filtered list: confirm, the server marks it deleted, the row and the local copy go
        list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.tv_track_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The delete follows the dialog's confirmation and then waits for the row to leave the
        // filtered list.
        runUntil(() -> row(list, name) < 0, 10000);
        assertEquals(history.getString(R.string.alert_dialog_track_deleted_msg), ShadowToast.getTextOfLatestToast());
        Application app = (Application) history.getApplication();
        // The local copy is looked up by the server id from postTrack and must now return null.
        assertNull(app.dataContext.getTrackByTrackId(id));
        // The user's track listing from the server must no longer mention the name.
        assertFalse(server("GET", "users/ana/tracks", "ana", "ana123").toString().contains(name));
    }

    @Test
    public void j25TrackRowOpensTheCardWithItsFiguresProfileRouteMapAndGpx() throws Exception {
        UserHistoryActivity history = openHistory("ana", "ana123");
        ListView list = history.findViewById(R.id.lvTracks);
        // This test relies on the pre-existing "Ainsa - Boltaña" track, whose figures are fixed
        // and asserted below.
        runUntil(() -> row(list, "Ainsa - Boltaña") >= 0, 10000);
        int pos = row(list, "Ainsa - Boltaña");
        // A click on the row does not open the card directly in Robolectric. It records an intent,
        // which the next line reads and the test then builds into the activity.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(TrackCardActivity.class.getName(), intent.getComponent().getClassName());
        // The card loads its data after setup, so the test waits for the distance view before
        // checking any figure.
        TrackCardActivity card = Robolectric.buildActivity(TrackCardActivity.class, intent).setup().get();
        runUntil(() -> card.findViewById(R.id.track_card_distance_value) != null, 10000);
        // The distance is formatted to two decimals, so 7.15 km is shown as "7.15".
        assertEquals(card.getString(R.string.track_card_distance_value, String.format("%1$.2f", 7.15f)),
                ((TextView) card.findViewById(R.id.track_card_distance_value)).getText().toString());
        // The duration arguments are hours, minutes and seconds: 0, 52 and 0.
        assertEquals(card.getString(R.string.track_card_duration_value, 0, 52, 0),
                ((TextView) card.findViewById(R.id.track_card_duration_value)).getText().toString());
        // 7.15 km in 52/60 h gives 7.15 × 60 / 52 = 8.25 km/h.
        assertEquals("8.25 km/h", text(card, R.id.track_card_average_speed_value));
        // 52 min over 7.15 km: 7.27 min/km
        assertEquals("7 min 16 s/km", text(card, R.id.track_card_speed_rate_value));
        // The elevation figures (190 m up, 80 m down, 655 m highest, 600 m average) all use two
        // decimals and an "m" suffix.
        assertEquals("190.00 m", text(card, R.id.track_card_positive_elevation_gain_value));
        assertEquals("80.00 m", text(card, R.id.track_card_negative_elevation_gain_value));
        assertEquals("655.00 m", text(card, R.id.track_card_max_altitude_value));
        assertEquals("600.00 m", text(card, R.id.track_card_average_altitude_value));
        // the altitude profile: (accumulated distance, altitude) per point
        List<Entry> profile = ((LineChart) card.findViewById(R.id.chart)).getData().getDataSet().getEntries();
        // There are six points in the profile. The second sits at 1350 accumulated distance and
        // 565 altitude.
        assertEquals(6, profile.size());
        assertEquals(1350f, profile.get(1).getX(), 0f);
        assertEquals(565f, profile.get(1).getY(), 0f);

        card.findViewById(R.id.track_card_go_to_original_route).performClick();
        Intent route = shadowOf(card).getNextStartedActivity();
        assertEquals(RouteCardActivity.class.getName(), route.getComponent().getClassName());
        // The track belongs to route 1, and the route card opened from it must receive that id and
        // stay open.
        assertEquals(1L, route.getLongExtra(BaseDataActivity.elementIdParam, -1));
        assertFalse(Robolectric.buildActivity(RouteCardActivity.class, route).setup().get().isFinishing());

        card.findViewById(R.id.activity_show_route_map).performClick();
        Intent expanded = shadowOf(card).getNextStartedActivity();
        assertEquals(ExpandedMapTrackCardActivity.class.getName(), expanded.getComponent().getClassName());
        // The expanded map counts as loaded once at least one polyline (the track) has been added
        // to the map.
        GoogleMap google = googleMap(mapActivity(Robolectric.buildActivity(ExpandedMapTrackCardActivity.class, expanded).setup().get()));
        runUntil(() -> !google.getAdded(Polyline.class).isEmpty(), 10000);

        // J9: the document picker's answer gets the track's GPX from the server
        assertTrue(downloadThroughPicker(card, R.id.track_card_download_icon, "1.gpx").contains("Ainsa - Boltaña"));
    }

    @Test
    public void j29EventsMapBaseLayerLegendAndMyLocation() throws Exception {
        // Location permissions are granted before launch, so the map's locator can take over the
        // location button without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = launch();
        main.findViewById(R.id.destination_zona_zero).performClick();
        main.findViewById(R.id.menu_general_map).performClick();
        ViewEventsActivity screen = Robolectric.buildActivity(ViewEventsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MapViewActivity map = mapActivity(screen);
        GoogleMap google = googleMap(map);
        View myLocation = map.findViewById(R.id.btn_location);
        // the map loads hybrid, then its locator takes the location button
        runUntil(() -> google.getMapType() == GoogleMap.MAP_TYPE_HYBRID && myLocation.hasOnClickListeners(), 15000);

        // The base-layer dialog offers two layers. Its rows are views in a RecyclerView, so the
        // test waits until both are laid out before tapping one.
        map.findViewById(R.id.btn_base_layers).performClick();
        MaterialDialog base = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, base.getItems().size());
        runUntil(() -> base.getRecyclerView().getChildCount() == 2, 5000);
        base.getRecyclerView().getChildAt(0).performClick();
        base.getActionButton(DialogAction.POSITIVE).performClick();
        // The first layer combined with the positive button switches the map from hybrid to
        // normal.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, google.getMapType());

        map.findViewById(R.id.btn_legend).performClick();
        // The legend opens a new dialog, different from the base-layer one, which is dismissed so
        // it cannot be mistaken for a later dialog.
        assertTrue(ShadowDialog.getLatestDialog() != base && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // my location: a fix, then the button centres the map on it
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled for the simulated fix to be delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.3012);
        fix.setLongitude(0.2534);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix is given both wall-clock and elapsed-realtime times, so it counts as current
        // wherever freshness is judged by either clock.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        myLocation.performClick();
        // The camera must be centred within 1e-4 degrees of the fix on both axes.
        runUntil(() -> Math.abs(google.getCameraPosition().target.latitude - 42.3012) < 1e-4
                && Math.abs(google.getCameraPosition().target.longitude - 0.2534) < 1e-4, 10000);
    }

    @Test
    public void j26MyEventsDenialReasonAndDelete() throws Exception {
        // pere creates the event, and it is found in the list by this unique name.
        String name = "j26 event " + System.nanoTime();
        long now = System.currentTimeMillis();
        // The event runs from now to 86 400 000 ms later, which is one day, and is tied to route
        // 1.
        String body = server("POST", "events", "pere", "pere123", "{\"names\":{\"es\":\"" + name + "\",\"en\":\"" + name
                + "\",\"fr\":\"" + name + "\"},\"typeId\":7,\"routeIds\":[1],\"startDate\":" + now + ",\"endDate\":" + (now + 86400000L)
                + ",\"geometry\":\"POINT (0.11 42.43)\"}").toString();
        assertTrue(body, body.contains(name));
        // The events list sits on the pager's second page and exists only once that page is shown.
        UserHistoryActivity history = openHistory("pere", "pere123");
        ((ViewPager) history.findViewById(R.id.pager)).setCurrentItem(1);
        runUntil(() -> history.findViewById(R.id.lvEvents) != null, 5000);
        ListView list = history.findViewById(R.id.lvEvents);
        // The pre-existing "Fence" event is the denied one. Both rows must be present before any
        // click.
        runUntil(() -> eventRow(list, name) >= 0 && eventRow(list, "Fence") >= 0, 10000);

        // Clicking a denied event opens a dialog whose content holds the denial reason, here
        // "Duplicado".
        int denied = eventRow(list, "Fence");
        list.performItemClick(list.getAdapter().getView(denied, null, list), denied, 0);
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.alert_dialog_denial_reason_msg, "Duplicado"), reason.getContentView().getText().toString());
        reason.dismiss();

        View row = list.getAdapter().getView(eventRow(list, name), null, list);
        // A newly created event is shown as pending.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_event_status_pending).getVisibility());
        row.findViewById(R.id.tv_event_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The event is deleted after confirmation and must vanish from the list, from the server's
        // user listing and from the local store.
        runUntil(() -> eventRow(list, name) < 0, 10000);
        assertEquals(history.getString(R.string.alert_dialog_event_deleted_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(server("GET", "users/pere/events", "pere", "pere123").toString().contains(name));
        Application app = (Application) history.getApplication();
        // The loop over pere's stored events fails if any of them still has the deleted name.
        for (com.sylerio.caminossobrarbe.api.model.entities.Event e : app.dataContext.getUserEvents("pere")) {
            assertFalse(name.equals(e.getEventName()));
        }
    }

    @Test
    public void j27MyCommentsBadgesDenialReasonAndDelete() throws Exception {
        // The comment is posted on route 1 as ana. The reply must echo the body back.
        String text = "j27 comment " + System.nanoTime();
        // The reply must echo the comment's body back.
        assertTrue(server("POST", "routes/1/comments", "ana", "ana123", "{\"body\":\"" + text + "\"}").toString().contains(text));
        UserHistoryActivity history = openHistory("ana", "ana123");
        ((ViewPager) history.findViewById(R.id.pager)).setCurrentItem(2);
        runUntil(() -> history.findViewById(R.id.lvComments) != null, 5000);
        ListView list = history.findViewById(R.id.lvComments);
        // The comments list is on the pager's third page. "Vaya birria de ruta." is a pre-existing
        // comment that was denied.
        runUntil(() -> commentRow(list, text) >= 0 && commentRow(list, "Vaya birria de ruta.") >= 0, 10000);

        int denied = commentRow(list, "Vaya birria de ruta.");
        View deniedRow = list.getAdapter().getView(denied, null, list);
        // On a denied row only the denied badge shows, and the approved badge is GONE.
        assertEquals(View.VISIBLE, deniedRow.findViewById(R.id.tv_comment_status_denied).getVisibility());
        assertEquals(View.GONE, deniedRow.findViewById(R.id.tv_comment_status_approved).getVisibility());
        // Tapping the denied row shows its reason, "Lenguaje ofensivo".
        list.performItemClick(deniedRow, denied, 0);
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.alert_dialog_denial_reason_msg, "Lenguaje ofensivo"), reason.getContentView().getText().toString());
        reason.dismiss();

        View row = list.getAdapter().getView(commentRow(list, text), null, list);
        // The new comment carries the approved badge, unlike the pending status shown for a new
        // event.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_comment_status_approved).getVisibility());
        row.findViewById(R.id.tv_comment_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the confirmed delete, the comment must disappear from the list, from the server
        // and from ana's stored comments.
        runUntil(() -> commentRow(list, text) < 0, 10000);
        assertEquals(history.getString(R.string.alert_dialog_comment_deleted_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(server("GET", "users/ana/route-comments", "ana", "ana123").toString().contains(text));
        Application app = (Application) history.getApplication();
        for (com.sylerio.caminossobrarbe.api.model.entities.RouteComment c : app.dataContext.getUserRouteComments("ana")) {
            assertFalse(text.equals(c.body));
        }
    }

    @Test
    public void j24HistoryLoadsTracksEventsAndCommentsPostedAfterLogin() throws Exception {
        // This first visit logs pere in. Closing it leaves the history free to be reopened later.
        UserHistoryActivity first = openHistory("pere", "pere123");
        first.finish();
        String name = "j24 later " + System.nanoTime();
        // The track, event and comment below are all created after the first history load has
        // finished.
        postTrack("pere", "pere123", name, 2000, 1500);
        long now = System.currentTimeMillis();
        server("POST", "events", "pere", "pere123", "{\"names\":{\"es\":\"" + name + "\"},\"typeId\":7,\"routeIds\":[1],\"startDate\":"
                + now + ",\"endDate\":" + (now + 86400000L) + ",\"geometry\":\"POINT (0.11 42.43)\"}");
        server("POST", "routes/1/comments", "pere", "pere123", "{\"body\":\"" + name + "\"}");
        // The second history is built straight from an intent without the login dialog. All three
        // lists must then show the items posted since the first visit.
        UserHistoryActivity history = Robolectric.buildActivity(UserHistoryActivity.class, new Intent(first, UserHistoryActivity.class)).setup().get();
        runUntil(() -> history.findViewById(R.id.lvTracks) != null && row(history.findViewById(R.id.lvTracks), name) >= 0
                && history.findViewById(R.id.lvEvents) != null && eventRow(history.findViewById(R.id.lvEvents), name) >= 0
                && history.findViewById(R.id.lvComments) != null && commentRow(history.findViewById(R.id.lvComments), name) >= 0, 15000);
    }

    @Test
    public void j24HistoryClosedWhileLoadingAsksForNothingMore() throws Exception {
        UserHistoryActivity first = openHistory("ana", "ana123");
        first.finish();
        // the server answers only after the screen has closed, as on a slow network
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        // The activity is taken through setup, pause, stop and destroy while its loads are still
        // waiting in the paused executor.
        Robolectric.buildActivity(UserHistoryActivity.class, new Intent(first, UserHistoryActivity.class)).setup().pause().stop().destroy();
        // Running the held tasks and then idling the main looper delivers their results to the
        // destroyed screen.
        network.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // No queued task may remain afterwards. A result reaching the closed screen must not start
        // further background work.
        assertFalse(network.hasQueuedTasks());
    }

    @Test
    public void j24UnfinishedTrackIsOfferedOnFirstViewAndDiscarded() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // dataContext may be null if no earlier step in this process has initialised the app.
        // initApp is needed before saving directly.
        if (app.dataContext == null) app.initApp();
        Track started = new Track();
        // The id is negative, so it can never equal a positive id.
        started.id = -(System.currentTimeMillis() % 1000000000L);
        started.user = "ana";
        started.name = "j24 unfinished " + System.nanoTime();
        started.routeId = 1L;
        started.distance = 1200f;
        started.time = 600L;
        // Saving the track with the STARTED status is what makes it count as unfinished for ana,
        // as the next assert confirms.
        started.trackStatus = Track.TRACK_STATUS.STARTED.ordinal();
        app.dataContext.objectSetTrack.save(started);
        assertFalse(app.dataContext.getUserUnfinishedTracks("ana").isEmpty());

        UserHistoryActivity history = openHistory("ana", "ana123");
        // Opening the history offers the unfinished track in a dialog, recognised here by its
        // title.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && history.getString(R.string.tracks_unfinished_dialog_title).equals(
                        ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()), 10000);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button discards the track. It must leave ana's unfinished tracks and never
        // show in the list.
        assertTrue(app.dataContext.getUserUnfinishedTracks("ana").isEmpty());
        ListView list = history.findViewById(R.id.lvTracks);
        runUntil(() -> row(list, "Ainsa - Boltaña") >= 0, 10000);
        assertTrue(row(list, started.name) < 0);
    }

    @Test
    public void j24UnfinishedTrackSavedNeedsANameAndAnActivity() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        if (app.dataContext == null) app.initApp();
        Track started = new Track();
        started.id = -(System.nanoTime() % 1000000000L);
        started.user = "ana";
        // The empty name means the save dialog cannot accept the track as it stands.
        started.name = "";
        started.routeId = 1L;
        started.distance = 900f;
        started.time = 400L;
        started.trackStatus = Track.TRACK_STATUS.STARTED.ordinal();
        app.dataContext.objectSetTrack.save(started);

        UserHistoryActivity history = openHistory("ana", "ana123");
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && history.getString(R.string.tracks_unfinished_dialog_title).equals(
                        ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()), 10000);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button on the offer opens a second dialog that asks for a name and an
        // activity before saving.
        MaterialDialog save = (MaterialDialog) ShadowDialog.getLatestDialog();
        View saveButton = save.getActionButton(DialogAction.POSITIVE);
        // The save button starts disabled because the name is empty.
        runUntil(() -> !saveButton.isEnabled(), 5000);
        String name = "j24 saved " + System.nanoTime();
        ((EditText) save.getCustomView().findViewById(R.id.dialog_save_new_track_name_input)).setText(name);
        // A name alone is not enough, so the button stays disabled until an activity is chosen.
        assertFalse("no activity chosen yet", saveButton.isEnabled());
        ListView types = save.getCustomView().findViewById(R.id.activity_selection_list_view);
        // Row 1 of the activity list is tapped. That single choice is why exactly one activity id
        // is stored.
        types.getAdapter().getView(1, null, types).performClick();
        assertTrue(saveButton.isEnabled());
        saveButton.performClick();

        // The track keeps its local id. It now holds the typed name, the FINALIZED status and one
        // activity, and it appears in the list.
        Track saved = app.dataContext.getTrackByTrackId(started.id);
        assertEquals(name, saved.name);
        assertEquals(Track.TRACK_STATUS.FINALIZED.ordinal(), saved.trackStatus);
        assertEquals(1, saved.getJSONActivityIds().length);
        assertTrue(app.dataContext.getUserUnfinishedTracks("ana").isEmpty());
        ListView list = history.findViewById(R.id.lvTracks);
        runUntil(() -> row(list, name) >= 0, 10000);
    }

    @Test
    public void j25TrackCardWithAnUnknownIdShowsAnErrorAndCloses() {
        launch();
        // 987654321 is used as a track id that no stored track has.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackCardActivity.class)
                .putExtra(com.sylerio.caminossobrarbe.activity.BaseDataActivity.elementIdParam, 987654321L);
        TrackCardActivity card = Robolectric.buildActivity(TrackCardActivity.class, intent).setup().get();
        // The card finishes during setup and shows the track error toast rather than opening
        // empty.
        assertTrue(card.isFinishing());
        assertEquals(card.getString(R.string.error_msg_track_map_activity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j29StartRouteMapCompassTurnsTheMapWithTheSensor() throws Exception {
        // Background location and notification permissions are granted as well, along with the
        // location permissions, before the tracking screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor is registered before launch, so the app's SensorManager can
        // find it when the compass is enabled.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        MainActivity main = launch();
        RouteCardActivity routeCard = Robolectric.buildActivity(RouteCardActivity.class,
                new Intent(main, RouteCardActivity.class).putExtra(BaseDataActivity.elementIdParam, 2L)).setup().get();
        routeCard.findViewById(R.id.activity_start_route).performClick();
        Intent startIntent = shadowOf(routeCard).getNextStartedActivity();
        // The bind intent carries the activity class and notification texts that TrackingService
        // is given here.
        Intent bind = new Intent(main, TrackingService.class).putExtra("activity_class", StartRouteActivity.class.getCanonicalName())
                .putExtra("notification_title", "t").putExtra("notification_message", "m");
        // Robolectric does not start services on bindService. This maps the service's component to
        // the binder of a service created here, so the start screen's bind receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, TrackingService.class),
                Robolectric.buildService(TrackingService.class, bind).create().get().onBind(bind));
        // StartRouteActivity is built from the intent the route card's start button recorded for
        // route 2.
        StartRouteActivity start = Robolectric.buildActivity(StartRouteActivity.class, startIntent).setup().get();
        MapViewActivity map = mapActivity(start);
        GoogleMap google = googleMap(map);
        View compass = map.findViewById(R.id.btn_orientation);
        // the map's extent is set (the screen is ready to track) and its locator runs
        runUntil(() -> map.findViewById(R.id.btn_location).hasOnClickListeners() && start.getString(R.string.button_pause)
                .contentEquals(((TextView) start.findViewById(R.id.activity_start_pause_route_btn_text)).getText()), 15000);
        // The compass starts off. A click turns it on, shown by the button being activated.
        assertFalse(compass.isActivated());
        compass.performClick();
        assertTrue(compass.isActivated());
        // a quarter turn of the device (rotation vector about the vertical axis) turns the map
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0f, 0f, (float) Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4)})
                .setTimestamp(android.os.SystemClock.elapsedRealtimeNanos()).build());
        // The quaternion (0, 0, sin π/4, cos π/4) is a rotation of 2 × π/4 = 90° about the
        // vertical axis. The map's bearing must then settle within 5° of 270°.
        runUntil(() -> Math.abs(google.getCameraPosition().bearing - 270f) < 5f, 5000);
        // off again: north up
        compass.performClick();
        // Turning the compass off sets the bearing back to exactly 0, with north up.
        assertEquals(0f, google.getCameraPosition().bearing, 0f);
    }

    // ------------------------------------------------------------------ helpers

    private static String text(android.app.Activity a, int id) {
        // The view must exist and be a TextView. Otherwise this throws rather than returning a
        // value.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * This returns the position of the first event with this name, or -1 if none matches. Every
     * adapter item is cast to Event.
     */
    private static int eventRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.sylerio.caminossobrarbe.api.model.entities.Event) list.getAdapter().getItem(i)).getEventName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This returns the position of the first comment with this exact body, or -1 if none matches.
     */
    private static int commentRow(ListView list, String body) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (body.equals(((com.sylerio.caminossobrarbe.api.model.entities.RouteComment) list.getAdapter().getItem(i)).body)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Items that are not Track objects are skipped, not cast. The result is the first matching
     * position, or -1.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Track && name.equals(((Track) item).name)) {
                return i;
            }
        }
        return -1;
    }

    /** From the launcher: a destination, the history entry, the login dialog; returns the history screen the app starts. */
    private static UserHistoryActivity openHistory(String user, String password) {
        // Each call launches a fresh MainActivity and opens a zone first, because the history
        // entry is on a toolbar that only becomes visible after that.
        MainActivity main = launch();
        main.findViewById(R.id.destination_zona_zero).performClick();
        runUntil(() -> main.findViewById(R.id.main_activity_buttons_tool_bar).getVisibility() == View.VISIBLE, 10000);
        // The history entry first asks for credentials in a login dialog.
        main.findViewById(R.id.menu_user_history).performClick();
        MaterialDialog login = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.getCustomView().findViewById(R.id.login_username)).setText(user);
        ((EditText) login.getCustomView().findViewById(R.id.login_password)).setText(password);
        // The remember control is tapped before the login is sent.
        login.getCustomView().findViewById(R.id.login_remember).performClick();
        login.getActionButton(DialogAction.POSITIVE).performClick();
        // peek leaves the intent in place while polling. Once it is the history intent,
        // getNextStartedActivity takes it.
        runUntil(() -> shadowOf(main).peekNextStartedActivity() != null
                && UserHistoryActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()), 20000);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The returned screen is already built. The wait below holds the return until no progress
        // dialog is showing, so callers see a loaded list.
        UserHistoryActivity history = Robolectric.buildActivity(UserHistoryActivity.class, intent).setup().get();
        // the history's own load runs behind a progress dialog: a user waits for it to close
        runUntil(() -> history.findViewById(R.id.lvTracks) != null && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                && d instanceof MaterialDialog && ((MaterialDialog) d).getProgressBar() != null), 15000);
        return history;
    }

    /** Opens the tracks list's type selector, taps the type and hands the selector's answer back. */
    private static void pickType(UserHistoryActivity history, String type) {
        // The selector is started for a result. Robolectric records it, so the test builds it from
        // the recorded intent.
        history.findViewById(R.id.activity_routes_type_button_selector).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(history).getNextStartedActivityForResult();
        TrackActivityTypeFilterSelectorActivity selector = Robolectric.buildActivity(TrackActivityTypeFilterSelectorActivity.class, asked.intent).setup().get();
        ListView rows = selector.findViewById(R.id.filter_list_view);
        // Without layout a ListView has no child views. populateItems creates them so rows can be
        // matched by label and clicked.
        shadowOf(rows).populateItems();
        // Every row whose label equals the type is clicked. A type matching no row leaves the
        // selection unchanged.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (type.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.filter_option_label)).getText())) {
                rows.getChildAt(i).performClick();
            }
        }
        // Back on the selector sets its result. That result and code are then delivered to the
        // history as if it had returned.
        selector.onBackPressed();
        shadowOf(history).receiveResult(asked.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    private static long postTrack(String user, String password, String name, double distance, long time) throws Exception {
        // Each posted track belongs to route 1, has activity ids 0 and 10 and a two-point line.
        // The returned value is the reply's id field.
        return server("POST", "tracks", user, password, "{\"name\":\"" + name + "\",\"route\":{\"id\":1},"
                + "\"distance\":" + distance + ",\"time\":" + time + ",\"activityIds\":[0,10],"
                + "\"geometry\":\"LINESTRING (0.1391 42.4181, 0.1251 42.4242)\"}").path("id").asLong();
    }
}
