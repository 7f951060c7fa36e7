/*
 * Computes distance and intersection for a Curve using the x-sorted segments from getSegments.
 * Point distance keeps the smallest distanceToSegment result and can stop early. Line-to-line
 * distance returns 0 as soon as segmentsIntersectPointArray finds a crossing. Otherwise it takes
 * the minimum over left endpoints against target segments, the last segment's right endpoint
 * against the target, and the target's vertices against this line. Intersection either hands off
 * to the other geometry or runs a pairwise segment test pruned by x and y ranges widened by the
 * tolerance.
 */
package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class LineString extends Curve {
    public LineString() {
        initialize();
    }

    public LineString(String projection) {
        super(projection);
        initialize();
    }

    public LineString(ArrayList<Geometry> components) {
        super(components);
        initialize();
    }

    public LineString(ArrayList<Geometry> components, String projection) {
        super(components, projection);
        initialize();
    }

    @Override
    public LineString clone() {
        return new LineString(cloneComponents(components), getProjection());
    }

    /**
     * Keeps the smallest distance to any segment and stops at 0. A segment that does not improve
     * the minimum also ends the scan when its left end lies right of easting and northing falls
     * strictly between its two y values. With no segments, both distance and tempDistance stay
     * null and null is returned.
     */
    @Override
    public Double distanceTo(double easting, double northing, String srid) {
        ArrayList<ArrayList<Point>> segments = getSegments();
        ArrayList<Point> segment;
        Double distance = null;

        ArrayList<Double> metrics = new ArrayList<Double>();
        Double tempDistance = null;
        int length = segments.size();
        for (int i = 0; i < length; i++) {
            segment = segments.get(i);
            tempDistance = this.distanceToSegment(easting, northing, srid, segment);

            if (distance == null || tempDistance < distance) {
                distance = tempDistance;
            } else {
                Point point1 = segment.get(0);
                if (point1.getX() > easting) {
                    if (northing > point1.getY() && northing < segment.get(1).getY() || northing < point1.getY() && northing > segment.get(1).getY()) {
                        break;
                    }
                }
            }
            if (distance == 0) {
                break;
            }
        }
        return (distance != null) ? distance : tempDistance;
    }

    /**
     * A Point is handled like distanceTo(easting, northing, srid). A LineString is handled by the
     * segment search below. Any other non-null geometry is asked for its distance to this line,
     * and null returns null.
     */
    @Override
    public Double distanceTo(Geometry geometry) {
        Double distance = 0.0;
        Double segmentCrossDistance;
        double targetX, targetY;
        if (geometry != null && (geometry instanceof Point)) {
            ArrayList<ArrayList<Point>> segments = getSegments();
            Point targetPoint = (Point) geometry;
            targetX = targetPoint.getX();
            targetY = targetPoint.getY();

            ArrayList<Double> metrics = new ArrayList<Double>();
            distance = null;
            Double tempDistance = null;
            ArrayList<Point> segment;
            int length = segments.size();
            for (int i = 0; i < length; i++) {
                segment = (ArrayList<Point>) segments.get(i);

                tempDistance = this.distanceToSegment(targetPoint, segment);

                if (distance == null || tempDistance < distance) {
                    distance = tempDistance;
                } else {
                    Point point1 = segment.get(0);
                    if (point1.getX() > targetX) {
                        if (targetY > point1.getY() && targetY < segment.get(1).getY() || targetY < point1.getY() && targetY > segment.get(1).getY()) {
                            break;
                        }
                    }
                }
                if (distance == 0) {
                    break;
                }
            }
            return (distance != null) ? distance : tempDistance;
        } else if (geometry instanceof LineString) {
            ArrayList<ArrayList<Point>> segments = getSegments();
            ArrayList<ArrayList<Point>> targetSegments = ((LineString) geometry).getSegments();

            ArrayList<Point> segment = null, targetSegment;
            String startSrid = null;
            Double startX, startY;
            Point segmentStart = null;
            distance = null;
            segmentCrossDistance = null;
            double tempDistance = 0;
            int length2 = targetSegments.size(), length = segments.size();
            // The label lets a crossing leave both loops at once.
            search:
            for (int i = 0; i < length; i++) {
                segment = segments.get(i);
                segmentStart = segment.get(0);
                startX = segmentStart.getX();
                startY = segmentStart.getY();
                startSrid = segmentStart.getProjection();

                for (int j = 0; j < length2; j++) {
                    targetSegment = targetSegments.get(j);

                    // A tolerance of 0 means only an exact crossing counts, and any crossing makes
                    // the distance 0.
                    double[] crossPoint = segmentsIntersectPointArray(segment, targetSegment, 0);
                    if (crossPoint != null) {
                        // crossing segments: the lines touch
                        distance = 0.0;
                        segmentCrossDistance = distance;
                        break search;
                    }

                    // Only the left end of each of this line's segments is measured against each
                    // target segment, not a full segment-to-segment distance.
                    tempDistance = this.distanceToSegment(startX, startY, startSrid, targetSegment);

                    if (distance == null || tempDistance < distance) {
                        distance = tempDistance;
                    }
                }
            }
            // segment is the last segment visited. Its right endpoint is measured against the
            // whole target, because the loop above only measured left endpoints.
            if (distance != null && distance != 0 && segment != null) {
                Point segmentEnd = segment.get(1);
                // The call runs on the target, so it uses the target's own point-distance method.
                tempDistance = geometry.distanceTo(segmentEnd.getX(), segmentEnd.getY(), segmentEnd.getProjection());
                if (tempDistance < distance) {
                    distance = tempDistance;
                }
            }
            // The target's vertices are measured against this line as well.
            if (distance != null && distance != 0) {
                for (int j = 0; j < length2; j++) {
                    for (Point targetVertex : targetSegments.get(j)) {
                        tempDistance = this.distanceTo(targetVertex.getX(), targetVertex.getY(), targetVertex.getProjection());
                        if (tempDistance < distance) {
                            distance = tempDistance;
                        }
                    }
                }
            }
            // segmentCrossDistance is set only on a crossing, and then only to 0. Otherwise the
            // running minimum is returned, which is null when either line has no segments.
            return (segmentCrossDistance != null) ? segmentCrossDistance : distance;
        }
        return (geometry != null) ? geometry.distanceTo(this) : null;
    }

    @Override
    public boolean intersects(Geometry geometry, double tolerance) {
        boolean intersect = false;

        // Rectangles and any type other than LineString, LinearRing or Point are asked to test
        // against this line instead.
        if (geometry instanceof Rectangle || !(geometry instanceof LineString || geometry instanceof LinearRing || geometry instanceof Point)) {
            intersect = geometry.intersects(this, tolerance);
        } else {
            ArrayList<ArrayList<Point>> segments = getSegments();
            ArrayList<ArrayList<Point>> targetSegments;

            // A point becomes a zero-length segment with both ends at the point, so the same
            // segment test covers it.
            if (geometry instanceof Point) {
                targetSegments = new ArrayList<ArrayList<Point>>();
                ArrayList<Point> targetSegment = new ArrayList<Point>();
                Point point = (Point) geometry;
                targetSegment.add(point);
                targetSegment.add(point);
                targetSegments.add(targetSegment);
            } else {
                targetSegments = geometry instanceof LineString ? ((LineString) geometry).getSegments() : ((LinearRing) geometry).getSegments();
            }

            ArrayList<Point> segment, targetSegment;
            targetSegment = new ArrayList<Point>();
            segment = new ArrayList<Point>();

            double x1_0, x1_1, y1_0, y1_1;
            double x2_0, x2_1, y2_0, y2_1;
            int length = segments.size();
            for (int i = 0; i < length; i++) {
                segment = segments.get(i);
                x1_0 = segment.get(0).getX();
                x1_1 = segment.get(1).getX();
                y1_0 = segment.get(0).getY();
                y1_1 = segment.get(1).getY();

                int length2 = targetSegments.size();
                for (int j = 0; j < length2; j++) {
                    targetSegment = targetSegments.get(j);

                    // Skip segments that don't satisfy line minimal bounding
                    // box intersection. Target segments are sorted by x, so
                    // once one starts beyond this segment none further can match.
                    x2_0 = targetSegment.get(0).getX();
                    if (x2_0 - tolerance > x1_1) {
                        break;
                    }
                    // A target that ends left of this segment is skipped but does not stop the
                    // scan, because targets are sorted only by their left x. For a segment
                    // spanning x 2..4 with tolerance 0.5, a target starting at 4.6 stops the scan
                    // and a target ending at 1.4 is skipped.
                    x2_1 = targetSegment.get(1).getX();
                    if (x2_1 + tolerance < x1_0) {
                        continue;
                    }
                    y2_0 = targetSegment.get(0).getY();
                    y2_1 = targetSegment.get(1).getY();

                    // Uses min and max because segment ends are ordered by x, not by y. The y
                    // ranges, widened by the tolerance, must overlap.
                    if ((Math.min(y2_0, y2_1) - tolerance > Math.max(y1_0, y1_1)) || (Math.max(y2_0, y2_1) + tolerance < Math.min(y1_0, y1_1))) {
                        continue;
                    }

                    // The full test runs only on pairs whose widened boxes overlap.
                    if (segmentsIntersect(segment, targetSegment, tolerance)) {
                        intersect = true;
                        break;
                    }
                }
                // Carries the inner break out of the outer loop.
                if (intersect) {
                    break;
                }
            }
        }
        return intersect;
    }
}
