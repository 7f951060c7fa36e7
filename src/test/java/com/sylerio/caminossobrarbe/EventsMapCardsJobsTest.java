/*
 * Drives the events map and the event-card, POI-card and role-menu screens end to end under
 * Robolectric, against the test server. launch and logIn start the app. openEventsMap reaches the
 * map through the main screen and waits for its layers to fill. The tests then click markers, tips
 * and buttons on the GoogleMap object, whose getAdded and clickMarker let them inspect and click
 * what the map drew. Each next activity is built from the intent the previous one started. The
 * fields eventsScreen and eventsController hold the ViewEventsActivity that openEventsMap created,
 * so any test reading them must call openEventsMap first.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.sylerio.caminossobrarbe.activity.EventCardActivity;
import com.sylerio.caminossobrarbe.activity.EventsMapActivity;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.activity.ManageEventsSelectorActivity;
import com.sylerio.caminossobrarbe.activity.POICardActivity;
import com.sylerio.caminossobrarbe.activity.PendingEventsActivity;
import com.sylerio.caminossobrarbe.activity.SearchRouteResultsActivity;
import com.sylerio.caminossobrarbe.activity.ViewEventsActivity;
import com.sylerio.caminossobrarbe.mapviewer.EventFeature;
import com.sylerio.gsl_map_lib.layer.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** J17 events map, J18 event card, J19 POI card, J22 role menu. */
public class EventsMapCardsJobsTest extends AppTestBase {

    /**
     * Set by openEventsMap; the controller is kept so a test can pause and stop the screen and
     * later restart it, as when it goes to the background and returns.
     */
    private ViewEventsActivity eventsScreen;
    private ActivityController<ViewEventsActivity> eventsController;

    @Test
    public void eventsMapShowsApprovedEventsAndItsTipOpensTheEventCardWithAffectedRoutes() throws Exception {
        // openEventsMap returns only once both the fallen-tree and plots layers have features, so
        // the exact counts below are checked on a loaded map.
        EventsMapActivity map = openEventsMap(launch());
        // the approved, live fallen tree (route 2) and the plot of the hunting drive; the expired snow
        // event and the pending mud event stay off the map
        assertEquals(1, features(map, "fallen_tree_events_layer"));
        assertEquals(1, features(map, "plots_layer"));
        // the plot of a hunt still to come shows its condition style and reports it active
        assertTrue(((EventFeature) ((Vector) map.getMap().getLayerByName("plots_layer")).getFeature(0)).isSecondaryActive());
        // Summing the two layers checks both are empty at once; features also gives 0 for a layer
        // that was never created.
        assertEquals(0, features(map, "snow_events_layer") + features(map, "mud_events_layer"));

        GoogleMap google = googleMap(map);
        // the plot's ring, closed in the server's data, keeps its five vertices
        assertEquals(5, google.getAdded(Polygon.class).get(0).getPoints().size());
        // Clicking the fallen tree's marker opens its info window; tapTip is given the card class
        // expected and yields the intent the tip started.
        google.clickMarker(visibleMarkerAt(google, 42.338, 0.205));
        Intent cardIntent = tapTip(google, EventCardActivity.class);
        // -1 is the default for a missing extra, so an absent id would fail here rather than pass
        // as 0.
        assertEquals(1L, cardIntent.getLongExtra("element_id_param", -1));
        // setup takes the card through create, start and resume with that intent, so it loads
        // event 1 from local data.
        EventCardActivity card = Robolectric.buildActivity(EventCardActivity.class, cardIntent).setup().get();
        assertEquals("Fallen tree", text(card, R.id.event_card_event_title));
        assertEquals("Pine across the track.", text(card, R.id.event_card_description_value));
        assertEquals(View.VISIBLE, card.findViewById(R.id.event_card_start_date_container).getVisibility());
        // The no-routes label is hidden, since event 1 names route 2.
        assertEquals(View.GONE, card.findViewById(R.id.event_card_affected_route_list_no_list_value).getVisibility());
        // the gallery gets both images of the event, each a document address the server serves
        card.findViewById(R.id.event_card_gallery_img).performClick();
        List<String> images = shadowOf(card).getNextStartedActivity().getStringArrayListExtra("images_list_extra");
        assertEquals(2, images.size());
        for (String image : images) {
            // Each image address is fetched over HTTP and must answer 200, so the card builds
            // working document URLs, not merely two strings.
            assertEquals(200, ((HttpURLConnection) new URL(image).openConnection()).getResponseCode());
        }

        card.findViewById(R.id.event_card_affected_route_list_link_value).performClick();
        Intent routes = shadowOf(card).getNextStartedActivity();
        assertEquals(SearchRouteResultsActivity.class.getName(), routes.getComponent().getClassName());
        // The route results screen receives ids as strings; event 1 affects only route 2.
        assertArrayEquals(new String[] {"2"}, routes.getStringArrayExtra("route_id_list"));
        Application app = (Application) card.getApplication();
        // Reads the stored row directly, confirming that the event shown on the map is the
        // approved one.
        assertEquals("APPROVED", app.dataContext.getEventByEventId(1L).eventStatus);
    }

