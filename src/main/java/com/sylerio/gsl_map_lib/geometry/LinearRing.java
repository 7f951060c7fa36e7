/*
 * Tests a point against a closed ring of Point vertices by ray casting with a tolerance band for
 * edges, and computes the ring's signed area, centroid and intersection with other geometries. The
 * three point tests share one algorithm. The point is first moved into the ring's projection, and
 * each consecutive vertex pair is checked for an edge hit. Crossings to the right are then
 * counted, and their parity decides inside or outside. getCentroid depends on getArea's sign
 * convention, intersects routes points to containsPoint, and every constructor ends by calling
 * initialize.
 */
package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Coordinates;
import com.sylerio.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * The Class LinearRing.
 */

public class LinearRing extends LineString {

    /**
     * Initializes a new instance of the <code>LinearRing</code> object.
     */
    public LinearRing() {
        super();
		// initialize runs only after the parent constructor has returned, so it sees the
		// components the parent stored; the same call closes each of the four constructors.
		this.initialize();
    }

	@Override
	protected void initialize() {
		calculateMaxDiagonal();
		calculateMinDiagonal();
	}

    /**
     * This function tests if the geometry is inside this object
     * <code>LinearRing</code>.
     *
     * @param geom the geometry
     * @return an integer. 0 = outside, 1 = inside, 2= on edge
     */
    public int containsPointEdge(Point geom) {
        // Zero tolerance means a point counts as on the edge only when it lies exactly on a
        // segment; the result codes match the tolerant overload.
        return containsPointEdge(geom, 0);
    }

    /**
     * Instantiates a new linear ring.
     *
     * @param projection the projection
     */
    public LinearRing(String projection) {
        super(projection);
		this.initialize();
    }

    /**
     * This function tests if the geometry is inside this object, with a
     * tolerance if it is on edge.
     *
     * @param geom      the geometry
     * @param tolerance the tolerance
     * @return an integer. 0 = outside, 1 = inside, 2= on edge
     */
    public int containsPointEdge(Point geom, double tolerance) {
        double coordx = geom.getX();
        double coordy = geom.getY();
        // Only consecutive vertex pairs are tested, so the closing edge is checked only when the
        // last component repeats the first. An empty ring gives -1 here, so the loop never runs
        // and the result is 0 (outside).
        int npoints = components.size() - 1;
        int i;
        int rc = 0;
        // The caller's point is left untouched: a clone is converted to the ring's projection, and
        // geom is rebound to it so distanceToSegment below measures in the vertices' units. If
        // either projection is null, the coordinates are used as given.
        if (geom.getProjection() != null && getProjection() != null && !geom.getProjection().equals(getProjection())) {
            Point newGeom = (Point) geom.clone();
            newGeom.changeProjection(getProjection());
            coordx = newGeom.getX();
            coordy = newGeom.getY();
            geom = newGeom;
        }
        double xinters;
        int intersections = 0;

        // Ray casting over each segment; -1 marks a point lying on an edge
        for (i = 0; i < npoints; i++) {
            Point point1 = (Point) components.get(i);
            double p1x = point1.getX();
            double p1y = point1.getY();
            Point point2 = (Point) components.get(i + 1);
            double p2x = point2.getX();
            double p2y = point2.getY();
            // A horizontal segment can only be an edge hit, never a crossing, since a horizontal
            // ray along it would meet it everywhere; it is left out of the count.
            if (p1y == p2y) {
                if (coordy >= p1y - tolerance && coordy <= p1y + tolerance) {
                    if ((p1x <= p2x && (coordx >= p1x - tolerance && coordx <= p2x + tolerance))
                            || (p1x >= p2x && (coordx <= p1x + tolerance && coordx >= p2x - tolerance))) {
                        intersections = -1;
                        break;
                    }
                }
            } else {
                ArrayList<Point> segment = new ArrayList<Point>();
                segment.add(new Point(p1x, p1y, getProjection()));
                segment.add(new Point(p2x, p2y, getProjection()));
                double dist = distanceToSegment(geom, segment);
                segment.clear();

                // x where the segment's line meets the horizontal through the point. Example:
                // p1=(0,0), p2=(2,2), y=1 gives ((0-2)*1 + (0-0))/(0-2) = 1. In this branch p1y
                // differs from p2y, so the division is never by zero.
                xinters = ((p1x - p2x) * coordy + (p2x * p1y - p1x * p2y)) / (p1y - p2y);
                // An edge hit needs all three: xinters within tolerance of x, y inside the
                // segment's y-span widened by tolerance, and distance to the segment at most
                // tolerance; with tolerance 0 the point must lie exactly on the segment.
                if (xinters + tolerance >= coordx && xinters - tolerance <= coordx
                        && ((p1y < p2y && coordy >= p1y - tolerance && coordy <= p2y + tolerance)
                        || (p1y > p2y && coordy <= p1y + tolerance && coordy >= p2y - tolerance))
                        && dist <= tolerance) {
                    intersections = -1;
                    break;
                }

                // Counts a crossing of the ray running toward +x. The y test is half-open (lower
                // end in, upper end out), so a vertex shared by a rising and a falling edge counts
                // once. Example: point (1,1) in the square (0,0),(2,0),(2,2),(0,2),(0,0). The
                // right edge gives xinters 2 > 1 and counts, the left edge gives 0 and does not,
                // and the horizontals are skipped. That is one crossing, odd, so inside.
                if (xinters > coordx - tolerance && (p1x == p2x || (xinters > Math.min(p1x, p2x) - tolerance && xinters < Math.max(p1x, p2x) + tolerance))) {
                    if ((p1y < p2y && (coordy >= p1y) && (coordy < p2y))
                            || (p1y > p2y && (coordy < p1y) && (coordy >= p2y))) {
                        intersections++;
                    }
                }
            }
        }
        // The -1 test must come first: in Java -1 % 2 is -1, which the parity test would read as
        // inside.
        if (intersections == -1) rc = 2;
        else if (intersections % 2 != 0) rc = 1;
        else rc = 0;

        return rc;
    }

