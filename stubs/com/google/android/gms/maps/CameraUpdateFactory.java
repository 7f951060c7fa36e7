// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition camera) {
        return new CameraUpdate((c, w, h, d) -> camera);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((c, w, h, d) -> CameraPosition.builder(c).target(target).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((c, w, h, d) -> CameraPosition.builder(c).target(target).zoom(zoom).build());
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, w, h, d) -> CameraPosition.builder(c).zoom(zoom).build());
    }

    /**
     * Centers the bounds (in Mercator space) with bearing and tilt 0, at the largest zoom that fits
     * them in the view less padding on each side. A single point gives an infinite zoom, which the
     * map's zoom limits then cut down.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h, d) -> {
            double x0 = Projection.x(bounds.southwest.longitude), x1 = Projection.x(bounds.northeast.longitude);
            if (x1 < x0) x1 += 1; // crosses the antimeridian
            double y0 = Projection.y(bounds.northeast.latitude), y1 = Projection.y(bounds.southwest.latitude);
            double tile = Projection.TILE_DP * d;
            double zoomX = log2(Math.max(1, w - 2 * padding) / (tile * (x1 - x0)));
            double zoomY = log2(Math.max(1, h - 2 * padding) / (tile * (y1 - y0)));
            return new CameraPosition(Projection.latLng((x0 + x1) / 2, (y0 + y1) / 2), (float) Math.min(zoomX, zoomY), 0, 0);
        });
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }
}
