// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Shape {
    private final PolylineOptions o;

    public Polyline(PolylineOptions options, List<Object> owner) {
        super(owner);
        o = options.copy();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(o.points); }
    public void setPoints(List<LatLng> points) { o.points = new ArrayList<>(points); }
    public void setColor(int color) { o.color = color; }
    public void setWidth(float width) { o.width = width; }
    public boolean isGeodesic() { return o.geodesic; }
    public void setGeodesic(boolean geodesic) { o.geodesic = geodesic; }
    public void setJointType(int jointType) { o.jointType = jointType; }
    public void setPattern(List<PatternItem> pattern) { o.pattern = pattern; }
    /**
     * A null cap is stored here as is, while the SDK rejects a null start or end cap.
     */
    public void setStartCap(Cap cap) { o.startCap = cap; }
    public void setEndCap(Cap cap) { o.endCap = cap; }
    public void setClickable(boolean clickable) { o.clickable = clickable; }
    public boolean isVisible() { return o.visible; }
    public void setVisible(boolean visible) { o.visible = visible; }
    public float getZIndex() { return o.zIndex; }
    public void setZIndex(float zIndex) { o.zIndex = zIndex; }
}
