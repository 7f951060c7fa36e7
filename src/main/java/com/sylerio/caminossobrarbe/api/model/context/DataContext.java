/*
 * Wraps the app's local SQLite store, an ObjectContext with one ObjectSet per entity, and turns
 * server responses and user actions into saved rows. Several save and set methods give stored rows
 * that share a received id status 3 and save them before saving the received objects. They also
 * record an entity-wide or per-user timestamp in a LastModified row. Query methods build where
 * clauses, often LIKE patterns over separator-delimited id lists, fill the shared set, copy the
 * rows into a new list and clear the set again. Route status is recomputed from approved events by
 * updateRouteStatus, which searchRoutes runs for every stored route before each search.
 */
package com.sylerio.caminossobrarbe.api.model.context;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.sylerio.caminossobrarbe.api.model.entities.AltRoute;
import com.sylerio.caminossobrarbe.api.model.entities.Destination;
import com.sylerio.caminossobrarbe.api.model.entities.EntityBase;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.EventPhoto;
import com.sylerio.caminossobrarbe.api.model.entities.LastModified;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.model.entities.PartnerPOI;
import com.sylerio.caminossobrarbe.api.model.entities.Picture;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.RouteComment;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.model.entities.Zone;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetPlots;
import com.sylerio.caminossobrarbe.api.server.operation.GetRouteAlternatives;
import com.sylerio.caminossobrarbe.api.server.operation.GetRoutes;
import com.rennera.ada.ObjectContext;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class DataContext extends ObjectContext {

    /**
     * File name handed to the base ObjectContext in the constructor, together with schema version
     * 6.
     */
    public static final String DATABASE_NAME = "database.db";

    /**
     * One set per entity table, each reused as a scratch buffer: methods clear it, fill or add
     * rows, copy them out and clear it again. A method that calls another method using the same
     * set between its own fill and its copy would lose its rows.
     */
    public ObjectSet<User> objectSetUser;
    public ObjectSet<Plot> objectSetPlot;
    public ObjectSet<Route> objectSetRoute;
    public ObjectSet<Event> objectSetEvent;
    public ObjectSet<Picture> objectSetPicture;
    public ObjectSet<LastModified> objectSetLastModified;
    public ObjectSet<RouteComment> objectSetRouteComment;
    public ObjectSet<Track> objectSetTrack;
    public ObjectSet<POI> objectSetPOI;
    public ObjectSet<EventPhoto> objectSetEventPhoto;
    public ObjectSet<AltRoute> objectSetAltRoute;
    public ObjectSet<PartnerPOI> objectSetPartnerPOI;
    public ObjectSet<Zone> objectSetZone;

    /**
     * Pictures folder under the app-specific external storage, created by the constructor when
     * absent and handed out by getPicturesDirectory.
     */
    File mPicturesDirectory;

    /**
     * Reads the entity-wide entry, the one stored with a null user, never a per-user entry of the
     * same name.
     */
    private LastModified findLastModified(String entityName) {
        return findLastModified(entityName, null);
    }

    /**
     * The cast selects the Integer overload over the int[] one, since a bare null would match
     * both; no zone filter is added.
     */
    public List<Event> findEventsByStatus(String status) {
        return findEventsByStatus(status, (Integer) null);
    }

    /**
     * Returns the entity-wide timestamp, or null when none has been recorded or the lookup fails.
     */
    public Long getLastModified(String entityName) {
        Long lastModified = null;
        LastModified lastModifiedEntity = findLastModified(entityName);
        if (lastModifiedEntity != null) {
            lastModified = lastModifiedEntity.lastModified;
        }
        return lastModified;
    }

    /**
     * Binds the id as a parameter and returns the first plot in ID order, or null when none
     * matches; fill failures propagate to the caller.
     */
    public Plot getPlotByPlotId(String plotId) throws AdaFrameworkException {
        objectSetPlot.clear();
        objectSetPlot.fill("identifier = ?", new String[]{String.valueOf(plotId)}, "ID ASC");

        if (objectSetPlot == null || objectSetPlot.isEmpty()) {
            return null;
        } else {
            Plot plot = objectSetPlot.get(0);
            objectSetPlot.clear();
            return plot;
        }
    }

    /**
     * Unlike the String overload, this one puts the id straight into the where clause and swallows
     * fill errors. It returns null both when the route is missing and when the query fails.
     */
    public Route getRouteByRouteId(Long routeId) {
        objectSetRoute.clear();
        try {
            objectSetRoute.fill("identifier = " + routeId, null, "code ASC");
            if (objectSetRoute != null && objectSetRoute.size() > 0) {
                Route route = objectSetRoute.get(0);
                objectSetRoute.clear();
                return route;
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All events linked to the route or to any of its plots, in any status, ordered by ID.
     */
    public List<Event> getRouteEvents(Route route) throws AdaFrameworkException {
        return getRouteEventsByStatus(route, null);
    }

    /**
     * A null status adds no status filter; results come in ID order.
     */
    public List<Event> getRouteEventsByStatus(Route route, String status) throws AdaFrameworkException {
        return getRouteEventsByStatus(route, status, false);
    }

    /**
     * Turns plotsList into arguments by changing separators to commas and cutting the first and
     * last characters, so the list must begin and end with a separator. With S for the separator,
     * S4S7S becomes ,4,7, then 4,7, which gives identifier IN (?,?) with 4 and 7. A null route or
     * empty list returns an empty result.
     */
    public List<Plot> getRoutePlots(Route route) throws AdaFrameworkException {
        objectSetPlot.clear();

        String plotIds, where = "";
        List<Plot> plots = new ArrayList<>();
        String plotsList = (route != null) ? route.plotsList : null;
        if (plotsList != null && !plotsList.isEmpty()) {
            plotIds = plotsList.replace(EntityBase.ARRAY_SEPARATOR, ",").substring(1, (plotsList.length() - 1));
            if (plotIds != null && !plotIds.isEmpty()) {
                String[] args = plotIds.split(",");
                where = "identifier IN (" + getPlaceholders(args.length) + ")";
                objectSetPlot.fill(where, args, "");
                plots.addAll(objectSetPlot);
            }
        }

        objectSetPlot.clear();
        return plots;
    }

    /**
     * True when any Event, EventPhoto, Track or RouteComment row has updated = 1; evaluation stops
     * at the first type that has one.
     */
    public boolean hasModifiedEntities() {
        return hasModifiedEntities(Event.class) || hasModifiedEntities(EventPhoto.class)
                || hasModifiedEntities(Track.class) || hasModifiedEntities(RouteComment.class);
    }

    /**
     * Handles the map picture and then the profile picture, each on its own. A picture is
     * downloaded only when its url is non-empty and it has no bitmap yet; its url must be
     * non-null. On success its height and width are recorded, it is saved with status 2 and the
     * bitmap is recycled. A failed download leaves that picture untouched. A failed save is
     * printed and the bitmap is still recycled.
     */
    public void preloadRoutePictures(Route route) {
        if (route == null) {
            return;
        }

        if (route.pictureMap != null && !route.pictureMap.url.isEmpty()) {
            if (route.pictureMap.getBitmap() == null) {
                try {
                    Bitmap bitmap = getBitmapFromURL(route.pictureMap.url);
                    if (bitmap != null) {
                        route.pictureMap.setBitmap(bitmap);
                        route.pictureMap.height = bitmap.getHeight();
                        route.pictureMap.width = bitmap.getWidth();
                        route.pictureMap.setStatus(2);
                        // Cleared first so the save covers this single picture only.
                        objectSetPicture.clear();
                        objectSetPicture.add(route.pictureMap);
                        try {
                            objectSetPicture.save();
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
                        }

                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (route.pictureProfile != null && !route.pictureProfile.url.isEmpty()) {
            if (route.pictureProfile.getBitmap() == null) {
                try {
                    Bitmap bitmap = getBitmapFromURL(route.pictureProfile.url);
                    if (bitmap != null) {
                        route.pictureProfile.setBitmap(bitmap);
                        route.pictureProfile.height = bitmap.getHeight();
                        route.pictureProfile.width = bitmap.getWidth();
                        route.pictureProfile.setStatus(2);
                        objectSetPicture.clear();
                        objectSetPicture.add(route.pictureProfile);
                        try {
                            objectSetPicture.save();
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
                        }

                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Delegates with remove false, so each received POI keeps the active flag it arrived with.
     */
    public void savePOIs(POI[] pois, Long lastModified) {
        savePOIs(pois, lastModified, false);
    }

    /**
     * Delegates with remove false, so the active flags of the received partner POIs are kept.
     */
    public void savePartnerPOIs(POI[] pois, Long lastModified) {
        savePartnerPOIs(pois, lastModified, false);
    }

    /**
     * Delegates without a timestamp, so no RouteComment last-modified entry is written.
     */
    public void saveRouteComments(Long routeId, RouteComment[] routeComments, boolean removeCurrent) throws AdaFrameworkException {
        saveRouteComments(routeId, routeComments, removeCurrent, null);
    }

    /**
     * Delegates without a timestamp, so only the events are saved and no last-modified entry
     * changes.
     */
    public void saveUserEvents(Event[] receivedEvents, String userLogin) {
        saveUserEvents(receivedEvents, userLogin, null);
    }

    /**
     * Delegates without a timestamp, so only the tracks are saved.
     */
    public void saveUserTracks(Track[] receivedTracks, String userLogin) {
        saveUserTracks(receivedTracks, userLogin, null);
    }

    /**
     * Uses the default order, code ascending.
     */
    public List<Route> searchRoutes(String where, String[] args) throws AdaFrameworkException {
        return searchRoutes(where, args, null);
    }

    /**
     * A null response is ignored entirely, including the timestamp.
     */
    public void setPlots(GetPlots.Response response) throws AdaFrameworkException {
        if (response != null) {
            setPlots(response.plots, response.lastModified);
        }
    }

    /**
     * Saves with status 2 and writes no timestamp.
     */
    public void updateUser(User user) {
        updateUser(user, null);
    }

    /**
     * Stores one zone code on the user, null when zone is null, and saves the user with status 2.
     * The zone timestamp is keyed by the user's login, so each user keeps their own zone sync
     * point. The user must be non-null; save errors are printed.
     */
    public void updateUserZone(User user, Zone zone, Long lastModified) {
        Integer zoneCode = (zone != null) ? zone.code : null;
        user.setStatus(2);
        user.setZoneCode(zoneCode);
        try {
            objectSetUser.save(user);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        if (lastModified != null) {
            setLastModified(Zone.getLastModifiedEntityName(), user.login, lastModified);
        }
    }

    /**
     * Collects each zone's code in list order; a null or empty list stores null rather than an
     * empty list. The user is saved with status 2 and the per-user zone timestamp is written as in
     * updateUserZone.
     */
    public void updateUserZones(User user, List<Zone> zones, Long lastModified) {
        user.setStatus(2);
        List<Integer> zoneCodeList = null;
        List<Long> zoneIdList = null;
        if (zones != null && !zones.isEmpty()) {
            zoneCodeList = new ArrayList<>();
            zoneIdList = new ArrayList<>();
            for (Zone zone : zones) {
                zoneCodeList.add(zone.code);
                zoneIdList.add(zone.id);
            }
        }

        user.setZoneCodes(zoneCodeList);
        try {
            objectSetUser.save(user);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        if (lastModified != null) {
            setLastModified(Zone.getLastModifiedEntityName(), user.login, lastModified);
        }
    }

    /**
     * A null user selects user IS NULL, keeping entity-wide entries apart from per-user ones with
     * the same entity name. Rows come newest first, so the largest lastModified wins if duplicates
     * exist. A null entity name or a fill error returns null.
     */
    private LastModified findLastModified(String entityName, String user) {
        LastModified result = null;
        if (entityName != null) {
            String[] args;
            String where = "entity=?";
            if (user != null) {
                where += " AND user=?";
                args = new String[]{entityName, user};
            } else {
                where += " AND user IS NULL";
                args = new String[]{entityName};
            }

            try {
                objectSetLastModified.fill(where, args, "lastModified DESC");
                if (!objectSetLastModified.isEmpty()) {
                    result = objectSetLastModified.get(0);
                }
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The zone code goes straight into the clause: status APPROVED with zone 5 gives (status=?)
     * AND (zoneCode = 5). String.valueOf turns a null status into the text null. Rows come newest
     * affection-created first, and fill errors are printed, not thrown.
     */
    public List<Event> findEventsByStatus(String status, Integer zoneCode) {
        List<Event> events = new ArrayList<>();
        String where = "status=?";
        if (zoneCode != null) {
            where = "(" + where + ") AND (zoneCode = " + zoneCode + ")";
        }

        try {
            objectSetEvent.fill(where, new String[]{String.valueOf(status)}, "affectionCreatedDate DESC");
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        events.addAll(objectSetEvent);
        objectSetEvent.clear();
        return events;
    }

    /**
     * Per-user variant; a null user reads the entity-wide entry.
     */
    public Long getLastModified(String entityName, String user) {
        Long lastModified = null;
        LastModified lastModifiedEntity = findLastModified(entityName, user);
        if (lastModifiedEntity != null) {
            lastModified = lastModifiedEntity.lastModified;
        }
        return lastModified;
    }

    /**
     * Joins the ids straight into the clause: {4, 7} gives identifier IN (4,7). Returns null, not
     * an empty list, for a null or empty array and when nothing matches.
     */
    public List<Plot> getPlotByPlotId(Long[] plotIds) throws AdaFrameworkException {
        if (plotIds != null && plotIds.length > 0) {
            objectSetPlot.clear();

            StringBuilder builder = new StringBuilder();
            for (Long id : plotIds) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(id);
            }

            objectSetPlot.fill("identifier IN (" + builder + ")", null, "ID ASC");
            if (objectSetPlot == null || objectSetPlot.isEmpty()) {
                return null;
            } else {
                List<Plot> plots = new ArrayList<>();
                plots.addAll(objectSetPlot);
                objectSetPlot.clear();
                return plots;
            }
        }
        return null;
    }

    /**
     * Binds the id as a parameter, lets fill failures propagate, and returns the first route in
     * code order or null.
     */
    public Route getRouteByRouteId(String routeId) throws AdaFrameworkException {
        objectSetRoute.clear();
        objectSetRoute.fill("identifier = ?", new String[]{String.valueOf(routeId)}, "code ASC");
        if (objectSetRoute != null && objectSetRoute.size() > 0) {
            Route route = objectSetRoute.get(0);
            objectSetRoute.clear();
            return route;
        }
        return null;
    }

    /**
     * The id must match a stored route, because the route found here has its fields read next.
     */
    public List<Event> getRouteEvents(Long routeId) throws AdaFrameworkException {
        return getRouteEvents(getRouteByRouteId("" + routeId));
    }

    /**
     * Matches events whose routesList holds the route id, or whose plotsList holds any of the
     * route's plot ids, each wrapped in separators. For route 12 with plots S4S7S and status
     * APPROVED, with S for the separator, the clause is ( routesList LIKE ? OR plotsList LIKE ? OR
     * plotsList LIKE ? ) AND status=?. Its arguments are %S12S%, %S4S%, %S7S% and APPROVED. The
     * route must be non-null.
     */
    public List<Event> getRouteEventsByStatus(Route route, String status, boolean orderedByAffectionCreatedDate) throws AdaFrameworkException {
        String[] args = null;
        String where = "";
        String routeIdQuery = "%" + EntityBase.ARRAY_SEPARATOR + route.id + EntityBase.ARRAY_SEPARATOR + "%";

        String plotsList = route.plotsList;
        if (plotsList == null || plotsList.isEmpty()) {
            args = new String[]{routeIdQuery};
            where = "( routesList LIKE ?";
        } else {
            String[] plotIds = plotsList.replace(
                    EntityBase.ARRAY_SEPARATOR, ",").substring(1, plotsList.length() - 1).split(",");

            // One slot for the route pattern plus one per plot id; a status slot is added later by
            // copying into a longer array.
            args = new String[plotIds.length + 1];
            where = "( routesList LIKE ?";
            int count = 0;
            args[count++] = routeIdQuery;
            int plotCount = plotIds.length;
            for (int i = 0; i < plotCount; i++) {
                String plotIdQuery = "%" + EntityBase.ARRAY_SEPARATOR + plotIds[i] + EntityBase.ARRAY_SEPARATOR + "%";
                where += " OR plotsList LIKE ?";
                args[count++] = plotIdQuery;
            }
        }
        where += " )";
        if (status != null) {
            where += " AND status=?";
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = status;
        }

        List<Event> events = new ArrayList<>();
        objectSetEvent.clear();

        // ID order by default; newest affection-created first when asked, as
        // findNonExpiredRouteEventsByStatus does.
        if (!orderedByAffectionCreatedDate) {
            objectSetEvent.fill(where, args, "ID ASC");
        } else {
            objectSetEvent.fill(where, args, "affectionCreatedDate DESC");
        }
        events.addAll(objectSetEvent);
        objectSetEvent.clear();
        return events;
    }

    /**
     * Returns the plots whose own plotsList column holds the given id, or an empty list.
     */
    public List<Plot> getRoutePlots(Long routeId) throws AdaFrameworkException {
        // The separators around the id keep 12 from matching a list holding 112.
        String[] args = new String[]{
                "%" + EntityBase.ARRAY_SEPARATOR + routeId + EntityBase.ARRAY_SEPARATOR + "%"
        };

        List<Plot> plots = new ArrayList<>();
        objectSetPlot.clear();
        objectSetPlot.fill("plotsList LIKE ?", args, "");
        plots.addAll(objectSetPlot);
        objectSetPlot.clear();
        return plots;
    }

    /**
     * Dispatches on the class's simple name. Any class other than the four listed returns false
     * without querying. A fill error is printed and yields false.
     */
    public boolean hasModifiedEntities(Class<?> clazz) {
        boolean result = false;
        String clazzSimpleName = clazz.getSimpleName();
        try {
            switch (clazzSimpleName) {
                case "Event":
                    objectSetEvent.clear();
                    objectSetEvent.fill("updated = 1", null, "identifier DESC");
                    result = !objectSetEvent.isEmpty();
                    objectSetEvent.clear();
                    break;

                case "EventPhoto":
                    objectSetEventPhoto.clear();
                    objectSetEventPhoto.fill("updated = 1", null, "identifier DESC");
                    result = !objectSetEventPhoto.isEmpty();
                    objectSetEventPhoto.clear();
                    break;

                case "Track":
                    objectSetTrack.clear();
                    objectSetTrack.fill("updated = 1", null, "identifier DESC");
                    result = !objectSetTrack.isEmpty();
                    objectSetTrack.clear();
                    break;

                case "RouteComment":
                    objectSetRouteComment.clear();
                    objectSetRouteComment.fill("updated = 1", null, "identifier DESC");
                    result = !objectSetRouteComment.isEmpty();
                    objectSetRouteComment.clear();
                    break;

                default:
                    break;
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads the route by id and preloads its pictures; a missing route does nothing, because
     * preloadRoutePictures returns on null.
     */
    public void preloadRoutePictures(String routeId) throws AdaFrameworkException {
        preloadRoutePictures(getRouteByRouteId(routeId));
    }

    /**
     * With remove set, each received POI is flagged active. Any stored POI with a received id gets
     * status 3 and is saved in a first pass, then all received POIs are saved in a second pass, so
     * the stored row is handled before its replacement. Save errors are printed, and the
     * entity-wide POI timestamp is still recorded when lastModified is non-null.
     */
    public void savePOIs(POI[] receivedPOIs, Long lastModified, boolean remove) {
        List<POI> updatedPOIs = new ArrayList<>();
        List<POI> updatingPOIs = new ArrayList<>();
        if (receivedPOIs != null) {
            for (POI receivedPOI : receivedPOIs) {
                if (remove) {
                    receivedPOI.active = true;
                }

                if (receivedPOI != null && receivedPOI.id != null) {
                    POI poi = findPOIById(receivedPOI.id);
                    if (poi != null) {
                        poi.setStatus(3);
                        updatingPOIs.add(poi);
                    }
                }
                updatedPOIs.add(receivedPOI);
            }
        }

        try {
            objectSetPOI.clear();
            objectSetPOI.addAll(updatingPOIs);
            objectSetPOI.save();
            objectSetPOI.clear();
            objectSetPOI.addAll(updatedPOIs);
            objectSetPOI.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        objectSetPOI.clear();

        if (lastModified != null) {
            setLastModified(POI.getLastModifiedEntityName(), null, lastModified);
        }
    }

    /**
     * Same two-pass flow as savePOIs on the partner table. Every element must be a PartnerPOI at
     * runtime, or the cast throws ClassCastException.
     */
    public void savePartnerPOIs(POI[] receivedPOIs, Long lastModified, boolean remove) {
        List<PartnerPOI> updatedPOIs = new ArrayList<>();
        List<PartnerPOI> updatingPOIs = new ArrayList<>();
        if (receivedPOIs != null) {
            for (POI receivedPOI : receivedPOIs) {
                if (remove) {
                    receivedPOI.active = true;
                }

                if (receivedPOI != null && receivedPOI.id != null) {
                    PartnerPOI poi = findPartnerPOIById(receivedPOI.id);
                    if (poi != null) {
                        poi.setStatus(3);
                        updatingPOIs.add(poi);
                    }
                }

                updatedPOIs.add((PartnerPOI) receivedPOI);
            }
        }

        try {
            objectSetPartnerPOI.clear();
            objectSetPartnerPOI.addAll(updatingPOIs);
            objectSetPartnerPOI.save();
            objectSetPartnerPOI.clear();
            objectSetPartnerPOI.addAll(updatedPOIs);
            objectSetPartnerPOI.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        objectSetPartnerPOI.clear();

        if (lastModified != null) {
            setLastModified(PartnerPOI.getLastModifiedEntityName(), null, lastModified);
        }
    }

    /**
     * With removeCurrent, only the route's stored comments whose commentStatus is APPROVED, in any
     * letter case, get status 3. The others are saved back unchanged. All received comments are
     * then saved; the array must be non-null and save failures propagate.
     */
    public void saveRouteComments(Long routeId, RouteComment[] routeComments, boolean removeCurrent, Long lastModified) throws AdaFrameworkException {
        if (removeCurrent) {
            objectSetRouteComment.clear();
            List<RouteComment> routeCommentsFound = getRouteCommentsByRouteId(routeId);

            for (RouteComment comment : routeCommentsFound) {
                if ("APPROVED".equalsIgnoreCase(comment.commentStatus)) {
                    comment.setStatus(3);
                }
            }

            objectSetRouteComment.addAll(routeCommentsFound);
            objectSetRouteComment.save();
        }

        objectSetRouteComment.clear();
        for (RouteComment comment : routeComments) {
            objectSetRouteComment.add(comment);
        }
        objectSetRouteComment.save();

        if (lastModified != null) {
            setLastModified(RouteComment.getLastModifiedEntityName(), null, lastModified);
        }
    }

    /**
     * Compares each received event with every stored event of the login by numeric id; ids on both
     * sides must be non-null. Matches get status 3 and are saved together before every received
     * event is saved. The timestamp is keyed by the login, and save errors are printed.
     */
    public void saveUserEvents(Event[] receivedEvents, String userLogin, Long lastModified) {
        List<Event> userEvents = getUserEvents(userLogin);
        List<Event> updatedEvents = new ArrayList<>();
        List<Event> updatingEvents = new ArrayList<>();

        for (Event event : receivedEvents) {
            for (Event e : userEvents) {
                if (e.id.longValue() == event.id.longValue()) {
                    e.setStatus(3);
                    updatedEvents.add(e);
                }
            }

            updatingEvents.add(event);
        }

        try {
            // The first pass runs only when at least one stored copy was found.
            if (!updatedEvents.isEmpty()) {
                objectSetEvent.clear();
                objectSetEvent.addAll(updatedEvents);
                objectSetEvent.save();
            }

            objectSetEvent.clear();
            objectSetEvent.addAll(updatingEvents);
            objectSetEvent.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        objectSetEvent.clear();

        if (lastModified != null) {
            setLastModified(Event.getLastModifiedEntityName(), userLogin, lastModified);
        }
    }

    /**
     * Same two-pass replace as saveUserEvents, except the inner search stops at the first stored
     * track with the received id.
     */
    public void saveUserTracks(Track[] receivedTracks, String userLogin, Long lastModified) {
        List<Track> userTracks = getUserTracks(userLogin);
        List<Track> updatedTracks = new ArrayList<>();
        List<Track> updatingTracks = new ArrayList<>();

        for (Track track : receivedTracks) {
            for (Track t : userTracks) {
                if (t.id.longValue() == track.id.longValue()) {
                    t.setStatus(3);
                    updatedTracks.add(t);
                    break;
                }
            }

            updatingTracks.add(track);
        }

        try {
            if (!updatedTracks.isEmpty()) {
                objectSetTrack.clear();
                objectSetTrack.addAll(updatedTracks);
                objectSetTrack.save();
            }

            objectSetTrack.clear();
            objectSetTrack.addAll(updatingTracks);
            objectSetTrack.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        objectSetTrack.clear();

        if (lastModified != null) {
            setLastModified(Track.getLastModifiedEntityName(), userLogin, lastModified);
        }
    }

    /**
     * Before each search, updateRouteListStatus(null) recomputes and saves the status of every
     * stored route. Results therefore carry current statusId values, but each call runs one event
     * query per stored route. A null orderBy falls back to code ascending.
     */
    public List<Route> searchRoutes(String where, String[] args, String orderBy) throws AdaFrameworkException {
        List<Route> routes = new ArrayList<>();

        orderBy = (orderBy != null) ? orderBy : "code ASC";
        objectSetRoute.clear();
        updateRouteListStatus(null);
        objectSetRoute.fill(where, args, orderBy);
        routes.addAll(objectSetRoute);
        objectSetRoute.clear();

        return routes;
    }

    /**
     * For each received plot with an id, a stored plot whose copy arrives inactive gets status 3,
     * and a new plot arriving active is saved with status 1. A stored plot arriving active, or a
     * new one arriving inactive, is left alone, so stored plot fields are never refreshed from the
     * server copy.
     */
    public void setPlots(Plot[] plots, Long lastModified) throws AdaFrameworkException {
        if (plots != null && plots.length > 0) {
            objectSetPlot.clear();

            for (Plot plot : plots) {
                if (plot != null && plot.id != null) {
                    Plot plotFound = searchPlotByPlotId(plot.id.toString());

                    if (plotFound != null) {
                        if (!plot.active) {
                            plotFound.setStatus(3);
                            objectSetPlot.add(plotFound);
                        }
                    } else {
                        if (plot.active) {
                            plot.setStatus(1);
                            objectSetPlot.add(plot);
                        }
                    }
                }
            }

            objectSetPlot.save();
            objectSetPlot.clear();
        }

        // lastModified is unboxed into setLastModified's long parameter, so it must be non-null.
        // It is recorded even when plots is null or empty.
        setLastModified(Plot.getLastModifiedEntityName(), null, lastModified);
    }

    /**
     * Saves with status 2; the timestamp, when given, is keyed by the user's login.
     */
    public void updateUser(User user, Long lastModified) {
        user.setStatus(2);
        try {
            objectSetUser.save(user);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        if (lastModified != null) {
            setLastModified(User.getLastModifiedEntityName(), user.login, lastModified);
        }
    }

    /**
     * Loads the user by login, taking the first in ID order, and delegates; an unknown login does
     * nothing.
     */
    public void updateUserZone(String userLogin, Zone zone, Long lastModified) {
        try {
            objectSetUser.clear();
            objectSetUser.fill("login = ?", new String[]{String.valueOf(userLogin)}, "ID ASC");
            if (!objectSetUser.isEmpty()) {
                updateUserZone(objectSetUser.get(0), zone, lastModified);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the array into a list; a null array stores null zone codes.
     */
    public void updateUserZones(User user, Zone[] zones, Long lastModified) {
        updateUserZones(user, (zones != null) ? new ArrayList<>(Arrays.asList(zones)) : null, lastModified);
    }

    /**
     * Each zone code becomes its own equality test: zones {3, 5} give (status=?) AND ((zoneCode =
     * 3) OR (zoneCode = 5)). A null or empty array filters by status only.
     */
    public List<Event> findEventsByStatus(String status, int[] zoneCodes) {
        List<Event> events = new ArrayList<>();
        String where = "status=?";

        if (zoneCodes != null && zoneCodes.length > 0) {
            StringBuilder zoneCodesWhere = new StringBuilder();
            for (int zoneCode : zoneCodes) {
                zoneCodesWhere.append(zoneCodesWhere.length() > 0 ? " OR " : "");
                zoneCodesWhere.append("(");
                zoneCodesWhere.append("zoneCode");
                zoneCodesWhere.append(" = ");
                zoneCodesWhere.append(zoneCode);
                zoneCodesWhere.append(")");
            }
            where = "(" + where + ") AND (" + zoneCodesWhere.toString() + ")";
        }

        try {
            objectSetEvent.fill(where, new String[]{String.valueOf(status)}, "affectionCreatedDate DESC");
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        events.addAll(objectSetEvent);
        objectSetEvent.clear();
        return events;
    }

    /**
     * Delegates with setOpen false, so route statuses are not recomputed.
     */
    public List<Route> getRouteByRouteId(String[] routeId) throws AdaFrameworkException {
        return getRouteByRouteId(routeId, false);
    }

    /**
     * ORs together, for every route, its routesList pattern and one plotsList pattern per plot id;
     * there is no status filter and rows come in ID order. Routes 12 with plots S4S and 13 with
     * none give routesList LIKE ? OR plotsList LIKE ? OR routesList LIKE ?. The arguments are
     * %S12S%, %S4S% and %S13S%. Every route must be non-null.
     */
    public List<Event> getRouteEvents(List<Route> routes) throws AdaFrameworkException {
        String where = "";
        String[] plotIds;
        List<String> args = new ArrayList<>();

        for (Route route : routes) {
            String plotsList = route.plotsList;
            where += (where.isEmpty() ? "" : " OR ") + "routesList LIKE ?";
            args.add("%" + EntityBase.ARRAY_SEPARATOR + route.id + EntityBase.ARRAY_SEPARATOR + "%");

            if (plotsList != null && !plotsList.isEmpty()) {
                plotIds = plotsList.replace(EntityBase.ARRAY_SEPARATOR, ",").substring(1, plotsList.length() - 1).split(",");

                for (String plotId : plotIds) {
                    args.add("%" + EntityBase.ARRAY_SEPARATOR + plotId + EntityBase.ARRAY_SEPARATOR + "%");
                    where += " OR plotsList LIKE ?";
                }
            }
        }

        List<Event> events = new ArrayList<>();
        objectSetEvent.clear();
        objectSetEvent.fill(where, args.toArray(new String[args.size()]), "ID ASC");
        events.addAll(objectSetEvent);
        objectSetEvent.clear();
        return events;
    }

    /**
     * The id must match a stored route, because its fields are read to build the query.
     */
    public List<Event> getRouteEventsByStatus(Long routeId, String status) throws AdaFrameworkException {
        return getRouteEventsByStatus(getRouteByRouteId("" + routeId), status);
    }

    /**
     * Collects the plot ids of all routes through getSearchPlotFromRoutesArgs. Routes without
     * plots add nothing, and when no route has plots nothing is queried.
     */
    public List<Plot> getRoutePlots(List<Route> routes) throws AdaFrameworkException {
        objectSetPlot.clear();

        List<Plot> plots = new ArrayList<>();
        String searchPlotFromRoutesQuery = getSearchPlotFromRoutesQuery(routes);
        if (searchPlotFromRoutesQuery != null && !searchPlotFromRoutesQuery.isEmpty()) {
            objectSetPlot.fill(searchPlotFromRoutesQuery, getSearchPlotFromRoutesArgs(routes), "");
            plots.addAll(objectSetPlot);
        }

        objectSetPlot.clear();
        return plots;
    }

    /**
     * Loads the user by login, taking the first in ID order, and delegates; an unknown login does
     * nothing.
     */
    public void updateUserZones(String userLogin, Zone[] zones, Long lastModified) {
        try {
            objectSetUser.clear();
            objectSetUser.fill("login = ?", new String[]{String.valueOf(userLogin)}, "ID ASC");
            if (!objectSetUser.isEmpty()) {
                updateUserZones(objectSetUser.get(0), zones, lastModified);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills by bound ids in code order; routeIds must be non-null. With setOpen, each found route
     * gets a status from updateRouteStatus, which may be open, conditioned or closed. All of them
     * are then saved with status 2.
     */
    public List<Route> getRouteByRouteId(String[] routeIds, boolean setOpen) throws AdaFrameworkException {
        objectSetRoute.fill("identifier IN (" + getPlaceholders(routeIds.length) + ")", routeIds, "code ASC");
        List<Route> result = new ArrayList<>();
        result.addAll(objectSetRoute);
        objectSetRoute.clear();

        if (setOpen) {
            for (Route route : result) {
                updateRouteStatus(route);
                route.setStatus(2);
            }

            objectSetRoute.addAll(result);
            objectSetRoute.save();
            objectSetRoute.clear();
        }

        return result;
    }

    /**
     * Passes schema version 6 to the base context, which hands old and new versions to
     * onPreUpdate. Every ObjectSet field is created here before any method can use it.
     */
    public DataContext(Context context) throws AdaFrameworkException {
        super(context, DATABASE_NAME, 6);

        objectSetUser = new ObjectSet<>(User.class, this);
        objectSetPlot = new ObjectSet<>(Plot.class, this);
        objectSetRoute = new ObjectSet<>(Route.class, this);
        objectSetEvent = new ObjectSet<>(Event.class, this);
        objectSetPicture = new ObjectSet<>(Picture.class, this);
        objectSetLastModified = new ObjectSet<>(LastModified.class, this);
        objectSetRouteComment = new ObjectSet<>(RouteComment.class, this);
        objectSetTrack = new ObjectSet<>(Track.class, this);
        objectSetPOI = new ObjectSet<>(POI.class, this);
        objectSetEventPhoto = new ObjectSet<>(EventPhoto.class, this);
        objectSetAltRoute = new ObjectSet<>(AltRoute.class, this);
        objectSetPartnerPOI = new ObjectSet<>(PartnerPOI.class, this);
        objectSetZone = new ObjectSet<>(Zone.class, this);

        mPicturesDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Pictures");
        if (!mPicturesDirectory.exists()) {
            mPicturesDirectory.mkdirs();
        }
    }

    /**
     * Opens an HTTP connection, decodes the response stream and returns the bitmap. BitmapFactory
     * itself returns null when the data cannot be decoded. I/O errors and running out of memory
     * while decoding also return null instead of propagating. The stream is closed after decoding,
     * and the connection is disconnected on every path.
     */
    private Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                return bitmap;
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds a LIKE pattern for a zero-padded number between separators, padded to
     * ENUM_DEFAULT_DIGITS digits. With a width of 3, zone 7 gives %S007S%, with S for the
     * separator.
     */
    public static String getQueryFormattedNumber(int number) {
        return "%" + EntityBase.ARRAY_SEPARATOR
                + String.format("%1$0" + EntityBase.ENUM_DEFAULT_DIGITS + "d", number)
                + EntityBase.ARRAY_SEPARATOR + "%";
    }

    /**
     * Returns identifier IN with one placeholder per plot id of the events, or an empty string
     * when they have none. Callers fetch the matching arguments from getSearchPlotFromEventsArgs,
     * in the same order.
     */
    private String getSearchPlotFromEventsQuery(List<Event> events) {
        String[] args = getSearchPlotFromEventsArgs(events);
        return (args.length > 0) ? "identifier IN (" + getPlaceholders(args.length) + ")" : "";
    }

    /**
     * Appends each event's plotsList minus its last character, so neighbouring lists share a
     * single separator. S4S7S and S9S give S4S7S9, which getPlotIdArray splits into 4, 7 and 9. A
     * null event list yields no ids.
     */
    private String[] getSearchPlotFromEventsArgs(List<Event> events) {
        String plotIdsString = "";
        if (events != null) {
            for (Event event : events) {
                String plotsList = event.plotsList;
                if (plotsList != null && !plotsList.isEmpty()) {
                    plotIdsString += plotsList.substring(0, plotsList.length() - 1);
                }
            }
        }
        return getPlotIdArray(plotIdsString);
    }

    /**
     * Route counterpart of getSearchPlotFromEventsQuery: an empty string when the routes carry no
     * plot ids.
     */
    private String getSearchPlotFromRoutesQuery(List<Route> routes) {
        String[] args = getSearchPlotFromRoutesArgs(routes);
        return (args.length > 0) ? "identifier IN (" + getPlaceholders(args.length) + ")" : "";
    }

    /**
     * Same concatenation as getSearchPlotFromEventsArgs over the routes' plotsList values; a null
     * route list yields no ids.
     */
    private String[] getSearchPlotFromRoutesArgs(List<Route> routes) {
        String plotIdsString = "";
        if (routes != null) {
            for (Route route : routes) {
                String plotsList = route.plotsList;
                if (plotsList != null && !plotsList.isEmpty()) {
                    plotIdsString += plotsList.substring(0, plotsList.length() - 1);
                }
            }
        }
        return getPlotIdArray(plotIdsString);
    }

    /**
     * Adds back the trailing separator, changes separators to commas and drops the first and last
     * characters. S4S7S9 becomes S4S7S9S, then ,4,7,9, and finally 4,7,9. A null or empty input
     * returns an empty array, and ids repeated across lists are kept twice.
     */
    private static String[] getPlotIdArray(String plotIdsString) {
        if (plotIdsString == null || plotIdsString.isEmpty()) {
            return new String[0];
        }
        String plotIds = plotIdsString + EntityBase.ARRAY_SEPARATOR;
        plotIds = plotIds.replace(EntityBase.ARRAY_SEPARATOR, ",").substring(1, plotIds.length() - 1);
        return plotIds.isEmpty() ? new String[0] : plotIds.split(",");
    }

    /**
     * Comma-joined question marks, one per value: 3 gives ?,?,? and 0 gives an empty string.
     */
    private static String getPlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        return builder.toString();
    }

    /**
     * A null list gives every stored event status 3; otherwise only the listed ids do, joined
     * straight into an IN clause. Everything is saved in one pass, and failures propagate.
     */
    public void clearEvents(List<Long> eventIds) throws AdaFrameworkException {
        objectSetEvent.clear();
        if (eventIds == null) {
            objectSetEvent.fill();
            for (Event event : objectSetEvent) {
                event.setStatus(3);
            }
        } else {
            String ids = "";
            for (Long id : eventIds) {
                ids += ((ids.isEmpty()) ? "" : ",") + id;
            }
            objectSetEvent.fill("identifier IN (" + ids + ")", null, "ID ASC");
            for (Event event : objectSetEvent) {
                event.setStatus(3);
            }
        }
        objectSetEvent.save();
        objectSetEvent.clear();
    }

    /**
     * Gives every LastModified row status 3 and saves; errors are printed, not thrown.
     */
    public void clearLastModifiedData() {
        try {
            objectSetLastModified.fill();
            for (LastModified lastModified : objectSetLastModified) {
                lastModified.setStatus(3);
            }
            objectSetLastModified.save();
            objectSetLastModified.clear();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every stored plot status 3 and saves; failures propagate.
     */
    public void clearPlots() throws AdaFrameworkException {
        objectSetPlot.clear();
        objectSetPlot.fill();
        for (Plot plot : objectSetPlot) {
            plot.setStatus(3);
        }
        objectSetPlot.save();
        objectSetPlot.clear();
    }

    /**
     * Gives every stored alternative status 3 and saves; failures propagate.
     */
    public void clearRouteAlternatives() throws AdaFrameworkException {
        objectSetAltRoute.fill();
        for (AltRoute altRoute : objectSetAltRoute) {
            altRoute.setStatus(3);
        }
        objectSetAltRoute.save();
        objectSetAltRoute.clear();
    }

    /**
     * Gives every stored route status 3 and saves; failures propagate.
     */
    public void clearRoutes() throws AdaFrameworkException {
        objectSetRoute.fill();
        for (Route route : objectSetRoute) {
            route.setStatus(3);
        }
        objectSetRoute.save();
        objectSetRoute.clear();
    }

    /**
     * Gives every stored user status 3 and saves. Unlike the other clear methods it leaves the
     * loaded users in objectSetUser, and saveUser adds its user to that same set right after.
     */
    public void clearUsers() {
        try {
            objectSetUser.fill();
            for (User user : objectSetUser) {
                user.setStatus(3);
            }
            objectSetUser.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * updateZones with null gives every stored zone status 3 and adds none.
     */
    public void clearZones() {
        updateZones(null);
    }

    /**
     * Gives the event status 3 and saves that row alone. Returns false when the id is unknown or
     * the save throws.
     */
    public boolean deleteEvent(Long id) {
        Event event = findEventById(id);
        if (event != null) {
            try {
                event.setStatus(3);
                objectSetEvent.save(event);
                return true;
            } catch (AdaFrameworkException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same as deleteEvent for route comments.
     */
    public boolean deleteRouteComment(Long id) {
        RouteComment comment = findRouteCommentById(id);
        if (comment != null) {
            try {
                comment.setStatus(3);
                objectSetRouteComment.save(comment);
                return true;
            } catch (AdaFrameworkException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same as deleteEvent for tracks.
     */
    public boolean deleteTrack(Long id) {
        Track track = findTrackById(id);
        if (track != null) {
            try {
                track.setStatus(3);
                objectSetTrack.save(track);
                return true;
            } catch (AdaFrameworkException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Sets the end date of each listed event one day before lastModified, or one day before now
     * when it is null, and saves them with status 2. The ids go straight into the IN clause.
     */
    public void expireEventList(Long[] eventIds, Long lastModified) throws AdaFrameworkException {
        if (eventIds != null && eventIds.length > 0) {
            String ids = "";
            for (Long id : eventIds) {
                ids += ((ids.isEmpty()) ? "" : ",") + id;
            }

            objectSetEvent.fill("identifier IN (" + ids + ")", null, "ID ASC");

            Date expiredDate;
            if (lastModified != null) {
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int. A
                // lastModified of 1,000,000,000 gives an end date of 913,600,000.
                expiredDate = new Date(lastModified - (1000 * 60 * 60 * 24));
            } else {
                expiredDate = new Date();
                expiredDate.setTime(expiredDate.getTime() - (1000 * 60 * 60 * 24));
            }

            for (Event event : objectSetEvent) {
                event.affectionEndDate = expiredDate;
                Date eventStartDate = event.affectionStartDate;
                // An event starting after the new end date has its start moved back to it too, so
                // start is never later than end.
                boolean isEventForFuture = (eventStartDate != null && eventStartDate.after(expiredDate));
                if (isEventForFuture) {
                    event.affectionStartDate = expiredDate;
                }
                event.setStatus(2);
            }

            objectSetEvent.save();
            objectSetEvent.clear();
        }

        if (lastModified != null) {
            // Recorded under the event entity name with an -expired suffix, the same key
            // removeEventList writes.
            setLastModified(Event.getLastModifiedEntityName() + "-expired", null, lastModified);
        }
    }

    /**
     * Drops events expired today in memory, keeping newest-created first; there is no zone or
     * route filter.
     */
    public List<Event> findActiveEventsByStatus(String status) {
        List<Event> events = new ArrayList<>();

        try {
            objectSetEvent.fill("status=?", new String[]{String.valueOf(status)}, "affectionCreatedDate DESC");
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        Date today = new Date();
        for (Event event : objectSetEvent) {
            if (!event.isExpiredOnDate(today)) {
                events.add(event);
            }
        }
        objectSetEvent.clear();

        return events;
    }

    /**
     * Searches with the id in the clause and returns the first match, or null on no match or a
     * search error.
     */
    public Event findEventById(Long eventId) {
        try {
            List<Event> list = objectSetEvent.search(true, "identifier=" + eventId, null, null, null, null, null, null);
            if (!list.isEmpty()) {
                return list.get(0);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All photos of the event in ID order; fill errors are printed and give an empty list.
     */
    public List<EventPhoto> findEventPhotosByEventId(Long eventId) {
        List<EventPhoto> photos = new ArrayList<>();
        objectSetEventPhoto.clear();

        try {
            objectSetEventPhoto.fill("eventId=" + eventId, null, "ID");
            photos.addAll(objectSetEventPhoto);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return photos;
    }

    /**
     * A destinationId of -1 returns every event of the status not expired today. Otherwise the
     * destination's active routes and zone codes set the filter.
     */
    @SuppressWarnings("unchecked")
    public List<Event> findNonExpiredEventsByStatus(String status, int destinationId) {
        List<Route> routes = null;
        List<Event> events = new ArrayList<>();
        List<Integer> zoneCodes = null;
        List<Long> routeIds = null;

        try {
            // -1 means no destination filter
            if (destinationId != -1) {
                routes = getRoutesByDestination(destinationId);
                // Spring's arrayToList boxes the destination's int zone codes into Integer
                // objects, hence the unchecked cast.
                zoneCodes = (List<Integer>) CollectionUtils.arrayToList(Destination.zoneIndexByDestination(destinationId));
            }

            objectSetEvent.clear();
            if (routes != null) {
                routeIds = new ArrayList<>();
                for (Route route : routes) {
                    routeIds.add(route.id);
                }
            }

            // The fill runs when there is no destination, or when the destination has at least one
            // route. A destination without routes returns an empty list, even for events in its
            // zones.
            if (routeIds == null || !routeIds.isEmpty()) {
                objectSetEvent.fill("status=?", new String[]{String.valueOf(status)}, "affectionCreatedDate DESC");
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        if (!objectSetEvent.isEmpty()) {
            Date today = new Date();
            if (routeIds == null) {
                for (Event event : objectSetEvent) {
                    if (!event.isExpiredOnDate(today)) {
                        events.add(event);
                    }
                }
            } else if (!routeIds.isEmpty()) {
                for (Event event : objectSetEvent) {
                    boolean destinationEvent = Destination.isDestinationEvent(event, destinationId);
                    boolean zoneEvent = this.isZoneEvent(zoneCodes, event);

                    // An event is kept when it belongs to the destination, lies in one of its
                    // zones, or names any of its routes, and it is not expired today.
                    if (destinationEvent || zoneEvent
                            || !Collections.disjoint(routeIds, Arrays.asList(event.getJSONRouteIds()))) {
                        if (!event.isExpiredOnDate(today)) {
                            events.add(event);
                        }
                    }
                }
            }
        }
        objectSetEvent.clear();

        return events;
    }

    /**
     * Newest affection-created first, then filtered to events not expired today; the route must be
     * non-null.
     */
    public List<Event> findNonExpiredRouteEventsByStatus(Route route, String status) throws AdaFrameworkException {
        List<Event> events = getRouteEventsByStatus(route, status, true);
        List<Event> result = new ArrayList<>();
        Date today = new Date();

        for (Event event : events) {
            if (!event.isExpiredOnDate(today)) {
                result.add(event);
            }
        }

        return result;
    }

    /**
     * Searches with the id in the clause and returns the first match, or null on no match or a
     * search error.
     */
    public POI findPOIById(Long poiId) {
        try {
            List<POI> list = objectSetPOI.search(true, "identifier=" + poiId, null, null, null, null, null, null);
            if (!list.isEmpty()) {
                return list.get(0);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as findPOIById on the partner table.
     */
    public PartnerPOI findPartnerPOIById(Long poiId) {
        try {
            List<PartnerPOI> list = objectSetPartnerPOI.search(true, "identifier=" + poiId, null, null, null, null, null, null);
            if (!list.isEmpty()) {
                return list.get(0);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as findPOIById for route comments.
     */
    public RouteComment findRouteCommentById(Long routeCommentId) {
        try {
            List<RouteComment> list = objectSetRouteComment.search(true, "identifier=" + routeCommentId, null, null, null, null, null, null);
            if (!list.isEmpty()) {
                return list.get(0);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as findPOIById for tracks.
     */
    public Track findTrackById(Long trackId) {
        try {
            List<Track> list = objectSetTrack.search(true, "identifier=" + trackId, null, null, null, null, null, null);
            if (!list.isEmpty()) {
                return list.get(0);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filters on the status column being APPROVED, newest first, with routeId put straight into
     * the clause; errors give an empty list.
     */
    public List<RouteComment> getApprovedRouteComments(Long routeId) {
        List<RouteComment> result = new ArrayList<>();
        objectSetRouteComment.clear();

        try {
            objectSetRouteComment.fill("routeId = " + routeId + " AND status = 'APPROVED'", null, "createdDate DESC");
            result.addAll(objectSetRouteComment);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Puts the id straight into the clause and returns the first match or null; failures
     * propagate.
     */
    public Event getEventByEventId(Long eventId) throws AdaFrameworkException {
        objectSetEvent.clear();
        objectSetEvent.fill("identifier = " + eventId, null, "");

        if (objectSetEvent == null || objectSetEvent.isEmpty()) {
            return null;
        } else {
            Event event = objectSetEvent.get(0);
            objectSetEvent.clear();
            return event;
        }
    }

    /**
     * Loads the plots named in the events' plotsList values, reading the arguments a second time
     * to bind them. No plot ids means no query and an empty list.
     */
    public List<Plot> getEventPlots(List<Event> events) throws AdaFrameworkException {
        objectSetPlot.clear();

        List<Plot> plots = new ArrayList<>();
        String searchPlotFromEventsQuery = getSearchPlotFromEventsQuery(events);
        if (searchPlotFromEventsQuery != null && !searchPlotFromEventsQuery.isEmpty()) {
            objectSetPlot.fill(searchPlotFromEventsQuery, getSearchPlotFromEventsArgs(events), "");
            plots.addAll(objectSetPlot);
        }

        objectSetPlot.clear();
        return plots;
    }

    /**
     * When the routes have plots, the route and event IN clauses are joined with AND, so only
     * plots listed on both a route and an event match. Route arguments come first, matching the
     * placeholder order. Without route plots only the event clause is used, and with neither
     * nothing is queried.
     */
    public List<Plot> getEventRoutePlots(List<Route> routes, List<Event> events) throws AdaFrameworkException {
        objectSetPlot.clear();

        List<Plot> plots = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String searchPlotFromRoutesQuery = getSearchPlotFromRoutesQuery(routes);
        String where = "";
        if (searchPlotFromRoutesQuery != null && !searchPlotFromRoutesQuery.isEmpty()) {
            where = searchPlotFromRoutesQuery;
            args.addAll(Arrays.asList(getSearchPlotFromRoutesArgs(routes)));
        }

        if (where != null && !where.isEmpty()) {
            where += " AND " + getSearchPlotFromEventsQuery(events);
        } else {
            where = getSearchPlotFromEventsQuery(events);
        }
        args.addAll(Arrays.asList(getSearchPlotFromEventsArgs(events)));

        if (where != null && !where.isEmpty()) {
            objectSetPlot.fill(where, args.toArray(new String[args.size()]), "");
            plots.addAll(objectSetPlot);
        }

        objectSetPlot.clear();
        return plots;
    }

    /**
     * Next local event id, one below the lowest negative id: a lowest id of -5 gives -6, and none
     * gives -1.
     */
    public Long getEventSequenceId() {
        Long lowestEventId = getLowestEventId();
        return ((lowestEventId != null ? lowestEventId : 0) - 1);
    }

    /**
     * A single id uses = ?, more use an IN list, newest affection-start first. Returns null rather
     * than an empty list when nothing matches; eventIds must be non-null.
     */
    public List<Event> getEventsByEventId(String[] eventIds) throws AdaFrameworkException {
        String ids;

        if (eventIds.length == 1) {
            ids = " = ?";
        } else {
            ids = " IN ( " + getPlaceholders(eventIds.length) + " )";
        }

        List<Event> events = new ArrayList<>();
        objectSetEvent.fill("identifier" + ids, eventIds, "affectionStartDate DESC");
        events.addAll(objectSetEvent);
        objectSetEvent.clear();

        if (events.size() > 0) {
            return events;
        }

        return null;
    }

    /**
     * First user of an unfiltered fill, or null; the loaded users stay in objectSetUser.
     */
    public User getLastLoggedUser() {
        objectSetUser.clear();

        try {
            objectSetUser.fill();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        if (objectSetUser.size() > 0) {
            User user = objectSetUser.get(0);
            return user;
        } else {
            return null;
        }
    }

    /**
     * Reads the conditions from the event itself, without a query.
     */
    public String getLocalHuntingConditions(Event event) {
        String result = event.getEventHuntingConditions();
        return result;
    }

    /**
     * Finds the most negative event id with identifier<0, ascending, limit 1. Returns null when no
     * negative ids exist or the search fails.
     */
    public Long getLowestEventId() {
        Long id = null;

        try {
            List<Event> events = objectSetEvent.search(true, "identifier<0", null, "identifier ASC", null, null, null, 1);
            if (!events.isEmpty()) {
                id = events.get(0).id;
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Track counterpart of getLowestEventId.
     */
    public Long getLowestTrackId() {
        Long id = null;

        try {
            List<Track> tracks = objectSetTrack.search(true, "identifier<0", null, "identifier ASC", null, null, null, 1);
            if (!tracks.isEmpty()) {
                id = tracks.get(0).id;
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Puts the id straight into the clause and returns the first match or null; failures
     * propagate.
     */
    public POI getPOIByPOIId(Long poiId) throws AdaFrameworkException {
        objectSetPOI.clear();
        objectSetPOI.fill("identifier = " + poiId, null, "");

        if (objectSetPOI == null || objectSetPOI.isEmpty()) {
            return null;
        } else {
            POI poi = objectSetPOI.get(0);
            objectSetPOI.clear();
            return poi;
        }
    }

    /**
     * Returns the shared objectSetPOI itself, not a new list, so any later clear of that set also
     * empties what the caller holds.
     */
    public List<POI> getPOIs() throws AdaFrameworkException {
        objectSetPOI.clear();
        objectSetPOI.fill();
        return objectSetPOI;
    }

    /**
     * Partner counterpart of getPOIByPOIId.
     */
    public PartnerPOI getPartnerPOIByPOIId(Long poiId) throws AdaFrameworkException {
        objectSetPartnerPOI.clear();
        objectSetPartnerPOI.fill("identifier = " + poiId, null, "");

        if (objectSetPartnerPOI == null || objectSetPartnerPOI.isEmpty()) {
            return null;
        } else {
            PartnerPOI poi = objectSetPartnerPOI.get(0);
            objectSetPartnerPOI.clear();
            return poi;
        }
    }

    /**
     * Unlike getPOIs, copies the rows into a new list, though the shared set stays filled.
     */
    public List<POI> getPartnerPOIs() throws AdaFrameworkException {
        objectSetPartnerPOI.clear();
        objectSetPartnerPOI.fill();
        List<POI> pois = new ArrayList<>(objectSetPartnerPOI);
        return pois;
    }

    public File getPicturesDirectory() {
        return mPicturesDirectory;
    }

    /**
     * Returns the shared objectSetPlot itself, so a later clear of that set empties the caller's
     * list; fill errors are printed.
     */
    public List<Plot> getPlots() {
        objectSetPlot.clear();

        try {
            objectSetPlot.fill();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return objectSetPlot;
    }

    /**
     * All comments of the route in any status, newest first; saveRouteComments uses it to find the
     * ones to replace.
     */
    public List<RouteComment> getRouteCommentsByRouteId(Long routeId) {
        List<RouteComment> result = new ArrayList<>();
        objectSetRouteComment.clear();

        try {
            objectSetRouteComment.fill("routeId = " + routeId, null, "createdDate DESC");
            result.addAll(objectSetRouteComment);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Alternatives stored for this route and plot pair in ascending id order, with both ids put
     * straight into the clause.
     */
    public List<AltRoute> getRoutePlotAlternatives(Long routeId, Long plotId) throws AdaFrameworkException {
        List<AltRoute> results = new ArrayList<>();

        objectSetAltRoute.clear();
        objectSetAltRoute.fill("routeId = " + routeId + " AND plotId = " + plotId, null, "identifier ASC");
        results.addAll(objectSetAltRoute);
        objectSetAltRoute.clear();
        return results;
    }

    /**
     * Returns the shared objectSetRoute itself, so a later clear of that set empties the caller's
     * list. preloadRoutesPictures iterates this same set.
     */
    public List<Route> getRoutes() {
        objectSetRoute.clear();

        try {
            objectSetRoute.fill();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return objectSetRoute;
    }

    /**
     * Returns null for -1 and otherwise a list, empty on errors. Each zone of the destination adds
     * a zonesList LIKE test on its padded pattern: zones 2 and 5 give (zonesList LIKE ? OR
     * zonesList LIKE ?) AND active = 1.
     */
    public List<Route> getRoutesByDestination(int destinationId) {
        List<Route> routes = null;
        if (destinationId != -1) {
            routes = new ArrayList<>();
            try {
                objectSetRoute.clear();
                int[] zoneCodes = Destination.zoneIndexByDestination(destinationId);
                StringBuilder sb = new StringBuilder();
                List<String> argList = new ArrayList<>();

                for (Integer zoneCode : zoneCodes) {
                    if (sb.length() > 0) {
                        sb.append(" OR ");
                    }
                    sb.append("zonesList");
                    sb.append(" LIKE ?");
                    argList.add(getQueryFormattedNumber(zoneCode));
                }
                sb.insert(0, "(");
                sb.append(") AND active = 1");

                String[] args = new String[argList.size()];
                argList.toArray(args);
                objectSetRoute.fill(sb.toString(), args, "code ASC");
                if (!objectSetRoute.isEmpty()) {
                    routes.addAll(objectSetRoute);
                }
                objectSetRoute.clear();

            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
        }
        return routes;
    }

    /**
     * Puts the id straight into the clause and returns the newest-dated match, or null on no match
     * or a fill error.
     */
    public Track getTrackByTrackId(Long trackId) {
        objectSetTrack.clear();
        try {
            objectSetTrack.fill("identifier = " + trackId, null, "date DESC");
            if (objectSetTrack != null && objectSetTrack.size() > 0) {
                Track track = objectSetTrack.get(0);
                objectSetTrack.clear();
                return track;
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Next local track id, one below the lowest negative id: -5 gives -6, and none gives -1.
     */
    public Long getTrackSequenceId() {
        Long lowestTrackId = getLowestTrackId();
        return ((lowestTrackId != null ? lowestTrackId : 0) - 1);
    }

    /**
     * A null login returns null without querying; otherwise the first match by login.
     */
    public User getUserByLogin(String login) {
        if (login != null) {
            objectSetUser.clear();

            try {
                objectSetUser.fill("login = ?", new String[]{login}, "login ASC");
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

            if (objectSetUser.size() > 0) {
                User user = objectSetUser.get(0);
                return user;
            }
        }
        return null;
    }

    /**
     * All events created by the login, newest first; saveUserEvents uses it to find stored copies.
     */
    public List<Event> getUserEvents(String userLogin) {
        List<Event> results = new ArrayList<>();
        objectSetEvent.clear();

        try {
            objectSetEvent.fill("createdBy = ?", new String[]{String.valueOf(userLogin)}, "affectionCreatedDate DESC");
            results.addAll(objectSetEvent);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * All comments created by the login, newest first; saveUserRouteComments uses it to find
     * stored copies.
     */
    public List<RouteComment> getUserRouteComments(String userLogin) {
        List<RouteComment> result = new ArrayList<>();
        objectSetRouteComment.clear();

        try {
            objectSetRouteComment.fill("createdBy = ?", new String[]{String.valueOf(userLogin)}, "createdDate DESC");
            result.addAll(objectSetRouteComment);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only FINALIZED tracks are returned. trackStatus holds the enum's ordinal, so reordering
     * TRACK_STATUS changes which stored rows match.
     */
    public List<Track> getUserTracks(String login) {
        List<Track> results = new ArrayList<>();
        objectSetTrack.clear();

        try {
            String[] args = new String[]{String.valueOf(login)};
            objectSetTrack.fill("(createdBy = ?)", args, "date DESC");
            objectSetTrack.clear();
            objectSetTrack.fill("(createdBy = ?)" + " AND ( trackStatus = " + Track.TRACK_STATUS.FINALIZED.ordinal() + ")", args, "date DESC");
            results.addAll(objectSetTrack);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * STARTED tracks of the login, newest first, matched by ordinal like getUserTracks.
     */
    public List<Track> getUserUnfinishedTracks(String login) {
        List<Track> results = new ArrayList<>();
        objectSetTrack.clear();

        try {
            objectSetTrack.fill("(createdBy = ?)" + " AND ( trackStatus = " + Track.TRACK_STATUS.STARTED.ordinal() + ")",
                    new String[]{String.valueOf(login)}, "date DESC");
            results.addAll(objectSetTrack);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Photos whose identifier is 0, whose userName is the login and whose eventId is positive.
     */
    public List<EventPhoto> getUserUploadPendingEventPhotos(String login) {
        List<EventPhoto> results = new ArrayList<>();
        objectSetEventPhoto.clear();

        try {
            objectSetEventPhoto.fill("(identifier = 0) AND (userName = ?) AND (eventId > 0)",
                    new String[]{String.valueOf(login)}, "");
            results.addAll(objectSetEventPhoto);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        objectSetEventPhoto.clear();

        return results;
    }

    /**
     * Events with negative ids, the range getEventSequenceId hands out, that were created by the
     * login and have upload_pending set.
     */
    public List<Event> getUserUploadPendingEvents(String login) {
        List<Event> results = new ArrayList<>();
        objectSetEvent.clear();

        try {
            objectSetEvent.fill("(identifier < 0)" + " AND " + "(createdBy = ?)"
                    + " AND " + "(upload_pending = 1 )", new String[]{String.valueOf(login)}, "");
            results.addAll(objectSetEvent);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        objectSetEvent.clear();

        return results;
    }

    /**
     * Finalized tracks of the login whose ids are negative, the range getTrackSequenceId hands
     * out, newest first.
     */
    public List<Track> getUserUploadPendingTracks(String login) {
        List<Track> results = new ArrayList<>();
        objectSetTrack.clear();

        try {
            objectSetTrack.fill("(createdBy = ?)" + " AND (identifier < 0)" + " AND (trackStatus = "
                    + Track.TRACK_STATUS.FINALIZED.ordinal() + ")", new String[]{String.valueOf(login)}, "date DESC");
            results.addAll(objectSetTrack);
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Parses alternativesList the same way as plotsList and loads the routes through searchRoutes,
     * so every stored route's status is recomputed first. A null or empty list returns an empty
     * list without querying; the route must be non-null.
     */
    public List<Route> getVariantRoutes(Route route) throws AdaFrameworkException {
        String alternativesList = route.alternativesList;

        if (alternativesList == null || alternativesList.isEmpty()) {
            return new ArrayList<>();
        }

        String[] alternativeIds = alternativesList
                .replace(EntityBase.ARRAY_SEPARATOR, ",")
                .substring(1, alternativesList.length() - 1)
                .split(",");
        List<Route> alternatives = searchRoutes(
                "identifier IN (" + getPlaceholders(alternativeIds.length) + ")",
                alternativeIds
        );
        return alternatives;
    }

    /**
     * First zone with the code in ID order, or null; the code goes straight into the clause.
     */
    public Zone getZoneByCode(Integer zoneCode) {
        Zone zone = null;
        try {
            objectSetZone.fill("code=" + zoneCode, null, "ID ASC");
            if (!objectSetZone.isEmpty()) {
                zone = objectSetZone.get(0);
            }
            objectSetZone.clear();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        return zone;
    }

    /**
     * With -1, true when any approved event has updated = 1. Otherwise the destination's zone
     * codes restrict the check through zoneCode IN.
     */
    public boolean hasModifiedAndApprovedEvents(int destinationId) {
        boolean result = false;
        try {
            objectSetEvent.clear();

            String where = "(updated = 1) AND (status = 'APPROVED')";
            if (destinationId != -1) {
                int[] zoneIndexes = Destination.zoneIndexByDestination(destinationId);
                if (zoneIndexes != null && zoneIndexes.length > 0) {
                    StringBuilder zoneCodes = new StringBuilder();
                    int count = 0;
                    for (int zoneCode : zoneIndexes) {
                        zoneCodes.append(zoneCode);
                        if (count++ < zoneIndexes.length - 1) {
                            zoneCodes.append(",");
                        }
                    }

                    // The ZONA_ZERO destination also matches events whose zoneCode is -1: zones 3
                    // and 4 give IN(3,4,-1).
                    if (destinationId == Destination.DestinationEnum.ZONA_ZERO.ordinal()) {
                        zoneCodes.append(",");
                        zoneCodes.append(-1);
                    }

                    where = "((updated = 1) AND (status = 'APPROVED')) AND (zoneCode IN(" + zoneCodes.toString() + "))";
                } else {
                    where = null;
                }
            }

            // A destination without zones leaves where null, so nothing is filled and the set
            // cleared above yields false.
            if (where != null) {
                objectSetEvent.fill(where, null, "identifier DESC");
            }

            result = !objectSetEvent.isEmpty();
            objectSetEvent.clear();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * False for a null list; a null event zone code matches only when the list itself holds null.
     */
    protected boolean isZoneEvent(List<Integer> zoneCodes, Event event) {
        Integer eventZoneCode = event.zoneCode;
        return (zoneCodes != null && zoneCodes.contains(eventZoneCode));
    }

    /**
     * When the stored schema is older than version 3, passes each route's names, descriptions and
     * code back through its own setters. Each route is then saved with status 2; errors are
     * printed.
     */
    @Override
    protected void onPreUpdate(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            try {
                objectSetRoute.clear();
                objectSetRoute.fill();
                for (Route route : objectSetRoute) {
                    route.setJSONNames(route.getJSONNames());
                    route.setJSONDescriptions(route.getJSONDescriptions());
                    route.setCode(route.getCode());
                    route.setStatus(2);
                }
                objectSetRoute.save();
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Iterates whatever objectSetRoute holds now. Most methods clear that set after use, so only
     * routes a caller left in it, such as the list from getRoutes, are preloaded.
     */
    public void preloadRoutesPictures() {
        for (Route route : objectSetRoute) {
            preloadRoutePictures(route);
        }
    }

    /**
     * Gives the listed events status 3 and records the same -expired key that expireEventList
     * writes; the ids go straight into the IN clause.
     */
    public void removeEventList(Long[] eventIds, Long lastModified) throws AdaFrameworkException {
        if (eventIds != null && eventIds.length > 0) {
            String ids = "";
            for (Long id : eventIds) {
                ids += ((ids.isEmpty()) ? "" : ",") + id;
            }

            objectSetEvent.fill("identifier IN (" + ids + ")", null, "ID ASC");

            for (Event event : objectSetEvent) {
                event.setStatus(3);
            }

            objectSetEvent.save();
            objectSetEvent.clear();
        }

        if (lastModified != null) {
            setLastModified(Event.getLastModifiedEntityName() + "-expired", null, lastModified);
        }
    }

    /**
     * clearUsers first gives every stored user status 3; the given user is then added to the same
     * set and saved.
     */
    public void saveUser(User user) {
        try {
            clearUsers();
            objectSetUser.add(user);
            objectSetUser.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-pass replace as saveUserTracks, per login. Here the timestamp sits inside the try,
     * so it is written only when both saves succeed.
     */
    public void saveUserRouteComments(RouteComment[] receivedRouteComments, String userLogin, Long lastModified) {
        List<RouteComment> userRouteComments = getUserRouteComments(userLogin);
        List<RouteComment> updatedRouteComments = new ArrayList<>();
        List<RouteComment> updatingRouteComments = new ArrayList<>();

        for (RouteComment event : receivedRouteComments) {
            for (RouteComment comment : userRouteComments) {
                if (comment.id.longValue() == event.id.longValue()) {
                    comment.setStatus(3);
                    updatedRouteComments.add(comment);
                    break;
                }
            }

            updatingRouteComments.add(event);
        }

        try {
            if (!updatedRouteComments.isEmpty()) {
                objectSetRouteComment.clear();
                objectSetRouteComment.addAll(updatedRouteComments);
                objectSetRouteComment.save();
            }

            objectSetRouteComment.clear();
            objectSetRouteComment.addAll(updatingRouteComments);
            objectSetRouteComment.save();

            if (lastModified != null) {
                setLastModified(RouteComment.getLastModifiedEntityName(), userLogin, lastModified);
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }

        objectSetRouteComment.clear();
    }

    /**
     * Wraps the caller's clause in parentheses so an OR inside it cannot bypass the active filter.
     * a OR b becomes ( a OR b ) AND active = 1, not a OR b AND active = 1.
     */
    public List<Route> searchActiveRoutes(String where, String[] args) throws AdaFrameworkException {
        where = "( " + where + " ) AND active = 1";
        return searchRoutes(where, args, null);
    }

    /**
     * Matches the id as a quoted literal and returns the first in id order, or null.
     */
    public AltRoute searchAltRouteById(Long id) throws AdaFrameworkException {
        List<AltRoute> altRoutes = objectSetAltRoute.search(true, "identifier = '" + id + "'", null, "identifier ASC", null, null, null, null);
        if (altRoutes != null && altRoutes.size() > 0) {
            AltRoute altRoute = altRoutes.get(0);
            altRoutes.clear();
            return altRoute;
        }
        return null;
    }

    /**
     * Binds the id and returns the first match or null; failures propagate.
     */
    public Event searchEventByEventId(String eventId) throws AdaFrameworkException {
        List<Event> objectSet = objectSetEvent.search(true, "identifier = ?", new String[]{String.valueOf(eventId)}, null, null, null, null, null);
        if (objectSet != null && objectSet.size() > 0) {
            Event event = objectSet.get(0);
            objectSet.clear();
            return event;
        }
        return null;
    }

    /**
     * Binds the id and returns the first match or null; failures propagate.
     */
    public POI searchPOIByPOIId(String id) throws AdaFrameworkException {
        List<POI> objectSet = objectSetPOI.search(true, "identifier = ?", new String[]{String.valueOf(id)}, null, null, null, null, null);
        if (objectSet != null && objectSet.size() > 0) {
            POI poi = objectSet.get(0);
            objectSet.clear();
            return poi;
        }
        return null;
    }

    /**
     * Binds the id and returns the first match or null; failures propagate.
     */
    public PartnerPOI searchPartnerPOIByPOIId(String id) throws AdaFrameworkException {
        List<PartnerPOI> objectSet = objectSetPartnerPOI.search(true, "identifier = ?", new String[]{String.valueOf(id)}, null, null, null, null, null);
        if (objectSet != null && objectSet.size() > 0) {
            PartnerPOI poi = objectSet.get(0);
            objectSet.clear();
            return poi;
        }
        return null;
    }

    /**
     * Binds the id and returns the first match or null; setPlots uses it to tell stored plots from
     * new ones.
     */
    public Plot searchPlotByPlotId(String plotId) throws AdaFrameworkException {
        List<Plot> objectSet = objectSetPlot.search(true, "identifier = ?", new String[]{String.valueOf(plotId)}, null, null, null, null, null);
        if (objectSet != null && objectSet.size() > 0) {
            Plot plot = objectSet.get(0);
            objectSet.clear();
            return plot;
        }
        return null;
    }

    /**
     * Binds the id and returns the first match in code order, or null; setRoutes uses it to find
     * stored copies.
     */
    public Route searchRouteByRouteId(String id) throws AdaFrameworkException {
        List<Route> objectSet = objectSetRoute.search(true, "identifier = ?", new String[]{String.valueOf(id)}, "code ASC", null, null, null, null);
        if (objectSet != null && objectSet.size() > 0) {
            Route route = objectSet.get(0);
            objectSet.clear();
            return route;
        }
        return null;
    }

    /**
     * Stored events sharing a received id get status 3 and are saved first. Then every received
     * event is saved with status 1, and the entity-wide event timestamp is taken from the
     * response.
     */
    public void setEvents(GetEvents.Response response) throws AdaFrameworkException {
        if (response != null && response.events != null) {
            List<Event> oldEntities = new ArrayList<>();
            List<Event> newEntities = new ArrayList<>();
            for (Event event : response.events) {
                if (event != null && event.id != null) {
                    Event old = searchEventByEventId(event.id.toString());
                    if (old != null) {
                        old.setStatus(3);
                        oldEntities.add(old);
                    }
                }
                event.setStatus(1);
                newEntities.add(event);
            }

            if (!oldEntities.isEmpty()) {
                objectSetEvent.clear();
                objectSetEvent.addAll(oldEntities);
                objectSetEvent.save();
            }

            if (!newEntities.isEmpty()) {
                objectSetEvent.clear();
                objectSetEvent.addAll(newEntities);
                objectSetEvent.save();
            }

            objectSetEvent.clear();
        }

        if (response != null) {
            setLastModified(Event.getLastModifiedEntityName(), null, response.lastModified);
        }
    }

    /**
     * Updates the existing entry for this entity and user with status 2, or creates one carrying
     * the entity name and user. The new timestamp replaces the old one whether it is larger or
     * smaller, and save errors are printed.
     */
    public void setLastModified(String entityName, String user, long lastModified) {
        LastModified lastModifiedEntity = findLastModified(entityName, user);
        if (lastModifiedEntity == null) {
            lastModifiedEntity = new LastModified();
            lastModifiedEntity.entityName = entityName;
            lastModifiedEntity.user = user;
        } else {
            lastModifiedEntity.setStatus(2);
        }
        lastModifiedEntity.lastModified = lastModified;

        objectSetLastModified.clear();
        objectSetLastModified.add(lastModifiedEntity);

        try {
            objectSetLastModified.save();
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        objectSetLastModified.clear();
    }

    /**
     * Stored alternatives with received ids are gathered in a separate set so objectSetAltRoute
     * can hold the new ones meanwhile. Each received alternative is tied to the route's id and
     * given status 1; the old copies are saved with status 3 before them. The route is flagged
     * updated and saved with status 2. A null route returns before anything is saved.
     */
    public void setRouteAlternatives(GetRouteAlternatives.Response response, Route route) throws AdaFrameworkException {
        if (response != null && response.alternatives != null) {
            objectSetAltRoute.clear();
            if (route == null) {
                return;
            }

            ObjectSet<AltRoute> oldEntities = new ObjectSet<>(AltRoute.class, this);
            for (AltRoute entity : response.alternatives) {
                if (entity != null && entity.id != null) {
                    AltRoute old = searchAltRouteById(entity.id);
                    if (old != null) {
                        old.setStatus(3);
                        oldEntities.add(old);
                    }
                }

                entity.routeId = route.id;
                entity.setStatus(1);
                objectSetAltRoute.add(entity);
            }

            route.updated = true;
            route.setStatus(2);
            objectSetRoute.clear();
            objectSetRoute.add(route);
            objectSetRoute.save();
            objectSetRoute.clear();

            oldEntities.save();
            oldEntities.clear();

            objectSetAltRoute.save();
            objectSetAltRoute.clear();
        }
    }

    /**
     * Same split as setRouteAlternatives: stored copies of received routes are saved with status 3
     * from their own set, then the received routes with status 1. Afterwards the entity-wide route
     * timestamp is recorded from the response.
     */
    public void setRoutes(GetRoutes.Response response, Service service) throws AdaFrameworkException {
        if (response != null && response.routes != null) {
            objectSetRoute.clear();
            ObjectSet<Route> oldRoutes = new ObjectSet<>(Route.class, this);
            for (Route entity : response.routes) {
                if (entity != null && entity.id != null) {
                    Route old = searchRouteByRouteId(entity.id.toString());
                    if (old != null) {
                        old.setStatus(3);
                        oldRoutes.add(old);
                    }
                }
                entity.setStatus(1);
                objectSetRoute.add(entity);
            }

            oldRoutes.save();
            oldRoutes.clear();

            objectSetRoute.save();
            objectSetRoute.clear();
        }

        setLastModified(Route.getLastModifiedEntityName(), null, response.lastModified);
    }

    /**
     * Gives status 3 to every stored event with a positive id that is not in the list, while
     * negative local ids are kept. For ids {10, 11}, stored event 12 is marked and event -3 stays.
     * A null or empty array changes nothing.
     */
    public void updateEventList(Long[] eventIds) throws AdaFrameworkException {
        if (eventIds != null && eventIds.length > 0) {
            String ids = "";
            for (Long id : eventIds) {
                ids += ((ids.isEmpty()) ? "" : ",") + id;
            }

            objectSetEvent.fill("identifier NOT IN (" + ids + ")", null, "ID ASC");

            for (Event event : objectSetEvent) {
                if (event.id > 0) {
                    event.setStatus(3);
                }
            }

            objectSetEvent.save();
            objectSetEvent.clear();
        }
    }

    /**
     * A null or empty list loads every stored route; otherwise only the given ids. Each loaded
     * route gets a fresh status from updateRouteStatus and all are saved together with status 2.
     */
    public void updateRouteListStatus(List<String> routeIds) throws AdaFrameworkException {
        objectSetRoute.clear();
        if (routeIds != null && !routeIds.isEmpty()) {
            objectSetRoute.fill("identifier IN (" + getPlaceholders(routeIds.size()) + ")",
                    routeIds.toArray(new String[routeIds.size()]), "");
        } else {
            objectSetRoute.fill();
        }

        List<Route> routes = new ArrayList<>(objectSetRoute);
        objectSetRoute.clear();
        for (Route route : routes) {
            updateRouteStatus(route);
            route.setStatus(2);
        }

        objectSetRoute.addAll(routes);
        objectSetRoute.save();
        objectSetRoute.clear();
    }

    public void updateRouteStatus(Route route) {
        try {
            // Starts from OPEN and walks the approved events in ID order. Events can only move the
            // status to CONDITIONED or CLOSED, except a mud event on a FEASIBLE route, which sets
            // it back to OPEN. The status is stored as the enum's ordinal.
            route.statusId = Route.RouteStatusEnum.OPEN.ordinal();
            List<Event> events = getRouteEventsByStatus(route, "APPROVED");

            if (events != null && !events.isEmpty()) {
                Date today = new Date();
                for (Event event : events) {
                    // Treasure events never affect the status.
                    if (event.typeId.intValue() == Event.EventTypeEnum.TREASURE.ordinal()) {
                        continue;
                    }

                    boolean dailyAffection = event.isActiveOnDate(today);
                    boolean anyKindOfAffection = !event.isExpiredOnDate(today);
                    boolean closesRoute = event.closesRoute;

                    // Any event not yet expired conditions the route, even when it is not active
                    // today.
                    if (anyKindOfAffection) {
                        route.statusId = Route.RouteStatusEnum.CONDITIONED.ordinal();
                    }

                    // Hunting active today closes the route and stops, except on bike routes,
                    // which are only conditioned and go on checking later events.
                    if (event.isHunting && dailyAffection) {
                        if (route.isBikeActivityRoute()) {
                            route.statusId = Route.RouteStatusEnum.CONDITIONED.ordinal();
                            continue;
                        }

                        route.statusId = Route.RouteStatusEnum.CLOSED.ordinal();
                        break;
                    }

                    boolean isMudEvent = event.isMudEvent();
                    // A mud event on a route with a valid mud rating is judged by that rating
                    // alone and skips the closesRoute test. A FEASIBLE route whose first event is
                    // an ordinary current one becomes CONDITIONED, and a later current mud event
                    // sets it back to OPEN. With no valid rating, a mud event falls through to the
                    // closesRoute test.
                    if (isMudEvent && Route.isValidMudCompatibleId(route.mudCompatibleId)) {
                        if (route.mudCompatibleId.intValue() == Route.MudCompatibleEnum.NOT_FEASIBLE.ordinal()
                                && dailyAffection) {
                            route.statusId = Route.RouteStatusEnum.CLOSED.ordinal();
                            break;
                        }

                        if (route.mudCompatibleId.intValue() == Route.MudCompatibleEnum.HARDLY_FEASIBLE.ordinal()) {
                            route.statusId = Route.RouteStatusEnum.CONDITIONED.ordinal();
                        } else if (route.mudCompatibleId.intValue() == Route.MudCompatibleEnum.FEASIBLE.ordinal()) {
                            route.statusId = Route.RouteStatusEnum.OPEN.ordinal();
                        }

                        continue;
                    }

                    // Any other event closes the route only when it is flagged closesRoute and
                    // active today.
                    if (closesRoute && dailyAffection) {
                        route.statusId = Route.RouteStatusEnum.CLOSED.ordinal();
                        break;
                    }
                }
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every stored zone status 3 and saves, then adds the given zones with status 1 and
     * saves them. A null or empty list leaves no zones added, which is how clearZones works.
     * Errors are printed.
     */
    public void updateZones(List<Zone> zones) {
        try {
            objectSetZone.fill();
            for (Zone zone : objectSetZone) {
                zone.setStatus(3);
            }

            objectSetZone.save();
            objectSetZone.clear();

            if (zones != null && !zones.isEmpty()) {
                objectSetZone.addAll(zones);
                for (Zone zone : objectSetZone) {
                    zone.setStatus(1);
                }

                objectSetZone.save();
            }
            objectSetZone.clear();

        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
    }
}
