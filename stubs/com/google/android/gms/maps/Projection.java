// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator between LatLng and view pixels, for the camera and view size at the time it was made.
 * The world is TILE_DP * density * 2^zoom pixels wide; the camera target is at the view center and
 * the map is turned by the camera bearing (tilt is not modeled).
 */
public final class Projection {
    static final double TILE_DP = 256;
    private static final double MAX_LAT = 85.05112877980659;

    private final CameraPosition camera;
    final int width, height;
    final float density;
    private final double scale, cos, sin;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
        scale = TILE_DP * density * Math.pow(2, camera.zoom);
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
    }

    /** Mercator x in [0, 1) for a longitude. */
    static double x(double longitude) { return (longitude + 180) / 360; }

    /** Mercator y in [0, 1] (north to south) for a latitude. */
    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx -= Math.floor(dx + 0.5); // the nearest copy of the world
        dx *= scale;
        double dy = (y(location.latitude) - y(camera.target.latitude)) * scale;
        return new Point((int) Math.round(width / 2.0 + dx * cos + dy * sin),
            (int) Math.round(height / 2.0 - dx * sin + dy * cos));
    }

    /** Unwrapped Mercator x, y of a view pixel. */
    private double[] mercator(double px, double py) {
        double sx = px - width / 2.0, sy = py - height / 2.0;
        return new double[] {x(camera.target.longitude) + (sx * cos - sy * sin) / scale,
            y(camera.target.latitude) + (sx * sin + sy * cos) / scale};
    }

    public VisibleRegion getVisibleRegion() {
        double[][] corners = {mercator(0, height), mercator(width, height), mercator(0, 0), mercator(width, 0)};
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = 1, y1 = 0;
        for (double[] c : corners) {
            x0 = Math.min(x0, c[0]);
            x1 = Math.max(x1, c[0]);
            y0 = Math.max(0, Math.min(y0, c[1]));
            y1 = Math.min(1, Math.max(y1, c[1]));
        }
        LatLngBounds bounds = x1 - x0 >= 1
            ? new LatLngBounds(latLng(0, y1), new LatLng(latLng(0, y0).latitude, Math.nextDown(180.0)))
            : new LatLngBounds(latLng(x0, y1), latLng(x1, y0));
        return new VisibleRegion(latLng(corners[0][0], corners[0][1]), latLng(corners[1][0], corners[1][1]),
            latLng(corners[2][0], corners[2][1]), latLng(corners[3][0], corners[3][1]), bounds);
    }
}
