/*
 * A vector layer whose features a subclass orders with its own comparator. Sorting reorders the
 * feature list, then removes and re-adds each feature to the map in that order, showing again any
 * maptip that was shown.
 */
package com.sylerio.gsl_map_lib.layer;

import com.sylerio.gsl_map_lib.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class SortableVector extends Vector {
	boolean alwaysSortOnAdd = false;
	
	public boolean getAlwaysSortOnAdd() {
		return alwaysSortOnAdd;
	}
	
	public abstract Comparator<Feature> getComparator();
	
	public void sortFeatures() {
		Comparator<Feature> comparator = getComparator();		
		Collections.sort(
			features,
			comparator
		);
		for(Feature iterador: (ArrayList<Feature>)features) {
			boolean wasMaptipShown = iterador.isMapTipShown();
			iterador.removeFromMap();
			iterador.addToMap(getMap());
			if(wasMaptipShown ) {
				iterador.showMaptip();
			}
		}
	}	
}