    /**
     * Instantiates a new linear ring.
     *
     * @param components the components
     */
    public LinearRing(ArrayList<Geometry> components) {
        super(components);
		this.initialize();
    }

    /**
     * This function tests if the given coordinates are inside this object.
     *
     * @param x          the x coordinate
     * @param y          the y coordinate
     * @param projection the projection
     * @return an integer. 0 = outside, 1 = inside, 2= on edge
     */
    public int containsPointEdge(double x, double y, String projection) {
        // Same zero-tolerance shortcut as the Point overload, for raw coordinates.
        return containsPointEdge(x, y, projection, 0);
    }

    /**
     * This function tests if the given coordinates are inside this object, with a
     * tolerance if they are on edge.
     *
     * @param x          the x coordinate
     * @param y          the y coordinate
     * @param projection the projection
     * @param tolerance  the tolerance
     * @return an integer. 0 = outside, 1 = inside, 2= on edge
     */
    public int containsPointEdge(double x, double y, String projection, double tolerance) {
        int npoints = components.size() - 1;
        int i;
        int rc = 0;
        // Raw coordinates are converted with Coordinates.changeProjection instead of cloning a
        // Point; nothing changes when either projection is null or they already match.
        if (projection != null && getProjection() != null && !projection.equals(getProjection())) {
            double[] coord = Coordinates.changeProjection(x, y, projection, getProjection());
            x = coord[0];
            y = coord[1];
        }
        double xinters;
        int intersections = 0;

        // Ray casting over each segment; -1 marks a point lying on an edge
        for (i = 0; i < npoints; i++) {
            Point point1 = (Point) components.get(i);
            double p1x = point1.getX();
            double p1y = point1.getY();
            Point point2 = (Point) components.get(i + 1);
            double p2x = point2.getX();
            double p2y = point2.getY();
            if (p1y == p2y) {
                if (y >= p1y - tolerance && y <= p1y + tolerance) {
                    if ((p1x <= p2x && (x >= p1x - tolerance && x <= p2x + tolerance))
                            || (p1x >= p2x && (x <= p1x + tolerance && x >= p2x - tolerance))) {
                        intersections = -1;
                        break;
                    }
                }
            } else {
                ArrayList<Point> segment = new ArrayList<Point>();
                segment.add(new Point(p1x, p1y, getProjection()));
                segment.add(new Point(p2x, p2y, getProjection()));
                // The point was already converted above, so the ring's projection is passed for
                // the point and both segment ends.
                double dist = distanceToSegment(x, y, getProjection(), p1x, p1y, getProjection(), p2x, p2y, getProjection());
                segment.clear();

                xinters = ((p1x - p2x) * y + (p2x * p1y - p1x * p2y)) / (p1y - p2y);
                if (xinters + tolerance >= x && xinters - tolerance <= x
                        && ((p1y < p2y && y >= p1y - tolerance && y <= p2y + tolerance)
                        || (p1y > p2y && y <= p1y + tolerance && y >= p2y - tolerance))
                        && dist <= tolerance) {
                    intersections = -1;
                    break;
                }

                if (xinters > x - tolerance && (p1x == p2x || (xinters > Math.min(p1x, p2x) - tolerance && xinters < Math.max(p1x, p2x) + tolerance))) {
                    if ((p1y < p2y && (y >= p1y) && (y < p2y))
                            || (p1y > p2y && (y < p1y) && (y >= p2y))) {
                        intersections++;
                    }
                }
            }
        }
        if (intersections == -1) rc = 2;
        else if (intersections % 2 != 0) rc = 1;
        else rc = 0;

        return rc;
    }

