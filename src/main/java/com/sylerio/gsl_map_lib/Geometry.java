package com.sylerio.gsl_map_lib;

import com.sylerio.gsl_map_lib.geometry.Collection;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Class: Geometry
 * ====
 */
public abstract class Geometry {

	protected String projection;  //TODO: convertirlo a Projection?
	
	protected Extent bounds;
	
	protected boolean modified;  //TODO: convertirlo a state

	protected Collection parent;
	
	protected Integer id;  //identifier for the geometry

    /** 
     * Constructor: Geometry 
     *
     */
	public Geometry() {
		projection = "EPSG:4326";
		bounds = null;
		modified=false;
		parent=null;
		// Each new geometry takes the current value of the static counter Map.defaultHeight and
		// increments it, so ids follow construction order.
		id = Map.defaultHeight++;
		// This runs before subclass field initializers. Overrides must not rely on subclass fields
		// being set yet.
		initialize(); 
	}
	
	/**
	 * The bounds, modified and parent fields keep the Java defaults of null, false and null, as in
	 * the no-argument constructor.
	 */
	public Geometry(String projection){
		id = Map.defaultHeight++;
		this.projection = projection;
		initialize();
	}
	
	protected void initialize() {
	}
	
	/** 
    * Method: clone
    *
    * Returns:
    * {<Geometry>} An exact clone of this <Geometry>
    * 
    * TODO assign a new id for each clone
    */
	@Override
	public abstract Geometry clone();
	
	/**
	* Method: distanceTo
	*
	* Parameters:
	* ptx, pty are in projection
	* In future a Point is be eliminated, so you have to do
	* 				aPoint.distanceTo(anotherPoint);
	* 
	* Returns:
	* {float} The distance from this geometry to a specified point.
	* 
	* TODO: the implementation has to be geometry-dependent. Meanwhile, we do nothing and return null
	*/
	public Double distanceTo(double ptx, double pty, String projection) { //TODO try to modify to compare with a geometry...
		// The result is a boxed Double and is always null here. Unboxing it throws
		// NullPointerException.
		return null;
	} //TODO: calcularlo en función de la forma de la geometria
	
	public double distanceToSegment(double ptx, double pty, String ptprojection,
								  	double x, double y, String projection,  //TODO must be Point object!
								  	double xx, double yy, String projectionn) {

        // Both ends are converted into the query point's projection, so the distance is planar and
        // in that projection's units.
        if(ptprojection.compareTo(projection)!=0) {
        	double test_coord[] = Coordinates.changeProjection(x, y, projection, ptprojection);
        	x = test_coord[0];
        	y = test_coord[1];
        }

        if(ptprojection.compareTo(projectionn)!=0) {
            double test_coord[] = Coordinates.changeProjection(xx, yy, projectionn, ptprojection);
            xx = test_coord[0];
            yy = test_coord[1];
        }

        double dx = xx - x;
        double dy = yy - y;
        double u;
        double ip_x, ip_y;
		
        // A zero-length segment would divide by zero below. Setting u to 0 measures the distance
        // to that single point.
        if (dx == 0 && dy == 0) {
            /* the segment's just a point */
            u = 0;
        } else {
            // u is the projection of the point onto the segment line, where 0 is the start and 1
            // is the end. For segment (0,0)-(10,0) and point (4,3), u = 40/100 = 0.4, the closest
            // point is (4,0) and the distance is 3.
            u = ((ptx - x) * dx + (pty - y) * dy ) / (Math.pow(dx,2) + Math.pow(dy,2));
        }

        // u is clamped to the ends. For point (15,2) on the same segment, u = 1.5, so the closest
        // point is (10,0) and the distance is sqrt(29), about 5.39.
        if (u<=0) {
            ip_x = x;
            ip_y = y;
        } else if (u>=1) {
            ip_x = xx;
            ip_y = yy;
        } else {
            ip_x = x + u * dx;
            ip_y = y + u * dy;
        }
		
        return Math.sqrt( Math.pow(ip_x - ptx,2) +  Math.pow(ip_y - pty,2));
	}

	public double distanceToSegment(double ptx, double pty, String project,
			  					  	ArrayList<Point> points){
					
		// Only the first two points are used. The list needs at least two elements, and any
		// further points are ignored.
		return distanceToSegment(ptx, pty, project, 
								 points.get(0).getX(), points.get(0).getY(), points.get(0).getProjection(), 
								 points.get(1).getX(), points.get(1).getY(), points.get(1).getProjection());
	}

