/*
 * Toggles a feature's selection on touch, but selecting a feature first clears selection on each
 * Vector layer held by the strategy, passing the touched feature's id to each layer's
 * unselectFeatures. With excludeSelected true, a touch always selects, even an already selected
 * feature; otherwise touching a selected feature unselects it.
 */
package com.sylerio.gsl_map_lib.strategy;

import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.layer.Vector;

public class SelectExcludingFeatures extends SelectFeatures {

	protected boolean excludeSelected = false;

	public SelectExcludingFeatures() {
		
	}
	
	public SelectExcludingFeatures(boolean autoActivate) {
		super(autoActivate);
	}
	
	public SelectExcludingFeatures(boolean autoActivate, boolean autoRegisterMapClick) {
		super(autoActivate, autoRegisterMapClick);
	}
	
	public SelectExcludingFeatures(boolean autoActivate, boolean autoRegisterMapClick, boolean excludeSelected) {
		super(autoActivate, autoRegisterMapClick);
		this.excludeSelected = excludeSelected;
	}
	
	@Override
	public void onTouchFeature(Feature feature) {
		// Selecting a feature unselects the other features of the vector layers
		if ( excludeSelected || !feature.isSelected()) {
			// When no layers are set, only the touched feature gets selected.
			if (this.layers != null) {
				String supressId = feature.getId();
				for (Layer layer : this.layers) {
					if ( layer instanceof Vector ) {
						((Vector)layer).unselectFeatures(supressId);
					}
				}
			}
			feature.select();
		} else {
			feature.unselect();
		}
	}	
}
