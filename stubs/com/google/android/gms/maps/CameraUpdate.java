// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change, made by CameraUpdateFactory; the map applies it to its current camera. */
public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Change change;

    CameraUpdate(Change change) { this.change = change; }
}
