/*
 * Exercises the app's DataContext directly against the database that the Application object holds.
 * One test reads back what a launch synced from the server. The other two feed hand-built
 * GetEvents and GetRoutes responses into setEvents and setRoutes, then query the stored rows. All
 * tests share that single DataContext and the helpers event, ids and sorted. fetch turns the
 * Service's callback API into a blocking call by polling a flag with runUntil. Query results are
 * compared as sorted id lists, so no assertion depends on the order in which rows come back.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylerio.caminossobrarbe.api.model.context.DataContext;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetRoutes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/** The app's DataContext on its SQLite database: what the first sync saves, and the rules its queries rest on. */
public class DataContextTest extends AppTestBase {

    /**
     * Reads the dataContext field of the running Application on each call, so every test queries
     * the same instance the app itself writes through.
     */
    private static DataContext dataContext() {
        return ((Application) RuntimeEnvironment.getApplication()).dataContext;
    }

    /**
     * Projects events to their ids in list order; paired with sorted, this lets assertions compare
     * result sets without depending on query order.
     */
    private static List<Long> ids(List<Event> events) {
        List<Long> ids = new ArrayList<>();
        for (Event event : events) {
            ids.add(event.id);
        }
        return ids;
    }

    /**
     * Builds a fallen-tree event whose affection window runs from one hour before now (3600000 ms)
     * to one day after (86400000 ms), so it counts as live while the test runs. routeIds is
     * varargs, so event(901, status, 5L) stores the single route id 5.
     */
    private static Event event(long id, String status, Long... routeIds) {
        Event event = new Event();
        event.id = id;
        event.setEventStatus(status);
        event.setJSONRouteIds(routeIds);
        event.typeId = Event.EventTypeEnum.FALLEN_TREE.ordinal();
        event.affectionStartDate = new Date(System.currentTimeMillis() - 3600000L);
        event.affectionEndDate = new Date(System.currentTimeMillis() + 86400000L);
        return event;
    }

