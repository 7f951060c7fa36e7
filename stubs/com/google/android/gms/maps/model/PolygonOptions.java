// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's options class, which is Parcelable rather than Cloneable, this one is Cloneable
 * only so copy() can use clone().
 */
public final class PolygonOptions implements Cloneable {
    List<LatLng> points = new ArrayList<>();
    List<List<LatLng>> holes = new ArrayList<>();
    List<PatternItem> strokePattern;
    int fillColor, strokeColor = 0xff000000, strokeJointType = JointType.DEFAULT;
    float strokeWidth = 10, zIndex;
    boolean geodesic, visible = true, clickable;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng p : points) hole.add(p);
        holes.add(hole);
        return this;
    }

    public PolygonOptions fillColor(int color) { fillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }
    public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }
    public PolygonOptions strokeJointType(int jointType) { strokeJointType = jointType; return this; }
    public PolygonOptions strokePattern(List<PatternItem> pattern) { strokePattern = pattern; return this; }
    public PolygonOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
    public PolygonOptions visible(boolean visible) { this.visible = visible; return this; }
    public PolygonOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }
    public int getStrokeJointType() { return strokeJointType; }
    public List<PatternItem> getStrokePattern() { return strokePattern; }
    public boolean isGeodesic() { return geodesic; }
    public boolean isVisible() { return visible; }
    public float getZIndex() { return zIndex; }

    /**
     * copy() has no SDK counterpart: the shape gets fresh point and hole lists, but each inner
     * hole list and the stroke pattern list stay shared with these options.
     */
    PolygonOptions copy() {
        try {
            PolygonOptions c = (PolygonOptions) clone();
            c.points = new ArrayList<>(points);
            c.holes = new ArrayList<>(holes);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
