package com.sylerio.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sylerio.gsl_map_lib.geometry.Curve;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.sylerio.gsl_map_lib.geometry.Polygon;
import com.sylerio.gsl_map_lib.layer.Mapsforge;
import com.sylerio.gsl_map_lib.layer.Vector;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;

/**
 * Wraps a Google Maps MapView found by id in the host Activity and keeps the layer and control
 * lists, zoom limits and the once-only event listeners. The context must be an Activity, because
 * the constructor casts it to find views.
 */
public class Map {
    public static enum BaseLayer {
        NORMAL, SATELLITE, HYBRID, TERRAIN, NONE, MAPSFORGE
    }

    public static String GOOGLE_MAP_NORMAL = "google_maps_normal";
    public static String GOOGLE_MAP_SATELLITE = "google_maps_satellite";
    public static String GOOGLE_MAP_HYBRID = "google_maps_hybrid";
    public static String GOOGLE_MAP_TERRAIN = "google_maps_terrain";
    public static String GOOGLE_MAP_NONE = "google_maps_none";

    Context context;
    MapView mapView;
    int mapViewId;
    ViewGroup containerView;
    int viewGroupId;

    /**
     * Both lists are created on the first add and stay null until then, so every reader checks for
     * null first.
     */
    List controls, layers;
    BaseLayer baseLayerType;
    static int defaultHeight, defaultWidth;
    String projection;

    GoogleMap googleMap;
    boolean mapReady = false, mapLoading = false, infoWindowsEnabled = true, destroyingMap = false;
    EventsManager events = new EventsManager();
    /**
     * All three are nullable; zoomLevel stays null until the first camera cancel or idle event
     * records it.
     */
    Float maxZoom = null, minZoom = null, zoomLevel = null;
    boolean cameraMoving = false, discreteZoomLevels = false;
    Extent maxExtent = null;
    Layer baseLayer = null;
    boolean defaultMarkerClickEnabled = true, markerClickListenerEnabled = false,
        circleClickListenerEnabled = false, polygonClickListenerEnabled = false, polylineClickListenerEnabled = false;
    SparseArray polyLineTolerance = null; // Tolerance to be used for simplify polylines and polygones. The greater value is set for minimum zoom levels, smaller for greater zoom levels;
    boolean mapsforgeInitialized = false, alwaysJumpZoomLevelOnNormalize = true;
    /**
     * Keyed by event type string; each value is the list of EventOnceListener objects registered
     * for that type.
     */
    HashMap eventOnceListeners = new HashMap();

    public Map(Context context, int minZoomLevel, int maxZoomLevel, int mapViewId, int viewGroupId, OnMapReadyCallback callback,
               Bundle savedInstanceState) {
        this(context, minZoomLevel, maxZoomLevel, mapViewId, viewGroupId, false, callback, savedInstanceState);
    }

