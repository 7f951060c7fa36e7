/*
 * Holds a map layer's descriptive state (name, type, visibility) with references to its owning
 * map, an events manager and a tile overlay and provider. Both constructors set the same defaults
 * and then call the overridable initialize hook; map, overlay and type are filled in later through
 * setters.
 */
package com.sylerio.gsl_map_lib;

import com.google.android.gms.maps.model.TileOverlay;

/**
 * Class: Layer
 * ====
 */

public class Layer{

    protected String type;

    protected String name; 

    protected boolean visibility;

    protected Map map;
    
	protected EventsManager events;
	
	protected boolean useDiscreteZoomLevelsOnly;
	
	protected TileOverlay tileOverlay;
	protected MapTileProvider tileProvider;
	
	public Layer() {
		visibility = true;
		events = new EventsManager();
		useDiscreteZoomLevelsOnly = false;
		// initialize runs from this superclass constructor, so a subclass override runs before
		// that subclass's own field initializers are applied.
		initialize();  
	}
	
	protected void initialize() {	}
	
	protected void setType(String value){ type = value; }
	
	public Layer (String name) {
		this.name = name;
		// The no-argument constructor leaves name and tileProvider null by default, so both
		// constructors differ only in the name.
		tileProvider = null;
		visibility = true;
		events = new EventsManager();
		useDiscreteZoomLevelsOnly = false;
		initialize();
	}
	
	public EventsManager getEvents() { return events; }
	
	public Map getMap() {
		return map;
	}

	public String getName() {
		return name;
	}
	
    public TileOverlay getTileOverlay() {		
    	return tileOverlay;
    }

	public MapTileProvider getTileProvider() {
		return tileProvider;
	}

	public String getType() {
		return type;
	}
	
	public boolean getUseDiscreteZoomLevelsOnly() {
		return useDiscreteZoomLevelsOnly;
	}

	public boolean getVisibility() { 	return visibility;  }
	
	// to be overwritten when the concrete event are defined
	public void onAdd(){
	}
	
	public void setMap(Map map) {
		this.map = map;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setTileOverlay(TileOverlay tileOverlay) {
		this.tileOverlay = tileOverlay;
	}
	/**
	 * Sets whether only discrete zoom levels are used.
	 *
	 * @param useDiscreteZoomLevelsOnly
	 */
	public void setUseDiscreteZoomLevelsOnly(boolean useDiscreteZoomLevelsOnly) {
		this.useDiscreteZoomLevelsOnly = useDiscreteZoomLevelsOnly;
	}

	public void setVisibility(boolean value) {
		this.visibility = value;
	}	
}