	/**
	* Method: distanceTo
	*
	* Parameters:
	* 
	* Returns:
	* {float} The the min distance from this geometry to a specified geometry.
	* 
	* TODO: du as before. May be not need. Return null
	*/	
	public Double distanceTo(Geometry geometry) {  //TODO this has to be tested! by the moment returns null
		return null;
	}
	
	public double distanceToSegment(Point point, ArrayList<Point> points){

		double x = point.getX();
		double y = point.getY();
		String inputProj = point.getProjection();
		String proj1 = points.get(0).getProjection();
		String proj2 = points.get(1).getProjection();
		double x0 = points.get(0).getX();
		double y0 = points.get(0).getY();
		// The segment point is cloned before reprojecting so the caller's points keep their
		// coordinates.
		if(inputProj.compareTo(proj1)!=0) {
			Point point0 = points.get(0).clone();
			point0.changeProjection(inputProj);
			x0 = point0.getX();
			y0 = point0.getY();
		}
		double x1 = points.get(1).getX();
		double y1 = points.get(1).getY();
		if(inputProj.compareTo(proj2)!=0) {
			Point point1 = points.get(1).clone();
			point1.changeProjection(inputProj);
			x1 = point1.getX();
			y1 = point1.getY();
		}
			
				
        double dx = x1 - x0;
        double dy = y1 - y0;
        double u;
        double ip_x, ip_y;
		
        if (dx == 0 && dy == 0) {
            /* the segment's just a point */
            u = 0;
        } else {
            u = ((x - x0) * dx + (y - y0) * dy ) / (Math.pow(dx,2) + Math.pow(dy,2));
        }

        if (u<=0) {
            ip_x = x0;
            ip_y = y0;
        } else if (u>=1) {
            ip_x = x1;
            ip_y = y1;
        } else {
            ip_x = x0 + u * dx;
            ip_y = y0 + u * dy;
        }
		
        return Math.sqrt( Math.pow(ip_x - x,2) + Math.pow(ip_y - y,2));
	}	

	/**
	 * APIMethod: getArea
	 *
	 * Returns: 
	 * {float} The area covered by this geometry.
	 * 
	 * TODO: it is a get, must be calculated...
	 */
	public double getArea() { 	return (double)0.0; } //can be overwritten in subclasses

	/** 
	* APIMethod: getBounds
	*
	* Returns: 
	* {<Extent>} The bounds of this geometry.
	*/
	public Extent getBounds() { return this.bounds; }

	public abstract List<LatLng> getPoints();
	
	/** 
	* APIMethod: getCentroid
	* Returns the point that represents the centroid of an object.
	* 
	* Returns:
	* {<Point>} The coordinate of Point geometry that represents the centroid of this geometry.
	*/
	//TODO: this is generic to all geometries, (default method?)
	public Point getCentroid() {
		// This is the centre of the bounding box, not an area-weighted centroid. It is null when
		// no bounds are set, including after changeProjection.
		if(this.getBounds()!=null) {
			Coordinates center = this.getBounds().getCenter();
			return new Point(center.getX(), center.getY(), center.getProjection());
		} else
			return null;
	}

    /** 
    * Method: getId
    *
    * Returns:
    * {int} The id of this geometry.
    */
	public int getId() {		return this.id; }

	//TODO: this has to be calculated!!!!!
	/** 
	* APIMethod: getLength
	*
	* Returns: 
	* {float} The length of this geometry
	*/
	public double getLength() {    return 0.0; }

	//same as centroid but check if the bounds exist or not!
	public LatLng getPosition() {

		// getCentroid is called twice, building two Point objects.
		if(this.getCentroid()!=null) {
			return this.getCentroid().getLatLng();
		} else
			return null;
	}

    /**
    * Method: getMiddlePoint
    * Only valid for Segments. Should have something in geometries as well.
    * Get middle point if it is necessary.
    *
    * Returns:
    * {<Point>}
    * TODO: verify what happens when the middle point is not the same.
    */
	public Point getMiddlePoint() { return null; } //this has to be overwrite in subclasses
	