    /** A live line event gets its status style on load and stays one line on the map. */
    @Test
    public void aLiveLineEventIsDrawnOnce() throws Exception {
        // Instant's toString gives ISO-8601 text, so the window sent runs from an hour ago to a
        // day ahead and the event is live when the map loads.
        java.time.Instant now = java.time.Instant.now();
        // The line geometry is written longitude first, so its first point is latitude 42.33,
        // longitude 0.19, which the polyline filter below matches.
        server("POST", "events", "gestor", "gestor123", "{\"typeId\":11,\"names\":{\"es\":\"Line\"},\"routeIds\":[2],"
                + "\"startDate\":\"" + now.minusSeconds(3600) + "\",\"endDate\":\"" + now.plusSeconds(86400) + "\","
                + "\"geometry\":\"LINESTRING (0.19 42.33, 0.20 42.335)\"}");
        EventsMapActivity map = openEventsMap(launch());
        // The new event arrives with its own sync, hence a wait beyond the one inside
        // openEventsMap.
        runUntil(() -> features(map, "environmental_events_layer") == 1, 10000);
        // Counts polylines that start at the event's first point; a styling pass that drew a
        // second line instead of updating the first would give 2.
        assertEquals(1, googleMap(map).getAdded(Polyline.class).stream()
                .filter(line -> line.getPoints().get(0).latitude == 42.33 && line.getPoints().get(0).longitude == 0.19).count());
    }

    @Test
    public void plotTipOpensTheHuntingListInBoldWithItsConditions() throws Exception {
        EventsMapActivity map = openEventsMap(launch());
        GoogleMap google = googleMap(map);
        // A click on the map itself, not on a marker, at a point inside the plot brings up the
        // plot's tip.
        google.clickMap(new LatLng(42.43, 0.10));
        Intent cardIntent = tapTip(google, EventCardActivity.class);
        // The plot's tip sends a list id as a string extra instead of the long element_id_param,
        // and the card then runs in its list mode.
        assertEquals("4", cardIntent.getStringExtra("element_list_id_param"));

        EventCardActivity card = Robolectric.buildActivity(EventCardActivity.class, cardIntent).setup().get();
        TextView title = card.findViewById(R.id.event_card_event_title);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // The caption is the planned-hunts string formatted with a count of 1, for the one hunt on
        // this plot.
        assertEquals(String.format(card.getString(R.string.card_title_hunting_events_planned_label), 1),
                text(card, R.id.event_card_hunting_caption));
        assertEquals("Use the southern detour.", text(card, R.id.event_card_hunting_conditions_value));
        // the list mode switches on none of the single event's rows
        for (int id : new int[] {R.id.event_card_type_container, R.id.event_card_description_container, R.id.event_card_img_container,
                R.id.event_card_affected_route_list_link_container}) {
            assertEquals(View.GONE, card.findViewById(id).getVisibility());
        }
    }

