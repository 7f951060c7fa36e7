package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Coordinates;
import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Geometry;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class Point.
 * 
 */
public class Point extends Geometry {
	
	/** The coordx and coordy. */
	private double coordX, coordY;
	/**
	 * Null when built without z; getZ then unboxes null and throws NullPointerException.
	 */
	private Double altitude;
	
	/**
	 * Initializes a new instance of the <code>Point</code> object.
	 * 
	 * @param coordx The x coordinate.
	 * @param coordy The y coordinate.
	 */
	public Point(double coordx, double coordy) {
		super();
		coordX = coordx;
		coordY = coordy;
	}
	
	/**
	 * Initializes a new instance of the <code>Point</code> object.
	 * 
	 * @param coordx The x coordinate.
	 * @param coordy The y coordinate.
	 * @param projection  The projection.
	 */
	public Point(double coordx, double coordy, String projection) {
		super(projection);
		coordX = coordx;
		coordY = coordy;
		// The projection is assigned here as well as being passed to super.
		this.projection = projection;
	}
	
	public Point(double coordx, double coordy, double coordz) {
		super();
		coordX = coordx;
		coordY = coordy;
		altitude = coordz;
	}
	
	/**
	 * Initializes a new instance of the <code>Point</code> object.
	 * 
	 * @param coordx The x coordinate.
	 * @param coordy The y coordinate.
	 * @param coordz The z coordinate.
	 * @param projection  The projection.
	 */
	public Point(double coordx, double coordy, double coordz, String projection) {
		super(projection);
		coordX = coordx;
		coordY = coordy;
		altitude = coordz;
		this.projection = projection;
	}
	
	/**
	 * distanceTo - obtiene la distancia desde la geometría a otra.
	 *
	 * @param geometry the geometry
	 * @return distance between this geometry and another.
	 */
	@Override
	public Double distanceTo(Geometry geometry) {
		double d = 0;
		// Two points use plain Euclidean distance in their current coordinates. Any other geometry
		// is asked for its distance to this point.
		if (geometry instanceof Point){
			double x1 = getX();
			double y1 = getY();
			double x2 = ((Point)geometry).getX();
			double y2 = ((Point)geometry).getY();
			double a = Math.pow(x1 - x2, 2);
			double b = Math.pow(y1 - y2, 2);
			d =  (Math.sqrt(a + b));
		} else {
			d = geometry.distanceTo(this);
		}
		return d;
	}
	
	/**
	 * Obtiene la distancia desde la geometría a un punto con proyección.
	 *
	 * @param x the x
	 * @param y the y
	 * @param projection the projection
	 * @return distance between the geometry and point
	 */
	@Override
	public Double distanceTo(double x, double y, String projection) {
		double x1 = getX();
		double y1 = getY();
		// The given coordinates are converted only when their projection is set and differs from
		// this point's. The distance is then in this point's projection units.
		if (projection != null && !projection.equals(getProjection())) {
			double[] coord = Coordinates.changeProjection(x, y, projection, getProjection());
			x = coord[0];
			y = coord[1];
		}
		double a = Math.pow(x1 - x, 2);
		double b = Math.pow(y1 - y, 2);
		return (Math.sqrt(a + b));
	}
	
	/**
	 * Change projection.
	 *
	 * @param finalProjection the final projection
	 */
	@Override
	public void changeProjection(String finalProjection) {
		// Coordinates are converted from the old projection before super records the new one; this
		// order matters because the conversion reads the current projection.
		if (finalProjection != null && projection != null && !finalProjection.equals(projection)) {
			double[] coord = Coordinates.changeProjection(coordX, coordY, projection, finalProjection);
			coordX = coord[0];
			coordY = coord[1];
		}
		super.changeProjection(finalProjection);
		
	}
	
	/**
	 * Obtiene el bounds de la geometría, de momento sin tolerancia.
	 *
	 * @return the bounds
	 */
	@Override
	public Extent getBounds() {
		if (bounds == null) {
			// A point's bounds are a zero-size extent, built once and cached.
			bounds = new Extent(coordX, coordY, coordX, coordY, projection);
		}
		return bounds;
	}
	
	@Override
	public Point clone() {
		// Altitude is carried into the clone only when it was set.
		if (altitude != null) {
			return new Point(this.coordX, this.coordY, this.altitude, this.projection);
		} else {
			return new Point(this.coordX, this.coordY, this.projection);
		}
	}
	
	/**
	 * Gets the lat lng.
	 *
	 * @return the lat lng
	 */
	public LatLng getLatLng() {
		Coordinates coord = new Coordinates(getX(), getY(), getProjection());
		return coord.getLatLng();
	}

	@Override
	public List<LatLng> getPoints() {
		// A new one-element list is returned on each call.
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(this.getPosition());
		return points;
	}
	
	/**
	 * Gets the x coordinate.
	 *
	 * @return the x coordinate
	 */
	public double getX() {
		return coordX;
	}
	
	/**
	 * Gets the y coordinate.
	 *
	 * @return the y coordinate
	 */
	public double getY() {
		return coordY;
	}
	
	/**
	 * Gets the z coordinate.
	 *
	 * @return the z coordinate
	 */
	public double getZ() {
		return altitude;
	}

	@Override
	public String toString() {
		return super.toString() + " [" + this.getX() + ", " + this.getY() + "]" + this.getProjection();
	}

}
