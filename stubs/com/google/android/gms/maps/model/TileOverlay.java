// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A layer of tiles from a TileProvider; the stand-in never asks the provider for tiles. */
public final class TileOverlay extends Shape {
    private boolean visible = true;

    public TileOverlay(List<Object> owner) { super(owner); }

    public void setVisible(boolean visible) { this.visible = visible; }
}
