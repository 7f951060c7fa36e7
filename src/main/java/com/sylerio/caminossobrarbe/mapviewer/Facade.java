/*
 * Places app data on map vector layers and drives the map around it. Events, hunting plots, POIs,
 * routes, starting points, alternative routes and user tracks are parsed from WKT into
 * EventFeatures with attribute lists, then handed to addFeaturesToLayer, which creates sortable
 * layers on demand. When a layer reports its data-loaded event, configureLayerFeatures applies the
 * touch flags, records the layer extent and collects date-dependent event features. onLayerLoaded
 * counts those loads against the names from addLayerName, and once setAllDataLoaded(true) has run,
 * notifyDataLoaded unions the extents and fires a map event. A Handler timer then switches event
 * features between condition and active styles as their dates pass.
 */
package com.sylerio.caminossobrarbe.mapviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.MapUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.BaseMapActivity;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.AltRoute;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.gsl_map_lib.ActionListener;
import com.sylerio.gsl_map_lib.Coordinates;
import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.FeatureTypeGraphicConf;
import com.sylerio.gsl_map_lib.Geometry;
import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.NameValueList;
import com.sylerio.gsl_map_lib.RenderStyle;
import com.sylerio.gsl_map_lib.Strategy;
import com.sylerio.gsl_map_lib.control.DrawFeatures;
import com.sylerio.gsl_map_lib.format.WKT;
import com.sylerio.gsl_map_lib.geometry.Collection;
import com.sylerio.gsl_map_lib.geometry.LineString;
import com.sylerio.gsl_map_lib.geometry.LinearRing;
import com.sylerio.gsl_map_lib.geometry.MultiLineString;
import com.sylerio.gsl_map_lib.geometry.MultiPolygon;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.sylerio.gsl_map_lib.geometry.Polygon;
import com.sylerio.gsl_map_lib.layer.SortableVector;
import com.sylerio.gsl_map_lib.layer.Vector;
import com.sylerio.gsl_map_lib.renderstyle.MultiMarkerStyle;
import com.sylerio.gsl_map_lib.strategy.SelectExcludingFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Facade {

    /**
     * The wrapped library facade. Every map, layer and feature-type lookup goes through it, and
     * destroy nulls it, so no other method may be called after destroy.
     */
    private com.sylerio.gsl_map_lib.Facade mapFacade;
    /**
     * Set by activateDrawControl. isDrawing and getDrawnFeature read the control's state and the
     * first feature of its layer.
     */
    private DrawFeatures drawControl = null;
    private boolean suspended = false;

    private int previousIndex = -1;

    private ArrayList pendingLayerNames = null;

    private HashMap layerFeatureMap = new HashMap();

    double approximateExtentOffsetError;
    double approximateExtentOffsetErrorGoogle;

    /**
     * Union of all non-null entries in layerExtents. Only notifyDataLoaded recomputes it, and
     * zoomToAllExtent does nothing while it is null.
     */
    private Extent combinedExtent;
    /**
     * Maps a layer name to its bounding extent, filled by configureLayerFeatures through
     * putLayerExtent. A value can be null when no feature had bounds; notifyDataLoaded and the
     * zoom methods skip such values.
     */
    private HashMap layerExtents;

    /**
     * Number of layer loads counted by onLayerLoaded since the last resetLoadedLayers. It is
     * compared with vectorDataLayerNames.size() to decide when all data is in, and it is only
     * changed inside synchronized blocks on loadedLayerCountLock.
     */
    private Integer loadedLayerCount = 0;
    private final Object loadedLayerCountLock = new Object();
    /**
     * Distinct layer names expected to load in the current round. addLayerName adds them, and
     * resetLoadedLayers clears them after each notifyDataLoaded.
     */
    private ArrayList vectorDataLayerNames;

    /**
     * These layers are cached on first lookup by the getters below, or when addFeaturesToLayer
     * targets their fixed names. Each stays null until a layer of that name exists.
     */
    private SortableVector plotsLayer;
    private SortableVector threatenedSpeciesEventsLayer;
    private SortableVector environmentalEventsLayer;
    private Vector variantRoutesLayer;
    private Vector alternativeRoutesLayer;
    private Vector startingPointsLayer;

    /**
     * Set through setAllDataLoaded once callers have queued every layer. onLayerLoaded fires
     * notifyDataLoaded only while this is true.
     */
    boolean allDataLoaded = false;
    /**
     * Checked by the refresh runnable, so a tick that was already posted does nothing after
     * destroy.
     */
    private boolean destroyed = false;

    private UserLocation userLocation;
    PointLocation othersPointLocation, pointLocation;

    /**
     * Features whose status still depends on a future start or end date. configureLayerFeatures
     * and updateHuntingPlots fill it, and updateEventStatuses drains it as each feature's pending
     * event ids run out.
     */
    ArrayList updateableFeatures;
    Handler handler;
    Runnable refreshRunnable;
    /**
     * Delay in milliseconds between status refresh passes, read from configuration in the
     * constructor.
     */
    Long updateIntervalMs;
    /**
     * Events keyed by the decimal string of their id, so updateEventStatuses can resolve the ids
     * held in feature attributes. A later event with the same id replaces the earlier one.
     */
    HashMap eventsById;

    /**
     * A single strategy instance, added by addFeaturesToLayer to every layer that receives
     * features while on a map.
     */
    private Strategy selectionStrategy;

    // life cycle

    Facade(com.sylerio.gsl_map_lib.Facade mapFacade) {
        super();
        this.mapFacade = mapFacade;
        // Both offsets are parsed from string resources, so a non-numeric value throws
        // NumberFormatException from the constructor.
        approximateExtentOffsetError = Double.parseDouble(Application.getAppContext().getString(R.string.config_approximate_extent_offset_error));
        approximateExtentOffsetErrorGoogle = Double.parseDouble(Application.getAppContext().getString(R.string.config_approximate_extent_offset_error_google));
        combinedExtent = null;
        layerExtents = new HashMap();
        loadedLayerCount = 0;
        vectorDataLayerNames = new ArrayList();
        plotsLayer = null;
        variantRoutesLayer = null;
        updateableFeatures = new ArrayList();
        eventsById = new HashMap();

        // The refresh interval is read through the map's context, so the wrapped facade must
        // already hold a map when this object is built.
        updateIntervalMs = Long.parseLong(getMapFacade().getMap().getContext().getString(R.string.config_wmsclient_update_event_status));

        selectionStrategy = new SelectExcludingFeatures(true, true, true);
    }

    public void destroy() {
        // destroyed is set first so that a refresh runnable already posted stops at its guard.
        // Each collection is cleared before its reference is dropped.
        destroyed = true;

        mapFacade = null;
        appInterface = null;
        if (userLocation != null) userLocation.clear();
        userLocation = null;
        threatenedSpeciesEventsLayer = null;
        environmentalEventsLayer = null;
        if (pendingLayerNames != null) pendingLayerNames.clear();
        pendingLayerNames = null;
        if (layerFeatureMap != null) layerFeatureMap.clear();
        layerFeatureMap = null;
        plotsLayer = null;
        variantRoutesLayer = null;
        combinedExtent = null;
        if (layerExtents != null) layerExtents.clear();
        layerExtents = null;
        loadedLayerCount = null;
        if (vectorDataLayerNames != null) vectorDataLayerNames.clear();
        vectorDataLayerNames = null;

        othersPointLocation = null;
        pointLocation = null;

        if (updateableFeatures != null) updateableFeatures.clear();
        updateableFeatures = null;

        // cancelRefresh needs the handler to remove the pending callback, so it must run before
        // handler is nulled.
        cancelRefresh();
        handler = null;
        updateIntervalMs = null;
        refreshRunnable = null;

        if (eventsById != null) eventsById.clear();
        eventsById = null;

        drawControl = null;

        selectionStrategy = null;
    }

    // setters & getters
    public interface AppInterface {
        public void onLocationUpdated(Location location);
        public boolean isLayerVisibleByDefault(String layerName);
        public void cacheBitmap(int resource, Bitmap bitmap);
        public void onEventsLoaded();
        public Bitmap getCachedBitmap(int resource);
        public Map.BaseLayer getBaseLayer();
        public BaseMapActivity getMapActivityReference();
    }

    /**
     * Host callbacks. Set this before any layer is created: createVectorLayer, the layer load
     * handler, getScaledBitmap and onLocationChanged all call it without a null check.
     */
    private AppInterface appInterface;

    public void setAppInterface(AppInterface appInterface) {
        this.appInterface = appInterface;
    }

    public AppInterface getAppInterface() {
        return appInterface;
    }

    public Vector getAlternativeRoutesLayer() {
        // Looks the layer up by name on the first call and caches it. While no layer of that name
        // exists it returns null, and the next call tries again.
        if (alternativeRoutesLayer == null) {
            alternativeRoutesLayer = (Vector) getMapFacade().getMap().getLayerByName("alternative_routes_layer");
        }

        return alternativeRoutesLayer;
    }

    public com.sylerio.gsl_map_lib.Facade getMapFacade() {
        return mapFacade;
    }

    public int getNumVectorDataLayers() {
        // Counts the names registered in the current load round, not the layers on the map. It
        // drops to zero after notifyDataLoaded resets the round.
        return vectorDataLayerNames.size();
    }

    public Vector getPlotsLayer() {
        if (plotsLayer == null) {
            // The result is cast to SortableVector, so the layer named plots_layer must be of that
            // type, as createSortableVectorLayer makes it.
            plotsLayer = (SortableVector) getMapFacade().getMap().getLayerByName("plots_layer");
        }

        return plotsLayer;
    }

    public Vector getStartingPointsLayer() {
        if (startingPointsLayer == null) {
            startingPointsLayer = (Vector) getMapFacade().getMap().getLayerByName("starting_points_layer");
        }

        return startingPointsLayer;
    }

    public Vector getThreatenedSpeciesEventsLayer() {
        if (threatenedSpeciesEventsLayer == null) {
            threatenedSpeciesEventsLayer = (SortableVector) getMapFacade().getMap().getLayerByName("threatened_species_events_layer");
        }

        return threatenedSpeciesEventsLayer;
    }

    public Vector getEnvironmentalEventsLayer() {
        if (environmentalEventsLayer == null) {
            environmentalEventsLayer = (SortableVector) getMapFacade().getMap().getLayerByName("environmental_events_layer");
        }

        return environmentalEventsLayer;
    }

    public Vector getVariantRoutesLayer() {
        if (variantRoutesLayer == null) {
            variantRoutesLayer = (Vector) getMapFacade().getMap().getLayerByName("variant_routes_layer");
        }

        return variantRoutesLayer;
    }

    public Point getUserLocation() {
        Point userLocationPoint = null;

        // Returns the marker position only while the user marker exists and is visible; otherwise
        // it returns null.
        if (hasUserLocation()) {
            userLocationPoint = userLocation.getLocation();
        }

        return userLocationPoint;
    }

    public Event getEvent(String eventId) {
        // The id must be the decimal string that addEventsWithCallback uses as the key. Unknown
        // ids yield null.
        if (eventsById.containsKey(eventId)) {
            return (Event) eventsById.get(eventId);
        }

        return null;
    }

    public void clearEventData() {
        // Only the bookkeeping is cleared; the features stay on their layers. A posted refresh
        // stops rescheduling itself because the list is now empty.
        if (updateableFeatures != null) updateableFeatures.clear();
        if (eventsById != null) eventsById.clear();
    }

    public void setMapOrientation(float orientation) {
        // The orientation is set only when it differs from the current one, so repeated equal
        // readings cause no map update.
        if (orientation != getMapFacade().getMap().getOrientation()) {
            getMapFacade().getMap().setOrientation(orientation);
        }
    }

    final void setMapExtent(Double minX, Double minY, Double maxX, Double maxY, String projection) {
        // Does nothing if any coordinate is null. Without a projection, the Extent is built with
        // the four-argument constructor.
        if (minX != null && minY != null && maxX != null && maxY != null) {
            if (projection != null) {
                mapFacade.getMap().setExtent(new Extent(minX.doubleValue(), minY.doubleValue(), maxX.doubleValue(), maxY.doubleValue(), projection));
            } else {
                mapFacade.getMap().setExtent(new Extent(minX.doubleValue(), minY.doubleValue(), maxX.doubleValue(), maxY.doubleValue()));
            }
        }
    }

    // real time updates
    private void updateEventStatuses() {
        // One refresh pass over updateableFeatures. Each feature carries a status (0 condition, 1
        // active) and a comma-separated list of event ids still waiting on a date. An id is
        // dropped when its end date has passed, when it has started and has no end date, or when
        // no event is known for it. A started id with an end date stays and marks the feature
        // active. The status flips only when it disagrees with that outcome, and features with no
        // ids left leave the list.
        Date date = new Date();

        Context context = getMapFacade().getMap().getContext();

        context.getString(R.string.constant_json_start_date_attribute_name);
        context.getString(R.string.constant_json_end_date_attribute_name);
        String geoJsonType = context.getString(R.string.constant_wmsclient_geoJSONStringType);
        String geoJsonEventType = context.getString(R.string.constant_wmsclient_geoJSONStringEventType);
        String geoJsonEventStatus = context.getString(R.string.constant_wmsclient_geoJSONStringEventStatus);
        String geoJsonEventUpdateableList =  context.getString(R.string.constant_wmsclient_geoJSONStringUpdateableEventList);

        String eventType;
        Integer eventStatus;
        long millis;
        ArrayList<String> eventIds = new ArrayList<>();
        Event event;
        String newUpdateableList;
        boolean updateList;
        boolean turnActive;
        boolean statusChangeDetected = false;
        ArrayList layerNamesToCheck = new ArrayList();
        ArrayList removeEvents = new ArrayList();
        ArrayList removeFeatures = new ArrayList();

        try {
            for (Object feature : updateableFeatures) {
                eventType = (String) ((Feature) feature).getAttributeValue(geoJsonEventType);
                eventStatus = (Integer) ((Feature) feature).getAttributeValue(geoJsonEventStatus);
                millis = date.getTime();

                newUpdateableList = (String) ((Feature) feature).getAttributeValue(geoJsonEventUpdateableList);

                // A feature whose list is null or empty skips this block and is removed from
                // updateableFeatures below.
                if (newUpdateableList != null && !newUpdateableList.isEmpty()) {
                    eventIds.clear();
                    eventIds.addAll(Arrays.asList(newUpdateableList.split(",")));

                    removeEvents.clear();
                    updateList = false;
                    turnActive = false;

                    for (String eventIdStr : eventIds) {
                        // Ids are trimmed only for the lookup. removeEvents stores the untrimmed
                        // text, so removeAll below matches the strings exactly as they appear in
                        // eventIds.
                        event = (Event) eventsById.get(eventIdStr.trim());

                        if (event != null) {
                            // past end date
                            if (event.affectionEndDate != null && millis > event.affectionEndDate.getTime()) {
                                statusChangeDetected = statusChangeDetected || eventStatus.intValue() != 0;

                                // An expired id never sets turnActive. A feature whose remaining
                                // ids have all expired therefore falls back to condition.
                                removeEvents.add(eventIdStr);
                                updateList = true;
                                continue;
                            }

                            // not started yet
                            if (event.affectionStartDate == null || millis <= event.affectionStartDate.getTime()) {
                                // Ids of events that have not started, or that have no start date,
                                // are kept without setting updateList, so they are checked again
                                // on the next pass.
                                continue;
                            }

                            // past start date
                            statusChangeDetected = statusChangeDetected || eventStatus.intValue() != 1;
                            // turnActive is shared by all ids of the feature, so one started,
                            // unexpired event makes the whole feature active.
                            turnActive = true;

                            // end date still has to be checked later
                            if (event.affectionEndDate != null) {
                                continue;
                            }

                            // A started event with no end date cannot change again, so its id
                            // leaves the list.
                            removeEvents.add(eventIdStr);
                        }

                        // no event found
                        else {
                            removeEvents.add(eventIdStr);
                        }

                        // This line is reached only after an id was removed, so the attribute is
                        // rewritten only when the list shrank.
                        updateList = true;
                    }

                    // update the updateable event list only if an event has been removed
                    if (!removeEvents.isEmpty()) {
                        eventIds.removeAll(removeEvents);
                    }

                    // apply changes to the feature
                    if (updateList) {
                        // Example: for ids 12,15,20 where 15 was removed, the attribute is rebuilt
                        // as 12,20. If 12 and 20 were also removed, it becomes the empty string.
                        newUpdateableList = "";
                        for (String ev : eventIds) {
                            newUpdateableList += (newUpdateableList.isEmpty() ? "" : ",") + ev;
                        }

                        ((Feature) feature).setAttribute(geoJsonEventUpdateableList, newUpdateableList);
                    }

                    // update status & style
                    if ((eventStatus.intValue() == 0 && turnActive) || (eventStatus.intValue() == 1 && !turnActive)) {
                        ((Feature) feature).setAttribute(geoJsonEventStatus, turnActive ? 1 : 0);
                        // Example: a condition polygon (status 0) whose start date has passed gets
                        // status 1 and the type polygon_active.
                        String featureType = eventType + "_" + (!turnActive ? "condition" : "active"); // event_type_active or event_type_condition

                        ((Feature) feature).setAttribute(geoJsonType, featureType);

                        // Line and polygon EventFeatures already hold both style sets and just
                        // switch between them. Point features get the matching point style applied
                        // afresh. Only EventFeature instances have their z-index moved, via
                        // computeZIndex.
                        if (feature instanceof EventFeature) {
                            if (!((EventFeature) feature).isPoint()) {
                                if (turnActive) ((EventFeature) feature).activatePrimary();
                                else ((EventFeature) feature).activateSecondary();
                            } else {
                                applyFeatureType((EventFeature) feature, featureType, true);
                            }

                            ((Feature) feature).setZIndex(computeZIndex((Feature) feature, turnActive));
                        }

                        // Each affected layer is recorded once, so it is re-sorted once after the
                        // loop.
                        if (!layerNamesToCheck.contains(((Feature) feature).getLayer().getName())) {
                            layerNamesToCheck.add(((Feature) feature).getLayer().getName());
                        }
                    }

                    // keep the feature while there are events left to update
                    if (!eventIds.isEmpty()) {
                        // Features that still have pending ids stay in the list; all others fall
                        // through to removal.
                        continue;
                    }
                }

                removeFeatures.add(feature);
            }

            // Removal happens after the loop because removing from updateableFeatures while
            // iterating it would throw ConcurrentModificationException.
            if (!removeFeatures.isEmpty()) {
                updateableFeatures.removeAll(removeFeatures);
            }

            for (Object name : layerNamesToCheck) {
                // Re-sorting lets the layer's comparator reorder features whose active style and
                // z-index just changed.
                Layer layerToSort = getMapFacade().getMap().getLayerByName((String) name);

                if (layerToSort instanceof SortableVector) {
                    ((SortableVector) layerToSort).sortFeatures();
                }
            }
        }

        catch (Exception e) {
            // Any exception ends the pass early. Removals collected so far are not applied, and
            // the next tick starts from the full list again.
            e.printStackTrace();
        }
    }

    public void cancelRefresh() {
        // With no handler, no refresh was ever scheduled, so there is nothing to remove.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    public void startUpdateTimer() {
        // Does nothing when no feature is waiting on a date. Otherwise it cancels any earlier
        // schedule and creates a new Handler bound to the calling thread's Looper. That handler
        // first runs updateEventStatuses one interval from now, then again every updateIntervalMs.
        if (updateableFeatures != null && !updateableFeatures.isEmpty()) {
            // remove any existing callbacks
            cancelRefresh();

            handler = new Handler();
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        updateEventStatuses();

                        if (handler != null && updateableFeatures != null && !updateableFeatures.isEmpty()) {
                            // The runnable reposts itself only while features remain. The timer
                            // stops once every pending date is resolved or clearEventData has
                            // emptied the list.
                            handler.postDelayed(this, updateIntervalMs);
                        }
                    }
                }
            };
            handler.postDelayed(refreshRunnable, updateIntervalMs);
        }
    }

    // load data layers
    public void addEvents(final ArrayList events, final boolean touchable) {
        // Same as addEventsWithHandler with no completion callback.
        addEventsWithHandler(events, touchable, null);
    }

    public void addEventsWithHandler(final ArrayList events, final boolean touchable, final AppUtils.GenericHandler handler) {
        Context context = mapFacade.getMap().getContext();
        // The description flag comes from configuration. A missing context or resources leaves it
        // false.
        boolean showEventDescription = context != null && context.getResources() != null && context.getResources().getBoolean(R.bool.config_show_event_description_on_maptip);

        addEventsWithCallback(events, touchable, showEventDescription, handler);
    }

    /**
     * Builds one EventFeature per event that has a WKT geometry, then replaces the contents of
     * layerName with them. Features that need timed updates are only tagged here;
     * configureLayerFeatures adds them to updateableFeatures when the layer reports its load.
     */
    public void addEventFeatures(final ArrayList events, final boolean touchable, final String layerName, final boolean addDescription) {
        if (events == null || events.isEmpty()) {
            return;
        }

        try {
            Context context = mapFacade.getMap().getContext();
            String geoJsonTitle = context.getString(R.string.constant_json_title_attribute_name);
            String geoJsonDescription = context.getString(R.string.constant_json_description_attribute_name);
            String geoJsonElementId = context.getString(R.string.constant_json_element_id_attribute_name);
            String geoJsonSelectable = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
            String geoJsonNavigable = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
            String geoJsonTouchable = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
            String geoJsonType = context.getString(R.string.constant_wmsclient_geoJSONStringType);
            String geoJsonEventType = context.getString(R.string.constant_wmsclient_geoJSONStringEventType);
            String geoJsonEventStatus = context.getString(R.string.constant_wmsclient_geoJSONStringEventStatus);
            String geoJsonEventUpdateableList =  context.getString(R.string.constant_wmsclient_geoJSONStringUpdateableEventList);
            String geoJsonEventList =  context.getString(R.string.constant_wmsclient_geoJSONStringEventList);

            Geometry geometry;
            Collection collection;
            WKT wktFormat = new WKT();
            // All WKT here is parsed as EPSG:4326 with coordinates truncated to six decimals.
            wktFormat.setTruncateDecimals(6);
            Feature feature;
            NameValueList nameValues;
            Integer statusValue;
            Date date = new Date();
            ArrayList features = new ArrayList();

            for (Object object : events) {
                Event event = (Event) object;

                try {
                    if (event.geometry == null || event.geometry.isEmpty()) {
                        continue;
                    }

                    nameValues = new NameValueList();
                    geometry = wktFormat.parseGeometry(event.geometry, "EPSG:4326");

                    // A MultiPolygon is accepted only with exactly one part, which replaces it.
                    // Events with zero or several parts are skipped.
                    if ((geometry instanceof Collection)) {
                        if (geometry instanceof MultiPolygon) {
                            if (((MultiPolygon) geometry).getNumComponents() != 1) {
                                continue;
                            }

                            collection = ((MultiPolygon) geometry);
                            geometry = collection.getComponent(0);
                        }
                    }

                    // Status is 1 when event.isActiveOnDate holds for the current time, otherwise
                    // 0.
                    statusValue = !event.isActiveOnDate(date) ? Integer.valueOf(0) : Integer.valueOf(1);
                    String literalName = null;

                    // Points are typed by the lowercased name of the event type enum entry at
                    // typeId; an out-of-range typeId throws, and the inner catch skips that event.
                    // Other geometries are typed line when their type name contains Line,
                    // otherwise polygon.
                    if (geometry.getType().compareTo("Point") == 0) {
                        literalName = Event.EventTypeEnum.values()[event.typeId].name().toLowerCase();
                    } else {
                        if ((geometry.getType().indexOf("Line") != -1)) {
                            literalName = "line";
                        } else {
                            literalName = "polygon";
                        }
                    }

                    nameValues.addValue(geoJsonEventType, literalName);
                    nameValues.addValue(geoJsonEventStatus, statusValue);
                    nameValues.addValue(geoJsonType, literalName + "_" + (statusValue.intValue() == 0 ? "condition" : "active")); // polygon_active

                    // Simplification runs after typing, so a MultiLineString is typed line and
                    // then merged into one LineString.
                    geometry = simplifyGeometry(geometry);

                    nameValues.addValue(geoJsonElementId, event.id);

                    if (touchable) {
                        // add description on map tip
                        String name = event.getEventName();
                        String description = event.getEventDescription();

                        if (name != null && !name.isEmpty()) {
                            nameValues.addValue(geoJsonTitle, name);
                        }

                        if (addDescription && description != null && !description.isEmpty()) {
                            nameValues.addValue(geoJsonDescription, description);
                        }
                    }

                    // determine if should be listed so the style can be updated later (without having to reload data)
                    boolean addToList = (event.affectionEndDate != null && statusValue == 1);

                    // Example: an active event with an end date is listed so it can expire, and a
                    // condition event with a start date is listed so it can start. An active event
                    // with only a start date is not listed.
                    if (event.affectionStartDate != null) {
                        addToList = addToList || statusValue == 0;
                    }

                    // The id string has the same form as the eventsById keys, which
                    // updateEventStatuses relies on.
                    String eventId = "" + event.id;

                    if (addToList) {
                        nameValues.addValue(geoJsonEventUpdateableList, eventId);
                    }

                    // add to list of events
                    nameValues.addValue(geoJsonEventList, eventId);

                    // Event features are neither selectable nor navigable; only touchable follows
                    // the argument. configureLayerFeatures later copies these attributes onto the
                    // feature flags.
                    nameValues.addValue(geoJsonSelectable, false);
                    nameValues.addValue(geoJsonNavigable, false);
                    nameValues.addValue(geoJsonTouchable, touchable);

                    feature = new EventFeature(geometry, nameValues);

                    // The initial z-index matches the condition level of computeZIndex: 5 for
                    // points, 3 for anything else.
                    feature.setZIndex(geometry instanceof Point ? 5.0F : 3.0F);
                    feature.setId("" + event.id);

                    features.add(feature);
                }

                catch (Exception e) {
                    // A failure on one event is logged, and only that event is dropped.
                    e.printStackTrace();
                }
            }

            // addFeatures clears any existing features on the layer first, so each call replaces
            // that layer's events.
            addFeatures(layerName, features, false);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addEventsToLayers(final ArrayList events, final boolean touchable, final boolean addDescription) {
        addEventsWithCallback(events, touchable, addDescription, null);
    }

    public void addEventsWithCallback(final ArrayList events, final boolean touchable, final boolean addDescription, final AppUtils.GenericHandler handler) {
        // Splits events by target layer and registers every event in eventsById. Each group is
        // then loaded with addEventFeatures, while hunting events restyle plots instead.
        if (events == null || events.isEmpty()) {
            return;
        }

        HashMap eventLayerMap = new HashMap();
        String layerName;
        ArrayList layerEventsList;
        ArrayList huntingEvents = null;

        for (Object object : events) {
            Event event = (Event) object;

            // Non-hunting events go to a layer named after the lowercased type enum entry plus
            // _events_layer. When typeId is out of range, the exception is swallowed and the name
            // stays others_events_layer.
            if (!event.isHunting) {
                // determine layer name
                layerName = "others_events_layer";

                try {
                    layerName = Event.EventTypeEnum.values()[event.typeId].name().toLowerCase() + "_events_layer"; // threatened_species_events_layer / environmental_events_layer etc.
                }

                catch (Exception e) {

                }

                // check if exists
                if (!eventLayerMap.containsKey(layerName)) {
                    // register the layer name
                    addLayerName(layerName);
                    // Because addLayerName registered this name, onLayerLoaded waits for this
                    // layer before notifyDataLoaded can fire.
                    eventLayerMap.put(layerName, new ArrayList());
                }

                //add to layer list
                layerEventsList = (ArrayList) eventLayerMap.get(layerName);
                layerEventsList.add(event);
            } else {
                if (huntingEvents == null) {
                    huntingEvents = new ArrayList<Event>();
                }

                huntingEvents.add(event);
            }

            // add to map by id
            eventsById.put("" + event.id, event);
        }

        // FEATURES_ADDED_EVENT is the same data-loaded event type that the layer load handler in
        // createSortableVectorLayer listens for.
        final String FEATURES_ADDED_EVENT = getMapFacade().getMap().getContext().getString(R.string.constant_wmsclient_eventDataLoaded);
        final List layersHandling = new ArrayList();

        // HashMap key order is unspecified, so the layers are filled in no fixed order.
        for (String key : (Set<String>) eventLayerMap.keySet()) {
            // determine if the layer has to be updated when features are loaded
            if (handler != null) {
                // Only layers that already exist get a completion listener; a layer created inside
                // addEventFeatures is not tracked. The handler runs only when at least one tracked
                // layer exists and every tracked layer has fired.
                final Vector layer = (Vector) getMapFacade().getMap().getLayerByName(key);

                if (layer != null) {
                    layersHandling.add(key);

                    // The listener is registered before addEventFeatures runs for this key, so the
                    // layer's load event cannot be missed. Each listener removes itself after its
                    // first event.
                    layer.getEvents().register(new ActionListener() {
                        @Override
                        public boolean actionPerformed(com.sylerio.gsl_map_lib.Event event) {
                            layersHandling.remove(layer.getName());

                            // configure features
                            configureLayerFeatures(layer);

                            // check if all layers to be loaded are loaded
                            if (layersHandling.isEmpty()) {
                                // layersHandling is shared by all listeners from this call. The
                                // listener that empties it invokes the handler once, with null.
                                handler.onHandle(null);
                            }

                            layer.getEvents().unregister(this, FEATURES_ADDED_EVENT);

                            return false;
                        }
                    }, FEATURES_ADDED_EVENT);
                }
            }

            addEventFeatures((ArrayList) eventLayerMap.get(key), touchable, key, addDescription);
        }

        // hunting events update the plots layer, which must already be loaded
        if (huntingEvents != null && !huntingEvents.isEmpty()) {
            updateHuntingPlots(huntingEvents, touchable);
        }
    }

    /**
     * Marks plots in plots_layer with the hunting events that cover them, setting title, element
     * id, status, style and event lists. Does nothing unless plots_layer exists. Each event's plot
     * ids are matched by a linear scan of the layer, so the cost grows with events times plots
     * times features.
     */
    public void updateHuntingPlots(ArrayList events, boolean touchable) {
        if (events == null || events.isEmpty()) {
            return;
        }

        SortableVector layer = (SortableVector) getPlotsLayer();

        if (layer == null) {
            return;
        }

        Context context = mapFacade.getMap().getContext();

        String geoJsonPlotId = context.getString(R.string.constant_json_plot_id_attribute_name);
        String geoJsonElementId = context.getString(R.string.constant_json_element_id_attribute_name);
        String geoJsonType = context.getString(R.string.constant_wmsclient_geoJSONStringType);
        String geoJsonTitle = context.getString(R.string.constant_json_title_attribute_name);
        String geoJsonEventType = context.getString(R.string.constant_wmsclient_geoJSONStringEventType);
        String geoJsonEventStatus = context.getString(R.string.constant_wmsclient_geoJSONStringEventStatus);
        String geoJsonEventUpdateableList =  context.getString(R.string.constant_wmsclient_geoJSONStringUpdateableEventList);
        String geoJsonEventList =  context.getString(R.string.constant_wmsclient_geoJSONStringEventList);
        String geoJsonHuntingPreserveName = context.getString(R.string.constant_wmsclient_geoJSONStringHuntingPreserveName);
        String geoJsonPlotName =  context.getString(R.string.constant_wmsclient_geoJSONStringPlotName);

        Date date = new Date();
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String eventIdStr;
        boolean updateList;
        Long featurePlotId;
        String title;
        boolean isActive;
        String plotType;
        Integer status;
        boolean applyConditionStyle;

        for (Event event : (ArrayList<Event>) events) {
            // Status and style name depend only on the event, so every plot it covers gets the
            // same values. When several events cover one plot, the last one processed sets its
            // status, type, title and element id.
            isActive = event.isActiveOnDate(date);
            status = isActive ? 1 : 0;
            plotType = isActive ? "route_plot_active" : "route_plot_condition";

            // ApiUtils.parseLongs turns plotsList into ids; a null result skips the event.
            Long[] plots = ApiUtils.parseLongs(event.plotsList);

            if (plots != null) {
                updateList = false;

                for (Long p : plots) {
                    // update events layer
                    int numFeatures = layer.getNumFeatures();

                    for (int i = 0; i < numFeatures; i++) {
                        Feature feature = layer.getFeature(i);
                        featurePlotId = (Long) feature.getAttributeValue(geoJsonPlotId);

                        if (p.longValue() == featurePlotId.longValue()) {
                            feature.setAttribute(geoJsonElementId, event.id);

                            // Example: preserve name A and plot name 3 give the title resource
                            // text followed by " A (3)".
                            title = context.getString(R.string.hunting_event_title);

                            // update name
                            String huntingPreserveName = (String) feature.getAttributeValue(geoJsonHuntingPreserveName);
                            if (huntingPreserveName != null && !huntingPreserveName.isEmpty()) {
                                title += " " + huntingPreserveName;
                            }

                            String plotName = (String) feature.getAttributeValue(geoJsonPlotName);
                            if (plotName != null && !plotName.isEmpty()) {
                                title += " (" + plotName + ")";
                            }

                            feature.setAttribute(geoJsonTitle, title);

                            // updateList follows the same rule as addEventFeatures: listed while
                            // active with an end date, or while pending with a start date.
                            if (event.affectionEndDate != null) {
                                updateList = status == 1;
                            }

                            if (event.affectionStartDate != null) {
                                updateList = updateList || status == 0;
                            }

                            // update status & style due to hunting event
                            Integer currentStatus = (Integer) feature.getAttributeValue(geoJsonEventStatus);

                            // A plot seen for the first time has no status yet. It gets the event
                            // type route_plot and both the condition and active styles, with only
                            // the one matching the status applied.
                            if (currentStatus == null) {
                                feature.setAttribute(geoJsonEventType, "route_plot");
                                applyConditionStyle = status == 0;

                                EventFeature eventFeature = (EventFeature) feature;
                                applyFeatureType(eventFeature, "route_plot_condition", applyConditionStyle);
                                applyFeatureType(eventFeature, "route_plot_active", !applyConditionStyle);
                            } else {
                                // On later events, only the style named by plotType is loaded. It
                                // is applied only when the plot goes from condition to active.
                                applyConditionStyle = status == 1 && currentStatus != status;
                                EventFeature eventFeature = (EventFeature) feature;
                                applyFeatureType(eventFeature, plotType, applyConditionStyle);
                            }

                            feature.setAttribute(geoJsonEventStatus, status);
                            feature.setAttribute(geoJsonType, plotType);

                            // add to list of events
                            String eventList = (String) feature.getAttributeValue(geoJsonEventList);

                            // Event ids are appended comma-separated, e.g. 7 then 7,9. The
                            // updateable list below grows the same way, and the feature joins
                            // updateableFeatures only once.
                            eventList = ((eventList != null && !eventList.isEmpty()) ? (eventList + ",") : "") + event.id;
                            feature.setAttribute(geoJsonEventList, eventList);

                            // update event list only if the event is updateable
                            if (updateList) {
                                if (!updateableFeatures.contains(feature)) {
                                    updateableFeatures.add(feature);
                                }

                                eventIdStr = (String) feature.getAttributeValue(geoJsonEventUpdateableList);
                                eventIdStr = ((eventIdStr != null && !eventIdStr.isEmpty()) ? (eventIdStr + ",") : "") + event.id;
                                feature.setAttribute(geoJsonEventUpdateableList, eventIdStr);
                            }

                            feature.setTouchable(touchable);
                        }
                    }
                }
            }
        }

        // The layer is re-sorted whenever any feature anywhere is updateable, not only the plots
        // touched here.
        if (updateableFeatures.size() > 0) {
            layer.sortFeatures();
        }
    }

    public void addPois(final ArrayList pois, final boolean touchable) {
        // POIs go to pois_layer; addPartnerPois sends them to partner_pois_layer instead.
        addPoisToLayer(pois, touchable, "pois_layer");
    }

    public void addPoisToLayer(final ArrayList pois, final boolean touchable, final String layerName) {
        if (pois == null || pois.isEmpty()) {
            return;
        }

        try {
            Context context = mapFacade.getMap().getContext();
            String geoJsonTitle = context.getString(R.string.constant_json_title_attribute_name);
            String geoJsonDescription = context.getString(R.string.constant_json_description_attribute_name);
            // The map tip description for POIs is switched on or off by its own configuration
            // flag.
            boolean addDescription = context.getResources().getBoolean(R.bool.config_show_poi_description_on_maptip);
            String geoJsonElementId = context.getString(R.string.constant_json_element_id_attribute_name);
            String geoJsonSelectable = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
            String geoJsonNavigable = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
            String geoJsonTouchable = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
            String geoJsonType = context.getString(R.string.constant_wmsclient_geoJSONStringType);
            String geoJsonPoiType = context.getString(R.string.constant_wmsclient_geoJSONStringPoiType);

            Geometry geometry;
            WKT wktFormat = new WKT();
            wktFormat.setTruncateDecimals(6);
            Feature feature;
            NameValueList nameValues;
            String literalName;
            ArrayList features = new ArrayList();

            for (Object object : pois) {
                POI poi = (POI) object;

                try {
                    if (poi.geometry == null || poi.geometry.isEmpty()) {
                        continue;
                    }

                    nameValues = new NameValueList();
                    geometry = wktFormat.parseGeometry(poi.geometry, "EPSG:4326");

                    // Inactive POIs and non-point geometries are skipped after parsing.
                    if (!poi.active || geometry.getType().compareTo("Point") != 0) {
                        continue;
                    }

                    try {
                        // A typeId outside the POI type enum prints a stack trace and skips that
                        // POI.
                        literalName = POI.PoiTypeEnum.values()[poi.typeId].name().toLowerCase();
                    }

                    catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    nameValues.addValue(geoJsonPoiType, literalName);
                    // Example: an enum entry named X gives the POI type x and the feature type
                    // poi_x.
                    nameValues.addValue(geoJsonType, "poi_" + literalName);

                    geometry = simplifyGeometry(geometry);
                    nameValues.addValue(geoJsonElementId, poi.id);

                    if (touchable) {
                        // add description on map tip
                        String name = poi.getPoiName();
                        String description = poi.getLocalDescription();

                        if (name != null && !name.isEmpty()) {
                            nameValues.addValue(geoJsonTitle, name);
                        }

                        if (addDescription && description != null && !description.isEmpty()) {
                            nameValues.addValue(geoJsonDescription, description);
                        }
                    }

                    nameValues.addValue(geoJsonSelectable, false);
                    nameValues.addValue(geoJsonNavigable, false);
                    nameValues.addValue(geoJsonTouchable, touchable);

                    feature = new EventFeature(geometry, nameValues);

                    // POIs sit at z-index 5, the same level as condition event points.
                    feature.setZIndex(5.0F);
                    feature.setId("" + poi.id);

                    features.add(feature);
                }

                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The layer name is registered only when some POI survived. addFeatures still runs
            // with an empty list, which clears the layer.
            if (!features.isEmpty()) {
                addLayerName(layerName);
            }

            addFeatures(layerName, features, false);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addPartnerPois(final ArrayList pois, final boolean touchable) {
        addPoisToLayer(pois, touchable, "partner_pois_layer");
    }

    /**
     * Registers plots_layer and fills it with non-touchable plot features at z-index 0, below
     * every other feature type here. Parsing has no per-plot catch, so one bad WKT string aborts
     * the whole batch through the outer catch.
     */
    public void addPlots(final ArrayList plots) {
        if (plots == null || plots.isEmpty()) {
            return;
        }

        // add plots layer
        if (plots.size() > 0) {
            addLayerName("plots_layer");
        }

        try {
            Context context = mapFacade.getMap().getContext();
            String geoJsonPlotId = context.getString(R.string.constant_json_plot_id_attribute_name);
            String geoJsonSelectable = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
            String geoJsonNavigable = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
            String geoJsonTouchable = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
            String geoJsonType = context.getString(R.string.constant_wmsclient_geoJSONStringType);
            String geoJsonHuntingPreserveName = context.getString(R.string.constant_wmsclient_geoJSONStringHuntingPreserveName);
            String geoJsonPlotName =  context.getString(R.string.constant_wmsclient_geoJSONStringPlotName);

            Geometry geometry;
            WKT wktFormat = new WKT();
            wktFormat.setTruncateDecimals(6);
            Feature feature;
            NameValueList nameValues;
            ArrayList features = new ArrayList();

            for (Object object : plots) {
                Plot plot = (Plot) object;

                if (plot.geometry == null || plot.geometry.isEmpty()) {
                    continue;
                }

                geometry = simplifyGeometry(wktFormat.parseGeometry(plot.geometry, "EPSG:4326"));

                nameValues = new NameValueList();

                nameValues.addValue(geoJsonType, "plot");
                // updateHuntingPlots matches hunting events against this plot id, and builds its
                // title from the preserve and plot names stored next to it.
                nameValues.addValue(geoJsonPlotId, plot.id);
                nameValues.addValue(geoJsonHuntingPreserveName, plot.huntingPreserveName);
                nameValues.addValue(geoJsonPlotName, plot.name);
                nameValues.addValue(geoJsonSelectable, false);
                nameValues.addValue(geoJsonNavigable, false);
                nameValues.addValue(geoJsonTouchable, false);

                feature = new EventFeature(geometry, nameValues);

                feature.setZIndex(0.0F);
                feature.setId("" + plot.id);

                features.add(feature);
            }

            addFeatures("plots_layer", features, false);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // user location
    public boolean hasUserLocation() {
        // False before the first location fix and while the marker is hidden.
        return userLocation != null && userLocation.isVisible();
    }

    // others point location
    public void setOthersLocation(Context context, double lon, double lat) {
        // The others marker is created on first use and shown again if it was hidden. Each call
        // resets its icon and type attribute to the condition variant before moving it.
        if (othersPointLocation == null) {
            othersPointLocation = createOthersPointLocation(context);
        } else if (!othersPointLocation.isVisible()) {
            othersPointLocation.setVisible(true);
        }

        othersPointLocation.updateMarkerIcon(R.drawable.event_others_condition);
        othersPointLocation.setGeoJsonAttribute("others_condition");
        othersPointLocation.setLocation(lon, lat, "EPSG:4326");
    }

    public void setOthersLocationInProjection(Context context, double lon, double lat, String projection) {
        // try to move to projection defined
        if (projection != null && projection.compareTo("EPSG:4326") != 0) {
            Extent extent = new Extent(lon, lat, lon, lat, projection);
            extent.changeProjection("EPSG:4326");

            setOthersLocation(context, extent.getMinX(), extent.getMinY());
        } else {
            setOthersLocation(context, lon, lat);
        }
    }

    // draw support
    public void activateDrawControl(Vector layer) {
        // Each call builds a new DrawFeatures control for the given layer, adds it to the map and
        // activates it.
        drawControl = new DrawFeatures(layer, true);
        mapFacade.getMap().addControl(drawControl);
        drawControl.activate();
    }

    public void startDrawing(String layerName) {
        Vector layer = (Vector) getMapFacade().getMap().getLayerByName(layerName);

        // Draws on the existing layer of that name, or on a new one created with the app's default
        // visibility for that name.
        activateDrawControl(layer == null ? createVectorLayer(layerName) : layer);
    }

    public boolean isDrawing() {
        return drawControl != null && drawControl.isActivated();
    }

    public Feature getDrawnFeature() {
        // Returns the first feature of the drawing layer. Returns null when not drawing or when
        // nothing has been drawn.
        Feature feature = null;

        if (isDrawing()) {
            Vector layer = drawControl.getLayer();

            if (layer != null && layer.getNumFeatures() > 0) {
                feature = layer.getFeature(0);
            }
        }

        return feature;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isLocationInExtent(double lon, double lat, String projection) {
        // Tests against the map's maximum extent, not the current view.
        return mapFacade.isLocationInExtent(new Coordinates(lon, lat, projection),
                mapFacade.getMap().getMaxExtent());
    }

    public boolean isPointLocationInExtent(PointLocation pointLocation) {
        // False for a point location that is null, hidden or has no position.
        return pointLocation == null ? false :
                (pointLocation.isVisible() && pointLocation.getLocation() != null &&
                        isLocationInExtent(pointLocation.getLocation().getX(),
                                pointLocation.getLocation().getY(),
                                pointLocation.getLocation().getProjection()));
    }

    public boolean isTouchPointInExtent() {
        return isPointLocationInExtent(pointLocation);
    }

    // map control
    public void moveMapToPosition(final double lon, final double lat, final String projection, final int zoomLevel) {
        // When the map's context is a BaseMapActivity, the move goes through runOnUiThread, which
        // runs it at once if already on the UI thread. Any other context moves the map directly on
        // the calling thread.
        final BaseMapActivity baseMapActivity = getMapFacade().getMap().getContext() instanceof BaseMapActivity ? (BaseMapActivity) getMapFacade().getMap().getContext() : null;

        if (baseMapActivity == null) {
            moveMapTo(lon, lat, projection, zoomLevel);
        } else {
            baseMapActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moveMapTo(lon, lat, projection, zoomLevel);
                }
            });
        }
    }

    public void moveMapToLocation(Location location, int zoomLevel) {
        moveMapToPosition(location.getLongitude(), location.getLatitude(), "EPSG:4326", zoomLevel);
    }

    public void updateLocation(Location location) {
        // Recentres without changing zoom, and skips the move while the map is being destroyed.
        if (mapFacade.getMap() != null && !mapFacade.getMap().isDestroyingMap())
            moveMapToLocation(location, -1);
    }

    public void setSuspended(boolean bSuspended) {
        // Only the flag changes, and equal values are a no-op.
        if (bSuspended) {
            if (isSuspended()) return;
        } else {
            if (!isSuspended()) return;
        }

        suspended = bSuspended;
    }

    // data loaded callback
    public void notifyDataLoaded() {
        // combinedExtent is rebuilt from scratch as the union of all non-null layer extents. The
        // first extent is cloned, so the stored per-layer extent is not the object that grows.
        combinedExtent = null;

        if (layerExtents != null) {
            for (Object object : layerExtents.values()) {
                Extent extent = (Extent) object;

                if (extent == null) {
                    continue;
                }

                if (combinedExtent == null) {
                    combinedExtent = extent.clone();
                } else {
                    combinedExtent = MapUtils.unionExtent(combinedExtent, extent);
                }
            }
        }

        // notify listener
        if (mapFacade.getMap() != null && mapFacade.getMap().getEvents() != null) {
            // Listeners receive the per-layer extent map as the event payload.
            getMapFacade().getMap().getEvents().trigger(new com.sylerio.gsl_map_lib.Event(
                            getMapFacade().getMap().getContext().getString(R.string.constant_wmsclient_eventVectorDataLoaded),
                            layerExtents
                    )
            );
        }

        // Resetting the counter and name list starts a new load round. The next batch of layers
        // must be registered and loaded again before this fires.
        resetLoadedLayers();
    }

    // zoom to extent
    public void zoomToExtent(Extent extent) {
        zoomToExtentWithMargin(extent, null);
    }

    public void zoomToExtentWithMargin(Extent extent, Double marginPercent) {
        // With a margin, a copy of the extent grows on each side by that fraction of its width and
        // height. Example: x 0 to 10, y 0 to 4 and margin 0.1 give dX 1 and dY 0.4, so x -1 to 11
        // and y -0.4 to 4.4. The copy is labelled EPSG:4326 whatever its input projection; without
        // a margin the extent is used as given.
        if (marginPercent != null) {
            extent = extent.clone();

            double dX = marginPercent.doubleValue() * Math.abs(extent.getMinX() - extent.getMaxX());
            double dY = marginPercent.doubleValue() * Math.abs(extent.getMinY() - extent.getMaxY());

            extent.setValues(extent.getMinX() - dX, extent.getMinY() - dY,
                    extent.getMaxX() + dX, extent.getMaxY() + dY,
                    "EPSG:4326"
            );
        }

        getMapFacade().getMap().setExtent(extent);
    }

    public void zoomToAllExtent() {
        zoomToLayerExtent(null);
    }

    public void zoomToAllExtentWithMargin(Double marginPercent) {
        zoomToLayerExtentWithMargin(null, marginPercent);
    }

    public void zoomToLayerExtent(String layerName) {
        // A null name selects combinedExtent, which stays null until notifyDataLoaded has run. An
        // unknown name or a null extent leaves the map unchanged.
        Extent extent = null;

        if (layerName == null) {
            extent = combinedExtent;
        } else if (layerExtents != null && layerExtents.containsKey(layerName)) {
            extent = (Extent) layerExtents.get(layerName);
        }

        if (extent == null) {
            return;
        }

        zoomToExtent(extent);
    }

    public void zoomToLayerExtentWithMargin(String layerName, Double marginPercent) {
        // Same selection rules as zoomToLayerExtent, with the margin applied by
        // zoomToExtentWithMargin.
        Extent extent = null;

        if (layerName == null) {
            extent = combinedExtent;
        } else if (layerExtents != null && layerExtents.containsKey(layerName)) {
            extent = (Extent) layerExtents.get(layerName);
        }

        if (extent == null) {
            return;
        }

        zoomToExtentWithMargin(extent, marginPercent);
    }

    // remove event layer extents
    public void removeEventLayerExtents() {
        // Drops the extents of every vector layer whose name contains events_layer, plus
        // plots_layer, so zooming to all data ignores events and plots. combinedExtent reflects
        // this only after the next notifyDataLoaded.
        if (layerExtents != null) {
            Layer layer;
            String name;
            int totalLayers = getMapFacade().getMap().getNumLayers();

            for (int i = 0; i < totalLayers; i++) {
                layer = getMapFacade().getMap().getLayer(i);

                if (layer != null && (layer instanceof Vector)) {
                    name = layer.getName();

                    if (name.contains("events_layer")) {
                        layerExtents.remove(name);
                    }
                }
            }

            layerExtents.remove("plots_layer");
        }
    }

    // layer support
    public boolean layerHasFeatures(String layerName) {
        // The fixed layer names go through the cached getters. Any other name is looked up
        // directly, and a missing or non-vector layer counts as having no features.
        if (layerName.compareTo("plots_layer") == 0) {
            Vector layer = getPlotsLayer();
            return layer != null && layer.getNumFeatures() > 0;
        }

        if (layerName.compareTo("threatened_species_events_layer") == 0) {
            Vector layer = getThreatenedSpeciesEventsLayer();
            return layer != null && layer.getNumFeatures() > 0;
        }

        if (layerName.compareTo("environmental_events_layer") == 0) {
            Vector layer = getEnvironmentalEventsLayer();
            return layer != null && layer.getNumFeatures() > 0;
        }

        if (layerName.compareTo("variant_routes_layer") == 0) {
            Vector layer = getVariantRoutesLayer();
            return layer != null && layer.getNumFeatures() > 0;
        }

        if (layerName.compareTo("alternative_routes_layer") == 0) {
            Vector layer = getAlternativeRoutesLayer();
            return layer != null && layer.getNumFeatures() > 0;
        }

        if (layerName.compareTo("starting_points_layer") == 0) {
            Vector layer = getStartingPointsLayer();
            return layer != null && layer.getNumFeatures() > 0;
        }

        Layer layer = getMapFacade().getMap().getLayerByName(layerName);

        if (layer != null && layer instanceof Vector) {
            return ((Vector) layer).getNumFeatures() > 0;
        }

        return false;
    }

    public void setLayersVisibility(String[] layerNames, boolean[] visible) {
        // Both arrays must be non-empty and the same length, else nothing happens. Null or empty
        // names and unknown layers are skipped one by one.
        if (layerNames != null && layerNames.length > 0 && visible != null && visible.length == layerNames.length) {
            int tot = layerNames.length;
            String layerName;
            Layer layer;
            boolean isVisible;

            for (int i = 0; i < tot; i++) {
                layerName = layerNames[i];
                isVisible = visible[i];

                if (layerName != null && !layerName.isEmpty()) {
                    layer = getMapFacade().getMap().getLayerByName(layerName);

                    if (layer != null) {
                        layer.setVisibility(isVisible);
                    }
                }
            }
        }
    }

    public boolean[] getLayersVisibility(String[] layerNames) {
        // Returns null for a null or empty array. Each slot is false unless a layer of that name
        // exists and is visible.
        if (layerNames != null && layerNames.length > 0) {
            boolean[] visible = new boolean[layerNames.length];
            boolean isVisible;
            int i = 0;
            String layerName;
            Layer layer;

            for (String ln : layerNames) {
                layerName = ln;

                isVisible = false;

                if (layerName != null && !layerName.isEmpty()) {
                    layer = getMapFacade().getMap().getLayerByName(layerName);

                    if (layer != null) {
                        isVisible = layer.getVisibility();
                    }
                }

                visible[i] = isVisible;

                i += 1;
            }

            return visible;
        } else {
            return null;
        }
    }

    // reset & configure layer features after loading
    public void resetLoadedLayers() {
        // Starts a new load round; the next notifyDataLoaded waits only for names registered after
        // this.
        loadedLayerCount = 0;

        if (vectorDataLayerNames != null) vectorDataLayerNames.clear();
    }

    /**
     * Runs once a layer's features are in place. It copies the selectable, navigable and touchable
     * attributes onto the feature flags, unions feature bounds into the layer extent, and adds
     * features with a non-empty updateable list to updateableFeatures. For lines and polygons with
     * an event type, it attaches both the condition and active styles and applies the one matching
     * the status (0 condition, otherwise active).
     */
    protected void configureLayerFeatures(Vector layer) {
        if (layer == null || layer.getNumFeatures() <= 0) {
            return;
        }

        Context context = mapFacade.getMap().getContext();
        String geoJsonSelectable = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
        String geoJsonNavigable = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
        String geoJsonTouchable = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
        String updateableEventList = context.getString(R.string.constant_wmsclient_geoJSONStringUpdateableEventList);
        // This local, named type, holds the event status attribute key, not the feature type key.
        String type = context.getString(R.string.constant_wmsclient_geoJSONStringEventStatus);
        String eventType = context.getString(R.string.constant_wmsclient_geoJSONStringEventType);
        int numFeatures = layer.getNumFeatures();
        Feature feature;
        Boolean boolValue;
        String strValue;
        Integer intValue;
        String featureType;
        boolean isCondition;
        Extent layerExtent = null;

        for (int i = 0; i < numFeatures; i++) {
            try {
                feature = layer.getFeature(i);

                boolValue = (Boolean) feature.getAttributeValue(geoJsonSelectable);
                if (boolValue != null) feature.setSelectable(boolValue.booleanValue());

                boolValue = (Boolean) feature.getAttributeValue(geoJsonNavigable);
                if (boolValue != null) feature.setNavigable(boolValue.booleanValue());

                boolValue = (Boolean) feature.getAttributeValue(geoJsonTouchable);
                if (boolValue != null) feature.setTouchable(boolValue.booleanValue());

                // The first non-null bounds are cloned, so later unions do not grow a feature's
                // own bounds object.
                if (layerExtent == null) {
                    if (feature.getGeometry().getBounds() != null) layerExtent = feature.getGeometry().getBounds().clone();
                } else {
                    layerExtent = MapUtils.unionExtent(layerExtent, feature.getGeometry().getBounds());
                }

                // updateable list
                strValue = (String) feature.getAttributeValue(updateableEventList);

                if (strValue != null && !strValue.isEmpty()) {
                    intValue = (Integer) feature.getAttributeValue(type);

                    if (intValue != null) {
                        isCondition = intValue.intValue() == 0;
                        strValue = (String) feature.getAttributeValue(eventType);

                        // This cast expects an EventFeature. Any other feature throws here, and
                        // the per-feature catch skips the rest of its setup, including joining
                        // updateableFeatures.
                        if (strValue != null && !((EventFeature) feature).isPoint()) {
                            featureType = strValue + "_" + "condition";
                            applyFeatureType((EventFeature) feature, featureType, isCondition);

                            featureType = strValue + "_active";
                            applyFeatureType((EventFeature) feature, featureType, !isCondition);
                        }
                    }

                    updateableFeatures.add(feature);
                }
            }

            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The extent is stored even when null; notifyDataLoaded and zoomToLayerExtent skip null
        // values.
        putLayerExtent(layer.getName(), layerExtent);
    }

    private void addFeatures(String layerName, ArrayList features, boolean showLoadingAnimation) {
        addFeaturesToLayer(layerName, features, showLoadingAnimation, true);
    }

    /**
     * Creates the layer on demand, caches it in the matching field, optionally clears it, and
     * passes the features to the library. If addFeatureList reports that no load handler was
     * attached, no load event will arrive, so the layer is counted as loaded right away. A null
     * features list only makes sure the layer exists.
     */
    private void addFeaturesToLayer(String layerName, ArrayList features, boolean showLoadingAnimation, boolean removeExisting) {
        if (getMapFacade().getMap() == null || getMapFacade().getMap().isDestroyingMap()) {
            return;
        }

        try {
            Vector layer = getMapFacade().getMap().getLayerByName(layerName) == null ? createVectorLayer(layerName) :
                    (Vector) getMapFacade().getMap().getLayerByName(layerName);

            if (layerName.compareTo("plots_layer") == 0) {
                // These casts expect the named layers to be SortableVector, as
                // createSortableVectorLayer builds them. A ClassCastException is logged by the
                // catch below.
                plotsLayer = (SortableVector) layer;
            } else if (layerName.compareTo("threatened_species_events_layer") == 0) {
                threatenedSpeciesEventsLayer = (SortableVector) layer;
            } else if (layerName.compareTo("environmental_events_layer") == 0) {
                environmentalEventsLayer = (SortableVector) layer;
            } else if (layerName.compareTo("variant_routes_layer") == 0) {
                variantRoutesLayer = layer;
            } else if (layerName.compareTo("alternative_routes_layer") == 0) {
                alternativeRoutesLayer = layer;
            }

            if (features != null) {
                if (removeExisting) {
                    layer.removeAllFeatures();
                }

                boolean eventHandlerAttached = mapFacade.addFeatureList(features, layerName, showLoadingAnimation);

                if (layer.getMap() != null) {
                    // The shared selection strategy is attached only when the layer is already on
                    // a map.
                    layer.addStrategy(selectionStrategy);
                }

                if (!eventHandlerAttached) {
                    onLayerLoaded(layer.getName());
                }
            }
        }

        catch (Exception e) {
            Log.e("Sobrarbe.Facade", e.getMessage(), e);
        }
    }

    private void onLayerLoaded(String layerName) {
        // A null name, sent by setAllDataLoaded, adds nothing and only re-checks the condition.
        // notifyDataLoaded fires when allDataLoaded is set and the count equals the number of
        // registered names exactly. Example: with three names registered and two loads counted
        // before the flag is set, the third load fires it. If all three loaded first,
        // setAllDataLoaded(true) fires it through the null call.
        synchronized (loadedLayerCountLock) {
            if (layerName != null) {
                loadedLayerCount = loadedLayerCount + 1;
            }

            if (allDataLoaded && loadedLayerCount == vectorDataLayerNames.size()) {
                notifyDataLoaded();
            }
        }
    }

    private void putLayerExtent(String layerName, Extent extent) {
        layerExtents.put(layerName, extent);
    }

    private void updateUserLocation(BaseMapActivity baseMapActivity, double lon, double lat, int userIconResource) {
        // The first fix creates the user marker. Later fixes update its icon, show it again if
        // hidden, and move it.
        if (userLocation == null) {
            userLocation = new UserLocation(baseMapActivity, this, userIconResource);
        } else {
            userLocation.setIconResource(userIconResource);

            if (!userLocation.isVisible()) userLocation.setVisible(true);
        }

        userLocation.setLocation(lon, lat);
    }

    private void addLayerName(String layerName) {
        // Names are kept distinct, so each layer is expected once per round.
        if (!vectorDataLayerNames.contains(layerName)) {
            vectorDataLayerNames.add(layerName);
        }
    }

    private PointLocation createOthersPointLocation(Context context) {
        // The others marker lives in its own layer, others_events_layer_confirmed, with the
        // condition icon, the configured point size and no click listener.
        return createPointLocation(context, "others_events_layer_confirmed",
                R.drawable.event_others_condition, null,
                R.integer.map_point_size, null);
    }

    private PointLocation createPointLocation(Context context, final String layerName, int markerResource, Integer matrix, Integer bufferSize, View.OnClickListener listener) {
        return new PointLocation(context, this, layerName, markerResource, matrix, bufferSize, listener);
    }

    public Vector createVectorLayer(String layerName) {
        // Visibility after load comes from the app interface, which must be set before this is
        // called.
        return createSortableVectorLayer(layerName, getAppInterface().isLayerVisibleByDefault(layerName));
    }

    public Vector createSortableVectorLayer(String layerName, final boolean visible) {
        // Returns null for a null name. The layer starts hidden and is added to the map at once. A
        // one-shot listener on the data-loaded event configures its features, shows the layer if
        // visible was requested, tells the app, counts the load and unregisters itself. It is
        // registered before addLayer, so the first load event is not missed.
        if (layerName == null) return null;

        final SortableVector layer = new SortableVector() {
            @Override
            public Comparator<Feature> getComparator() {
                // Features with no active style sort before features with any style active, and
                // features in the same state sort by z-index. Two features that both have a style
                // active, in differing states, also sort by z-index, so compare stays antisymmetric.
                // Features that are not EventFeature count as having no active style.
                return new Comparator<Feature>() {
                    @Override
                    public int compare(Feature o1, Feature o2) {
                        boolean primaryActive1 = false;
                        boolean secondaryActive1 = false;
                        boolean primaryActive2 = false;
                        boolean secondaryActive2 = false;

                        if (o1 instanceof EventFeature) {
                            primaryActive1 = ((EventFeature) o1).isPrimaryActive();
                            secondaryActive1 = ((EventFeature) o1).isSecondaryActive();
                        }

                        if (o2 instanceof EventFeature) {
                            primaryActive2 = ((EventFeature) o2).isPrimaryActive();
                            secondaryActive2 = ((EventFeature) o2).isSecondaryActive();
                        }

                        // Example: if o1 has only its primary style active and o2 has none, this
                        // returns 1, so o2 sorts first.
                        if ((primaryActive1 && !secondaryActive1) && (!primaryActive2 && !secondaryActive2)) {
                            return 1;
                        }

                        if ((!primaryActive1 && secondaryActive1) && (!primaryActive2 && !secondaryActive2)) {
                            return 1;
                        }

                        if ((primaryActive1 && secondaryActive1) && (!primaryActive2 && !secondaryActive2)) {
                            return 1;
                        }

                        // Example: two features that both have only the primary style active, at
                        // z-index 4 and 3, return 1, so the z 3 one sorts first.
                        if ((!primaryActive1 && !secondaryActive1 && !primaryActive2 && !secondaryActive2) ||
                                (primaryActive1 && !secondaryActive1 && primaryActive2 && !secondaryActive2) ||
                                (!primaryActive1 && secondaryActive1 && !primaryActive2 && secondaryActive2) ||
                                (primaryActive1 && secondaryActive1 && primaryActive2 && secondaryActive2)) {
                            if (o1.getZIndex() == o2.getZIndex()) {
                                return 0;
                            } else if (o1.getZIndex() < o2.getZIndex()) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }

                        // The remaining cases pair two different states; if o1 has no style
                        // active, it sorts first.
                        if (!primaryActive1 && !secondaryActive1) {
                            return -1;
                        }

                        return Float.compare(o1.getZIndex(), o2.getZIndex());
                    }
                };
            }
        };

        layer.setName(layerName);
        layer.setVisibility(false);

        final String LOAD_EVENT = mapFacade.getMap().getContext().getString(R.string.constant_wmsclient_eventDataLoaded);
        ActionListener loadHandler = new ActionListener() {
            @Override
            public boolean actionPerformed(com.sylerio.gsl_map_lib.Event event) {
                if (event.getType().compareTo(LOAD_EVENT) == 0) {
                    configureLayerFeatures(layer);

                    if (visible) layer.setVisibility(true);

                    getAppInterface().onEventsLoaded();
                    onLayerLoaded(layer.getName());

                    layer.getEvents().unregister(this, LOAD_EVENT);
                }

                return false;
            }
        };

        if (layer.getEvents() != null) layer.getEvents().register(loadHandler, LOAD_EVENT);

        mapFacade.getMap().addLayer(layer);

        return layer;
    }

    // features
    public float computeZIndex(Feature feature, boolean showPrimary) {
        // Z-index levels: points 6 when active and 5 in condition, lines and polygons 4 and 3.
        // These sit above tracks at 2, routes at 1 and plots at 0.
        return feature.getGeometry() instanceof Point ? (showPrimary ? 6.0F : 5.0F) : (showPrimary ? 4.0F : 3.0F);
    }

    // utils
    public Bitmap getScaledBitmap(int iconResource, Integer size) {
        // Bitmaps come from the app cache, or are decoded once and cached at full size. Scaling
        // happens only when the width differs from size by more than one pixel, and it keeps the
        // aspect ratio. Example: a 64 by 48 bitmap at size 32 gets height 48 times 0.5, so 24; a
        // square one becomes 32 by 32. size must be non-null whenever a bitmap is found.
        Bitmap bitmap = getAppInterface().getCachedBitmap(iconResource);

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getMapFacade().getMap().getContext().getResources(), iconResource);

            getAppInterface().cacheBitmap(iconResource, bitmap);
        }

        if (bitmap != null) {
            int w = bitmap.getWidth();

            if (Math.abs(size.intValue() - w) > 1) {
                int h = bitmap.getHeight();

                if (h == w) h = size.intValue();
                else {
                    h = (int) ((h * ((float) size.intValue() / w)));
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, size, h, true);
            }
        }

        return bitmap;
    }

    private Geometry simplifyGeometry(Geometry geometry) {
        // A MultiLineString becomes one LineString, and a one-part MultiPolygon becomes its
        // polygon. Other geometries pass through unchanged.
        if (geometry.getType().compareTo("MultiLineString") == 0) {
            geometry = mergeToLineString((MultiLineString) geometry);
        } else if (geometry.getType().compareTo("MultiPolygon") == 0) {
            MultiPolygon multiPolygon = (MultiPolygon) geometry;

            if (multiPolygon.getNumComponents() == 1) {
                geometry = multiPolygon.getComponent(0);
            }
        }

        return geometry;
    }

    private LineString mergeToLineString(MultiLineString multiLineString) {
        // Concatenates the points of every part in order, cloning each one. The end of one part is
        // therefore joined to the start of the next by a straight segment. Example: parts of 3 and
        // 2 points give a 5-point line. An input with no points returns null.
        int totalComponents = multiLineString.getNumComponents();

        LineString lineString;
        int totalPointsInComp = 0;

        ArrayList components = new ArrayList();

        for (int i = 0; i < totalComponents; i++) {
            lineString = (LineString) multiLineString.getComponent(i);
            totalPointsInComp = lineString.getNumComponents();

            for (int j = 0; j < totalPointsInComp; j++) {
                components.add(((Point) lineString.getComponent(j)).clone());
            }
        }

        LineString mergedLineString = components.isEmpty() ? null : new LineString(components,
                multiLineString.getProjection());

        return mergedLineString;
    }

    private void applyFeatureType(EventFeature feature, String featureType, boolean applyConditionStyle) {
        // Styles come from the map's graphic configuration for featureType. An unknown type leaves
        // the feature unchanged.
        FeatureTypeGraphicConf featureTypeConf = getMapFacade().getFeatureType(featureType);

        if (featureTypeConf == null) {
            return;
        }

        if (feature.isPoint()) {
            // set style for point
            RenderStyle renderStyle = featureTypeConf.getStyle();
            // Point features get the style and selected style directly. A MultiMarkerStyle is
            // cloned so each feature has its own copy; other styles are shared by reference.
            feature.setRenderStyle(renderStyle instanceof MultiMarkerStyle ? renderStyle.clone() : renderStyle);

            renderStyle = featureTypeConf.getSelectedStyle();
            feature.setSelectedRenderStyle(renderStyle instanceof MultiMarkerStyle ? renderStyle.clone() : renderStyle);

            feature.setMapTipClassName(featureTypeConf.getMapTipClassName());
            feature.setMapTipContent(featureTypeConf.getMapTipContent());
        } else {
            // Line and polygon features keep two style sets. A type name containing condition
            // fills the secondary set and any other name fills the primary set; the flag says
            // whether to switch to that set now.
            if (featureType.indexOf("condition") != -1) {
                // set secondary style
                feature.addSecondaryStyles(featureTypeConf, applyConditionStyle);
            } else {
                // set primary style
                feature.addPrimaryStyles(featureTypeConf, applyConditionStyle);
            }
        }
    }

    private void moveMapTo(double lon, double lat, String projection, int zoomLevel) {
        // A zoom level of -1 or lower keeps the current zoom.
        if (zoomLevel > -1) {
            getMapFacade().getMap().moveTo(new Coordinates(lon, lat, projection), zoomLevel);
        } else {
            getMapFacade().getMap().moveTo(new Coordinates(lon, lat, projection));
        }
    }

    // alternative routes
    public void addAlternativeRoutes(final HashMap routesHash, final boolean touchable) {
        addAlternativeRoutesToLayer(routesHash, touchable, "alternative_routes_layer");
    }

    /**
     * The target layer is cleared before anything else, so a null or empty map still empties it.
     * Each map value is a list of AltRoute. Routes with a geometry become alternative_route
     * features at z-index 1, with a description in the device language (English, French, otherwise
     * Spanish) when touchable.
     */
    public void addAlternativeRoutesToLayer(final HashMap routesHash, final boolean touchable, String layerName) {
        if (layerName == null) {
            layerName = "alternative_routes_layer";
        }

        String layerNameStr = "" + layerName;
        Vector layer = (Vector) getMapFacade().getMap().getLayerByName(layerNameStr);

        if (layer != null) layer.removeAllFeatures();

        if (routesHash == null || routesHash.isEmpty()) {
            return;
        }

        try {
            Context context = mapFacade.getMap().getContext();
            context.getString(R.string.constant_json_title_attribute_name);
            String geoJsonElementId = context.getString(R.string.constant_json_element_id_attribute_name);
            String geoJsonDescription = context.getString(R.string.constant_json_description_attribute_name);
            String geoJsonSelectable = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
            String geoJsonNavigable = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
            String geoJsonTouchable = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
            String geoJsonType = context.getString(R.string.constant_wmsclient_geoJSONStringType);
            context.getString(R.string.constant_json_name_attribute_name);
            context.getString(R.string.constant_json_geometry_attribute_name);
            context.getString(R.string.constant_json_id_attribute_name);
            context.getString(R.string.constant_json_direction_attribute_name);

            Geometry geometry;
            WKT wktFormat = new WKT();
            wktFormat.setTruncateDecimals(6);
            String description;
            Feature feature;
            NameValueList nameValues;
            ArrayList features = new ArrayList();
            AltRoute route;
            String language = Locale.getDefault().getLanguage();

            // add all vector layers
            for (Object value : routesHash.values()) {
                for (Object item : (List) value) {
                    route = (AltRoute) item;

                    if (route.geometry != null && !route.geometry.isEmpty()) {
                        nameValues = new NameValueList();

                        geometry = simplifyGeometry(wktFormat.parseGeometry(route.geometry, "EPSG:4326"));

                        nameValues.addValue(geoJsonType, "alternative_route");
                        nameValues.addValue(geoJsonElementId, route.id);

                        if (touchable) {
                            description = null;

                            if (language.equals(Locale.ENGLISH.getLanguage())) {
                                description = route.descriptionsEn;
                            } else if (language.equals(Locale.FRENCH.getLanguage())) {
                                description = route.descriptionsFr;
                            } else {
                                description = route.descriptionsEs;
                            }

                            description = description == null ? "" : description;

                            if (!description.isEmpty()) {
                                nameValues.addValue(geoJsonDescription, description);
                            }
                        }

                        nameValues.addValue(geoJsonSelectable, false);
                        nameValues.addValue(geoJsonNavigable, false);
                        nameValues.addValue(geoJsonTouchable, touchable);

                        feature = new EventFeature(geometry, nameValues);

                        feature.setZIndex(1.0F);
                        feature.setId("" + route.id);

                        features.add(feature);
                    }
                }
            }

            addFeatures(layerNameStr, features, false);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // routes
    public void addRoutes(ArrayList routes, final boolean useStartLocation, final boolean touchable) {
        addRoutesToLayer(routes, useStartLocation, touchable, null);
    }

    public void addRoutesToLayer(ArrayList routes, final boolean useStartLocation, final boolean touchable, String layerName) {

        addRouteFeatures(routes, useStartLocation, false, touchable, touchable, layerName);
    }

    public void addRoutesWithStartingPoints(ArrayList routes, final boolean useStartLocation, final boolean addStartingPoints, final boolean touchable) {

        addRouteFeatures(routes, useStartLocation, addStartingPoints, touchable, touchable, null);
    }

    public void addRoutesWithOptions(ArrayList routes, final boolean useStartLocation, final boolean addStartingPoints, final boolean touchable, final boolean startingPointTouchable) {

        addRouteFeatures(routes, useStartLocation, addStartingPoints, touchable, startingPointTouchable, null);
    }

    /**
     * Every add-route entry point ends here. With useStartLocation, each route is drawn as its
     * start point, typed route_start_ plus the lowercased route status. Otherwise it is drawn as
     * its full geometry, typed by target layer: variant_route, alternative_route or route.
     */
    public void addRouteFeatures(ArrayList routes, final boolean useStartLocation, final boolean addStartingPoints, final boolean touchable, final boolean startingPointTouchable, String layerName) {
        if (routes == null || routes.isEmpty()) {
            return;
        }

        if (layerName == null) {
            layerName = "routes_layer";
        }

        String layerNameStr = "" + layerName;

        String layerType;

        if (layerNameStr.compareTo("variant_routes_layer") == 0) {
            layerType = "variant_route";
        } else if (layerNameStr.compareTo("alternative_routes_layer") == 0) {
            layerType = "alternative_route";
        } else {
            layerType = "route";
        }

        // add routes layer
        if (routes.size() > 0) {
            // Registering the name means notifyDataLoaded waits for this layer.
            addLayerName(layerNameStr);
        }

        Vector layer = (Vector) getMapFacade().getMap().getLayerByName(layerNameStr);

        if (layer != null) layer.removeAllFeatures();

        try {
            Context context = mapFacade.getMap().getContext();
            String geoJsonTitle = context.getString(R.string.constant_json_title_attribute_name);
            String geoJsonElementId = context.getString(R.string.constant_json_element_id_attribute_name);
            String geoJsonDescription = context.getString(R.string.constant_json_description_attribute_name);
            boolean addDescription = context.getResources().getBoolean(R.bool.config_show_route_description_on_maptip);
            String geoJsonSelectable = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
            String geoJsonNavigable = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
            String geoJsonTouchable = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
            String geoJsonType = context.getString(R.string.constant_wmsclient_geoJSONStringType);

            Geometry geometry;
            WKT wktFormat = new WKT();
            wktFormat.setTruncateDecimals(6);
            String title;
            String description;
            Feature feature;
            NameValueList valueItems;
            ArrayList features = new ArrayList();
            Route route;
            ArrayList startingPointFeatures = new ArrayList();
            String language = Locale.getDefault().getLanguage();

            for (Object item : routes) {
                route = (Route) item;
                valueItems = new NameValueList();

                if (!useStartLocation) {
                    if (route.geometry != null && !route.geometry.isEmpty()) {
                        geometry = simplifyGeometry(wktFormat.parseGeometry(route.geometry, "EPSG:4326"));

                        valueItems.addValue(geoJsonType, layerType);
                    } else {
                        continue;
                    }
                } else {
                    if (route.location != null && !route.location.isEmpty()) {
                        geometry = wktFormat.parseGeometry(route.location, "EPSG:4326");
                        valueItems.addValue(geoJsonType, "route_start_" +
                                Route.RouteStatusEnum.values()[route.statusId].name().toLowerCase());
                    } else {
                        continue;
                    }
                }

                valueItems.addValue(geoJsonElementId, route.id);

                if (touchable) {
                    title = null;
                    description = null;

                    // Title and description follow the device language: the English fields, the
                    // French fields, or otherwise the Spanish fields.
                    if (language.equals(Locale.ENGLISH.getLanguage())) {
                        title = route.namesEn;
                        description = route.descriptionsEn;
                    } else if (language.equals(Locale.FRENCH.getLanguage())) {
                        title = route.namesFr;
                        description = route.descriptionsFr;
                    } else {
                        title = route.namesEs;
                        description = route.descriptionsEs;
                    }

                    title = title == null ? "" : title;
                    description = description == null ? "" : description;

                    // Example: code A12 with name Valley gives the title A12-Valley; code A12 with
                    // no name gives A12.
                    if (route.code != null) {
                        title = route.code + (title.isEmpty() ? "" : ("-" + title));
                    }

                    if (addDescription && !description.isEmpty()) {
                        valueItems.addValue(geoJsonDescription, description);
                    }

                    // The title attribute is set even when empty, but only for touchable routes.
                    valueItems.addValue(geoJsonTitle, title);
                }

                valueItems.addValue(geoJsonSelectable, false);
                valueItems.addValue(geoJsonNavigable, false);
                valueItems.addValue(geoJsonTouchable, touchable);

                feature = new EventFeature(geometry, valueItems);

                feature.setZIndex(1.0F);
                feature.setId("" + route.id);

                features.add(feature);

                // starting points
                if (!useStartLocation && addStartingPoints) {
                    // A route with no starting-point string gets none. Otherwise the points are
                    // parsed from it once and cached on the route object.
                    if (route.startingPointsStr == null) continue;
                    if (route.startingPoints == null) route.startingPoints = route.getJSONStartingPoints();
                    Route.StartingPoint[] startingPoints = route.startingPoints;

                    if (startingPoints != null) {
                        int index = 0;

                        for (Route.StartingPoint sp : startingPoints) {
                            valueItems = new NameValueList();

                            if (sp.geometry != null) {
                                geometry = wktFormat.parseGeometry(sp.geometry, "EPSG:4326");

                                // Directions that BaseMapActivity accepts as cardinal give
                                // route_direction_ plus the lowercased direction. Anything else
                                // falls back to route_direction_north.
                                if (sp.direction != null && BaseMapActivity.isCardinalDirection(sp.direction)) {
                                    valueItems.addValue(geoJsonType, "route_direction_" + sp.direction.toLowerCase());
                                } else {
                                    valueItems.addValue(geoJsonType, "route_direction_north");
                                }

                                // only named starting points can be touched
                                if (sp.name != null) {
                                    valueItems.addValue(geoJsonTitle, sp.name);
                                    valueItems.addValue(geoJsonTouchable, startingPointTouchable);
                                } else {
                                    valueItems.addValue(geoJsonTouchable, false);
                                }

                                valueItems.addValue(geoJsonSelectable, false);
                                valueItems.addValue(geoJsonNavigable, false);

                                feature = new EventFeature(geometry, valueItems);

                                feature.setZIndex(1.0F);
                                // Without an id, the feature id is the route id, a dash, and the
                                // index among this route's starting points that have a geometry,
                                // e.g. 42-0, 42-1.
                                feature.setId(sp.id != null ? "" + sp.id : route.id + "-" + index);

                                startingPointFeatures.add(feature);

                                index += 1;
                            }
                        }
                    }
                }
            }

            addFeatures(layerNameStr, features, false);

            // Starting points go to their own layer, which is registered and filled only when any
            // were built.
            if (!startingPointFeatures.isEmpty()) {
                // add starting points layer
                addLayerName("starting_points_layer");
                addFeatures("starting_points_layer", startingPointFeatures, false);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // user tracking
    public void addUserTracking(final ArrayList tracks, final boolean touchable) {
        addUserTrackingToLayer(tracks, touchable, "user_tracking_layer", true);
    }

    /**
     * Fills a track layer with track features at z-index 2. When addStartingPoint is set, it also
     * adds a non-touchable marker at each track's first vertex.
     */
    public void addUserTrackingToLayer(final ArrayList tracks, final boolean touchable, String layerName, boolean addStartingPoint) {
        if (tracks == null || tracks.isEmpty()) {
            return;
        }

        if (layerName == null) {
            layerName = "user_tracking_layer";
        }

        String layerNameStr = "" + layerName;

        // add routes layer
        if (tracks.size() > 0) {
            addLayerName(layerNameStr);
        }

        Vector layer = (Vector) getMapFacade().getMap().getLayerByName(layerNameStr);

        if (layer != null) layer.removeAllFeatures();

        try {
            Context context = mapFacade.getMap().getContext();
            String geoJsonElementId = context.getString(R.string.constant_json_element_id_attribute_name);
            String geoJsonSelectable = context.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
            String geoJsonNavigable = context.getString(R.string.constant_wmsclient_geoJSONStringNavigable);
            String geoJsonTouchable = context.getString(R.string.constant_wmsclient_geoJSONStringTouchable);
            String geoJsonType = context.getString(R.string.constant_wmsclient_geoJSONStringType);

            Geometry geometry;
            WKT wktFormat = new WKT();
            wktFormat.setTruncateDecimals(6);
            Feature feature;
            NameValueList nameValues;
            String featureId;
            ArrayList features = new ArrayList();
            Track track;

            for (Object object : tracks) {
                track = (Track) object;

                if (track.geometry == null || track.geometry.isEmpty()) {
                    continue;
                }

                nameValues = new NameValueList();

                if (track.geometry == null) continue;
                geometry = simplifyGeometry(wktFormat.parseGeometry(track.geometry, "EPSG:4326"));
                nameValues.addValue(geoJsonType, "user_tracking");

                nameValues.addValue(geoJsonElementId, track.id);
                nameValues.addValue(geoJsonSelectable, false);
                nameValues.addValue(geoJsonNavigable, false);
                nameValues.addValue(geoJsonTouchable, touchable);

                feature = new EventFeature(geometry, nameValues);

                feature.setZIndex(2.0F);
                feature.setId("" + track.id);

                features.add(feature);

                // start point
                if (addStartingPoint) {
                    Point point = null;

                    try {
                        // The first vertex comes from a LineString, including one merged from a
                        // MultiLineString, or from a polygon's outer ring. Any other geometry, or
                        // any error, leaves no start marker.
                        if (geometry instanceof LineString) {
                            point = (Point) ((LineString) geometry).getComponent(0);
                        } else if (geometry instanceof Polygon) {
                            point = (Point) ((LinearRing) ((Polygon) geometry).getComponent(0)).getComponent(0);
                        }
                    } catch (Exception e) {
                    }

                    if (point != null) {
                        nameValues = new NameValueList();
                        nameValues.addValue(geoJsonType, "track_start");

                        // Start marker ids append 0001 to the track id, e.g. track 57 gives
                        // 570001.
                        featureId = track.id + "0001";
                        nameValues.addValue(geoJsonElementId, featureId);
                        nameValues.addValue(geoJsonSelectable, false);
                        nameValues.addValue(geoJsonNavigable, false);
                        nameValues.addValue(geoJsonTouchable, false);

                        feature = new EventFeature(point, nameValues);

                        feature.setZIndex(2.0F);
                        feature.setId(featureId);

                        features.add(feature);
                    }
                }
            }

            addFeatures(layerNameStr, features, false);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLocationChanged(BaseMapActivity mapActivity, Location location, int userIconResource) {
        // The user marker is moved first, then the app is told about the raw location.
        updateUserLocation(mapActivity, location.getLongitude(), location.getLatitude(), userIconResource);

        getAppInterface().onLocationUpdated(location);
    }

    // variants
    public void addVariantRoutes(ArrayList routes) {
        addVariantRoutesToLayer(routes, true);
    }

    public void addVariantRoutesToLayer(ArrayList routes, final boolean touchable) {
        // Variant routes are always drawn as full geometries with the type variant_route.
        addRoutesToLayer(routes, false, touchable, "variant_routes_layer");
    }

    // touch point clear

    public void clearTouchPointLocation() {
        // Hides the touch marker and drops the reference, so isTouchPointInExtent returns false
        // until a new one is set.
        if (pointLocation != null) {
            pointLocation.setVisible(false);
            pointLocation = null;
        }
    }

    public void setAllDataLoaded(boolean allDataLoaded) {
        // Only a change from false to true calls onLayerLoaded(null). This covers the case where
        // every registered layer finished loading before the flag was set, when nothing else would
        // re-check the count.
        boolean customLoaded = this.allDataLoaded;

        this.allDataLoaded = allDataLoaded;

        if (allDataLoaded && customLoaded != allDataLoaded) {
            onLayerLoaded(null);
        }
    }
}
