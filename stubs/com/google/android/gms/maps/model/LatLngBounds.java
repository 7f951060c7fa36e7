// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

/** A lat/lng rectangle; when southwest.longitude > northeast.longitude it crosses the antimeridian. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override public String toString() { return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}"; }

    /** Grows to hold every included point, extending east or west whichever makes the smaller box. */
    public static final class Builder {
        private double south = Double.NaN, north, west, east;

        public Builder include(LatLng p) {
            double lon = p.longitude;
            if (Double.isNaN(south)) {
                south = north = p.latitude;
                west = east = lon;
                return this;
            }
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            boolean inside = west <= east ? lon >= west && lon <= east : lon >= west || lon <= east;
            if (!inside) {
                if ((west - lon + 360) % 360 < (lon - east + 360) % 360) west = lon; else east = lon;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(south)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