    /**
     * Instantiates a new linear ring.
     *
     * @param components the component
     * @param projection the projection
     */
    public LinearRing(ArrayList<Geometry> components, String projection) {
        super(components, projection);
		this.initialize();
    }

    @Override
    public LinearRing clone() {
        // The copy is built through the components-and-projection constructor, so initialize runs
        // again on the cloned vertices.
        return new LinearRing(this.cloneComponents(this.components), this.getProjection());
    }

    /**
     * Tests if the point is inside this ring or on its edge, with a tolerance.
     *
     * @param geom      the point
     * @param tolerance the tolerance
     * @return true, if the point is inside or on edge
     */
    public boolean containsPoint(Point geom, double tolerance) {
        double coordx = geom.getX();
        double coordy = geom.getY();
        int npoints = components.size() - 1;
        int i;

        if (geom.getProjection() != null && getProjection() != null && !geom.getProjection().equals(getProjection())) {
            // Point.clone keeps altitude and projection, so only the copy is converted.
            Point newGeom = geom.clone();
            newGeom.changeProjection(getProjection());
            coordx = newGeom.getX();
            coordy = newGeom.getY();
            geom = newGeom;
        }
        double xinters;
        int intersections = 0;

        // Ray casting over each segment; -1 marks a point lying on an edge
        for (i = 0; i < npoints; i++) {
            Point point1 = (Point) components.get(i);
            double p1x = point1.getX();
            double p1y = point1.getY();
            Point point2 = (Point) components.get(i + 1);
            double p2x = point2.getX();
            double p2y = point2.getY();
            if (p1y == p2y) {
                if (coordy >= p1y - tolerance && coordy <= p1y + tolerance) {
                    if ((p1x <= p2x && (coordx >= p1x - tolerance && coordx <= p2x + tolerance))
                            || (p1x >= p2x && (coordx <= p1x + tolerance && coordx >= p2x - tolerance))) {
                        intersections = -1;
                        break;
                    }
                }
            } else {
                ArrayList<Point> segment = new ArrayList<Point>();
                segment.add(new Point(p1x, p1y, getProjection()));
                segment.add(new Point(p2x, p2y, getProjection()));
                double dist = distanceToSegment(geom, segment);
                segment.clear();

                xinters = ((p1x - p2x) * coordy + (p2x * p1y - p1x * p2y)) / (p1y - p2y);
                if (xinters + tolerance >= coordx && xinters - tolerance <= coordx
                        && ((p1y < p2y && coordy >= p1y - tolerance && coordy <= p2y + tolerance)
                        || (p1y > p2y && coordy <= p1y + tolerance && coordy >= p2y - tolerance))
                        && dist <= tolerance) {
                    intersections = -1;
                    break;
                }

                if (xinters > coordx - tolerance && (p1x == p2x || (xinters > Math.min(p1x, p2x) - tolerance && xinters < Math.max(p1x, p2x) + tolerance))) {
                    if ((p1y < p2y && (coordy >= p1y) && (coordy < p2y))
                            || (p1y > p2y && (coordy < p1y) && (coordy >= p2y))) {
                        intersections++;
                    }
                }

            }
        }
        // Collapses the three outcomes: an edge hit (-1) or an odd count is true, so a point on
        // the boundary within tolerance counts as contained.
        return intersections == -1 || intersections % 2 != 0;
    }