    @Test
    public void cardsOfUnknownEventsOrPoisCloseWithAnError() throws Exception {
        // launch is needed so the application and its data exist before the cards look up their
        // ids.
        launch();
        Intent event = new Intent(RuntimeEnvironment.getApplication(), EventCardActivity.class);
        // An id absent from local data; each card must finish itself and show its error toast.
        event.putExtra("element_id_param", 987654L);
        EventCardActivity card = Robolectric.buildActivity(EventCardActivity.class, event).setup().get();
        assertTrue(card.isFinishing());
        assertEquals(card.getString(R.string.error_msg_event_card_activity), ShadowToast.getTextOfLatestToast());

        Intent poi = new Intent(RuntimeEnvironment.getApplication(), POICardActivity.class);
        poi.putExtra("element_id_param", 987654L);
        POICardActivity poiCard = Robolectric.buildActivity(POICardActivity.class, poi).setup().get();
        assertTrue(poiCard.isFinishing());
        // getTextOfLatestToast reads only the newest toast, so this checks the POI card's own
        // message, not the one left by the event card above.
        assertEquals(poiCard.getString(R.string.error_msg_poi_card_activity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void poiLayerSwitchedOnItsTipOpensThePoiCard() throws Exception {
        EventsMapActivity map = openEventsMap(launch());
        GoogleMap google = googleMap(map);
        // both layers' markers are on the map, hidden, before the layer selector switches them on
        Marker castle = markerAt(google, 42.446, 0.07, false);
        Marker partnerPoi = markerAt(google, 42.411, 0.396, false);

        map.findViewById(R.id.btn_overlay_layers).performClick();
        MaterialDialog layers = (MaterialDialog) ShadowDialog.getLatestDialog();
        LinearLayout rows = layers.getCustomView().findViewById(R.id.dialog_layer_selector_container);
        // Each row's name view carries its layer name as a tag; only the two POI layers are
        // ticked, and other rows keep their state.
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object layer = rows.getChildAt(i).findViewById(R.id.layer_selector_row_name).getTag();
            if ("pois_layer".equals(layer) || "partner_pois_layer".equals(layer)) {
                ((CheckBox) rows.getChildAt(i).findViewById(R.id.layer_selector_row_visibility)).setChecked(true);
            }
        }
        // The choices take effect only through the dialog's positive button, after which both
        // markers must be visible.
        layers.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(castle.isVisible() && partnerPoi.isVisible());

        google.clickMarker(castle);
        Intent cardIntent = tapTip(google, POICardActivity.class);
        assertEquals(2L, cardIntent.getLongExtra("element_id_param", -1));
        POICardActivity card = Robolectric.buildActivity(POICardActivity.class, cardIntent).setup().get();
        assertEquals("Boltaña castle", text(card, R.id.poi_card_poi_title));
        assertEquals("Medieval ruins.", text(card, R.id.poi_card_description_value));
        assertNotEquals("", text(card, R.id.poi_card_category_value));

        // a partner POI: its own card, with its link and no image box
        google.clickMarker(partnerPoi);
        Intent partnerIntent = tapTip(google, POICardActivity.class);
        POICardActivity partner = Robolectric.buildActivity(POICardActivity.class, partnerIntent).setup().get();
        assertEquals("Campo hostel", text(partner, R.id.poi_card_poi_title));
        assertEquals("Bike storage.", text(partner, R.id.poi_card_description_value));
        // The link field's text is a Spanned; its first URLSpan holds the partner's address, and
        // the range 0 to 100 covers the whole short text.
        assertEquals("https://example.org/", ((Spanned) ((TextView) partner.findViewById(R.id.poi_card_link_value)).getText())
                .getSpans(0, 100, URLSpan.class)[0].getURL());
        assertEquals(View.GONE, partner.findViewById(R.id.poi_card_img_container).getVisibility());
    }

    @Test
    public void managerFabOpensTheRoleMenuWithEveryOption() throws Exception {
        // The manager login is what makes the FAB visible; openEventsMap must run before
        // eventsScreen is read.
        MainActivity main = launch();
        logIn(main, "gestor", "gestor123");
        EventsMapActivity map = openEventsMap(main);
        View fab = eventsScreen.findViewById(R.id.fab_create_event);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Intent menuIntent = shadowOf(eventsScreen).getNextStartedActivity();
        ManageEventsSelectorActivity menu = Robolectric.buildActivity(ManageEventsSelectorActivity.class, menuIntent).setup().get();
        ListView options = menu.findViewById(R.id.lv_manage_events_options);
        // Three options for the manager, against two and zero for the roles in the two tests
        // further down.
        assertEquals(3, options.getAdapter().getCount());

        // Position 2, the last option, starts the pending-events list.
        shadowOf(options).performItemClick(2);
        Intent pending = shadowOf(menu).getNextStartedActivity();
        assertEquals(PendingEventsActivity.class.getName(), pending.getComponent().getClassName());
        Application app = (Application) menu.getApplication();
        // The stored user record must agree that this login has the manager role.
        assertTrue(app.dataContext.getUserByLogin("gestor").isManager());
    }

    @Test
    public void approvingFromTheRoleMenuReloadsTheEventsMapOnReturn() throws Exception {
        // nanoTime makes the name unique, so the row found in the pending list belongs to this run
        // even if earlier runs left similar events on the server.
        String name = "J17 reload " + System.nanoTime();
        // Posted by a non-manager account, so it waits in the pending list and is not on the map
        // yet; path("id") reads the new id from the server's JSON reply.
        long id = server("POST", "events", "pere", "pere123", "{\"names\":{\"es\":\"" + name + "\"},\"typeId\":2,\"routeIds\":[2],"
                + "\"plotIds\":[],\"closesRoute\":false,\"geometry\":\"POINT (0.21 42.33)\",\"zone\":{\"code\":7}}").path("id").asLong();
        MainActivity main = launch();
        logIn(main, "gestor", "gestor123");
        EventsMapActivity map = openEventsMap(main);
        // The count before approval; the final wait expects exactly one more feature.
        int before = features(map, "fallen_tree_events_layer");

        // the map's button, the role menu's pending list, the event's card: approve
        eventsScreen.findViewById(R.id.fab_create_event).performClick();
        Intent menuIntent = shadowOf(eventsScreen).getNextStartedActivity();
        // Pausing and stopping the map screen matches it going to the background, so the restart
        // below runs its return path.
        eventsController.pause().stop();
        ManageEventsSelectorActivity menu = Robolectric.buildActivity(ManageEventsSelectorActivity.class, menuIntent).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.lv_manage_events_options)).performItemClick(2);
        Intent pendingIntent = shadowOf(menu).getNextStartedActivity();
        PendingEventsActivity pending = Robolectric.buildActivity(PendingEventsActivity.class, pendingIntent).setup().get();
        ListView list = pending.findViewById(R.id.lv_pending_events);
        // populateItems lays out the list's rows so getChildAt can reach them.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_event_name)).getText())) {
                // Clicking the row with this run's name opens that event's card.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        EventCardActivity card = Robolectric.buildActivity(EventCardActivity.class, shadowOf(pending).getNextStartedActivity()).setup().get();
        card.findViewById(R.id.approve_event_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(card::isFinishing, 20000);

        // back through the pending list and the menu to the map, which shows the approved event
        shadowOf(pending).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        pending.onBackPressed();
        shadowOf(menu).receiveResult(pendingIntent, shadowOf(pending).getResultCode(), shadowOf(pending).getResultIntent());
        menu.onBackPressed();
        shadowOf(eventsScreen).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        // Restarting the map screen after the result lets it reload; the wait expects the approved
        // event as one new fallen-tree feature.
        eventsController.restart().start().resume();
        runUntil(() -> features(map, "fallen_tree_events_layer") == before + 1, 15000);
        // The server's copy must also show APPROVED, so the change was not only local.
        assertTrue(server("GET", "events/" + id, "gestor", "gestor123").toString().contains("\"status\":\"APPROVED\""));
    }

    @Test
    public void roleMenuListsOnlyWhatTheRolesAllow() throws Exception {
        MainActivity main = launch();
        logIn(main, "destino", "destino123");
        // The menu is built directly from an intent rather than through the map's FAB.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageEventsSelectorActivity.class);
        ManageEventsSelectorActivity menu = Robolectric.buildActivity(ManageEventsSelectorActivity.class, intent).setup().get();
        ListView options = menu.findViewById(R.id.lv_manage_events_options);
        // a destination manager creates and moderates events but publishes no hunting notice
        assertEquals(2, options.getAdapter().getCount());
        // The first row is the create-event option; getView with a null convertView builds that
        // row fresh.
        assertEquals(menu.getString(R.string.dialog_manage_events_option_event), text(options.getAdapter().getView(0, null, options).findViewById(R.id.tv_item_name)));
    }

    @Test
    public void plainUserHasNoFabAndAnEmptyRoleMenu() throws Exception {
        MainActivity main = launch();
        logIn(main, "ana", "ana123");
        openEventsMap(main);
        // Checks not VISIBLE rather than GONE, so either INVISIBLE or GONE passes.
        assertNotEquals(View.VISIBLE, eventsScreen.findViewById(R.id.fab_create_event).getVisibility());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageEventsSelectorActivity.class);
        ManageEventsSelectorActivity menu = Robolectric.buildActivity(ManageEventsSelectorActivity.class, intent).setup().get();
        ListView options = menu.findViewById(R.id.lv_manage_events_options);
        assertEquals(0, options.getAdapter().getCount());
        // With an empty adapter, the menu shows its empty view instead.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.empty).getVisibility());
    }

