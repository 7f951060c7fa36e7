/*
 * Treats a multipoint as an ordered path. Length sums the distances between consecutive
 * components, and the middle point is the centre of the box that encloses all points. getSegments
 * turns each pair of consecutive points into a two-point segment, orders both the segment and the
 * segment list by x, and caches the result in segments for reuse. destroy clears that cache.
 * getMiddlePoint and getSegments cast every component to Point.
 */
package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Curve extends MultiPoint {
    /**
     * Cache filled by getSegments. It is rebuilt only when null or empty, not when components
     * change.
     */
    protected ArrayList<ArrayList<Point>> segments;

    public Curve() {
        this(null, null);
    }

    public Curve(String projection) {
        this(null, projection);
    }

    public Curve(ArrayList<Geometry> components) {
        this(components, null);
    }

    public Curve(ArrayList<Geometry> components, String projection) {
        super(components, projection);
    }

    @Override
    protected void initialize() {
        super.initialize();
        this.modified = true;
    }

    @Override
    public Curve clone() {
        // The cached segments are not copied, so the clone builds its own on first use.
        return new Curve(cloneComponents(getComponents()), getProjection());
    }

    @Override
    public void destroy() {
        // The cache is cleared before it is nulled, so a list previously returned by getSegments
        // is emptied as well.
        if (segments != null) {
            segments.clear();
        }
        segments = null;
        super.destroy();
    }

    /**
     * For points A, B and C the length is d(A,B) + d(B,C). No closing edge back to A is added, and
     * fewer than two components give 0.
     */
    @Override
    public double getLength() {
        double length = 0;
        if (components != null && components.size() > 1) {
            int length2 = components.size();
            for (int i = 1; i < length2; i++) {
                Geometry component1 = components.get(i - 1);
                Geometry component2 = components.get(i);
                length += component1.distanceTo(component2);
            }
        }
        return length;
    }

    /**
     * Returns the centre of the enclosing box, not the average of the points. Points (0,0), (2,0)
     * and (10,4) span x 0..10 and y 0..4, giving (5,2). Fewer than two components give null, and
     * the new point takes the curve's projection.
     */
    @Override
    public Point getMiddlePoint() {
        Point middlePoint = null;
        if (components != null && components.size() > 1) {
            int length = components.size();
            Double xmin = null;
            Double ymin = null;
            Double xmax = null;
            Double ymax = null;
            for (int i = 0; i < length; i++) {
                Point point = (Point) components.get(i);
                if (xmin == null || xmin > point.getX()) {
                    xmin = point.getX();
                }
                if (ymin == null || ymin > point.getY()) {
                    ymin = point.getY();
                }
                if (xmax == null || xmax < point.getX()) {
                    xmax = point.getX();
                }
                if (ymax == null || ymax < point.getY()) {
                    ymax = point.getY();
                }
            }
            double xmed = (xmax - xmin) / 2;
            double ymed = (ymax - ymin) / 2;
            middlePoint = new Point(xmin + xmed, ymin + ymed, getProjection());
        }
        return middlePoint;
    }

    // Segments between consecutive points, each ordered by x and the list sorted by the lower x.
    protected ArrayList<ArrayList<Point>> getSegments() {
        // An empty cache also triggers a rebuild, so a curve that produced no segments tries again
        // on each call.
        if (segments == null || segments.isEmpty()) {
            // Holds the segment count: n points give n-1. Both a null list and an empty list give
            // -1, which builds nothing.
            int length = components == null ? -1 : components.size() - 1;
            if (segments == null)
                segments = new ArrayList<ArrayList<Point>>(Math.max(length, 0));
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    Point point1 = (Point) components.get(i);
                    Point point2 = (Point) components.get(i + 1);
                    ArrayList<Point> segment = new ArrayList<Point>();
                    // When x values are equal, point2 goes first.
                    if (point1.getX() < point2.getX()) {
                        segment.add(point1);
                        segment.add(point2);
                    } else {
                        segment.add(point2);
                        segment.add(point1);
                    }
                    segments.add(segment);
                }
                // Sorting by left x lets callers scan from left to right and stop early. Left x
                // values 5, 1 and 3 come back as 1, 3, 5. The sort is stable, so equal left x
                // values keep path order.
                Collections.sort(segments, new Comparator<ArrayList<Point>>() {
                    @Override
                    public int compare(ArrayList<Point> arg0, ArrayList<Point> arg1) {
                        return Double.compare(arg0.get(0).getX(), arg1.get(0).getX());
                    }
                });
            }
        }
        return segments;
    }
}
