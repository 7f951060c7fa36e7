package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Geometry;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class MultiPoint.
 */
public class MultiPoint extends Collection {

	/**
	 * LatLng cache, built on the first getPoints call. addComponent drops it after adding a
	 * component so the next getPoints call rebuilds it in step with the components.
	 */
	private List points;
	/**
	 * Instantiates a new multi point.
	 */
	public MultiPoint() {
		super(null, null, null);
	}
	
	/**
	 * Instantiates a new multi point.
	 *
	 * @param projection the projection
	 */
	public MultiPoint(String projection) {
		super(null, null, projection);
	}

	/**
	 * Instantiates a new multi point.
	 *
	 * @param components the components
	 */
	public MultiPoint(ArrayList<Geometry> components) {
		super(components, null, null);
	}
	
	@Override
	public MultiPoint clone() {
		// Component types are not copied; the constructor rebuilds them.
		return new MultiPoint(this.cloneComponents(this.components), this.getProjection());
	}
	
	/**
	 * Instantiates a new multi point.
	 *
	 * @param components the components
	 * @param projection the projection
	 */
	public MultiPoint(ArrayList<Geometry> components, String projection) {
		// Component types are fixed to Point only, and components are added one by one through
		// addComponent.
		super(projection);
		this.componentTypes = new ArrayList<String>();
		this.componentTypes.add(Point.class.getSimpleName());
		if (components != null) {
			this.addComponents(components);
		}
		this.initialize();
	}

	@Override
	public boolean addComponent(Geometry geom) {
		boolean added = super.addComponent(geom);
		if (added) {
			// The next getPoints call rebuilds the cache with the projection handled by the parent.
			points = null;
		}
		return added;
	}
	
	@Override
	public List<LatLng> getPoints() {
		if (points == null) {
			points = super.getPoints();
		}
		return points;
	}
}
