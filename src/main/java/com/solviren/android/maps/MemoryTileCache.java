/*
 * Keeps tile bitmaps in memory, keyed by tile key, in an access-ordered LinkedHashMap capped at a
 * number of entries. Put, get, evict and clear all lock on that map. Bitmaps dropped by evict or
 * by overflow are queued and recycled later on the main thread by a Handler, while clear recycles
 * cached bitmaps directly on the calling thread. The first deep-zoom tile doubles the cap once.
 */
package com.solviren.android.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 Cache for Tiles to store Bitmaps in memory
 */
class MemoryTileCache implements TileCache {

    private Map synchronizedCache;
    /**
     * Maps tile key to Bitmap; its capacity counts entries, not bytes.
     */
    private BitmapLruMap lruMap;
    /**
     * Set after the one-time doubling, so later deep-zoom tiles leave the cap unchanged.
     */
    private boolean sizeAdjusted;

    @Override
    public void reset() {
        clear();
    }

    @Override
    public boolean containsTile( Tile2 tile ) {
        return lruMap.containsKey( tile.getKey() );
    }

    @Override
    public void evict( Tile2 tile ) {
        synchronized( lruMap ) {
            Bitmap bitmap = (Bitmap) lruMap.remove( tile.getKey() );
            // A key that is not cached gives null, which scheduleRecycle ignores.
            recycleHandler.scheduleRecycle(bitmap);
        }
    }

    @Override
    public void putTile( Tile2 tile ) {

        if (!tile.isCacheable()) {
            return;
        }

        String key = tile.getKey();
        if (lruMap.containsKey(key)) { // already cached, no more work to do
            return;
        }

        if (tile.getBitmap()!=null) {
            synchronized(lruMap) {

                // the first deep zoom tile doubles the size of the cache, once
                if (tile.getTileType() == TileType.DEEP_ZOOM && !sizeAdjusted){
                    // For example, a cap of 50 becomes 100.
                    lruMap.maxSize = 2*lruMap.maxSize;
                    this.sizeAdjusted = true;
                }
                // Repeats the earlier check under the lock because another thread may have stored
                // the key in between; the first check only avoids locking.
                if (lruMap.containsKey(key)) {
                    return;
                }
                
                // This put may trigger removeEldestEntry and drop the least recently accessed
                // bitmap.
                lruMap.put(key, tile.getBitmap());
                
            }
        }
    }

    @Override
    public Tile2 getTile(Tile2 tile) {
        if (tile == null) {
            return null;
        }
        String key = tile.getKey();
        if (key == null) {
            return null;
        }
        synchronized(lruMap) {
            // A get on an access-ordered map marks the entry as most recently used, which delays
            // its eviction.
            Bitmap b = (Bitmap) lruMap.get(key);
            if (b != null) {
                tile.setBitmap(b);
                return tile;
            }
        }
        return null;
    }

    /**
     @param kb The maximum number of tiles held in memory.
     */
    public MemoryTileCache( int kb ) {
        // The same value serves as the entry cap; RecycleHandler does not use it.
        lruMap = new BitmapLruMap(kb);
        this.synchronizedCache = Collections.synchronizedMap( lruMap );
        recycleHandler = new RecycleHandler(kb, Looper.getMainLooper());
    }

    @Override
    public void clear() {

        synchronized (lruMap) {

            // recycle every cached bitmap before dropping the entries
            Collection<Bitmap> c = lruMap.values(); 
            for(Bitmap b : c){
                if (b!=null) {
                    b.recycle();
                }
            }
            lruMap.clear();
        }
    }


    private class BitmapLruMap extends LinkedHashMap {
        protected int maxSize;

        public BitmapLruMap(int iMaxSize) {
            // The true flag selects access order, so both get and put refresh an entry's recency.
            super(iMaxSize, 0.6f, true);
            maxSize = iMaxSize;
        }

        protected boolean removeEldestEntry(Map.Entry eldest) {
            // With maxSize 3, the fourth distinct put makes the size 4, so the eldest entry is
            // removed and its bitmap queued for recycling.
            if (this.size() > maxSize) {
                recycleHandler.scheduleRecycle((Bitmap)eldest.getValue());
                return true;
            }
            return false;
        }

    } 

    RecycleHandler recycleHandler = null;

    private class RecycleHandler extends Handler {

        ConcurrentLinkedQueue pendingRecycles = null;

        public void scheduleRecycle(Bitmap bitmap) {
            if (bitmap != null) {
                pendingRecycles.add(bitmap);
                // One message drains everything queued so far, so later messages may find an empty
                // queue.
                this.sendEmptyMessage(0);

            }
        }

        public RecycleHandler(int kb, Looper looper) {
            super(looper);
            // this is an unbounded queue
            pendingRecycles = new ConcurrentLinkedQueue();
        }

        public void handleMessage(Message message) {
            if (message.what == 0) {
                while (!pendingRecycles.isEmpty()) {
                    Bitmap b = (Bitmap)pendingRecycles.poll();
                    // The isRecycled check skips bitmaps that are already recycled, so recycle is
                    // not called on them twice.
                    if (b!=null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
            }
            super.handleMessage(message);
        }
    }

}
