/*
 * Robolectric tests that walk the route search flow screen by screen: pick a destination on the
 * main screen, open the search from its menu, set filters or a name, and run the search to reach
 * the results screen. Each later screen is rebuilt from the intent the earlier one started,
 * through next(), so every step runs the real activity code. Results load asynchronously, so
 * showResults polls until the list adapter has rows before anything reads it. The route card is
 * reached from a list row, a map marker's tip or a direct intent carrying a route id. On it the
 * tests check the tracking warning, the route figures and the GPX download through the document
 * picker.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.EventCardActivity;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardActivity;
import com.sylerio.caminossobrarbe.activity.SearchFilterSelectorActivity;
import com.sylerio.caminossobrarbe.activity.SearchRouteActivity;
import com.sylerio.caminossobrarbe.activity.SearchRouteResultsActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Route;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** J6-J9: search routes, the results map, the route card and the GPX download. */
public class SearchAndRouteCardJobsTest extends AppTestBase {

    /**
     * Chooses a zone in the filter selector, narrows by name, and checks that the one matching
     * route appears in the list, in the toast and as a marker whose tip opens that route's card.
     */
    @Test
    public void searchByZoneAndNameListsTheMatchingRouteOnListAndMap() throws Exception {
        SearchRouteActivity search = openSearch();
        search.findViewById(R.id.activity_routes_zone_button_selector).performClick();
        SearchFilterSelectorActivity selector = next(search, SearchFilterSelectorActivity.class);
        ListView options = selector.findViewById(R.id.filter_list_view);
        // The list creates no child rows until it is populated, and clickRow only searches the
        // rows that exist as children.
        shadowOf(options).populateItems();
        clickRow(options, "Sierra de Arbe");
        selector.onBackPressed();
        // The selector and the search are built as separate activities, so the selector's result
        // code and intent are handed to the search by hand, paired with the request intent the
        // search started.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent,
                shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // The zone label shows how many options were chosen, which is one here.
        assertEquals(search.getString(R.string.activity_routes_selected_option, 1),
                ((TextView) search.findViewById(R.id.activity_routes_zone_value)).getText().toString());
        ((EditText) search.findViewById(R.id.activity_routes_name_value)).setText("arbe");
        // The name "arbe" together with the chosen zone is meant to leave a single route.
        search.findViewById(R.id.activity_routes_search_button).performClick();

        SearchRouteResultsActivity results = next(search, SearchRouteResultsActivity.class);
        ListView list = showResults(results);
        assertEquals(1, list.getAdapter().getCount());
        Route route = (Route) list.getAdapter().getItem(0);
        assertEquals("ZZ-07", route.code);
        // Comparing with the stored route whose id is "2" checks that the listed item carries the
        // full geometry. The same id 2 is what the card intent must carry below.
        assertEquals(app(results).dataContext.getRouteByRouteId("2").geometry, route.geometry);
        // The count goes into the toast string as text, so "1" is a String and not an int.
        assertEquals(search.getString(R.string.search_route_results_found, "1"), ShadowToast.getTextOfLatestToast());

        // J7: a tap on the route's start marker on the results map opens its tip, and the tip the route card
        GoogleMap google = googleMap(mapActivity(results));
        // The marker is looked up by the coordinates of the route's start, latitude 42.33 and
        // longitude 0.19.
        assertTrue(google.clickMarker(visibleMarkerAt(google, 42.33, 0.19)));
        Intent card = tapTip(google, RouteCardActivity.class);
        // The default of -1 makes a missing extra fail the assertion instead of matching by
        // chance.
        assertEquals(2L, card.getLongExtra(BaseDataActivity.elementIdParam, -1));
    }

    /** J7 from J18: the event card's affected-routes link lists exactly the event's routes. */
    @Test
    public void anEventsAffectedRoutesLinkListsExactlyThoseRoutes() throws Exception {
        // The event is active from an hour before now until a day after, so it counts as current
        // whatever the test's timing. The nanoTime in its name keeps it apart from events left by
        // earlier runs.
        java.time.Instant now = java.time.Instant.now();
        long id = server("POST", "events", "gestor", "gestor123", "{\"typeId\":11,\"names\":{\"es\":\"J7 "
                + System.nanoTime() + "\"},\"routeIds\":[1,2],\"startDate\":\"" + now.minusSeconds(3600) + "\",\"endDate\":\""
                + now.plusSeconds(86400) + "\",\"geometry\":\"POINT (0.2000 42.3353)\"}").path("id").asLong();
        // Launching after the POST lets the app's start sync pick up the new event before its card
        // is built from the id.
        launch();
        // The affected-routes flag is set on the intent so that the card offers the link the test
        // clicks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventCardActivity.class)
                .putExtra(BaseDataActivity.elementIdParam, id).putExtra(BaseDataActivity.showAffectedRoutesParam, true);
        EventCardActivity event = Robolectric.buildActivity(EventCardActivity.class, intent).setup().get();
        event.findViewById(R.id.event_card_affected_route_list_link_value).performClick();
        ListView list = showResults(next(event, SearchRouteResultsActivity.class));
        assertEquals(2, list.getAdapter().getCount());
        // The two listed codes come in this order, and there are exactly as many as the event's
        // two route ids.
        assertEquals("ZZ-01", ((Route) list.getAdapter().getItem(0)).code);
        assertEquals("ZZ-07", ((Route) list.getAdapter().getItem(1)).code);
    }