	/** 
	* APIMethod: intersects
	* 
	* Parameters:
	* geometry - {<Geometry>} The Geometry which will be used to test
	*     intersection.
	* 
	* Returns:
	* {boolean}
	*    The point intersects with the geometry of <Geometry>.
	*/
	public boolean intersects(Geometry geometry){ return this.intersects(geometry, 0.0); }
	
	/**
    * Method: intersects
    * Determine if the input geometry intersects this one.
    *
    * Parameters: 
    * geometry - {<Geometry>} Any type of geometry.
    * tolerance - {float} Maximum distance between the two geometries to
    *              recognize like an intersection.
    *
    * Returns:
    * {boolean}
    * TODO: have to capture the exception, if it is not possible to do the projection
    */
	public boolean intersects(Geometry geometry, double tolerance){ return false; } //this has to be overwritten in subclasses 
	
	/** 
	 * APIMethod: changeProjection
	 */
	public void changeProjection(String projection){
		this.projection = projection;
		// Only the projection name changes here and the cached bounds are dropped. Centroid and
		// position stay null until setBounds is called again.
		if(this.bounds != null){
			this.bounds = null;
		}
	}

	public Geometry getParent(){ return this.parent; }
	
	public String getProjection()   {   return this.projection;     }

    /**
    * APIMethod: getType
    *
    * Returns:
    * {String} the name of this geometry's prototype class    
    * 
    * TODO: convert to closure, now it is a simple class
    */
	public String getType() { return this.getClass().getSimpleName(); }

	/** 
	* Method: segmentsIntersect
	* Determine whether two line segments intersect. 
	*
	* Parameters:
	* seg1 - First segment as an ArrayList of Point into a segment.
	* seg2 - Second segment to compare (in the same format).
	*
	* Returns:
	* {boolean} The two segments intersect.
	*/
	public boolean segmentsIntersect(ArrayList<Point> seg1, ArrayList<Point> seg2, 
											double tolerance) {
	    	
	    // Raw coordinates are used and projections are never compared, so both segments must
	    // already share a projection.
	    double x00 = seg1.get(0).getX() - seg2.get(0).getX();
	    double y00 = seg1.get(0).getY() - seg2.get(0).getY();
	    double x10 = seg1.get(1).getX() - seg1.get(0).getX();
	    double y10 = seg1.get(1).getY() - seg1.get(0).getY();
	    double x01 = seg2.get(1).getX() - seg2.get(0).getX();
	    double y01 = seg2.get(1).getY() - seg2.get(0).getY();
	    
	    double numerator1 = (x01 * y00) - (y01 * x00);
	    double numerator2 = (x10 * y00) - (y10 * x00);
	    double denominator = (y01 * x10) - (x01 * y10);
	    
	    boolean doIntersect = true;

	    // A zero denominator means the segments are parallel. Only when both numerators are also
	    // zero do they lie on one line.
	    if (denominator == 0) {
	      // segments are collinear
	        if ( (numerator1 == 0) && (numerator2 == 0) ) {
	            doIntersect = true;
	        } else {
	            doIntersect = false;
	        }
	    } else {
	        // ua is the position along seg1 and ub the position along seg2. Both bounds are
	        // inclusive, so touching ends count as intersecting.
	        double ua = numerator1 / denominator;
	        double ub = numerator2 / denominator;
	        
	        if (!(ua >= 0 && ua <= 1) || !(ub >= 0 && ub <= 1)) {
	            doIntersect = false;
	        }
	    }
        // Without an exact crossing, the segments still intersect if any endpoint of one lies
        // strictly closer than tolerance to the other segment.
        if (tolerance > 0.0) {
            if (!doIntersect) {
                ArrayList<ArrayList<Point>> segs = new ArrayList<ArrayList<Point>>();
				segs.add(seg1);
				segs.add(seg2);
				int segsSize = segs.size();
                for (int i=0; i<segsSize; ++i) {
                    ArrayList<Point> seg1i = segs.get(i);
                    // (i+1) % 2 selects the other segment, so each is tested against its partner.
                    ArrayList<Point> seg2i = segs.get((i+1) % 2);
                    for (int j=0; j<2; ++j) {
                        double distance = distanceToSegment(seg1i.get(j).getX(), seg1i.get(j).getY(), seg1i.get(j).getProjection(), seg2i);
                        if (distance < tolerance) {
                            doIntersect = true;
                            break;
                        }
                    }
                    if(doIntersect)
                        break;
                }
            	segs.clear();
        	}
	    }
	    return doIntersect;
	}

