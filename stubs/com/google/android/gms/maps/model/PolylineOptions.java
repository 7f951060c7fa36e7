// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions implements Cloneable {
    List<LatLng> points = new ArrayList<>();
    List<PatternItem> pattern;
    /**
     * Both caps start as null here, and startCap/endCap accept null; in the SDK each end defaults
     * to ButtCap and a null cap is rejected.
     */
    Cap startCap, endCap;
    int color = 0xff000000, jointType = JointType.DEFAULT;
    float width = 10, zIndex;
    boolean geodesic, visible = true, clickable;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
    public PolylineOptions jointType(int jointType) { this.jointType = jointType; return this; }
    public PolylineOptions pattern(List<PatternItem> pattern) { this.pattern = pattern; return this; }
    public PolylineOptions startCap(Cap cap) { startCap = cap; return this; }
    public PolylineOptions endCap(Cap cap) { endCap = cap; return this; }
    public PolylineOptions visible(boolean visible) { this.visible = visible; return this; }
    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public int getColor() { return color; }
    public float getWidth() { return width; }
    public boolean isGeodesic() { return geodesic; }
    public List<PatternItem> getPattern() { return pattern; }
    public boolean isVisible() { return visible; }
    public float getZIndex() { return zIndex; }

    PolylineOptions copy() {
        try {
            PolylineOptions c = (PolylineOptions) clone();
            c.points = new ArrayList<>(points);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
