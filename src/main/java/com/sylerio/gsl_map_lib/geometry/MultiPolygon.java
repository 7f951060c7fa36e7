package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * The Class MultiPolygon.
 */
public class MultiPolygon extends Collection {

	/**
	 * Instantiates a new multi polygon.
	 */
	public MultiPolygon() {
		super();
		// These two constructors run initialize themselves; the others delegate to Collection with
		// components.
		this.initialize();
	}
	
	/**
	 * Instantiates a new multi polygon.
	 *
	 * @param projection the projection
	 */
	public MultiPolygon(String projection) {
		super(projection);
		this.initialize();
	}

	/**
	 * Instantiates a new multi polygon.
	 *
	 * @param components the components
	 */
	public MultiPolygon(ArrayList<Geometry> components) {
		// Passes null aliases and null projection.
		this(components, null, null);
	}
	
	@Override
	public MultiPolygon clone() {
		// Components and their types are copied and the projection kept.
		return new MultiPolygon(this.cloneComponents(this.components), this.cloneComponentTypes(this.componentTypes), this.projection); 
	}
	
	/**
	 * Instantiates a new multi polygon.
	 *
	 * @param components the components
	 * @param projection the projection
	 */
	public MultiPolygon(ArrayList<Geometry> components, String projection) {
		super(components, projection);
	}

	/**
	 * Instantiates a new multi polygon.
	 *
	 * @param components the components
	 * @param polygonsAlias the polygons alias
	 */
	public MultiPolygon(ArrayList<Geometry> components, ArrayList<String> polygonsAlias) {
		super(components, polygonsAlias);
	}	
	
	/**
	 * Instantiates a new multi polygon.
	 *
	 * @param components the components
	 * @param polygonsAlias the polygons alias
	 * @param projection the projection
	 */
	public MultiPolygon(ArrayList<Geometry> components, ArrayList<String> polygonsAlias, String projection) {
		super(components, polygonsAlias, projection);
	}
}