    /**
     * Returns {x, y} in seg1's coordinates, or null when nothing is found. Parallel segments give
     * no exact point and rely only on the tolerance fallback.
     */
    public double[] segmentsIntersectPointArray(ArrayList<Point> seg1, ArrayList<Point> seg2, double tolerance) {

        double x00 = seg1.get(0).getX() - seg2.get(0).getX();
        double y00 = seg1.get(0).getY() - seg2.get(0).getY();
        double x10 = seg1.get(1).getX() - seg1.get(0).getX();
        double y10 = seg1.get(1).getY() - seg1.get(0).getY();
        double x01 = seg2.get(1).getX() - seg2.get(0).getX();
        double y01 = seg2.get(1).getY() - seg2.get(0).getY();

        double numerator1 = (x01 * y00) - (y01 * x00);
        double numerator2 = (x10 * y00) - (y10 * x00);
        double denominator = (y01 * x10) - (x01 * y10);

        Double x = null;
        Double y = null;
        if (denominator != 0) {
            double ua = numerator1 / denominator;
            double ub = numerator2 / denominator;

            if ((ua >= 0 && ua <= 1) && (ub >= 0 && ub <= 1)) {
                x = seg1.get(0).getX() + (ua * x10);
                y = seg1.get(0).getY() + (ua * y10);
                String projection = seg1.get(0).getProjection();
            }
        }
        if (tolerance > 0.0) {
            // An exact crossing is replaced by the first endpoint strictly within tolerance.
            // Endpoints are checked in order: seg1 start, seg1 end, seg2 start, seg2 end.
            if (x != null) {
                // snap the intersection to a segment end point within tolerance
                ArrayList<ArrayList<Point>> segs = new ArrayList<ArrayList<Point>>();
                segs.add(seg1);
                segs.add(seg2);
                boolean foundCloser = false;
                for (int i = 0; i < 2; ++i) {
                    ArrayList<Point> seg = segs.get(i);
                    for (int j = 0; j < 2; ++j) {
                        double testX = seg.get(j).getX();
                        double testY = seg.get(j).getY();
                        String testProjection = seg.get(j).getProjection();
                        double dist = Math.sqrt(Math.pow(testX - x, 2) + Math.pow(testY - y, 2));
                        if (dist < tolerance) {
                            x = testX;
                            y = testY;
                            foundCloser = true;
                            break;
                        }
                    }
                    if (foundCloser) {
                        break;
                    }
                }
                segs.clear();
            } else {
                //test the distance once more!!!
                ArrayList<ArrayList<Point>> segs = new ArrayList<ArrayList<Point>>();
                segs.add(seg1);
                segs.add(seg2);
                int segsSize = segs.size();
                // With no exact crossing, the result is the first endpoint lying strictly within
                // tolerance of the other segment.
                for (int i = 0; i < segsSize; ++i) {
                    ArrayList<Point> seg1i = segs.get(i);
                    ArrayList<Point> seg2i = segs.get((i + 1) % 2);
                    for (int j = 0; j < 2; ++j) {
                        double distance = distanceToSegment(seg1i.get(j).getX(), seg1i.get(j).getY(), seg1i.get(j).getProjection(), seg2i);
                        if (distance < tolerance) {
                            x = seg1i.get(j).getX();
                            y = seg1i.get(j).getY();
                            break;
                        }
                    }
                    if (x != null) {
                        break;
                    }
                }
                segs.clear();
            }

        }
        double coord[] = new double[2];
        if(x != null) {
            coord[0] = x;
            coord[1] = y;
            return coord;
        } else
            // TODO if the intersection is near to start or end node
            return null;  //if it is not possible to calculate the intersection
    }
	
	/**
	 * APIMethod: setBounds
	 * Deep copy. 
	 */
    public void setBounds(Extent bbox) {
    	// bbox must not be null, because clone is called on it in both branches.
    	if (this.bounds != null) {
    		this.bounds = bbox.clone();
    	} else {
    		this.bounds = bbox.clone();    		
    	}
    }

	@Override
	public String toString() { return this.id + ": " + this.getClass().getSimpleName();	}

}
