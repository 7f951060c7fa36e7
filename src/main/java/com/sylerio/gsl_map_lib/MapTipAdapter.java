/*
 * Supplies Google Maps info windows for markers tagged with a MapTip. It gives either the contents
 * inside the default frame or, with contentsOnly false, the whole window from attachContainer;
 * other markers get the default window.
 */
package com.sylerio.gsl_map_lib;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapTipAdapter implements GoogleMap.InfoWindowAdapter {

	boolean contentsOnly=true;
	
	public MapTipAdapter(){
	}
	
	public MapTipAdapter(boolean contents){
		contentsOnly=contents;
	}
	
	
	@Override
	public View getInfoContents(Marker marker) {
		
		if(marker.getTag() instanceof MapTip){
			MapTip mt=(MapTip)marker.getTag();
			if(contentsOnly){
				return mt.getView();	
			}
		}
		return null;
	}

	/**
	 * Google Maps calls this first, and a null result makes it fall back to getInfoContents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {

		if(marker.getTag() instanceof MapTip){
			MapTip mt=(MapTip)marker.getTag();
			if(!contentsOnly){
				return mt.attachContainer();
			}
		}
		return null;		
	}

	
}
