/*
 * Map embedded in RouteCardActivity, whose instance is reached through getParent. It creates 18
 * vector layers without switcher titles, zooms to the routes layer using the static-map safe
 * margin, and when the extent is set asks the parent to refresh its card fragment, which then
 * shows the route on its map.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.gsl_map_lib.Event;

public class RouteCardStaticMapActivity extends BaseMapActivity {
	//region fields
	String[] allLayerNames = new String[] { "plots_layer", "threatened_species_events_layer",
			"environmental_events_layer", "routes_layer", "variant_routes_layer",
			"starting_points_layer", "treasure_events_layer", "others_events_layer",
			"cattle_events_layer", "snow_events_layer", "mud_events_layer",
			"missing_signage_events_layer", "disassemble_events_layer", "procesionaria_events_layer",
			"grown_events_layer", "fallen_tree_events_layer", "temporary_closure_events_layer",
			"race_events_layer"
	};
	//endregion

	protected boolean showsAllRoutes() { return false; }

	@Override
	protected void markExtentSet() {
		// The base class marks the extent first; only then is the parent's map fragment refreshed.
		super.markExtentSet();

		// Trigger the route card map to refresh data
		((RouteCardActivity)getParent()).refreshMapFragment();
	}
	
	@Override
	protected void onMapLoaded(Event layerEvent) {
		// Zoom to the routes layer extent
		getFacade().zoomToLayerExtentWithMargin("routes_layer", getRouteExtentMargin());
	}
	
	@Override
	protected void onMapLoaded() {
		super.onMapLoaded();
	}

	@Override
	protected Integer getSafeMarginResource() {
		return R.integer.config_route_extent_static_map_safe_margin;
	}

	@Override
	protected void onLayersReady() {
		for(int lc = 0; lc < allLayerNames.length; lc++) {
			getFacade().createVectorLayer(allLayerNames[lc]);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An OutOfMemoryError here is reported through the parent route card, which shows the
		// error and finishes.
		try {
			super.onCreate(savedInstanceState);
		} catch(OutOfMemoryError oex) {
			oex.printStackTrace();
			((RouteCardActivity)getParent()).showErrorAndFinish();
		}
	}

	@Override
	protected void onDestroy() {
		allLayerNames = null;
		super.onDestroy();
	}
}
