// Plain stand-in for the Google Maps SDK (outside code that can't be run here), written from the app's callers. It draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** What every object added to a GoogleMap shares: a tag, and remove() taking it off the map's list. */
abstract class Shape {
    private final List<Object> owner;
    private Object tag;

    Shape(List<Object> owner) { this.owner = owner; }

    public void remove() { owner.remove(this); }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }
}
