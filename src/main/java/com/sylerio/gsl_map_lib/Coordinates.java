package com.sylerio.gsl_map_lib;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import transform.ProjectionConverter;

import java.util.ArrayList;

/*
 * This class defines a point and it's projection
 * 
 */
public class Coordinates {
	// X coordinate value
	private double x;
	// Y coordinate value
	private double y;
	// The projection in which the coordinates are expressed
	private String projection = "EPSG:4326";
	
	/*
	 * Changes the projection of the coordinates. 
	 */
	public void changeProjection(String gotoProjection) {	
		// A null target leaves the point untouched; a null current projection is still handed to
		// the converter.
		if (gotoProjection != null && (this.projection == null || this.projection.compareTo(gotoProjection) != 0)) {
			double xx = this.x;
			double yy = this.y;
			String oldProjection = this.projection;
			try {
				ArrayList xy = ProjectionConverter.convert(this.projection,gotoProjection, this.x, this.y);
				this.x = (Double) xy.get(0);
				this.y = (Double) xy.get(1);		
				this.projection = gotoProjection;
			} catch (Exception e) {
				Log.e("[Coordinates]", "Exception (changeProjection from "+(this.projection!=null?this.projection:"null") +" to "+gotoProjection+"): "+e.getMessage());
				// Restores the saved values so a failed conversion never leaves x, y and
				// projection out of step.
				this.x = xx;
				this.y = yy;
				this.projection = oldProjection;
			}
		}
	}
	
	public Coordinates clone()
	{
		// The copy keeps a null projection as null, unlike the copy constructor.
		Coordinates copy = new Coordinates(this.getX(), this.getY(), this.getProjection());
		return copy;
	}
	
	/*
	 * Constructor.
	 */
	public Coordinates(double x, double y, String projection) {
		super();
		this.x = x;
		this.y = y;
		this.projection = projection;
	}
	
	/*
	 * Constructor.
	 */
	public Coordinates(double x, double y) {
		super();
		// The projection keeps its field default, EPSG:4326.
		this.x = x;
		this.y = y;
	}
	
	public Coordinates(Coordinates coords){
		super();
		this.x = coords.getX();
		this.y = coords.getY();
		// A null source projection becomes EPSG:4326 here.
		this.projection = coords.getProjection()!=null?coords.getProjection():"EPSG:4326";		
	}
	
	/**
	 * Returns {x, y} unchanged when the target is null, equals the source, or the conversion
	 * fails; the arguments are never modified.
	 */
	public static double[] changeProjection(double x,double y,String fromProj,String toProj)
	{
	
		double[] xy = {x,y};
			if (toProj != null && (fromProj == null || fromProj.compareTo(toProj) != 0)) {
				try {
					ArrayList xyArr = ProjectionConverter.convert(fromProj,toProj, x, y);
					// Both values are read before either is stored, so a failure leaves the input untouched
					double newX = (Double) xyArr.get(0);
					xy[1] = (Double) xyArr.get(1);
					xy[0] = newX;
					
				} catch (Exception e) {
					Log.e("[Coordinates]", "Exception (changeProjection from "+(fromProj!=null?fromProj:"null") +" to "+toProj+"): "+e.getMessage());
				}
			}
		return xy;
	}
	
	/*
	 * Gets the LatLing specific to Google Maps API.
	 */
	public LatLng getLatLng()
	{
		if(this.getProjection()==null || this.getProjection().equals("EPSG:4326"))
		{
			// LatLng takes latitude first, so y goes before x: x=-0.88, y=41.65 gives
			// LatLng(41.65, -0.88).
			return new LatLng(this.getY(),this.getX());
		}
		else
		{
			// A failed conversion returns the original values, which are then read as degrees.
			double[] xy = Coordinates.changeProjection(this.getX(), this.getY(), this.getProjection(), "EPSG:4326");
			return new LatLng(xy[1], xy[0]);		
		}
	}
	
	/*
	 * Gets the projection in which the coordinates are expressed.
	 */
	public String getProjection() {
		return projection;
	}
	
	/*
	 * Gets the X value.
	 */
	public double getX() {
		return x;
	}
	
	/*
	 * Gets the Y value.
	 */
	public double getY() {
		return y;
	}
	
	
	/*
	 * Gets the String representation.
	 */
	public String toString()
	{
		String str = "Coordinates: ("+this.x+"/"+this.y+") "+this.projection;		
		return str;
	}
	
	
}