    /** J6: with no filter touched each destination lists its routes; the variants and signalled switches change them. */
    @Test
    public void aDefaultSearchListsEachDestinationsRoutesAndTheSwitchesChangeThem() {
        MainActivity main = launch();
        // Destination buttons and expected result codes are paired by index. The codes are
        // space-joined in list order, the form that found() returns.
        int[] destinations = {R.id.destination_somontano, R.id.destination_puro_pirineo, R.id.destination_pyrenees,
                R.id.destination_los_valles, R.id.destination_zona_zero};
        String[] expected = {"SOM-01", "BPP-01", "P2V-01", "LVB-01", "ZZ-01 ZZ-07"};
        SearchRouteActivity search = null;
        for (int i = 0; i < destinations.length; i++) {
            main.findViewById(destinations[i]).performClick();
            main.findViewById(R.id.menu_search_route).performClick();
            // next() only peeks at the started intent, so the queue is cleared after each step.
            // Without that, the next loop pass would see this pass's intent again.
            search = next(main, SearchRouteActivity.class);
            shadowOf(main).clearNextStartedActivities();
            assertEquals(expected[i], found(search));
        }
        // The search variable still holds the last destination's screen, Zona Zero. Turning on
        // variants adds ZZ-08 to its two routes.
        search.findViewById(R.id.activity_routes_variants_value).performClick();
        assertEquals("ZZ-01 ZZ-07 ZZ-08", found(search));
        // The signalled switch then drops ZZ-01, leaving ZZ-07 and ZZ-08.
        search.findViewById(R.id.activity_routes_signaled_value).performClick();
        assertEquals("ZZ-07 ZZ-08", found(search));
    }

    /** J6: only-nearest with a fix by the Pineta route's start lists that route and none of the far ones. */
    @Test
    public void onlyNearestListsTheRoutesNearTheFix() {
        launch();
        // The filters go in as a map extra and the fix as string extras, built directly without
        // the search screen. Variants are off, so only the nearest main route can match.
        java.util.HashMap<String, String> filters = new java.util.HashMap<>();
        filters.put("only_nearest_filter", "true");
        filters.put("variants_filter", "false");
        // The fix at 42.6250, 0.2300 lies by the start of the route coded P2V-01.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchRouteResultsActivity.class)
                .putExtra("param_filters", filters).putExtra("param_location_lat", "42.6250").putExtra("param_location_lon", "0.2300");
        ListView list = showResults(Robolectric.buildActivity(SearchRouteResultsActivity.class, intent).setup().get());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("P2V-01", ((Route) list.getAdapter().getItem(0)).code);
    }

