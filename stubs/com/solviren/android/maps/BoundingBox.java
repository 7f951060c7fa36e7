// Stand-in for the maps library's BoundingBox, read by MercatorProjection.zoomToFit: the
// upper-left and lower-right corners.
package com.solviren.android.maps;

public class BoundingBox {
    public GeoPoint upperLeft;
    public GeoPoint lowerRight;

    public BoundingBox(GeoPoint upperLeft, GeoPoint lowerRight) {
        this.upperLeft = upperLeft;
        this.lowerRight = lowerRight;
    }
}
