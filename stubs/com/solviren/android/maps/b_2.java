// Stand-in type for the orphan map-library files (outside code, not served).
// Shrunk name of the maps library's BoundingBox, as the in-tree orphan a0_2 passes it through
// (z_2.a). BoundingBox extends it.
package com.solviren.android.maps;

public abstract class b_2 {
}
