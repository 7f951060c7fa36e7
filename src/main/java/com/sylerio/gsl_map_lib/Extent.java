package com.sylerio.gsl_map_lib;

import android.util.Log;

import com.sylerio.gsl_map_lib.geometry.Curve;
import com.sylerio.gsl_map_lib.geometry.LinearRing;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.google.android.gms.maps.model.LatLng;

import transform.ProjectionConverter;

import java.util.ArrayList;

/**
 * This class defines an area of to rectangle geographical
 * 
 */
public class Extent {

    /**
     * No ordering of min and max is enforced; getWidth and getHeight go negative if they are
     * swapped.
     */
    private double minX; /*
                          * The minimum x coordinate for this rectangular
                          * geographic extent
                          */
    private double minY; /*
                          * The minimum y coordinate for this rectangular
                          * geographic extent
                          */
    private double maxX; /*
                          * The maximum x coordinate for this rectangular
                          * geographic extent
                          */
    private double maxY; /*
                          * The maximum y coordinate for this rectangular
                          * geographic extent
                          */
    private String projection = "EPSG:4326"; /*
                                              * The projection in which the
                                              * extent is expressed
                                              */
    protected LinearRing geometry = null;

    /**
     * The projection keeps its field default, EPSG:4326.
     */
    public Extent(double minX, double minY, double maxX, double maxY) {
        super();
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public Extent clone() {
        if (this.projection != null) {
            return new Extent(this.getMinX(), this.getMinY(), this.getMaxX(),
                    this.getMaxY(), this.getProjection().toString());
        } else {
            return new Extent(this.getMinX(), this.getMinY(), this.getMaxX(),
                    this.getMaxY(), null);
        }
    }

    /*
     * Constructor.
     */
    public Extent(double minX, double minY, double maxX, double maxY,
            String projection) {
        super();
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.projection = projection;
    }

    /*
     * Changes the projection of the extent.
     */
    public void changeProjection(String gotoProjection) {
        try {
            // A null current projection makes compareTo throw, which the catch below logs, leaving
            // the extent unchanged.
            if (gotoProjection != null
                    && gotoProjection.compareTo(this.projection) != 0) {
                // Only the two corners are converted, so the result is the box through the
                // converted corners, not a bounding box of the whole reprojected rectangle.
                ArrayList xy1 = ProjectionConverter.convert(
                        this.projection,gotoProjection,this.minX, this.minY);
                ArrayList xy2 = ProjectionConverter.convert(this.projection, gotoProjection,
                        this.maxX, this.maxY);

                // Both conversions finish before any field is written, so a throwing converter
                // leaves the old values in place.
                this.minX = (Double) xy1.get(0);
                this.minY = (Double) xy1.get(1);
                this.maxX = (Double) xy2.get(0);
                this.maxY = (Double) xy2.get(1);

                this.projection = gotoProjection;

                // The cached ring was built in the old projection, so it is dropped and rebuilt on
                // demand.
                if (this.geometry != null) {
                    this.geometry.destroy();
                    this.geometry = null;
                }
            }
        } catch (Exception e) {
            Log.e("[Extent]", "Exception (changeProjection): " + e.getMessage());
        }
    }

    /*
     * Checks if the provided coordinates are into the extent.
     */
    public boolean contains(Coordinates coord) {
        // Both projections must be non-null. The caller's coordinates are converted in place to
        // this extent's projection.
        if (coord.getProjection().compareTo(this.getProjection()) != 0) {
            coord.changeProjection(this.getProjection());
        }
        // Edges count as inside: with (0,0,10,10), the point (10,5) is contained.
        if (coord.getX() >= this.getMinX() && coord.getY() >= this.getMinY()
                && coord.getX() <= this.getMaxX()
                && coord.getY() <= this.getMaxY())
            return true;
        else
            return false;
    }

    /*
     * Extents the extent.
     */
    public void extend(Extent extent) {
        // The argument is cloned before conversion so the caller's extent is not modified. If
        // either projection is null, values are merged as given.
        if (extent.getProjection() != null
                && this.projection != null
                && this.projection.equals(extent.getProjection()) == false) {
            extent = extent.clone();
            extent.changeProjection(this.projection);
        }

        // Union of both boxes: (0,0,10,10) extended by (5,-2,12,8) becomes (0,-2,12,10). Each
        // setter also drops the cached ring.
        this.setMinX(Math.min(this.minX, extent.getMinX()));
        this.setMinY(Math.min(this.minY, extent.getMinY()));
        this.setMaxX(Math.max(this.maxX, extent.getMaxX()));
        this.setMaxY(Math.max(this.maxY, extent.getMaxY()));
    }

    /*
     * Gets the extent center.
     */
    public Coordinates getCenter() {
        // Midpoint in this extent's projection: minX 2 and maxX 6 give x 4.
        double x = (this.maxX + this.minX) / 2;
        double y = (this.maxY + this.minY) / 2;

        return new Coordinates(x, y, this.projection);
    }

    public double[] getCenterArray() {
        double[] center = { (this.maxX + this.minX) / 2,
                (this.maxY + this.minY) / 2 };

        return center;
    }

    /*
     * Gets the LatLng of the center, specific to Google Maps API.
     */
    public LatLng getCenterLatLng() {
        // The center is taken before conversion, so the result is the converted midpoint, not the
        // midpoint of converted corners.
        double x = (this.maxX + this.minX) / 2;
        double y = (this.maxY + this.minY) / 2;
        if (this.projection != null
                && this.projection.equals("EPSG:4326") == false) {
            double[] xy = Coordinates.changeProjection(x, y,this.projection, "EPSG:4326");
            x = xy[0];
            y = xy[1];
        }
        // LatLng takes latitude first, hence y before x.
        return new LatLng(y, x);
    }

    /*
     * Gets the geometry of the extent.
     */
    public LinearRing getGeometry() {
        // Built lazily and cached until a setter or a projection change discards it.
        if (this.geometry == null) {
            ArrayList<Geometry> vertices = new ArrayList<Geometry>();
            // Counter-clockwise from the lower-left corner (with y growing upward), repeating the
            // first point to close the ring.
            vertices.add(new Point(this.getMinX(), this.getMinY(),this.getProjection()));
            vertices.add(new Point(this.getMaxX(), this.getMinY(),this.getProjection()));
            vertices.add(new Point(this.getMaxX(), this.getMaxY(),this.getProjection()));
            vertices.add(new Point(this.getMinX(), this.getMaxY(),this.getProjection()));
            vertices.add(new Point(this.getMinX(), this.getMinY(),this.getProjection()));
            this.geometry = new LinearRing(vertices, this.getProjection());
            vertices.clear();
        }
        return this.geometry;
    }

    /*
     * Gets the height of the extent in map units.
     */
    public double getHeight() {
        return this.maxY - this.minY;
    }

    /*
     * Gets the right corner abscissa.
     */
    public double getMaxX() {
        return maxX;
    }

    /*
     * Gets the upper corner ordinate.
     */
    public double getMaxY() {
        return maxY;
    }

    /*
     * Gets the left corner abscissa.
     */
    public double getMinX() {
        return minX;
    }

    /*
     * Gets the lower corner ordinate.
     */
    public double getMinY() {
        return minY;
    }

    /*
     * Gets the projection of the extent.
     */
    public String getProjection() {
        return projection;
    }

    /*
     * Gets the width of the extent in map units.
     */
    public double getWidth() {
        return this.maxX - this.minX;
    }

    /*
     * Changes the abscissa of the right corner of the extent.
     */
    public void setMaxX(double maxX) {
        this.maxX = maxX;
        // Any corner change invalidates the cached ring.
        if (this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    /*
     * Changes the ordinate of the upper corner of the extent.
     */
    public void setMaxY(double maxY) {
        this.maxY = maxY;
        if (this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    /*
     * Changes the abscissa of the left corner of the extent.
     */
    public void setMinX(double minX) {
        this.minX = minX;
        if (this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    /*
     * Changes the ordinate of the lower corner of the extent.
     */
    public void setMinY(double minY) {
        this.minY = minY;
        if (this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    /*
     * Changes the coordinates of the extent.
     */
    public void setValues(double minX, double minY, double maxX, double maxY,
            String projection) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.projection = projection;
        if (this.geometry != null) {
            this.geometry.destroy();
            this.geometry = null;
        }
    }

    /*
     * Gets the String representation.
     */
    public String toString() {
        String str = "Extent: (" + this.minX + ", " + this.minY + ", "
                + this.maxX + ", " + this.maxY + ") " + this.projection;
        return str;
    }

}
