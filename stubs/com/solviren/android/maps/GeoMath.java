// Stand-in for the maps library's GeoMath, as MercatorProjection uses it: conversions between
// degrees and micro-degrees (E6).
package com.solviren.android.maps;

public final class GeoMath {
    private GeoMath() {}

    public static int degreesToE6(double degrees) { return (int) Math.round(degrees * 1e6); }

    public static double e6ToDegrees(int e6) { return e6 / 1e6; }
}
