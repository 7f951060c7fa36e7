/*
 * Tests that call the app's Service request methods directly, each with a fresh Outcome as the
 * handler, then block in Outcome.await until the handler has been called. login authenticates and
 * hands the returned token to setCredentials, so the calls that follow in the same test run as
 * that account. The first test covers a rejected and an accepted login, a full route fetch and
 * then a conditional one using the stored last-modified mark, and an event post read back through
 * the user's events. The second test checks how the server's 400, 403 and 404 answers reach
 * onError.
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
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.Authenticate;
import com.sylerio.caminossobrarbe.api.server.operation.DeleteEvent;
import com.sylerio.caminossobrarbe.api.server.operation.GetRoutes;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserEvents;
import com.sylerio.caminossobrarbe.api.server.operation.PostEvent;
import com.sylerio.caminossobrarbe.api.server.operation.RegisterUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpStatus;

import java.util.Date;

/** The app's Operation classes, started through its Service, against the replacement server. */
public class ServiceTest extends AppTestBase {

    /** What the operation reported to its handler. */
    private static final class Outcome implements Service.RequestHandler {
        /**
         * Set by both callbacks, so await ends on success and on error alike.
         */
        boolean done;
        /**
         * Only onSuccess sets this. After an error it stays false while done is true.
         */
        boolean success;
        /**
         * Holds the response object the operation passed back on success or on error. Tests cast
         * it to the operation's Response type.
         */
        Object params;
        int status;
        String message;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(Object params) {
            this.params = params;
            success = done = true;
        }

        @Override
        public void onError(Object params, int responseStatus, String errorMessage, Throwable e) {
            this.params = params;
            status = responseStatus;
            message = errorMessage;
            done = true;
        }

        /**
         * Polls for up to 20 seconds, then returns this so the caller can read the fields in the
         * same expression.
         */
        Outcome await() {
            runUntil(() -> done, 20000);
            return this;
        }
    }

    private static Service service() {
        return ((Application) RuntimeEnvironment.getApplication()).service;
    }

    private static String login(Service service, String user, String password) {
        Outcome auth = new Outcome();
        service.authenticate(null, auth, -1, new Authenticate.Request(user, password, true));
        // The token is taken from the authentication response and then stored with the
        // credentials. Requests that need a login depend on that stored pair.
        String token = ((Authenticate.Response) auth.await().params).authToken;
        service.setCredentials(user, password, token, true);
        return token;
    }

    private static Event newEvent(String name) {
        Event event = new Event();
        event.setLocalName(name);
        event.setLocalDescription("Test event");
        event.setJSONTypeId(Event.EventTypeEnum.FALLEN_TREE.ordinal());
        // One route id and an empty plot id array, so the post carries both lists.
        event.setJSONRouteIds(new Long[] {3L});
        event.setJSONPlotIds(new Long[0]);
        event.geometry = "POINT (0.2 42.3)";
        event.affectionStartDate = new Date();
        // The event ends two days after now (2 × 86,400,000 ms = 172,800,000 ms), so it is still
        // current when it is read back.
        event.affectionEndDate = new Date(System.currentTimeMillis() + 2 * 86400000L);
        return event;
    }

