/*
 * Models an axis-aligned rectangle whose inherited x, y is the minimum corner and whose maximum
 * corner is x+width, y+height. Area, perimeter, bounds, centre and corners are all derived from
 * those four numbers, and corners and centre are converted to LatLng through Coordinates in the
 * rectangle's projection. Intersection tests depend on the argument: a point is grown into a
 * tolerance square, a line is given a ring built from the corners, and any other geometry is
 * searched component by component.
 */
package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Coordinates;
import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Geometry;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Rectangle extends Point {
	private double width;
	private double height;
	
	public Rectangle(double x, double y, double width, double height) {
		this(x, y, width, height, null);
		
	}
	
	public Rectangle(double x, double y, double width, double height, String projection) {
		super(x, y, projection);
		this.width = width;
		this.height = height;
	}	
	
	@Override
	public Rectangle clone() {
		return new Rectangle(getX(), getY(), getWidth(), getHeight(), getProjection());
	}

	/**
	 * @return area of the object.
	 */

	@Override
	public double getArea() {
		return (width * height);
	}
	
	@Override
	public Extent getBounds() {
		// Bounds are built once, and the same Extent instance is returned on every later call.
		if(bounds == null) {
			bounds = new Extent(	
								getX(),
								getY(),
								getX()+width,
								getY()+height,
								getProjection());
		}
		return bounds;
	}	
	
	/**
	 * Length of the perimeter of this geometric object.
	 * @return the length of the perimeter of this geometric object.
	 */
	@Override
	public double getLength() {
		// Example: a 10 by 4 rectangle gives 10*2 + 4*2 = 28.
		return width*2+height*2;
	}
	
	public double getHeight() {
		return height;
	}
	
	public double getMaxX() {
		return getX()+width;
	}
	
	public double getMaxY() {
		return getY()+height;
	}
	
	public double getMinX() {
		return getX();
	}
	
	public double getMinY() {
		return getY();
	}
	
	@Override
	public List<LatLng> getPoints() {
		// Corners go min-min, max-min, max-max, min-max, tracing the outline in order without
		// repeating the first corner at the end.
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(
			new Coordinates(getMinX(), getMinY(), getProjection()).getLatLng());
		points.add(
				new Coordinates(getMaxX(), getMinY(), getProjection()).getLatLng());
		points.add(
			new Coordinates(getMaxX(), getMaxY(), getProjection()).getLatLng());
		points.add(
			new Coordinates(getMinX(), getMaxY(), getProjection()).getLatLng());
		return points;
	}
	
	@Override
	public LatLng getPosition() {
		// Centre of the rectangle: x=0, y=0, width 10, height 4 gives the position of (5, 2).
		return new Coordinates(getX()+width/2,getY()+height/2, getProjection()).getLatLng();
	}
	
	public double getWidth() {
		return width;
	}

	@Override
	public boolean intersects(Geometry geometry, double tolerance) {
		boolean intersect = false;
		// Rectangle extends Point, so a Rectangle argument also takes this branch, and only its x
		// and y are tested.
		if(geometry instanceof Point) {
			Point point = (Point)geometry;
			// The point becomes a square reaching tolerance on each side, and the result is true
			// when that square overlaps this rectangle on both axes, edges included. Example:
			// rectangle (0, 0, 10, 5) and point (11, 2) with tolerance 1.5 gives left 9.5, not
			// beyond max x 10, so the result is true; with tolerance 0.5, left 10.5 > 10 gives
			// false.
			double left = point.getX()-tolerance;
			double right = point.getX()+tolerance;
			double bottom = point.getY()-tolerance;
			double top = point.getY()+tolerance;
			intersect =  !(
							(getMinX() > right || left > getMaxX()) ||
							(
								(top < getMinY() || bottom > getMaxY()) &&
								(top < getMinY() || bottom > getMaxY())
							) ||
							getMinY() > top || bottom > getMaxY() ||
							(
								(right < getMinX() || left > getMaxX()) && 
								(right < getMinX() || left > getMaxX())
							)
							
						);
		} else if(geometry instanceof LineString || geometry instanceof LinearRing) {
			// The corners form a ring in getPoints order, and the line geometry's own intersects
			// decides.
			ArrayList<Geometry> points = new ArrayList<Geometry>();
			points.add(new Point(getX(), getY(), getProjection()));
			points.add(new Point(getMaxX(), getY(), getProjection()));
			points.add(new Point(getMaxX(), getMaxY(), getProjection()));
			points.add(new Point(getX(), getMaxY(), getProjection()));
			intersect = geometry.intersects(new LinearRing(points), tolerance) ;
		} else {
			// Anything else is cast to Collection, and the loop stops at the first component
			// reporting an intersection with this rectangle.
			Collection geometryCollection = (Collection)geometry;
			int length = geometryCollection.getComponents().size();
			boolean interseccion = false;
			for(int i=0; i < length && !interseccion; ++i) {
				interseccion = ((Geometry)geometryCollection.getComponents().get(i)).intersects(this);
			}
			intersect = interseccion;
		}
		return intersect;
	}
	
	@Override
	public String toString() {
		return super.toString()+" ["+getX()+", "+getY()+", "+(getX()+width)+", "+(getY()+height)+"]"+getProjection();
	}
}
