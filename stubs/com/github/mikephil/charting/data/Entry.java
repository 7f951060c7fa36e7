// Stand-in for MPAndroidChart's Entry (v3 API), as used by TrackCardFragment and
// ExpandedTrackMapFragment: one chart point, x = accumulated distance, y = altitude.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }

    public float getY() { return y; }

    @Override
    public String toString() { return "Entry(" + x + ", " + y + ")"; }
}
