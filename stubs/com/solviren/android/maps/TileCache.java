// Stand-in for the maps library's tile cache interface, implemented by the in-tree orphan
// MemoryTileCache.
package com.solviren.android.maps;

public interface TileCache {
    void reset();

    boolean containsTile(Tile2 tile);

    void evict(Tile2 tile);

    void putTile(Tile2 tile);

    /** The given tile with its cached bitmap set, or null when it is not cached. */
    Tile2 getTile(Tile2 tile);

    void clear();
}
