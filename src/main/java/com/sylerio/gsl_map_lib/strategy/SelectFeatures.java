/*
 * Handles feature selection: touching a feature toggles its state, and while active, a
 * "mapclicked" event clears selection on Vector layers whose getUnselectFeaturesOnMapClick is
 * true. setLayer registers the strategy for that event once, on the map of the first layer.
 */
package com.sylerio.gsl_map_lib.strategy;

import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.Strategy;
import com.sylerio.gsl_map_lib.layer.Vector;

public class SelectFeatures extends Strategy {

	protected boolean autoRegisterMapClick = true;
	/**
	 * Stays false until a layer exists, so each later setLayer call retries registration; once
	 * true, no further registration happens.
	 */
	protected boolean registered = false;
	
	public SelectFeatures() {
		
	}
	
	public SelectFeatures(boolean autoActivate) {
		this.autoActivate = autoActivate;
	}

	public SelectFeatures(boolean autoActivate, boolean autoRegisterMapClick) {
		this.autoActivate = autoActivate;
		this.autoRegisterMapClick = autoRegisterMapClick;
	}
	
	protected void registerMapClick() {
		if ( !this.registered ) {
			if ( this.layers != null && this.layers.size() > 0 ) {
				this.registered = true;
				// Only the first layer's map gets the registration.
				Layer layer = this.layers.get(0);
				Map map = layer.getMap();
				map.getEvents().register(this, "mapclicked");
			}
		}
	}
	
	@Override	
	public boolean actionPerformed(Event event) {
		if ( this.active && event.getType().compareTo("mapclicked") == 0 ) {
			if (this.layers != null) {
				for (Layer layer : this.layers) {
					if ( layer instanceof Vector ) {
						Vector v = (Vector)layer;
						if (v.getUnselectFeaturesOnMapClick() == true)
							v.unselectFeatures();
					}
				}
			}
		}
		// Returns false on every path, including handled map clicks.
		return false;
	}

	
	public void onTouchFeature(Feature feature) {
		if ( feature.isSelected() ) {
			feature.unselect();
		} else {
			feature.select();
		}
	}

	@Override
	public void setLayer(Layer layer) {
		super.setLayer(layer);
		if (this.autoRegisterMapClick)
			this.registerMapClick();
	}
}
