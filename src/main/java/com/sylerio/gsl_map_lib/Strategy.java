/*
 * Base strategy bound to one or more layers, which makes itself active the first time a layer is
 * added while autoActivate is set.
 */
package com.sylerio.gsl_map_lib;

import java.util.ArrayList;
import java.util.List;

public abstract class Strategy implements ActionListener {

	protected boolean active=false;
	protected boolean autoActivate=true;
	
	protected ArrayList<Layer> layers;
	
	public Strategy(){
		layers=new ArrayList();
	}
	
	public void activate(){
		active=true;
	}
	
	public List<Layer> getLayers() {
		return layers;
	}
	
	/**
	 * Appends the layer with no duplicate check; activation happens only on a call made while the
	 * strategy is inactive.
	 */
	public void setLayer(Layer layer) {
		layers.add(layer);
		if(!active && autoActivate){
			activate();
		}
	}
	
	
	
}
