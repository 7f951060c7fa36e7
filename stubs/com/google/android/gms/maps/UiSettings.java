// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps;

/** The gesture switches of a map. */
public final class UiSettings {
    private boolean scroll = true, zoom = true, rotate = true, tilt = true;

    UiSettings() {}

    public void setAllGesturesEnabled(boolean enabled) { scroll = zoom = rotate = tilt = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
}
