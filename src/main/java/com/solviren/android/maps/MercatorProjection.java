package com.solviren.android.maps;

import android.graphics.Point;
import android.util.Log;

/**
 Spherical Mercator projection for a MapView.
 */
class MercatorProjection implements ZoomProjection {

    private MapView mapView;

    private final int tileSize = 256;

    // cache center and zoom level to speed up pixel translations
    private int cachedZoom = -1;
    private int cachedLatitudeE6;
    private int cachedLongitudeE6;
    private int cachedPixelX;
    private int cachedPixelY;

    private static final int[] zoomScales = { 0, 0, 110936008, 55468004, 27734002, 13867001, 6933500, 3466750,
        1733375, 866687, 433343, 216671, 108335, 54167, 27083, 13541, 6770, 3385, 1692, };

    public MercatorProjection(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     Checks if the current center and zoom level have changes from cache.
     If so, updates the cache.
     */
    private void refreshCenter() {

        int currentZoom = mapView.getZoomLevel();
        // A change of zoom or center recomputes all cached fields; with a null center the previous
        // values stay in place.
        boolean update = currentZoom != cachedZoom;

        GeoPoint center = mapView.center;
        if(null==center){
            return;
        }
        update |= center.getLatitudeE6() != cachedLatitudeE6;
        update |= center.getLongitudeE6() != cachedLongitudeE6;

        if (!update) {
            return;
        }

        if (update) {
            // All five cached fields are written together under this lock.
            synchronized (this) {
                cachedZoom = mapView.getZoomLevel();
                cachedLatitudeE6 = center.getLatitudeE6();
                cachedLongitudeE6 = center.getLongitudeE6();
                // cache the primitives instead of keeping a Point object
                Point p = geoToPixels(center, new Point());
                cachedPixelX = p.x;
                cachedPixelY = p.y;

            }
        }
    }

    /**
     Internal method for converting absolute map pixel coordinates to a
     GeoPoint. It wraps x around the width of the world and clamps the
     latitude to the limits of the Mercator projection.
    
     @param x X-Coordinate in absolute map pixels.
     @param y Y-Coordinate in absolute map pixels.
     @return GeoPoint equivalent to the given pixels.
     */
    private GeoPoint pixelsToGeoPoint( final int x, final int y ) {

        int mapZoom = mapView.getZoomLevel();
        int x0 = (256 << mapZoom);

        // Wraps x into 0..x0-1 for any x from -x0 upward; with x0 = 1024, x = -10 gives 1014 and x
        // = 1030 gives 6. At zoom 24 the shift overflows to 0, hence the guard.
        int wrappedX = x0 == 0 ? 0 : (x + x0) % x0;
        double lat0 = pixelToLatitude(y, mapZoom);
        // 85.05112877980659 is the latitude where the square Mercator map ends, so a y outside the
        // map clamps to the top or bottom edge.
        if (lat0 > 85.05112877980659) {
            lat0 = 85.05112877980659;
        }
        else if (lat0 < -85.05112877980659) {
            lat0 = -85.05112877980659;
        }
        double lon0 = pixelToLongitude(wrappedX, mapZoom);

        int lon = GeoMath.degreesToE6(lon0);
        int lat = GeoMath.degreesToE6(lat0);
        return new GeoPoint(lat, lon);
    }

    /**
     Converts pixel to a longitude
     */ 
    private double pixelToLongitude( double x, int mapZoom ) {
        // x = 0 gives -180, and half the world width gives 0.
        return (((x / (double)(256 << mapZoom)) - 0.5) * 360);
    }

    /**
     Convert a y-pixel into a latitude.
     */ 
    private double pixelToLatitude( double y, int mapZoom ) {
        // Inverse of geoToPixels: y = 0 gives about 85.05, and half the map height gives 0.
        return 90 - (360 * Math.atan(Math.exp(-2 * Math.PI * (0.5 - (y / (double)(256 << mapZoom))))) / Math.PI);
    }

    /**
     Computes the zoom level at which the given bounding box fits into the
     map view, leaving the given horizontal and vertical margins.
     */ 
    @Override
    public int zoomToFit( BoundingBox bbox, int span_x, int span_y ) {
        int map_zoom = mapView.getZoomLevel();

        Point sw;
        Point ne;

        double s;
        double p;

        try {
            sw = toPixels( bbox.upperLeft, null);
            ne = toPixels( bbox.lowerRight, null);
            double w = Math.abs(sw.x - ne.x);
            double h = Math.abs(sw.y - ne.y);
            String dbg = "ul " + sw + "; lr:" + ne + "; w " + w + "; height: " + h;
            // Ratio of the box size to the view size left after the margin; a 1000 px box in a 300
            // px wide view with a 50 px margin gives 4.
            s = w / (double)(mapView.getMapWidth() - span_x);
            p = h / (double)(mapView.getMapHeight() - span_y);

        } catch (Exception e) {
            // Any failure while measuring leaves the zoom level unchanged.
            return map_zoom;
        }

        double biggest_scale = Math.max(s,p);
        // Each zoom level halves the pixel size, so ceil(log2) of the larger ratio is the number
        // of levels to zoom out. A ratio of 4 gives 2; a ratio of 0.3 gives -1, which means one
        // level in. The result is not clamped to any zoom range.
        if (biggest_scale == 0) {
            return map_zoom;
        }
        double log2_s = Math.log(biggest_scale) / Math.log(2);
        boolean anyScaleBiggerThan1 = biggest_scale > 1.0;
        int zoomDelta = (int)Math.ceil(log2_s);
        int zoom = mapView.getZoomLevel() - zoomDelta;

        return zoom;
    }

    /**
     Returns the scale value stored for the given zoom level.
     */
    @Override
    public int zoomScale( int z ) {
        // Valid only for z from 0 to 18; other values throw ArrayIndexOutOfBoundsException.
        return zoomScales[z];
    }

    /**
     Returns the GeoPoint at the given screen pixel, relative to the
     top-left corner of the map view.
     */
    @Override
    public GeoPoint fromPixels( int x, int y ) {
        refreshCenter();
        // shift the screen pixel into absolute map pixels around the cached center
        int px = x + (cachedPixelX - (mapView.getMapWidth() >> 1));
        int py = y + (cachedPixelY - (mapView.getMapHeight() >> 1));
        return pixelsToGeoPoint( px, py );
    }

    /**
     Returns the pixel location of a GeoPoint on the screen relative to the
     top-left corner of the map view. Reuses the given point if not null.
     */
    @Override
    public Point toPixels( GeoPoint geoP, Point point ) {
        if (point==null) point = new Point();

        refreshCenter();
        geoToPixels(geoP, point);

        int w = tileSize << mapView.getZoomLevel();

        int dx = point.x - cachedPixelX;
        int dy = point.y - cachedPixelY;
        
        // A distance of more than half the world means the other way round is shorter; with w =
        // 1024, dx = 900 becomes -124.
        if(Math.abs(dx) > w / 2) {
            // take the shorter way around the world
            dx += (dx < 0) ? w : -w;
        }

        point.x = (mapView.getMapWidth() /2) + dx;
        point.y = (mapView.getMapHeight() /2) + dy;
        return point;
    }

    /**
     Converts a screen pixel to absolute map pixels, wrapping x around the
     width of the world. Returns null if y lies outside the map.
     */
    protected Point toWrappedPixels( int x, int y, Point point ) {
        refreshCenter();

        int w = tileSize << mapView.getZoomLevel();
        int h = tileSize << mapView.getZoomLevel();
        int target_x=0;
        try {
            // Adding w keeps the remainder non-negative for offsets down to -w. The catch covers w
            // == 0, where % throws ArithmeticException.
            target_x = (cachedPixelX + (x - (mapView.getMapWidth() >> 1)) + w) % w;
        } catch (Exception e) {
            Log.w("com.solviren.android.maps.mercatorprojection", "Error calculating projection for zoom level:" + mapView.getZoomLevel() + ": " + e.getMessage());
            e.printStackTrace();
            target_x = 0;
        }

        int target_y = cachedPixelY + (y - (mapView.getMapHeight() >> 1));

        // target_y equal to h is still accepted.
        if ( target_y < 0 || target_y > h ) {
            // y out of range
            return null;
        }

        if ( point == null ) {
            point = new Point();
        }
        point.set(target_x, target_y);
        return point;

    }

    /**
     Converts a GeoPoint to absolute map pixels at the current zoom level.
     Used internally for image lookups.
     */
    Point geoToPixels( GeoPoint geoP, Point p ) {
        if (p==null) p = new Point();
        int zoom = mapView.getZoomLevel();
        // x is linearly mapped to longitude
        // y is mapped to latitude by the Mercator formula (upside down)
        double lon0 = GeoMath.e6ToDegrees(geoP.getLongitudeE6());
        // This mapping is linear: -180 gives 0 and 0 gives half the width. The cast truncates
        // toward zero.
        double subpixel_x = ((lon0 + 180) / 360) * (256 << zoom);
        p.x = (int) subpixel_x;

        double lat0 = GeoMath.e6ToDegrees(geoP.getLatitudeE6());
        double lat0r = Math.toRadians(lat0);
        double lat0sin = Math.sin(lat0r);
        double val = (1 + lat0sin) / (1 - lat0sin);
        val = Math.log(val);
        // The equator gives 0.5, which is half the map height; northern latitudes give smaller y.
        val = 0.5 - (val / (4 * Math.PI));
        double subpixel_y = val * (256 << zoom);
        p.y = (int) subpixel_y;
        return p;
    }

}