    @Override
    public double getArea() {
        double area = 0.0;
        // Fewer than three components gives 0. Sums (x1+x2)(y2-y1) over each consecutive pair,
        // then negates and halves, so the sign follows the winding. For
        // (0,0),(2,0),(2,2),(0,2),(0,0) the terms are 0, 8, 0, 0, giving -4 for this
        // counterclockwise square and +4 for the same vertices run clockwise.
        if (components != null && components.size() > 2) {
            Point p1;
            Point p2;
            for (int i = 0, len = components.size(); i < len - 1; i++) {
                p1 = (Point) components.get(i);
                p2 = (Point) components.get(i + 1);
                area += (p1.getX() + p2.getX()) * (p2.getY() - p1.getY());
            }
            area = -area / 2;
        }
        return area;
    }

    @Override
    public Point getCentroid() {
        if (components != null && components.size() > 2) {
            double x = 0.0;
            double y = 0.0;
            Point p1;
            Point p2;
            for (int i = 0, len = components.size(); i < len - 1; i++) {
                p1 = (Point) components.get(i);
                p2 = (Point) components.get(i + 1);
                // Each term weights the sum of the edge's end coordinates by the cross product
                // x1*y2 - x2*y1, the usual polygon centroid numerators.
                x += (p1.getX() + p2.getX()) * (p1.getX() * p2.getY() - p2.getX() * p1.getY());
                y += (p1.getY() + p2.getY()) * (p1.getX() * p2.getY() - p2.getX() * p1.getY());
            }
            // getArea returns the negated shoelace area, so multiplying by -1 restores it and the
            // divisor becomes 6A. For the square above the cross terms are 0, 4, 4, 0, the x and y
            // sums are both 24, and the divisor is -4 * -1 * 6 = 24, so the centroid is (1,1). A
            // zero-area ring makes the divisor 0, and double division then yields NaN or infinity
            // rather than an exception.
            double divisor = getArea() * -1 * 6;
            x = x / divisor;
            y = y / divisor;
            // The result takes the first vertex's projection if it has one, else the ring's, else
            // none.
            if (((Point) components.get(0)).getProjection() != null) {
                return new Point(x, y, ((Point) components.get(0)).getProjection());
            }
            if (getProjection() != null) {
                return new Point(x, y, getProjection());
            }
            return new Point(x, y);
        }
        // With fewer than three components there is no centroid, and null is returned.
        return null;
    }

    @Override
    public boolean intersects(Geometry geom, double tolerance) {
        // Rectangles and plain line strings are handed back to the other geometry with this ring
        // as the argument, so their own rules decide.
        if (geom instanceof Rectangle) {
            return geom.intersects(this, tolerance);
        }
        if (geom instanceof Point) {
            return this.containsPoint((Point) geom, tolerance);
        }
        // This check must precede the LineString one: LinearRing extends LineString, so sending
        // ring-versus-ring back through geom.intersects(this) would land in the same branch of the
        // other ring and recurse without end.
        if (geom instanceof LinearRing) {
            return super.intersects(geom, tolerance);
        }
        if (geom instanceof LineString) {
            return geom.intersects(this, tolerance);
        }
        // Any other type is taken to be a Collection, and the cast throws ClassCastException
        // otherwise. Each member is asked whether it intersects this ring, stopping at the first
        // true; an empty collection gives false.
        Collection component = (Collection) geom;
        boolean intersects = false;
        for (int i = 0, len = component.components.size(); i < len; i++) {
            intersects = ((Geometry) component.components.get(i)).intersects(this, tolerance);
            if (intersects) {
                break;
            }
        }
        return intersects;
    }

}
