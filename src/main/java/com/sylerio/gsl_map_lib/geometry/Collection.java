/*
 * Holds an ordered list of child geometries, optionally limited to a list of accepted type names,
 * and derives combined results from them. Bounds are merged from every child, points are joined
 * together, intersection holds if any child intersects, and projection changes are pushed down to
 * each child. The diagonal methods treat every component as a Point and search all pairs for the
 * farthest and the nearest. They store index pairs that the getters later turn back into points,
 * so a calculate method must run before its getter returns anything but null. destroy clears and
 * nulls both lists.
 */
package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Geometry;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Collection extends Geometry {
    /**
     * Children in insertion order. Only addComponent adds to this list, after the type filter.
     */
    protected ArrayList<Geometry> components = new ArrayList<Geometry>();
    /**
     * Index pair into components, written by calculateMaxDiagonal. It is null until then, and
     * nothing recomputes it when components change.
     */
    protected int[] maxDiagonal = null;
    protected int[] minDiagonal = null;
    /**
     * Type names that addComponent accepts, matched against getType() with indexOf, so matching
     * uses equals. Null means any type is accepted.
     */
    ArrayList<String> componentTypes;

    public Collection() {
        this(null, null, null);
    }

    public Collection(String projection) {
        this(null, null, projection);
    }

    public Collection(ArrayList<Geometry> components) {
        this(components, null, null);
    }

    public Collection(ArrayList<Geometry> components, String projection) {
        this(components, null, projection);
    }

    public Collection(ArrayList<Geometry> components, ArrayList<String> componentTypes) {
        this(components, componentTypes, null);
    }

    /**
     * componentTypes must be set before addComponents so the filter also applies to the initial
     * components. A null list adds nothing.
     */
    public Collection(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection) {
        super(projection);
        this.componentTypes = componentTypes;
        addComponents(components);
    }

    /**
     * Rejects null components and components whose getType() is not listed. Duplicates are
     * accepted, since the list is not checked for existing entries.
     */
    public boolean addComponent(Geometry component) {
        // if there is no specified list of valid component types
        // or if the component in question is a valid type
        if (component != null && (componentTypes == null || componentTypes.indexOf(component.getType()) > -1)) {
            components.add(component);
            return true;
        }
        return false;
    }

    /**
     * Each element goes through addComponent, so rejected ones are silently dropped and the
     * per-item result is ignored.
     */
    public void addComponents(ArrayList<Geometry> components) {
        if (components != null) {
            int len = components.size();
            for (int i = 0; i < len; i++) {
                addComponent(components.get(i));
            }
        }
    }

    /**
     * Compares every ordered pair (i, j) with i != j, so each pair is measured twice. The strict <
     * keeps the first pair found on ties. With d(0,1)=1, d(0,2)=3 and d(1,2)=2, the pair (0,2)
     * wins at i=0 and (2,0) does not replace it, giving [0,2]. Fewer than two components leaves
     * maxDiagonal unchanged. A non-Point child throws ClassCastException at the cast.
     */
    public void calculateMaxDiagonal() {
        if (this.components != null && this.components.size() > 1) {
            int length = this.components.size();
            int indexP1 = -1;
            int indexP2 = -1;
            Double maxLength = null;
            for (int i = 0; i < length; i++) {
                Point point01 = (Point) this.components.get(i);
                int length2 = this.components.size();
                for (int j = 0; j < length2; j++) {
                    if (j != i) {
                        Point point02 = (Point) this.components.get(j);
                        Double distance = point01.distanceTo(point02);
                        if (maxLength == null || maxLength < distance) {
                            maxLength = distance;
                            indexP1 = i;
                            indexP2 = j;
                        }
                    }
                }
            }
            this.maxDiagonal = new int[2];
            this.maxDiagonal[0] = indexP1;
            this.maxDiagonal[1] = indexP2;
        }
    }

    /**
     * Mirrors calculateMaxDiagonal with > instead of <. With the same distances d(0,1)=1, d(0,2)=3
     * and d(1,2)=2, it stores [0,1], the first pair that reaches the minimum.
     */
    public void calculateMinDiagonal() {
        if (this.components != null && this.components.size() > 1) {
            int length = this.components.size();
            int indexP1 = -1;
            int indexP2 = -1;
            Double minLength = null;
            for (int i = 0; i < length; i++) {
                Point point01 = (Point) this.components.get(i);
                int length2 = this.components.size();
                for (int j = 0; j < length2; j++) {
                    if (j != i) {
                        Point point02 = (Point) this.components.get(j);
                        Double distance = point01.distanceTo(point02);
                        if (minLength == null || minLength > distance) {
                            minLength = distance;
                            indexP1 = i;
                            indexP2 = j;
                        }
                    }
                }
            }
            this.minDiagonal = new int[2];
            this.minDiagonal[0] = indexP1;
            this.minDiagonal[1] = indexP2;
        }
    }

    @Override
    public void changeProjection(String destSrs) {
        // Reprojects this geometry first and then each child, so nested collections recurse
        // through their own override.
        super.changeProjection(destSrs);
        int length = this.components.size();
        for (int i = 0; i < length; i++) {
            Geometry component = this.components.get(i);
            component.changeProjection(destSrs);
        }
    }

    /**
     * Copies each entry into a new list, and a null entry becomes the string "null". A null
     * argument returns null, which keeps the "any type" meaning in the clone.
     */
    public ArrayList<String> cloneComponentTypes(ArrayList<String> componentTypes) {
        ArrayList<String> copy = null;
        if (componentTypes != null) {
            copy = new ArrayList<String>();
            int len = componentTypes.size();
            for (int i = 0; i < len; i++) {
                copy.add("" + componentTypes.get(i));
            }
        }
        return copy;
    }

    /**
     * Builds a deep copy through each child's own clone(). A null argument returns null.
     */
    public ArrayList<Geometry> cloneComponents(ArrayList<Geometry> components) {
        ArrayList<Geometry> copy = null;
        if (components != null) {
            copy = new ArrayList<Geometry>();
            int len = components.size();
            for (int i = 0; i < len; i++) {
                copy.add(components.get(i).clone());
            }
        }
        return copy;
    }

    /**
     * The list is cleared before it is nulled, so any caller still holding the list from
     * getComponents sees it empty too.
     */
    public void destroy() {
        this.components.clear();
        this.components = null;
        if (this.componentTypes != null) {
            this.componentTypes.clear();
            componentTypes = null;
        }
    }

    @Override
    public Collection clone() {
        // Children and the type filter are deep-copied, and the copied children pass through the
        // filter again in the constructor. Cached bounds and diagonals are not carried over.
        return new Collection(cloneComponents(this.components), cloneComponentTypes(this.componentTypes), getProjection());
    }

    /**
     * Bounds are computed only while this.bounds is null, so components added after the first call
     * do not widen the cached extent. The result starts from the first child's bounds. If that
     * yields null, a later child's bounds are cloned in its place.
     */
    @Override
    public Extent getBounds() {
        if (this.bounds == null && components.size() > 0) {
            this.setBounds(components.get(0).getBounds());

            int len = components.size();
            for (int i = 1; i < len; i++) {
                if (bounds == null) {
                    // Cloned so that later extend calls change a copy and not the child's own
                    // extent.
                    this.bounds = components.get(i).getBounds().clone();
                } else {
                    bounds.extend(components.get(i).getBounds());
                }
            }
        }
        return this.bounds;
    }

    /**
     * Returns the first component's centroid only, not a combination of all children. An empty
     * collection returns null.
     */
    @Override
    public Point getCentroid() {
        if (components.size() == 0) {
            return null;
        }
        return components.get(0).getCentroid();
    }

    public Geometry getComponent(int index) {
        return components != null ? components.get(index) : null;
    }

    /**
     * Returns the live list. Additions made through it bypass the type filter.
     */
    public ArrayList<Geometry> getComponents() {
        return components;
    }

    /**
     * Stored indices are resolved against the current list, so components removed or reordered
     * after calculateMaxDiagonal change what comes back.
     */
    public ArrayList<Point> getMaxDiagonal() {
        if (maxDiagonal != null) {
            ArrayList<Point> points = new ArrayList<Point>();
            points.add((Point) components.get(maxDiagonal[0]));
            points.add((Point) components.get(maxDiagonal[1]));
            return points;
        }
        return null;
    }

    public ArrayList<Point> getMinDiagonal() {
        if (minDiagonal != null) {
            ArrayList<Point> points = new ArrayList<Point>();
            points.add((Point) components.get(minDiagonal[0]));
            points.add((Point) components.get(minDiagonal[1]));
            return points;
        }
        return null;
    }

    public int getNumComponents() {
        return (this.getComponents() != null) ? this.getComponents().size() : 0;
    }

    /**
     * Each child's points are appended in component order, with no separation between children.
     */
    @Override
    public List<LatLng> getPoints() {
        ArrayList<LatLng> pointsOnPath = new ArrayList<LatLng>();
        for (int i = 0, ii = components.size(); i < ii; i++) {
            pointsOnPath.addAll(components.get(i).getPoints());
        }
        return pointsOnPath;
    }

    /**
     * Stops at the first child that reports an intersection. An empty collection returns false.
     */
    @Override
    public boolean intersects(Geometry geometry, double tolerance) {
        boolean intersect = false;
        for (int i = 0, ii = components.size(); i < ii; i++) {
            intersect = components.get(i).intersects(geometry, tolerance);
            if (intersect) {
                break;
            }
        }
        return intersect;
    }

    @Override
    public String toString() {
        // Produces the form base{a, b}, where base is the superclass string and a and b are the
        // children's strings.
        StringBuilder string = new StringBuilder(super.toString() + "{");
        int len = components.size();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                string.append(", ");
            }
            string.append(components.get(i).toString());
        }
        string.append("}");
        return string.toString();
    }
}