    /**
     * If no view has mapViewId, the zoom limits stay unset, the map never loads, and mapLoading
     * stays true.
     */
    public Map(Context context, int minZoomLevel, int maxZoomLevel, int mapViewId, int viewGroupId, boolean
        mapTipEnabled, OnMapReadyCallback callback, Bundle savedInstanceState) {
        this.context = context;
        setMapLoading(true);

        // Setting the container view:
        this.viewGroupId = viewGroupId;
        containerView = ((Activity) context).findViewById(viewGroupId);

        infoWindowsEnabled = mapTipEnabled;
        this.mapViewId = mapViewId;
        mapView = ((Activity) context).findViewById(mapViewId);
        if (mapView != null) {
            // MapView initialization:
            mapView.onCreate(savedInstanceState);
            // onCreate and onResume run here, so the view is already active before getMapAsync and
            // before the host forwards any lifecycle calls.
            mapView.onResume();

            // A failed initialization is only printed, and construction carries on.
            try {
                MapsInitializer.initialize(context);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // The limits are stored before getMapAsync so that setGoogleMapObject can apply them
            // when initMap runs.
            minZoom = (float) minZoomLevel;
            maxZoom = (float) maxZoomLevel;
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    initMap(googleMap, callback);
                }
            });
        }

        // This is set whether or not a map view was found.
        projection = "EPSG:4326";
    }

    /**
     * Order matters here. The map object is stored first, because the listeners read it through
     * getGoogleMap(). mapReady is set only after all listeners are registered, and the caller's
     * callback runs last, so it sees a fully wired map.
     */
    protected void initMap(GoogleMap googleMap, OnMapReadyCallback callback) {
        setGoogleMapObject(googleMap);

        // Info Windows (Tips):
        googleMap.setInfoWindowAdapter(new MapTipAdapter(infoWindowsEnabled));

        // Registering Google Maps Listeners:
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng point) {
                // For enabling Features Selection it's needed to test here the Map Click event:
                if (getNumLayers() > 0) {
                    // Checking if there are features to select:

                    // Testing from the top layer down:
                    boolean featureClicked = false;
                    // The last layer in the list is the topmost, so it is tested first. The first
                    // feature hit stops both loops.
                    for (int i = (layers.size() - 1); i >= 0; i--) {
                        Layer l = (Layer) layers.get(i);
                        if (!l.getVisibility()) {
                            // Skipping layers that are not visible:
                            continue;
                        }
                        if (l instanceof Vector) {
                            Vector vl = (Vector) l;
                            // Only layers holding polygons, polylines or circles are tested here;
                            // markers get their clicks through the marker listener instead.
                            if (vl.isFeatureSelectionEnabled() &&
                                (vl.getPolygonFeatures() > 0 || vl.getPolyLineFeatures() > 0 || vl.getCircleFeatures() > 0)) {
                                // Vector layer test:
                                for (int f = (vl.getNumFeatures() - 1); f >= 0; f--) {
                                    Feature feature = vl.getFeature(f);
                                    if (!feature.getVisibility() || !feature.getTouchable()) {
                                        // Skipping features that are not visible or not touchable
                                        // (a tap on those is a map click):
                                        continue;
                                    }

                                    // Same geometry type test:
                                    if (!((feature.getGeometry() instanceof Curve) ||
                                        (feature.getGeometry() instanceof Polygon) ||
                                        ((feature.getGeometry() instanceof Point) && feature.getCircle() != null))) {
                                        continue;
                                    }

                                    // Spatial test:
                                    if (feature.containsLocation(point)) {
                                        feature.touchAt(point);
                                        featureClicked = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (featureClicked)
                            break;
                    }
                    if (featureClicked) {
                        // A feature took the click, so no map click event is triggered:
                        return;
                    }
                }

                // Event trigger:
                getEvents().trigger(new Event("mapclicked", point));
            }
        });
        // Tags other than MapTip or Feature leave feature null, and the event still fires with a
        // null payload.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                // Testing if the clicked Marker Tag is a Feature or a MapTip:
                Object markerTag = marker.getTag();
                Feature feature = null;
                if (markerTag instanceof MapTip) {
                    feature = ((MapTip) marker.getTag()).getFeature();
                }
                else if (markerTag instanceof Feature) {
                    feature = (Feature) marker.getTag();
                }

                // Event Trigger:
                getEvents().trigger(new Event("maptipclicked", feature));
            }
        });
        googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            public void onInfoWindowClose(Marker marker) {
                // Testing if the clicked Marker Tag is a Feature or a MapTip:
                Object markerTag = marker.getTag();
                Feature feature = null;
                if (markerTag instanceof MapTip) {
                    feature = ((MapTip) marker.getTag()).getFeature();
                }
                else if (markerTag instanceof Feature) {
                    feature = (Feature) marker.getTag();
                }

                // Callback execution:
                if (feature != null) {
                    feature.onMapTipClosed();
                }
            }
        });
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            public void onCameraMoveStarted(int reason) {
                // Only user gestures mark the camera as moving. The camera animation started by
                // snapZoom has a different reason, so the idle event after it does not snap again.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    cameraMoving = true;

                    // Rise 'camera_move_start_once' event (this one will be rised one time only):
                    fireEventOnce("camera_move_start");

                    // Event trigger:
                    getEvents().trigger(new Event("camera_move_start"));
                }
            }
        });
        googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            public void onCameraMoveCanceled() {
                // -1 stands for "no earlier zoom", which normalizeZoom treats as zooming in.
                float prevZoomLevel = zoomLevel != null ? zoomLevel : -1;
                // zoomLevel must hold the new zoom before snapZoom runs, because normalizeZoom
                // compares it with prevZoomLevel.
                zoomLevel = getGoogleMap().getCameraPosition().zoom;

                if (cameraMoving && useDiscreteZoomLevelsEnabled()) {
                    // Calculating/Setting discrete zoom level:
                    zoomLevel = snapZoom(prevZoomLevel);
                }
                fireEventOnce("camera_move_canceled");

                // Event trigger:
                getEvents().trigger(new Event("camera_move_canceled"));

                // Reset after the events fire, so listeners still see the move as a gesture.
                cameraMoving = false;
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            public void onCameraIdle() {
                float prevZoomLevel = zoomLevel != null ? zoomLevel : -1;
                zoomLevel = getGoogleMap().getCameraPosition().zoom;

                if (cameraMoving && useDiscreteZoomLevelsEnabled()) {
                    // Calculating/Setting discrete zoom level:
                    zoomLevel = snapZoom(prevZoomLevel);
                }
                fireEventOnce("camera_idle");

                // Event trigger:
                getEvents().trigger(new Event("camera_idle"));

                cameraMoving = false;
            }
        });

        setMapReady(true);

        if (callback != null) {
            callback.onMapReady(googleMap);
        }
    }

    /*
     Fired on interval Events.
     eventType = 'camera_move_start', 'camera_move_canceled', 'camera_idle'
     */
    protected void fireEventOnce(String eventType) {
        // A type with no list, or an empty list, fires nothing.
        if (eventOnceListeners != null) {
            List registered = (List) eventOnceListeners.get(eventType);
            if (registered != null && !registered.isEmpty()) {
                // Fire listener execution:
                List pending = new ArrayList(registered);
                registered.clear();
                Iterator it = pending.iterator();
                while (it.hasNext()) {
                    ((EventOnceListener) it.next()).execute();
                }
            }
        }
    }

    GoogleMap getGoogleMap() {
        return googleMap;
    }

    /* Gets the zoom level rounded to the nearest discrete zoom. */
    protected float snapZoom(float prevZoomLevel) {
        return normalizeZoom(prevZoomLevel, true);
    }

    /*
     * Set the user map zoom preferences to valid Google Maps zoom levels.
     */
    protected float normalizeZoom(Float prevZoomLevel, boolean doZoom) {
        // Rounds a fractional zoom to a whole level based on the zoom direction. Integer zooms are
        // returned unchanged and never animate. With doZoom false only the value is returned and
        // the camera stays put.
        GoogleMap googleMap = getGoogleMap();
        float actualZoom = googleMap.getCameraPosition().zoom;
        // For a zoom of 12.4: delta is 0.4 and zoom is 12.
        float delta = actualZoom % 1;
        float zoom = actualZoom - delta;

        // If user is zoomin in or out:
        boolean zoomIn = prevZoomLevel == null || prevZoomLevel == -1 || (prevZoomLevel - zoomLevel) < 0;

        if (delta != 0) {
            if (!getAlwaysJumpZoomLevelOnNormalize()) {
                float actualDelta = Math.abs(zoomLevel - zoom);

                // Zooming in: 12.2 stays at 12, while 12.4 goes to 13.
                if (zoomIn) {
                    zoom = delta < 0.25 ? zoom : ++zoom;
                }
                else {
                    zoom = delta < 0.75 ? (actualDelta > 1 ? ++zoom : zoom) : --zoom;
                }
            }
            else {
                // In jump mode, 12.4 becomes 13 when zooming in and 12 when zooming out.
                zoom += zoomIn ? 1 : 0; // By default, always set user zoom to next discrete zoom level in zooming in
            }

            if (doZoom) {
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        }

        return zoom;
    }

    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    protected void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Gets the base layer type of this Map.
     * @return A Map.BaseLayer type constant corresponding to the current Google Maps map type.
     * @readonly
     */
    public Map.BaseLayer getBaseLayerType() {
        Map.BaseLayer baseLayerType = Map.BaseLayer.NONE;

        // Google Maps:
        if (googleMap != null) {
            baseLayerType = getBaseLayerType(googleMap.getMapType());
        }
        return baseLayerType;
    }

    /**
     * Converts from a Google Maps MapType int constant to a Map.BaseLayer constant.
     * @param googleMapType Option values: MAP_TYPE_HYBRID, MAP_TYPE_NORMAL, MAP_TYPE_NONE, MAP_TYPE_SATELLITE, MAP_TYPE_TERRAIN.
     * @return Return a Map.BaseLayer type constant corresponding to the given Google Maps type.
     */
    public Map.BaseLayer getBaseLayerType(int googleMapType) {
        Map.BaseLayer baseLayerType = Map.BaseLayer.NONE;
        switch (googleMapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                baseLayerType = Map.BaseLayer.NORMAL;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                baseLayerType = Map.BaseLayer.SATELLITE;
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                baseLayerType = Map.BaseLayer.HYBRID;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                baseLayerType = Map.BaseLayer.TERRAIN;
                break;
        }
        return baseLayerType;
    }

    /**
     * Moves the center of the map to a specified position.
     * Overloaded method with Coordinates argument.
     * @position GSL.geom.Coordinates Coordinate objects representing the position to move the map.
     */
    public void moveTo(Coordinates position)
    {
        if (googleMap != null && position != null) {
            LatLng latLng;
            if (position.getProjection() != null && !position.getProjection().equals("EPSG:4326")) {
                double[] xy = Coordinates.changeProjection(position.getX(), position.getY(), position.getProjection(), "EPSG:4326");
                latLng = new LatLng(xy[1], xy[0]);
            }
            else {
                latLng = new LatLng(position.getY(), position.getX());
            }
            moveTo(latLng);
        }
    }

    public void moveTo(LatLng position)
    {
        if (googleMap != null && position != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
    }

    /**
     * A null projection is treated as EPSG:4326. A null position changes only the zoom.
     */
    public void moveTo(Coordinates position, float zoomLevel)
    {
        if (googleMap != null) {
            if (position != null) {
                LatLng latLng;
                if (position.getProjection() != null && !position.getProjection().equals("EPSG:4326")) {
                    double[] xy = Coordinates.changeProjection(position.getX(), position.getY(), position.getProjection(),
                        "EPSG:4326");
                    latLng = new LatLng(xy[1], xy[0]);
                }
                else {
                    latLng = new LatLng(position.getY(), position.getX());
                }
                moveTo(latLng, zoomLevel);
            }
            // The position argument is null, then the zoom level is the argument:
            else {
                zoomTo(zoomLevel);
            }
        }
    }

    public void moveTo(LatLng position, float zoomLevel)
    {
        if (googleMap != null) {
            if (position != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
            }
            else {
                zoomTo(zoomLevel);
            }
        }
    }

    /**
     * Sets the Map Extent.
     * Overloaded method with Extent argument.
     * @param extent GSL.geom.Extent An Extent object.
     */
    public void setExtent(Extent extent) {
        setExtent(extent, null);
    }

    /**
     * The listener is registered before the camera moves, so events raised by this move can reach
     * it. The bounds are fitted with no padding.
     */
    public void setExtent(Extent extent, EventOnceListener eventOnceListener) {
        if (googleMap != null) {
            LatLngBounds latLngBounds;

            // Need to change the Extent projection?
            if (extent.getProjection() != null && !extent.getProjection().equals("EPSG:4326")) {
                // Cloning the extent object not to change original object projection:
                extent = extent.clone();

                // Changing projection:
                extent.changeProjection("EPSG:4326");
            }

            latLngBounds = new LatLngBounds(new LatLng(extent.getMinY(), extent.getMinX()),
                                            new LatLng(extent.getMaxY(), extent.getMaxX()));

            // Registering an event once listener:
            registerEventOnceListener(eventOnceListener);

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
        }
    }

    /**
     * Returns the control's index in the list. setMap runs after the add, so the control can
     * already find itself in the map's list.
     */
    public int addControl(Control control)
    {
        if (controls == null) {
            controls = new ArrayList();
        }
        controls.add(control);

        // Setting the map property on the control after push it into the array:
        control.setMap(this);

        // Event Trigger:
        getEvents().trigger(new Event("addcontrol", control));

        return controls.size() - 1;
    }

    public void addControlListener(Object listener)
    {

    }

    /**
     * Add a layer to the map.
     * @param layer An object extending the GSL.Layer class.
     * @return The layer index inside map.layers array.
     */
    public int addLayer(Layer layer)
    {
        int index;
        if (layers == null) {
            layers = new ArrayList();
            index = 0;
        }
        else {
            index = layers.size();
        }

        layers.add(layer);

        // Mapsforge initialization:
        if (layer instanceof Mapsforge) {
            // Mapsforge is set up before setMap and onAdd, so the layer's onAdd runs with it
            // initialized.
            initializeMapsforgeData();
        }

        // Setting the map property on the layer after push it into the array:
        layer.setMap(this);
        layer.onAdd();

        // Event Trigger:
        if (getEvents() != null) {
            getEvents().trigger(new Event("addlayer", layer));
        }

        return index;
    }

    /**
     * Call this only once the map is ready, because googleMap is used without a check.
     */
    public TileOverlay addTileOverlay(TileOverlayOptions tileOverlayOpts) {
        return googleMap.addTileOverlay(tileOverlayOpts);
    }

    /**
     * Sets the position of the Layer in the Layers array
     * (reorders the object in the Layers collection).
     * @param layer Layer to be put into position index.
     * @param index New Layer index.
     */
    public void changeLayerPosition(Layer layer, int index)
    {
        // The index is checked against the current size; out-of-range indexes and null arguments
        // change nothing.
        if (layer != null && layers != null && index >= 0 && index < layers.size()) {
            layers.remove(layer);
            layers.add(index, layer);
            // Updating GSL Features Z-Index:
            int length = layers.size();
            // Vector layers from the new index upward are redrawn so their features stack in list
            // order.
            for (int i = index; i < length; i++) {
                Layer nextLayer = (Layer) layers.get(i);
                if (nextLayer instanceof Vector) {
                    ((Vector) nextLayer).redraw();
                }
            }
        }
    }

    /**
     * These flags are set only once a GoogleMap exists; calls made earlier have no effect.
     */
    public void enableCircleClickListener()
    {
        if (googleMap != null && !circleClickListenerEnabled) {
            circleClickListenerEnabled = true;
        }
    }

    public void enableMarkerClickListener()
    {
        // The listener is installed once per Map. Returning true consumes the click; returning
        // false lets Google Maps run its default, which centres the marker and shows its info
        // window.
        if (googleMap != null && !markerClickListenerEnabled) {
            markerClickListenerEnabled = true;

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                public boolean onMarkerClick(Marker marker) {
                    // Feature marker click:
                    if (marker.getTag() instanceof Feature) {
                        Feature marks = (Feature) marker.getTag();

                        // Checking if the Feature layer is set (if the feature have been added to any layer):
                        if (marks.getLayer() != null) {
                            // Checking the new property feature selection enabled to rise feature click even or not:
                            if (!marks.getLayer().isFeatureSelectionEnabled()) {
                                return true;
                            }

                            // Rise feature tap/click event:
                            marks.touch();
                        }
                        else {
                            // This prevents the default behaviour...
                            return true;
                        }

                        // Marker zoom to:
                        if (!marks.getCenterOnClick()) {
                            // This prevents the default behaviour...
                            return true;
                        }
                        else {
                            // Default behaviour:
                            return false;
                        }
                    }
                    // MapTip marker click:
                    else if (marker.getTag() instanceof MapTip) {
                        Feature marks = ((MapTip) marker.getTag()).getFeature();

                        // Checking if the Feature layer is set (if the feature have been added to any layer):
                        if (marks.getLayer() != null) {
                            // Checking the new property feature selection enabled to rise feature click even or not:
                            if (!marks.getLayer().isFeatureSelectionEnabled()) {
                                return true;
                            }

                            // Rise feature tap/click event:
                            marks.touch();
                        }

                        // This prevents the default behaviour...
                        return true;
                    }
                    // Default marker bahaviour disabled
                    else if (!getDefaultMarkerClickEnabled()) {
                        // This prevents the default behaviour...
                        return true;
                    }
                    else {
                        // Default behaviour:
                        return false;
                    }
                }
            });
        }
    }

    public void enablePolygonClickListener()
    {
        if (googleMap != null && !polygonClickListenerEnabled) {
            polygonClickListenerEnabled = true;
        }
    }

    public void enablePolylineClickListener()
    {
        if (googleMap != null && !polylineClickListenerEnabled) {
            polylineClickListenerEnabled = true;
        }
    }

    /**
     * Returns null when the context is not an Activity.
     */
    public Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    public boolean getAlwaysJumpZoomLevelOnNormalize() {
        return alwaysJumpZoomLevelOnNormalize;
    }

    public Layer getBaseLayer()
    {
        return baseLayer;
    }

    public String getBaseLayerName()
    {
        // The Google type name is used only when no base Layer object is set.
        return baseLayer == null ? (baseLayerType != null ? getGoogleBaseLayerName(baseLayerType) : null) : baseLayer.getName();
    }

    /**
     * Gets the camera bearing with regards to the map raw direction.
     * Bearing is the compass direction, measured in degrees clockwise from true north.
     */
    public float getCameraBearing() {
        return getGoogleMap().getCameraPosition().bearing;
    }

    public LatLng getCenter() {
        return googleMap != null ? new LatLng(googleMap.getCameraPosition().target.latitude,
            googleMap.getCameraPosition().target.longitude) : null;
    }

    /**
     * Gets the Context Android Class.
     * @type Object
     * @readonly
     */
    public Context getContext() { return context; }

    public boolean getDefaultMarkerClickEnabled() {
        return defaultMarkerClickEnabled;
    }

    /**
     * Keys are minimum zoom levels and values are tolerances. A new array is built on every call.
     */
    public SparseArray<Double> getDefaultPolyLineTolerance()
    {
        SparseArray<Double> polyLineTolerance = new SparseArray<Double>();

        polyLineTolerance.put(0, 50.0);
        polyLineTolerance.put(10, 10.0);
        polyLineTolerance.put(15, 5.0);
        polyLineTolerance.put(18, 1.0);
        polyLineTolerance.put(20, 0.5);
        polyLineTolerance.put(21, 0.2);

        return polyLineTolerance;
    }

    /**
     * A null previous level counts as zooming in. Only the value is computed; the camera does not
     * move.
     */
    public float getDiscreteZoom() {
        return normalizeZoom(null, false);
    }
    
    public EventsManager getEvents()
    {
        return events;
    }

    public Extent getExtent() {
        if (googleMap != null) {
            // Map Visible Region:
            LatLngBounds visibleRegion = googleMap.getProjection().getVisibleRegion().latLngBounds;
            // Extent takes x/y order, so longitude comes before latitude for each corner.
            return new Extent(visibleRegion.southwest.longitude, visibleRegion.southwest.latitude,
                                visibleRegion.northeast.longitude, visibleRegion.northeast.latitude);
        }
        else {
            return null;
        }
    }

    /**
     * Converts from a Map.BaseLayer constant to a Google Maps base layer name constant.
     * @param baseLayerType One of the type constants contained by the Map.BaseLayer object.
     * @return Return the Google Maps base layer name corresponding to the given Map.BaseLayer type.
     */
    public String getGoogleBaseLayerName(Map.BaseLayer baseLayerType) {
        String baseLayerName = null;
        switch (baseLayerType) {
            case NORMAL:
                baseLayerName = GOOGLE_MAP_NORMAL;
                break;
            case SATELLITE:
                baseLayerName = GOOGLE_MAP_SATELLITE;
                break;
            case HYBRID:
                baseLayerName = GOOGLE_MAP_HYBRID;
                break;
            case TERRAIN:
                baseLayerName = GOOGLE_MAP_TERRAIN;
                break;
            case NONE:
                baseLayerName = GOOGLE_MAP_NONE;
                break;
        }
        return baseLayerName;
    }

    /**
     * Returns the Google Maps Projection that translates between geographical coordinates and screen pixel coordinates.
     * @return The Projection of the underlying GoogleMap object.
     */
    public Projection getGoogleMapProjection() {
        return getGoogleMap().getProjection();
    }

    /**
     * Converts from a Map.BaseLayer constant to a Google Maps MapType int constant.
     * @param baseLayerType Map.BaseLayer option values: NORMAL, TERRAIN, SATELLITE, HYBRID.
     * @return One of the MapType constants contained by the GoogleMap object.
     */
    public int getGoogleMapType(Map.BaseLayer baseLayerType) {
        int result = GoogleMap.MAP_TYPE_NONE;
        switch (baseLayerType) {
            case NORMAL:
                result = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case SATELLITE:
                result = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case HYBRID:
                result = GoogleMap.MAP_TYPE_HYBRID;
                break;
            case TERRAIN:
                result = GoogleMap.MAP_TYPE_TERRAIN;
                break;
        }
        return result;
    }

    /**
     * Gets the map view height in pixels.
     * @type {Number}
     * @readonly
     */
    public int getHeight() { return mapView != null ? mapView.getHeight() : 0; }

    public Layer getLayer(int layerIndex)
    {
        // Returns null for a missing list or an out-of-range index.
        return layers != null && layerIndex >= 0 && layerIndex < layers.size() ? (Layer) layers.get(layerIndex) : null;
    }

    /**
     * The first layer with a matching name wins; null entries and unnamed layers are skipped.
     */
    public Layer getLayerByName(String layerName)
    {
        if (layerName != null && layers != null) {
            Iterator it = layers.iterator();
            Layer layer;
            String name;

            while (it.hasNext()) {
                layer = (Layer) it.next();

                if (layer != null) {
                    name = layer.getName();
                    if (name != null && name.equals(layerName)) {
                        return layer;
                    }
                }
            }
        }
        return null;
    }

    public View getMapView() {
        return mapView;
    }

    public int getMapViewId() {
        return mapViewId;
    }

    public LatLngBounds getMaxBounds()
    {
        // The minimum corner becomes southwest and the maximum becomes northeast; new bounds are
        // built on each call.
        return maxExtent != null ? new LatLngBounds(new LatLng(maxExtent.getMinY(), maxExtent.getMinX()),
            new LatLng(maxExtent.getMaxY(), maxExtent.getMaxX())) : null;
    }

    public Extent getMaxExtent()
    {
        return maxExtent;
    }

    public int getNumLayers()
    {
        return layers != null ? layers.size() : 0;
    }

    /**
     * Gets the map orientation in degrees from 0 to 360, 0 if the map is in North Up orientation.
     * @type Number
     * @readonly
     */
    public float getOrientation()
    {
        return googleMap != null ? googleMap.getCameraPosition().bearing : 0.0f;
    }

    /* Tolerance to be used for simplify polylines and polygones.
    Returns the value of the highest zoom level key not greater than the current zoom level. */
    public double getPolyLineTolerance()
    {
        // Initialize with the default tolerance values:
        if (polyLineTolerance == null) {
            polyLineTolerance = getDefaultPolyLineTolerance();
        }

        double tolerance = 0.0;

        // Iterating though the array values:
        if (polyLineTolerance != null) {
            // Requires a ready map; see getZoomLvl.
            float zoom = getZoomLvl();

            for (int i = 0, length = polyLineTolerance.size(); i < length; i++) {
                if (polyLineTolerance.keyAt(i) > zoom) {
                    break;
                }
                tolerance = (Double)polyLineTolerance.valueAt(i);
            }
        }
        return tolerance;
    }

    public String getProjection() {
        return projection;
    }

    /**
     * Gets the map view width in pixels.
     * @type Number
     * @readonly
     */
    public int getWidth() { return mapView != null ? mapView.getWidth() : 0; }

    public String getWmsTileProviderProjection()
    {
        // A fixed value, independent of this map's projection field.
        return "EPSG:900913";
    }

    /**
     * Gets the current camera zoom level.
     * @type float
     * @readonly
     */
    public float getZoomLvl() {
        // There is no null check, so this is only valid once the map is ready.
        return googleMap.getCameraPosition().zoom;
    }

    public void initializeMapsforgeData() {
        // Runs at most once per Map. Without an Activity it is skipped and the flag stays false,
        // so a later call tries again.
        if (getActivity() != null && !mapsforgeInitialized) {
            AndroidGraphicFactory.createInstance(getActivity().getApplication());
            DisplayModel.setDeviceScaleFactor(1);

            // Setting the Mapsforge flag to indicate Mapsforge have been initialized:
            mapsforgeInitialized = true;
        }
    }

    public boolean isDestroyingMap() {
        return destroyingMap;
    }

    public boolean isMapReady() {
        return mapReady;
    }

    /**
     * The host must forward its own lifecycle calls to these methods. Each one does nothing when
     * no map view was found.
     */
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        if (mapView != null) {
            mapView.onSaveInstanceState(bundle);
        }
    }

    public void onStart() {
        if (mapView != null) {
            mapView.onStart();
        }
    }

    public void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /* Registers an event once listener. */
    public void registerEventOnceListener(EventOnceListener eventOnceListener) {
        // Checking if there are any listeners of the specified event type:
        if (eventOnceListener != null && eventOnceListeners != null) {
            List registered = (List) eventOnceListeners.get(eventOnceListener.getEventType());

            // First listener of this type:
            if (registered == null) {
                registered = new ArrayList();
                eventOnceListeners.put(eventOnceListener.getEventType(), registered);
            }

            // Registering this listener:
            registered.add(eventOnceListener);
        }
    }

    /**
     * Compares the new size with the map view, but resizes the container, whose layout params must
     * be FrameLayout.LayoutParams. The resize event fires even when there is no container.
     */
    public void resize(int pixelWidth, int pixelHeight) {
        // Only apply the resize when the Map Size changes:
        if (pixelWidth != getWidth() || pixelHeight != getHeight()) {
            if (containerView != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
                layoutParams.height = pixelHeight;
                layoutParams.width = pixelWidth;
                containerView.setLayoutParams(layoutParams);
            }

            // Event trigger:
            if (events != null) {
                events.trigger(new Event("resize"));
            }
        }
    }

    /**
     * Sets the base layer type of this Map.
     * @param baseLayerType One of the type constants contained by the Map.BaseLayer object.
     */
    public void setBaseLayerType(BaseLayer baseLayerType) {
        // Without a map the type is only stored. With a map, the type is set only when it differs
        // from the map's current one.
        if (googleMap != null) {
            if (getBaseLayerType() != baseLayerType) {
                googleMap.setMapType(getGoogleMapType(baseLayerType));
            }
        }
        this.baseLayerType = baseLayerType;
    }

    public void setDefaultMarkerClickEnabled(boolean defaultMarkerClickEnabled)
    {
        this.defaultMarkerClickEnabled = defaultMarkerClickEnabled;
    }

    /**
     * Sets the GoogleMap object returned by the GSL.dom.Map object configuration process.
     * @param object Can be passed an GoogleMap object.
     */
    public void setGoogleMapObject(GoogleMap object)  {
        // Earlier preferences are cleared before the new ones apply, so stale limits do not
        // remain. With no limits stored, the map's own preferences are left alone.
        googleMap = object;

        // Clearing previous preferences before applying the configured zoom limits:
        if (maxZoom != null || minZoom != null) {
            googleMap.resetMinMaxZoomPreference();
        }
        if (maxZoom != null) {
            googleMap.setMaxZoomPreference(maxZoom);
        }
        if (minZoom != null) {
            googleMap.setMinZoomPreference(minZoom);
        }
    }

    public void setMapLoading(boolean mapLoading) {
        this.mapLoading = mapLoading;
    }

    public void setMapReady(boolean mapReady) {
        this.mapReady = mapReady;
    }

    /**
     * Sets the map orientation in degrees from 0 to 360, 0 if the map is in North Up orientation.
     * @type Number
     */
    public void setOrientation(float orientation) {
        if (googleMap != null) {
            // The builder starts from the current position, so only the bearing changes.
            CameraPosition cameraPosition = CameraPosition.builder(googleMap.getCameraPosition()).bearing(orientation).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Test if the use of Discrete Zoom Levels is enabled.
     * @type Boolean
     * @readonly
     */
    public boolean useDiscreteZoomLevelsEnabled()
    {
        return discreteZoomLevels;
    }

    /**
     * Sets the discrete zoom of the map.
     * @param zoomLevel Number  A zoom level integer value.
     */
    public void zoomTo(float zoomLevel) {
        if (googleMap != null)
        {
            // This moves instantly with no animation and no snapping to discrete levels.
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
    }

    /**
     * Listeners are grouped and fired by the event type string they return.
     */
    public static interface EventOnceListener {
        String getEventType();

        /** Runs once, the first time an event of getEventType() fires (see fireEventOnce). */
        void execute();
    }
}
