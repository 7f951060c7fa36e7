// Stand-in for the maps library's BoundingBox, read by MercatorProjection.zoomToFit: the
// upper-left and lower-right corners. It extends b_2, its shrunk name in a0_2.
package com.solviren.android.maps;

public class BoundingBox extends b_2 {
    public GeoPoint upperLeft;
    public GeoPoint lowerRight;

    public BoundingBox(GeoPoint upperLeft, GeoPoint lowerRight) {
        this.upperLeft = upperLeft;
        this.lowerRight = lowerRight;
    }
}
