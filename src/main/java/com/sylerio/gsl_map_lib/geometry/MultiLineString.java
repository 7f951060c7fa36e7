package com.sylerio.gsl_map_lib.geometry;

import com.sylerio.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * The Class MultiLineString.
 */
public class MultiLineString extends Collection {

	@Override
	protected void initialize() {
		// Initialization only flags the geometry as modified.
		modified = true;
	}

	/**
	 * Instantiates a new multi line string.
	 */
	public MultiLineString() {
		// Every constructor chains to the three-argument one, which hands components, aliases and
		// projection to Collection.
		this(null, null, null);
	}
	
	/**
	 * Instantiates a new multi line string.
	 *
	 * @param projection the projection
	 */
	public MultiLineString(String projection) {
		this(null, null, projection);
	}
	
	/**
	 * Instantiates a new multi line string.
	 *
	 * @param components the components
	 */
	public MultiLineString(ArrayList<Geometry> components) {
		this(components, null, null);
	}
	
	@Override
	public MultiLineString clone() {
		// Components and their types are copied and the projection kept.
		return new MultiLineString(this.cloneComponents(this.components), this.cloneComponentTypes(this.componentTypes), this.projection); 
	}
	
	/**
	 * Instantiates a new multi line string.
	 *
	 * @param components the components
	 * @param projection the projection
	 */
	public MultiLineString(ArrayList<Geometry> components, String projection) {
		this(components, null, projection);
	}
	
	/**
	 * Instantiates a new multi line string.
	 *
	 * @param components the components
	 * @param linesAlias the lines alias
	 */
	public MultiLineString(ArrayList<Geometry> components, ArrayList<String> linesAlias) {
		this(components, linesAlias, null);
	}
	
	/**
	 * Instantiates a new multi line string.
	 *
	 * @param components the components
	 * @param linesAlias the lines alias
	 * @param projection the projection
	 */
	public MultiLineString(ArrayList<Geometry> components, ArrayList<String> linesAlias, String projection) {
		super(components, linesAlias, projection);
	}
}
