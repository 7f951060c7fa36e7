// Stand-in type for the orphan map-library files (outside code, not served).
// Shrunk name of the projection interface (Projection2) as the in-tree orphan a0_2 takes and
// returns it; its members are declared, under their shrunk names, by z_2.
package com.solviren.android.maps;

public interface y_2 {
}
