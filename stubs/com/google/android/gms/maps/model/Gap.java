// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

/** A gap of the given length in pixels. */
public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) { this.length = length; }

    @Override public String toString() { return "[Gap: length=" + length + "]"; }
}
