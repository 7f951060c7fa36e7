// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A marker on the map. The map builds it with two hooks: showInfoWindow asks the map to open the
 * info window (false when there is nothing to show), and infoWindowClosed tells it the window closed.
 */
public final class Marker extends Shape {
    private final MarkerOptions o;
    private final Predicate<Marker> showInfoWindow;
    private final Consumer<Marker> infoWindowClosed;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Object> owner, Predicate<Marker> showInfoWindow, Consumer<Marker> infoWindowClosed) {
        super(owner);
        o = options.copy();
        this.showInfoWindow = showInfoWindow;
        this.infoWindowClosed = infoWindowClosed;
    }

    @Override public void remove() {
        hideInfoWindow();
        super.remove();
    }

    public void showInfoWindow() {
        if (o.visible && !infoWindowShown) infoWindowShown = showInfoWindow.test(this);
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            infoWindowClosed.accept(this);
        }
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public LatLng getPosition() { return o.position; }
    public void setPosition(LatLng position) { o.position = position; }
    public void setIcon(BitmapDescriptor icon) { o.icon = icon; }
    public void setAnchor(float u, float v) { o.anchor(u, v); }
    public void setAlpha(float alpha) { o.alpha = alpha; }
    public void setRotation(float rotation) { o.rotation = rotation; }
    public void setFlat(boolean flat) { o.flat = flat; }
    public void setDraggable(boolean draggable) { o.draggable = draggable; }
    public String getSnippet() { return o.snippet; }
    public void setSnippet(String snippet) { o.snippet = snippet; }
    public float getZIndex() { return o.zIndex; }
    public void setZIndex(float zIndex) { o.zIndex = zIndex; }
    public boolean isVisible() { return o.visible; }

    public void setVisible(boolean visible) {
        o.visible = visible;
        if (!visible) hideInfoWindow();
    }
}
