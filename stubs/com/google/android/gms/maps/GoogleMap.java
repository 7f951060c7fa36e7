// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView. It keeps the added objects, the camera, the map type, the zoom limits and
 * the listeners. A camera change is applied at once: the move-started listener runs then, and the
 * idle listener runs from the main looper; a change made before that idle call cancels the pending
 * move (move-canceled listener). User input is simulated with the stand-in-only methods
 * clickMap, clickMarker and clickInfoWindow; getAdded reads back the objects.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idle = this::idle;
    private final List<Object> added = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private float minZoom = MIN_ZOOM, maxZoom = MAX_ZOOM;
    private boolean moving;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClick;
    private OnMarkerClickListener onMarkerClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnInfoWindowCloseListener onInfoWindowClose;
    private OnCameraMoveStartedListener onCameraMoveStarted;
    private OnCameraMoveCanceledListener onCameraMoveCanceled;
    private OnCameraIdleListener onCameraIdle;

    GoogleMap(MapView view) { this.view = view; }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(options, added, this::openInfoWindow, this::infoWindowClosed));
    }

    public Polyline addPolyline(PolylineOptions options) { return add(new Polyline(options, added)); }

    public Polygon addPolygon(PolygonOptions options) { return add(new Polygon(options, added)); }

    public Circle addCircle(CircleOptions options) { return add(new Circle(options, added)); }

    public TileOverlay addTileOverlay(TileOverlayOptions options) { return add(new TileOverlay(added)); }

    private <T> T add(T object) {
        added.add(object);
        return object;
    }

    /** Stand-in only: the objects of the given type now on the map, in the order they were added. */
    public <T> List<T> getAdded(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object o : added) if (type.isInstance(o)) result.add(type.cast(o));
        return result;
    }

    public CameraPosition getCameraPosition() { return camera; }

    /** Restores a saved camera without firing listeners (MapView.onCreate). */
    void restoreCamera(CameraPosition camera) { this.camera = clamp(camera); }

    public Projection getProjection() {
        return new Projection(camera, size(view.getWidth(), 1080), size(view.getHeight(), 1920),
            view.getResources().getDisplayMetrics().density);
    }

    private static int size(int measured, int unmeasured) { return measured > 0 ? measured : unmeasured; }

    public void moveCamera(CameraUpdate update) { move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }

    /** Animations are not played: the camera jumps to the end like moveCamera. */
    public void animateCamera(CameraUpdate update) { move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }

    private void move(CameraUpdate update, int reason) {
        if (moving) {
            moving = false;
            handler.removeCallbacks(idle);
            if (onCameraMoveCanceled != null) onCameraMoveCanceled.onCameraMoveCanceled();
        }
        moving = true;
        if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(reason);
        Projection p = getProjection();
        camera = clamp(update.change.apply(camera, p.width, p.height, p.density));
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    private void idle() {
        moving = false;
        if (onCameraIdle != null) onCameraIdle.onCameraIdle();
    }

    private CameraPosition clamp(CameraPosition c) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, c.zoom));
        return zoom == c.zoom ? c : CameraPosition.builder(c).zoom(zoom).build();
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        maxZoom = Math.max(maxZoom, minZoom);
        camera = clamp(camera);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        minZoom = Math.min(minZoom, maxZoom);
        camera = clamp(camera);
    }

    public void resetMinMaxZoomPreference() {
        minZoom = MIN_ZOOM;
        maxZoom = MAX_ZOOM;
    }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public UiSettings getUiSettings() { return uiSettings; }

    /** Stand-in only: a tap on the map at a point. It closes the open info window, then calls the map-click listener. */
    public void clickMap(LatLng point) {
        if (infoWindowMarker != null) infoWindowMarker.hideInfoWindow();
        if (onMapClick != null) onMapClick.onMapClick(point);
    }

    /**
     * Stand-in only: a tap on a marker of this map. Unless the marker-click listener returns true,
     * the default follows: the camera centers on the marker and its info window opens. Returns
     * false when the marker is not on the map or not visible.
     */
    public boolean clickMarker(Marker marker) {
        if (!added.contains(marker) || !marker.isVisible()) return false;
        if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker)) {
            move(CameraUpdateFactory.newLatLng(marker.getPosition()), OnCameraMoveStartedListener.REASON_API_ANIMATION);
            marker.showInfoWindow();
        }
        return true;
    }

    /** Stand-in only: a tap on the open info window of a marker. */
    public void clickInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown() && onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(marker);
    }

    /** Opens the info window of a marker (closing any other one); false when there is nothing to show. */
    private boolean openInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getSnippet() == null) return false;
        if (infoWindowMarker != null) infoWindowMarker.hideInfoWindow();
        infoWindowMarker = marker;
        return true;
    }

    private void infoWindowClosed(Marker marker) {
        if (infoWindowMarker == marker) infoWindowMarker = null;
        if (onInfoWindowClose != null) onInfoWindowClose.onInfoWindowClose(marker);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClick = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClick = listener; }
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) { onInfoWindowClose = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { onCameraMoveStarted = listener; }
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) { onCameraMoveCanceled = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdle = listener; }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the click is consumed, so the default behaviour does not run. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
