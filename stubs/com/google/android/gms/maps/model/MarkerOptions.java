// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK's MarkerOptions, it has no title, snippet or draggable setters and no getPosition
 * getter, so a new marker's snippet starts null and draggable starts false.
 */
public final class MarkerOptions implements Cloneable {
    LatLng position;
    BitmapDescriptor icon;
    String snippet;
    float alpha = 1, anchorU = 0.5f, anchorV = 1, infoWindowAnchorU = 0.5f, infoWindowAnchorV = 0, rotation, zIndex;
    boolean flat, visible = true, draggable;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions alpha(float alpha) { this.alpha = alpha; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions infoWindowAnchor(float u, float v) { infoWindowAnchorU = u; infoWindowAnchorV = v; return this; }
    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }
    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public MarkerOptions flat(boolean flat) { this.flat = flat; return this; }
    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }

    public BitmapDescriptor getIcon() { return icon; }
    public float getAlpha() { return alpha; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getInfoWindowAnchorU() { return infoWindowAnchorU; }
    public float getInfoWindowAnchorV() { return infoWindowAnchorV; }
    public float getRotation() { return rotation; }
    public float getZIndex() { return zIndex; }
    public boolean isFlat() { return flat; }
    public boolean isVisible() { return visible; }

    MarkerOptions copy() {
        try {
            return (MarkerOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
