// Stand-in type for the orphan map-library files (outside code, not served).
// Shrunk name of the zoom-aware projection (ZoomProjection) that the in-tree orphan a0_2
// implements and wraps. Members as a0_2 uses them: a = zoomToFit, b = zoomScale,
// c = fromPixels, d = toPixels.
package com.solviren.android.maps;

import android.graphics.Point;

interface z_2 extends y_2 {
    int a(b_2 bbox, int padX, int padY);

    int b(int zoom);

    i_2 c(int x, int y);

    Point d(i_2 geoPoint, Point reuse);
}