    /** Destination Zona Zero, then its events map; waits until the map holds its events and plots. */
    private EventsMapActivity openEventsMap(MainActivity main) throws Exception {
        // Picks the destination and then the general map entry; the intent that entry starts is
        // replayed into a ViewEventsActivity.
        main.findViewById(R.id.destination_zona_zero).performClick();
        main.findViewById(R.id.menu_general_map).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        eventsController = Robolectric.buildActivity(ViewEventsActivity.class, intent).setup();
        eventsScreen = eventsController.get();
        // mapActivity gives the map screen held inside ViewEventsActivity, cast here to
        // EventsMapActivity.
        EventsMapActivity map = (EventsMapActivity) mapActivity(eventsScreen);
        // Both layers must have features before returning, with a 15000 ms limit.
        runUntil(() -> features(map, "fallen_tree_events_layer") > 0 && features(map, "plots_layer") > 0, 15000);
        return map;
    }

    private static int features(EventsMapActivity map, String layer) {
        Vector vector = (Vector) map.getMap().getLayerByName(layer);
        // The layer lookup is null-checked, so an unknown or not-yet-added layer counts as 0
        // features instead of throwing.
        return vector == null ? 0 : vector.getNumFeatures();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        // Gives null for any view that is not a TextView, including a null view from a missing id,
        // so a text assertion fails cleanly instead of throwing.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