    /**
     * A name matching nothing shows the empty-results text and a zero-count toast, and the refresh
     * menu item produces that toast again.
     */
    @Test
    public void aNameNothingMatchesShowsTheNoResultsTextAndRefreshSearchesAgain() {
        SearchRouteActivity search = openSearch();
        ((EditText) search.findViewById(R.id.activity_routes_name_value)).setText("zzz-no-such-route");
        search.findViewById(R.id.activity_routes_search_button).performClick();
        SearchRouteResultsActivity results = next(search, SearchRouteResultsActivity.class);
        // showResults cannot be used here, because it waits for rows that never arrive. The test
        // waits for the no-results text instead.
        View noResults = results.findViewById(R.id.no_results_text);
        runUntil(() -> noResults.getVisibility() == View.VISIBLE, 20000);
        assertEquals(search.getString(R.string.search_route_results_found, "0"), ShadowToast.getTextOfLatestToast());

        // the refresh menu item syncs with the server and runs the search again
        ShadowToast.reset();
        assertTrue(shadowOf(results).clickMenuItem(R.id.menu_refresh));
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals(search.getString(R.string.search_route_results_found, "0"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens ZZ-07's card from the results list, dismisses the tracking warning for good, checks
     * the shown figures and downloads the GPX.
     */
    @Test
    public void routeCardShowsTheRouteWarnsOnceAndDownloadsItsGpx() throws Exception {
        SearchRouteActivity search = openSearch();
        ((EditText) search.findViewById(R.id.activity_routes_name_value)).setText("ZZ-07");
        search.findViewById(R.id.activity_routes_search_button).performClick();
        SearchRouteResultsActivity results = next(search, SearchRouteResultsActivity.class);
        ListView list = showResults(results);
        // Clicking needs a real row view, so the adapter builds row 0 for the list before the
        // click is sent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RouteCardActivity card = next(results, RouteCardActivity.class);

        // The warning dialog is only reachable through the card's private field.
        MaterialDialog warning = ReflectionHelpers.getField(card, "trackingWarningDialog");
        assertTrue(warning.isShowing());
        ((CheckBox) warning.getCustomView().findViewById(R.id.do_not_show_again)).setChecked(true);
        // Confirming with "do not show again" ticked is what clears the app's warning flag checked
        // next.
        warning.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(app(card).getShowTrackingWarning());

        Route route = app(card).dataContext.getRouteByRouteId("2");
        // Distance and ascent are read from the stored route with id "2" and formatted with their
        // units. The duration is checked against a fixed string.
        assertEquals(route.distance + " km", text(card, R.id.route_card_distance_value));
        assertEquals("1:35 h", text(card, R.id.route_card_duration_value));
        assertEquals(route.accumulatedAscent + " m", text(card, R.id.route_card_ascent_value));
        assertEquals("Sierra de Arbe", text(card, R.id.route_card_zone_value));
        assertEquals(card.getString(R.string.bool_value_yes), text(card, R.id.route_card_circular_value));

        // J9: the document picker's answer gets the GPX from the server's docs
        assertTrue(downloadThroughPicker(card, R.id.route_card_download_icon, "ruta_ZZ-07.gpx").contains("<gpx"));
    }

    /**
     * First the picker answers with no destination, then it answers with a destination but the
     * route points at a file the server lacks. Each case shows its own error toast.
     */
    @Test
    public void gpxDownloadWithoutDestinationOrFileShowsTheError() throws Exception {
        RouteCardActivity card = openCard(1L);
        card.findViewById(R.id.route_card_download_icon).performClick();
        Intent picker = shadowOf(card).getNextStartedActivityForResult().intent;
        // An OK result whose intent has no data is the no-destination case.
        shadowOf(card).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(card.getString(R.string.error_msg_route_card_fragment_download_file_set_destination),
                ShadowToast.getTextOfLatestToast());

        Route route = app(card).dataContext.getRouteByRouteId("1");
        route.trackUrl = "no-such-file.gpx";
        Uri uri = Uri.parse("content://downloads/missing.gpx");
        // The route is changed in memory and put into the card's private field, so the next
        // download asks the server for a file that does not exist.
        ReflectionHelpers.setField(card, "route", route);
        shadowOf(card).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The download fails asynchronously, so the test polls for the error toast instead of
        // asserting at once.
        runUntil(() -> card.getString(R.string.error_msg_route_card_fragment_download_file)
                .equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /**
     * An id with no stored route makes the card show an error toast and finish during setup.
     */
    @Test
    public void anUnknownRouteIdShowsTheErrorAndClosesTheCard() {
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteCardActivity.class)
                .putExtra(BaseDataActivity.elementIdParam, 987654L);
        RouteCardActivity card = Robolectric.buildActivity(RouteCardActivity.class, intent).setup().get();
        assertTrue(card.isFinishing());
        assertEquals(card.getString(R.string.error_msg_route_card_activity), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------------

    private static SearchRouteActivity openSearch() {
        // Every search test starts from the Zona Zero destination, so its routes are the ones the
        // tests expect.
        MainActivity main = launch();
        main.findViewById(R.id.destination_zona_zero).performClick();
        main.findViewById(R.id.menu_search_route).performClick();
        return next(main, SearchRouteActivity.class);
    }

    private static RouteCardActivity openCard(long id) {
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteCardActivity.class)
                .putExtra(BaseDataActivity.elementIdParam, id);
        return Robolectric.buildActivity(RouteCardActivity.class, intent).setup().get();
    }

    /**
     * Polls for up to 20 seconds until the list has an adapter with at least one row. A search
     * with no results times out here.
     */
    private static ListView showResults(SearchRouteResultsActivity results) {
        ListView list = results.findViewById(android.R.id.list);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);
        return list;
    }

    /** Runs the search and gives the codes listed, in order. */
    private static String found(SearchRouteActivity search) {
        // Runs a new search and rebuilds its results screen. The start queue is cleared so the
        // next call to found() sees its own intent.
        search.findViewById(R.id.activity_routes_search_button).performClick();
        ListView list = showResults(next(search, SearchRouteResultsActivity.class));
        shadowOf(search).clearNextStartedActivities();
        // Joins the codes with single spaces and no leading space, so two rows give "ZZ-01 ZZ-07".
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.append(i == 0 ? "" : " ").append(((Route) list.getAdapter().getItem(i)).code);
        }
        return codes.toString();
    }

    /**
     * Peeks at, without removing, the last intent the given activity started. It asserts that the
     * intent targets the expected class, then builds and sets up that activity.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Application app(Activity activity) {
        return (Application) activity.getApplication();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only rows already laid out as children are searched. A label that is missing or off screen
     * ends in an AssertionError.
     */
    private static void clickRow(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.filter_option_label)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
