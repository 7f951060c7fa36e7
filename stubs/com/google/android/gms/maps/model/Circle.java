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
    public int getFillColor() { return o.fillColor; }
    public void setFillColor(int color) { o.fillColor = color; }
    public int getStrokeColor() { return o.strokeColor; }
    public void setStrokeColor(int color) { o.strokeColor = color; }
    public float getStrokeWidth() { return o.strokeWidth; }
    public void setStrokeWidth(float width) { o.strokeWidth = width; }
    public List<PatternItem> getStrokePattern() { return o.strokePattern; }
    public void setStrokePattern(List<PatternItem> pattern) { o.strokePattern = pattern; }
    public boolean isClickable() { return o.clickable; }
    public void setClickable(boolean clickable) { o.clickable = clickable; }
    public boolean isVisible() { return o.visible; }
    public void setVisible(boolean visible) { o.visible = visible; }
    public float getZIndex() { return o.zIndex; }
    public void setZIndex(float zIndex) { o.zIndex = zIndex; }
}
