/*
 * Stateless static helpers for map screens. They convert dp to pixels, take the bounding union of
 * two extents, check the network and trim a geometry's text form; none calls another.
 */
package com.sylerio.caminossobrarbe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Geometry;
import com.sylerio.gsl_map_lib.geometry.Point;

public class MapUtils {

    /**
     * The float result is truncated toward zero, so 10 dp at density 1.33 gives 13 px, not 13.3.
     */
    public static int dpToPixels(final int dp, final Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns a clone of extent1 widened to cover extent2; extent1 must be non-null, and a null
     * extent2 yields a plain copy. Example: (0,0)-(10,10) with (5,-2)-(20,8) gives (0,-2)-(20,10).
     */
    public static Extent unionExtent(Extent extent1, Extent extent2) {
        Extent extent = extent1.clone();

        if (extent2 != null) {
            if (extent1.getMinX() > extent2.getMinX()) {
                extent.setMinX(extent2.getMinX());
            }
            if (extent1.getMinY() > extent2.getMinY()) {
                extent.setMinY(extent2.getMinY());
            }

            if (extent1.getMaxX() < extent2.getMaxX()) {
                extent.setMaxX(extent2.getMaxX());
            }
            if (extent1.getMaxY() < extent2.getMaxY()) {
                extent.setMaxY(extent2.getMaxY());
            }
        }

        return extent;
    }

    public static boolean isNetworkAvailable(final Context context) {

        final ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));

        // With no active network the result is false; a connection still being set up counts as
        // available.
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null
                && activeNetworkInfo.isConnectedOrConnecting();

    }

    public static String formatGeometry(Geometry geometry) {
        // A null geometry gives null.
        String result = null;
        if (geometry != null) {

            result = (geometry.toString()).toUpperCase();

            int textBegin = 0;

            // Keeps the text after the first colon, or all of it if there is none, and cuts before
            // the first EPSG; the colon must come before EPSG or substring throws.
            int lastDoubleDot = result.indexOf(":");
            if (lastDoubleDot != -1) {
                textBegin = lastDoubleDot + 1;
            }

            int textEnd = result.length();

            int epsgText = result.indexOf("EPSG");
            if (epsgText != -1) {
                textEnd = epsgText;
            }

            result = result.substring(textBegin, textEnd);

            // For points, text such as " [1.5, 2.0] " becomes "(1.5 2.0)"; only points are
            // trimmed.
            if (geometry.getType().equals(Point.class.getSimpleName())) {
                result = result.replaceAll("\\[", "(");
                result = result.replaceAll("\\]", ")");
                result = result.replaceAll(", ", " ");
                result = result.trim();
            }
        }
        return result;
    }
}
