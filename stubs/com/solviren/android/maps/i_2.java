// Stand-in type for the orphan map-library files (outside code, not served).
// Shrunk name of the maps library's GeoPoint, as the in-tree orphan a0_2 uses it (it only passes
// i_2 values through). GeoPoint extends it, so a GeoPoint goes wherever a0_2 takes an i_2.
package com.solviren.android.maps;

public abstract class i_2 {
}
