// Stand-in for the maps library's MapView, reduced to what the in-tree projections read
// (MercatorProjection, RotatedProjection): centre, zoom level, map size, rotation and the offset
// point S. The fields are public so a holder of the view can set them.
package com.solviren.android.maps;

import android.graphics.Point;

public class MapView {
    public GeoPoint center;
    /** Offset point of the map; RotatedProjection shifts by half the map size minus S (none when null). */
    public Point S;
    public int zoomLevel;
    public int mapWidth;
    public int mapHeight;
    public float mapRotation;

    public int getZoomLevel() { return zoomLevel; }

    public int getMapWidth() { return mapWidth; }

    public int getMapHeight() { return mapHeight; }

    public float getMapRotation() { return mapRotation; }
}
