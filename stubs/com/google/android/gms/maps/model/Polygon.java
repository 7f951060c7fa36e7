// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends Shape {
    private final PolygonOptions o;

    /**
     * The SDK documents no public constructor and hands out polygons from GoogleMap.addPolygon;
     * here the caller passes the options and the list that remove() takes this polygon off.
     */
    public Polygon(PolygonOptions options, List<Object> owner) {
        super(owner);
        o = options.copy();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(o.points); }
    public void setPoints(List<LatLng> points) { o.points = new ArrayList<>(points); }
    public void setFillColor(int color) { o.fillColor = color; }
    public void setStrokeColor(int color) { o.strokeColor = color; }
    public void setStrokeWidth(float width) { o.strokeWidth = width; }
    public void setStrokeJointType(int jointType) { o.strokeJointType = jointType; }
    public void setStrokePattern(List<PatternItem> pattern) { o.strokePattern = pattern; }
    public boolean isGeodesic() { return o.geodesic; }
    public void setGeodesic(boolean geodesic) { o.geodesic = geodesic; }
    public void setClickable(boolean clickable) { o.clickable = clickable; }
    public void setVisible(boolean visible) { o.visible = visible; }
    public float getZIndex() { return o.zIndex; }
    public void setZIndex(float zIndex) { o.zIndex = zIndex; }
}
