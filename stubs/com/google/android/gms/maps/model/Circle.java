// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on the map; the radius is in meters. */
public final class Circle extends Shape {
    private final CircleOptions o;

    public Circle(CircleOptions options, List<Object> owner) {
        super(owner);
        o = options.copy();
    }

    public LatLng getCenter() { return o.center; }
    public void setCenter(LatLng center) { o.center = center; }
    public double getRadius() { return o.radius; }
    public void setRadius(double radius) { o.radius = radius; }
    public void setFillColor(int color) { o.fillColor = color; }
    public void setStrokeColor(int color) { o.strokeColor = color; }
    public void setStrokeWidth(float width) { o.strokeWidth = width; }
    public void setStrokePattern(List<PatternItem> pattern) { o.strokePattern = pattern; }
    public void setClickable(boolean clickable) { o.clickable = clickable; }
    public void setVisible(boolean visible) { o.visible = visible; }
    public float getZIndex() { return o.zIndex; }
    public void setZIndex(float zIndex) { o.zIndex = zIndex; }
}