    @Test
    public void authenticateFetchRoutesWithIfModifiedSinceAndPostAnEvent() throws Exception {
        Service service = service();

        Outcome bad = new Outcome();
        service.authenticate(null, bad, -1, new Authenticate.Request("pere", "wrong", true));
        assertFalse(bad.await().success);
        // The message is passed as the assertion text, so a failure shows what the handler
        // received. It must contain the 401 status.
        assertTrue(bad.message, bad.message.contains("401"));

        String token = login(service, "pere", "pere123");
        assertNotNull(token);

        Outcome routes = new Outcome();
        service.getRoutes(null, routes, -1, new GetRoutes.Request());
        // A request with no last-modified mark gets the full route list, flagged as modified and
        // carrying its own mark.
        GetRoutes.Response full = (GetRoutes.Response) routes.await().params;
        assertTrue(full.isModifiedSince);
        assertTrue(full.routes.length >= 6);
        assertNotNull(full.lastModified);

        DataContext dc = ((Application) RuntimeEnvironment.getApplication()).dataContext;
        // Storing the response records its last-modified mark. The next request sends that mark
        // back.
        dc.setRoutes(full, service);
        Outcome again = new Outcome();
        service.getRoutes(null, again, -1, new GetRoutes.Request(dc.getLastModified(Route.getLastModifiedEntityName())));
        // The server answers the conditional fetch as unchanged: it still counts as success, but
        // no routes are returned.
        GetRoutes.Response notModified = (GetRoutes.Response) again.await().params;
        assertTrue(again.success);
        assertFalse(notModified.isModifiedSince);
        assertNull(notModified.routes);

        String name = "Service test " + System.nanoTime();
        Outcome posted = new Outcome();
        Event event = newEvent(name);
        service.postEvent(null, posted, -1, new PostEvent.Request(event));
        PostEvent.Response created = (PostEvent.Response) posted.await().params;
        assertTrue(posted.message, posted.success);
        assertEquals(created.eventId, created.event.id);
        // The response repeats the new id inside the event, and a new event starts in pending
        // status.
        assertEquals(Event.STATUS_PENDING, created.event.getEventStatus());

        Outcome mine = new Outcome();
        service.getUserEvents(null, mine, -1, new GetUserEvents.Request(), "pere");
        Event readBack = null;
        // The user's events are scanned for the new id. A missing match leaves readBack null and
        // fails below.
        for (Event served : ((GetUserEvents.Response) mine.await().params).events) {
            if (created.eventId.equals(served.id)) {
                readBack = served;
            }
        }
        assertNotNull(readBack);
        assertEquals(name, readBack.getLocalName());
        assertEquals("pere", readBack.createdBy);
        assertEquals(Long.valueOf(3L), readBack.getJSONRouteIds()[0]);
        // Comparing the end date checks that it survives the round trip to the server unchanged.
        assertEquals(event.affectionEndDate, readBack.affectionEndDate);
    }

    /** 400, 403 and 404 reach the handler's onError with code -1, the status and its text. */
    @Test
    public void errorStatusesReachTheHandlerAsErrors() throws Exception {
        Service service = service();

        // The login is one that already exists, while the nanoTime email is new. This way only the
        // login can cause the clash.
        User taken = new User();
        taken.login = "ana";
        taken.password = "whatever1";
        taken.email = "unique" + System.nanoTime() + "@example.org";
        Outcome register = new Outcome();
        service.registerUser(null, register, -1, taken);
        assertFalse(register.await().success);
        assertEquals(-1, register.status);
        // The status argument is -1 here, while the HTTP status text is carried in the message.
        assertTrue(register.message, register.message.contains("400 - Bad Request"));
        // The response names which field was refused, so the form can point at the login.
        assertEquals(RegisterUser.Response.RESPONSE_WRONG_LOGIN, ((RegisterUser.Response) register.params).wrongField);

        login(service, "ana", "ana123");
        Outcome forbidden = new Outcome();
        Event hunting = newEvent("Not allowed " + System.nanoTime());
        // The test expects this account to be refused when it posts a hunting event, with a 403.
        hunting.isHunting = true;
        service.postEvent(null, forbidden, -1, new PostEvent.Request(hunting));
        assertFalse(forbidden.await().success);
        assertEquals(-1, forbidden.status);
        assertEquals(HttpStatus.FORBIDDEN, ((PostEvent.Response) forbidden.params).getResponseStatus());
        assertTrue(forbidden.message, forbidden.message.contains(" - 403 - Forbidden"));

        Outcome missing = new Outcome();
        // Deletes an id the tests never create, which is expected to come back as 404.
        service.deleteEvent(null, missing, -1, new DeleteEvent.Request(), 999999L);
        assertFalse(missing.await().success);
        // the delete screens look for " - 404" in the message
        assertTrue(missing.message, missing.message.contains(" - 404 - Not Found"));
    }
}
