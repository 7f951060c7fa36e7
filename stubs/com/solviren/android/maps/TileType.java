// Stand-in for the maps library's TileType; MemoryTileCache only tests for DEEP_ZOOM.
package com.solviren.android.maps;

public enum TileType {
    NORMAL, DEEP_ZOOM
}
