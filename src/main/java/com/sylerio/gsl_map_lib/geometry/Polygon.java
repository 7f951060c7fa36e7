package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Geometry;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class Polygon.
 */
public class Polygon extends Collection {
	
	/**
	 * Intanciate a new polygon.
	 *
	 * @param projection the projection
	 */
	public Polygon(String projection) {
		super(projection);
	}
	

	/**
	 * Instanciate a new polygon.
	 *
	 * @param components the components of the polygon
	 */
	public Polygon(ArrayList<Geometry> components) {
		this(components, null, null);
	}
	
	@Override
	public Polygon clone() {
		return new Polygon(this.cloneComponents(this.components), this.cloneComponentTypes(this.componentTypes), this.getProjection());
	}
	
	/**
	 * Instanciate a new polygon.
	 *
	 * @param components the components
	 * @param projection the projection
	 */
	public Polygon(ArrayList<Geometry> components, String projection) {
		super(components, projection);
	}
	
	/**
	 * Instanciate a new polygon.
	 *
	 * @param components the components
	 * @param polygonsAlias the polygons alias
	 */
	public Polygon(ArrayList<Geometry> components, ArrayList<String> polygonsAlias) {
		super(components, polygonsAlias);
	}
	
	/**
	 * Instanciate a new polygon.
	 *
	 * @param components the components
	 * @param polygonsAlias the polygons alias
	 * @param projection the projection
	 */
	public Polygon(ArrayList<Geometry> components, ArrayList<String> polygonsAlias, String projection) {
		super(components, polygonsAlias, projection);
	}
	
	public Polygon() {
		super();
	}
	
	@Override
	public double getArea() {
		//obtiene el area del componente principal (que será positivax) menos la de cada hueco (negativos) 
		double area = 0d;
		if (components != null && components.size() > 0) {
			// Absolute values make ring orientation irrelevant: outer ring 10 and a hole of -2
			// give 8.
			area =  Math.abs(((Geometry) components.get(0)).getArea()) - 0;
			for ( int i = 1, len = components.size(); i < len; i++) {
				area -= Math.abs(((Geometry) components.get(i)).getArea());
			}
		}
		return area;
	}

	@Override
	public Extent getBounds() {
		// Bounds come from the outer ring only and are cached. An empty polygon returns whatever
		// bounds already holds.
		if (this.bounds == null && components.size() > 0) {
			this.setBounds(((Geometry) components.get(0)).getBounds());
		}
		return bounds;
	}
	
	public boolean containsPoint(Point point) {
		int components = this.components.size();
        boolean in = false;
        if (components > 0) {
            int rc = ((LinearRing) this.components.get(0)).containsPointEdge(point);
        	if (rc != 2) in = true;
        	if (in && components > 1) {
                // Check the point against each hole
                for (int i = 1; i < components; i++) {
                    rc = ((LinearRing) this.components.get(i)).containsPointEdge(point);
                    // A point on a hole's edge counts as part of the polygon, while a point inside
                    // a hole does not.
                    if (rc == 2) {
                        return true;
                    } else if (rc == 0) {
                        in = true;
                    } else {
                        in = false;
                        break;
                    }
                }
            }
        }
        return in;
	}

	public boolean containsPoint(double x, double y, String projection) {
		int components = this.components.size();
        boolean in = false;
        if (components > 0) {
            int rc = ((LinearRing) this.components.get(0)).containsPointEdge(x, y, projection);
        	if (rc != 2) in = true;
        	if (in && components > 1) {	
                // Check the point against each hole
                for (int i = 1; i < components; i++) {
                    rc = ((LinearRing) this.components.get(i)).containsPointEdge(x, y, projection);
                    // On a hole's edge counts as inside; strictly inside a hole does not.
                    if (rc == 2) {
                        return true;
                    } else if (rc == 1) {
                        in = false;
                        break;
                    }
                }
            }
        }
        return in;
	}
	
	@Override
	public boolean intersects(Geometry geom) {
		boolean intersects = false;

		if (geom instanceof Point) {
			intersects = this.containsPoint((Point) geom);
		} else if (geom instanceof LinearRing || geom instanceof LineString ) {
			int components = this.components.size();
			for ( int i = 0; i < components; i++) {
				intersects = geom.intersects((Geometry) this.components.get(i));
				if ( intersects ) break;
			}
			if (!intersects) {
				// Check if any vertex of the line lies inside this polygon
				Collection aggregate = (Collection)geom;
				int components2 = aggregate.getComponents().size();
				for ( int i = 0; i < components2; i++) {
					intersects = containsPoint((Point)(aggregate.getComponent(i)));
					if ( intersects ) break;
				}
			}
		} else {
			// Any other collection: check each of its components
			Collection aggregate = (Collection)geom;
			int components = aggregate.getComponents().size();
			for ( int i = 0; i < components; i++) {
				intersects = this.intersects(aggregate.getComponent(i));
				if ( intersects ) break;
			}
		}

		// This catches the case where this polygon lies wholly inside geom: no edges cross and
		// none of geom's vertices are inside this one.
		if (!intersects && geom instanceof Polygon) {
			// Check if the polygon has a vertex inside this
			LinearRing linearRing = (LinearRing)getComponent(0);
			int components = linearRing.getNumComponents();
			for ( int i = 0; i < components; i++) {
				Point vertex = (Point)linearRing.getComponent(i);
				
				if (((Polygon)geom).containsPoint(vertex)) {
					intersects = true;
					break;
				}
			}
		}

		return intersects;
	}
	
	
	/**
	 * Despues de comprobar que el objeto intersecta con otro. se comprueba si el parámetro point
	 * no intersecta ninguno de los huecos, si fuera así devolvemos true.
	 *
	 * @param x the x
	 * @param y the y
	 * @param projection the projection
	 * @return true, if successful
	 */
	public boolean intersects(double x, double y, String projection) {
		// Same as containsPoint, so a point inside a hole gives false.
		return containsPoint(x, y, projection);
	}

	/**
	 * Distance is 0 whenever the geometries intersect.
	 */
	@Override
	public Double distanceTo(Geometry geom) {
		//TODO distance a geometry
		return intersects(geom) ? 0 : super.distanceTo(geom).doubleValue();
	}
	
	
	@Override
	public Double distanceTo(double x, double y, String projection) {
		//TODO accept no geometry class distance
		return intersects(x, y, projection) ? 0 : super.distanceTo(x, y, projection).doubleValue(); 
	}
	
	@Override
	public List<LatLng> getPoints() {
		// Only the outer ring's points are returned; null when there are no components.
		if (components != null && !components.isEmpty()) {
			Geometry geometry = (Geometry) components.get(0);
			if (geometry != null) {
				return geometry.getPoints();
			}
		}
		return null;
	}
	
	public List<List<LatLng>> getHolePoints() {
		// Returns null, not an empty list, when the polygon has no holes.
		if (components != null && components.size() > 1) {
			List<List<LatLng>> holePoints = new ArrayList<List<LatLng>>();
			for (int i = 1, len = components.size(); i < len; i++) {
				Geometry hole = (Geometry)components.get(i);
				if (hole != null) {
					holePoints.add(hole.getPoints());
				}
			}
			return holePoints;
		}
		return null;
	}
	
	@Override
	public ArrayList<Point> getMaxDiagonal() {
		// Diagonals come from the outer ring only.
		LinearRing linearRing = (LinearRing) components.get(0);
		return linearRing.getMaxDiagonal();
	}

	@Override
	public ArrayList<Point> getMinDiagonal() {
		LinearRing linearRing = (LinearRing) components.get(0);
		return linearRing.getMinDiagonal();
	}

}
