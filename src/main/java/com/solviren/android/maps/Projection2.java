package com.solviren.android.maps;

import android.graphics.Point;

/**
 An interface that represents coordinate transformations
 (GeoPoint <-> pixel).
 */
public interface Projection2 {

    /**
     Returns the GeoPoint that represents a pixel location on the
     map. If the point is not visible, the geographic location is still
     calculated.
    
     @param x the x pixel position.
     @param y the y pixel position.
     @return the GeoPoint that maps to the given pixel coordinates.
     */
    public GeoPoint fromPixels( int x, int y );

    /**
     Maps a geo-coordinate to local pixels
     @param p The GeoPoint to convert
     @param p2 Optional Point object to reuse.
     If correct, result is a valid Point,
     regardless if within view or not.
     @return Point encoding (x,y)
     */
    public Point toPixels( GeoPoint p, Point p2 );

}
