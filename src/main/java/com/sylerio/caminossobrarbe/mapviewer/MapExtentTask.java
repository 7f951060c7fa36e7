/*
 * A Runnable that holds an extent's four bounds and projection, and applies them through
 * Facade.setMapExtent when run; a null bound makes the call a no-op.
 */
package com.sylerio.caminossobrarbe.mapviewer;

class MapExtentTask implements Runnable {
    final Facade facade;
    final Double minX, minY, maxX, maxY;
    final String projection;

    MapExtentTask(Facade facade, Double minX, Double minY, Double maxX, Double maxY, String projection) {
        super();

        this.facade = facade;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.projection = projection;
    }

    @Override
    public void run() {
        facade.setMapExtent(minX, minY, maxX, maxY, projection);
    }
}
