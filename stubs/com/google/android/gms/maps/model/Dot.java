// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    @Override public String toString() { return "[Dot]"; }
}
