// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike the SDK's CircleOptions, it has no getters and no clickable setter, so clickable stays
 * false until Circle.setClickable.
 */
public final class CircleOptions implements Cloneable {
    LatLng center;
    double radius;
    List<PatternItem> strokePattern;
    int fillColor, strokeColor = 0xff000000;
    float strokeWidth = 10, zIndex;
    boolean visible = true, clickable;

    public CircleOptions center(LatLng center) { this.center = center; return this; }
    public CircleOptions radius(double radius) { this.radius = radius; return this; }
    public CircleOptions fillColor(int color) { fillColor = color; return this; }
    public CircleOptions strokeColor(int color) { strokeColor = color; return this; }
    public CircleOptions strokeWidth(float width) { strokeWidth = width; return this; }
    public CircleOptions strokePattern(List<PatternItem> pattern) { strokePattern = pattern; return this; }
    public CircleOptions visible(boolean visible) { this.visible = visible; return this; }
    public CircleOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    CircleOptions copy() {
        try {
            return (CircleOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
