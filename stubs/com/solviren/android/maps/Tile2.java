// Stand-in for the maps library's Tile2, as MemoryTileCache uses it: a cache key, a bitmap and
// its tile type.
package com.solviren.android.maps;

import android.graphics.Bitmap;

public class Tile2 {
    private final String key;
    private final TileType tileType;
    private final boolean cacheable;
    private Bitmap bitmap;

    public Tile2(String key, TileType tileType, boolean cacheable) {
        this.key = key;
        this.tileType = tileType;
        this.cacheable = cacheable;
    }

    public String getKey() { return key; }

    public TileType getTileType() { return tileType; }

    public boolean isCacheable() { return cacheable; }

    public Bitmap getBitmap() { return bitmap; }

    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
}