    /** Asks the app's Service for something and waits for the answer. */
    private static Object fetch(Consumer<Service.RequestHandler> call) {
        // One-element arrays serve as mutable cells the anonymous handler can write, since
        // captured locals must be effectively final.
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        call.accept(new Service.RequestHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object params) {
                // The response object is kept as it is; callers cast it to the operation's own
                // Response type.
                result[0] = params;
                done[0] = true;
            }

            @Override
            public void onError(Object params, int responseStatus, String errorMessage, Throwable e) {
                // An error also ends the wait but leaves result[0] null, so the caller's cast
                // yields null and its first field access fails.
                done[0] = true;
            }
        });
        // Blocks until either callback has set done, with a 20000 ms limit.
        runUntil(() -> done[0], 20000);
        return result[0];
    }

    /** The launcher's first sync stores the served routes and events; the code's own queries read them back. */
    @Test
    public void firstSyncStoresRoutesAndEventsThatTheQueriesReadBack() throws Exception {
        launch();
        DataContext dc = dataContext();
        Service service = ((Application) RuntimeEnvironment.getApplication()).service;
        // Both fetch calls pass -1 and a fresh Request and return what the server serves now,
        // which the loops below compare row by row against the stored copies.
        GetRoutes.Response routes = (GetRoutes.Response) fetch(h -> service.getRoutes(null, h, -1, new GetRoutes.Request()));
        GetEvents.Response events = (GetEvents.Response) fetch(h -> service.getEvents(null, h, -1, new GetEvents.Request()));

        for (Route served : routes.routes) {
            assertEquals(served.getCode(), dc.getRouteByRouteId(served.id).getCode());
        }
        // A fixed check on one known route, so the test still fails if the served list were empty
        // and the loop above had checked nothing.
        assertEquals("ZZ-07", dc.getRouteByRouteId(2L).getCode());
        // The sync also records the response's lastModified value under the Route entity name.
        assertEquals(routes.lastModified, dc.getLastModified(Route.getLastModifiedEntityName()));

        // Counts event-route pairs whose route exists locally; routes an event names but that were
        // not stored are skipped, and the check after the loop requires at least one tested pair.
        int checked = 0;
        for (Event served : events.events) {
            assertEquals(served.getLocalName(), dc.findEventById(served.id).getLocalName());
            for (Long routeId : served.getJSONRouteIds()) {
                Route route = dc.getRouteByRouteId(routeId);
                if (route != null) {
                    // getRouteEventsByStatus filters on both the route and the status, so the
                    // served event must appear in the list for its own status on each of its
                    // stored routes.
                    assertTrue(ids(dc.getRouteEventsByStatus(route, served.getEventStatus())).contains(served.id));
                    checked++;
                }
            }
        }
        assertTrue(checked > 0);
        assertNull(dc.findEventById(3L)); // ended five days ago: not served, not stored
    }

    /** Received rows replace stored ones with the same id (update); delete and the list sync remove rows. */
    @Test
    public void savedEventsAreReplacedByIdAndDeleted() throws Exception {
        DataContext dc = dataContext();
        // Events 903 and 904 carry zones 1 and 2 for the zone queries; 901, 902 and -3 get no zone
        // here.
        Event inZone1 = event(903, Event.STATUS_PENDING, 5L);
        inZone1.setZoneCode(1);
        Event inZone2 = event(904, Event.STATUS_PENDING, 5L);
        inZone2.setZoneCode(2);
        GetEvents.Response first = new GetEvents.Response();
        // The first batch: 901 and -3 pending, 902 approved, plus the two zoned pending events; -3
        // has a negative id, which updateEventList later leaves alone.
        first.events = new Event[] {event(901, Event.STATUS_PENDING, 5L), event(902, Event.STATUS_APPROVED, 5L), event(-3, Event.STATUS_PENDING, 5L), inZone1, inZone2};
        first.lastModified = 1000L;
        dc.setEvents(first);

        GetEvents.Response second = new GetEvents.Response();
        // The second batch repeats only 901, now approved; the other four must survive, showing
        // that setEvents merges rows by id rather than replacing the table.
        second.events = new Event[] {event(901, Event.STATUS_APPROVED, 5L)};
        second.lastModified = 2000L;
        dc.setEvents(second);

        // After both saves, approved holds 901 (changed) and 902, and pending holds -3, 903 and
        // 904; 901 no longer appears as pending because its row was replaced, not duplicated.
        List<Event> approved = dc.findEventsByStatus(Event.STATUS_APPROVED);
        assertEquals(Arrays.asList(901L, 902L), sorted(ids(approved)));
        assertEquals(Arrays.asList(-3L, 903L, 904L), sorted(ids(dc.findEventsByStatus(Event.STATUS_PENDING))));
        // a manager of two zones sees the pending events of either zone
        assertEquals(Arrays.asList(903L, 904L), sorted(ids(dc.findEventsByStatus(Event.STATUS_PENDING, new int[] {1, 2}))));
        // The single-zone overload returns only 904; events without a zone are not included.
        assertEquals(Arrays.asList(904L), ids(dc.findEventsByStatus(Event.STATUS_PENDING, 2)));
        // The stored mark follows the latest batch, 2000, not the first batch's 1000.
        assertEquals(Long.valueOf(2000L), dc.getLastModified(Event.getLastModifiedEntityName()));

        // deleteEvent reports whether a row was removed: true the first time, false for the
        // now-missing id.
        assertTrue(dc.deleteEvent(902L));
        assertNull(dc.findEventById(902L));
        assertFalse(dc.deleteEvent(902L));

        // an empty list of live ids changes nothing; a list without 901 drops it, the local (negative id) event stays
        dc.updateEventList(new Long[0]);
        assertNotNull(dc.findEventById(901L));
        // Only 903 and 904 are listed, so 901 is the one stored positive id left out and is
        // dropped (902 is already deleted).
        dc.updateEventList(new Long[] {903L, 904L});
        assertNull(dc.findEventById(901L));
        assertNotNull(dc.findEventById(-3L));
    }

    /** Routes: a second save of the same id updates the row; a hunting event active today closes a walking route. */
    @Test
    public void routesAreUpdatedByIdAndClosedByActiveHunting() throws Exception {
        // Route 950 is saved twice with different codes; a raw selection on the identifier column
        // must then find exactly one row, carrying the second code.
        DataContext dc = dataContext();
        Route route = new Route();
        route.id = 950L;
        route.setCode("T-950");
        route.active = true;
        route.setJSONActivityIds(new Integer[] {Route.RouteActivityEnum.HIKING.ordinal()});
        GetRoutes.Response response = new GetRoutes.Response();
        response.routes = new Route[] {route};
        response.lastModified = 5000L;
        dc.setRoutes(response, null);

        Route again = new Route();
        again.id = 950L;
        again.setCode("T-950b");
        again.active = true;
        again.setJSONActivityIds(new Integer[] {Route.RouteActivityEnum.HIKING.ordinal()});
        response.routes = new Route[] {again};
        dc.setRoutes(response, null);
        assertEquals(1, dc.searchRoutes("identifier = ?", new String[] {"950"}).size());
        assertEquals("T-950b", dc.getRouteByRouteId(950L).getCode());

        // An approved hunting event on route 950 whose window (an hour ago to tomorrow) contains
        // now; searchActiveRoutes then reports the hiking route's status as CLOSED.
        Event hunting = event(951, Event.STATUS_APPROVED, 950L);
        hunting.isHunting = true;
        GetEvents.Response events = new GetEvents.Response();
        events.events = new Event[] {hunting};
        events.lastModified = 6000L;
        dc.setEvents(events);
        List<Route> found = dc.searchActiveRoutes("identifier = ?", new String[] {"950"});
        assertEquals(Route.RouteStatusEnum.CLOSED.ordinal(), found.get(0).statusId.intValue());

        // the stored id lists keep their separators: route 950 is not matched by an event on route 9500
        Event other = event(952, Event.STATUS_APPROVED, 9500L);
        // The response object is reused with only event 952, on route 9500, so the query on 950
        // must still return 951 alone.
        events.events = new Event[] {other};
        dc.setEvents(events);
        assertEquals(Arrays.asList(951L), ids(dc.getRouteEvents(950L)));
    }

    /**
     * Sorts a copy, so the caller's list is left unchanged; Long values sort numerically, putting
     * -3 first.
     */
    private static List<Long> sorted(List<Long> ids) {
        List<Long> copy = new ArrayList<>(ids);
        java.util.Collections.sort(copy);
        return copy;
    }
}
