/*
 * Shows one route's map with a layer switcher: it creates every vector layer, lists the titled
 * ones in a fixed order, zooms to the routes layer once loaded, and opens a card activity when a
 * feature or feature list is tapped. The variant routes toggle is wired only when requestedEventId
 * is set, and is shown or hidden by whether the variant layer has features. The parent activity is
 * cast to ExpandedMapRouteCardActivity, which is asked to reload its map when the extent is set
 * and to show the error if creation runs out of memory.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.layer.Vector;

/**
 * Embedded map of a route card, with a layer switcher and tappable features. allLayerNames and
 * allLayerTitles are parallel, with 20 entries each.
 */
public class RouteCardMapActivity extends BaseMapActivity {
	//region fields
	String[] allLayerNames = new String[]{"plots_layer", "threatened_species_events_layer",
			"environmental_events_layer", "routes_layer",
			"variant_routes_layer", "starting_points_layer",
			"others_events_layer", "snow_events_layer",
			"mud_events_layer", "missing_signage_events_layer",
			"disassemble_events_layer", "procesionaria_events_layer",
			"grown_events_layer", "fallen_tree_events_layer",
			"temporary_closure_events_layer", "race_events_layer",
			"treasure_events_layer", "pois_layer",
			"partner_pois_layer", "cattle_events_layer" };
	
	/**
	 * Fetched from the facade on the first setVariantRoutesVisible call; while the facade returns
	 * null, every call retries the lookup.
	 */
	private Vector variantRoutesLayer = null;
	
	/**
	 * Stays null unless onMapLoaded() ran with a requestedEventId, so onMapLoaded(Event) must
	 * check it before use.
	 */
	ImageButton variantRoutesButton;
	//endregion

	@Override
	protected boolean isOverlayLayersEnabled() { return true; }

	@Override
	protected boolean isLocationButtonEnabled() { return true; }

	protected boolean isFeatureTapEnabled() { return true; }

	protected boolean showsAllRoutes() { return false; }

	@Override
	protected void onMapLoaded(Event layerEvent) {
		// Zoom to the routes layer extent
		getFacade().zoomToLayerExtentWithMargin("routes_layer", getRouteExtentMargin());
		
		// Hide and disable the variant routes button if the corresponding layer is not available, show and enable it otherwise
		if(variantRoutesButton != null) {
			// If the button was never found or wired, this block is skipped and the button keeps
			// its layout state.
			if(!getFacade().layerHasFeatures("variant_routes_layer")) {
				variantRoutesButton.setEnabled(false);
				variantRoutesButton.setVisibility(View.GONE);
			}
			else {
				variantRoutesButton.setEnabled(true);
				variantRoutesButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onMapLoaded() {
		// Reset first, so that without a requested id the button stays unwired and later
		// visibility changes skip it.
		variantRoutesButton = null;
		
		if(requestedEventId != null) {
			
			// Initialize variant routes button
			
			variantRoutesButton = (ImageButton)findViewById(R.id.btn_variant_routes);
			if(variantRoutesButton != null) {
				variantRoutesButton.setOnClickListener(new View.OnClickListener() {
					// Toggle state belongs to this listener and starts false, so the first click
					// shows the variants and switches to the selected image.
					private boolean selected = false;
	                
	                @Override
	                public void onClick(View v) {	        
	        
	                	selected = !selected;
	        
	                	setVariantRoutesVisible(selected);
	                	
	                	// Swap the background image
	                    ImageButton button = (ImageButton) v;
	                    button.setImageResource(selected == false ? R.drawable.btn_variants_normal : R.drawable.btn_variants_selected);
	                }
	            });
				
				addOverlay(variantRoutesButton);
			}
		}

		super.onMapLoaded();
	}
	
	/**
	 * Only the variant routes layer is refused; every other name is usable. That layer is switched
	 * on and off by the button through setVariantRoutesVisible.
	 */
	@Override
	protected boolean canUseLayer(String layerName) {
		switch(layerName) {
			case "variant_routes_layer":
				return false;
		}
		
		return true;
	}
	
	/**
	 * Builds layerNames/layerTitles for the switcher. Every layer goes on the map, but only titled
	 * ones are listed, in layersOrder order.
	 */
	@Override
	protected void onLayersReady() {
		// Expose the layer names and titles:
		final String[] allLayerTitles = { getString(R.string.plots_layer_title), getString(R.string.threatened_species_events_layer_title), getString(R.string.environmental_events_layer_title), null, null,
				null, getString(R.string.others_events_layer_title), getString(R.string.snow_events_layer_title), getString(R.string.mud_events_layer_title), getString(R.string.missing_signal_events_layer_title),
				getString(R.string.disassemble_events_layer_title), getString(R.string.procesionaria_events_layer_title), getString(R.string.grown_events_layer_title), getString(R.string.fallen_tree_events_layer_title),
				getString(R.string.temporary_closure_events_layer_title), getString(R.string.race_events_layer_title), getString(R.string.treasure_events_layer_title), getString(R.string.points_of_interest_layer_title),
                getString(R.string.partner_points_of_interest_layer_title), getString(R.string.cattle_events_layer_title) };
		
		// Expose the layer order:
		final Integer[] layersOrder = new Integer[] { 0, 1, 2, null, null, null, 15, 14, 13,
											   12, 11, 10, 9, 8, 19, 7, 6, 16, 17, 18 };
		
		// Stop as soon as possible if aborted
		if(destroyed)
			return;
		
		// Only prepare the layer lists when a route is requested
		if(requestedEventId == null || requestedEventId.longValue() <= -1)
			return;
		
		// Load every layer and count those with a title

		int titledLayerCount = 0;
		
		// Reached only with a requested id of 0 or more. All 20 layers are created, including
		// routes, variant routes and starting points, whose null titles keep them out of the
		// switcher, so titledLayerCount ends at 17.
		for(int lc = 0; lc < allLayerNames.length; lc++) {
			
			getFacade().createVectorLayer(allLayerNames[lc]);

			if(allLayerTitles[lc] != null)
				titledLayerCount++;
		}

		// These sizes match only because layersOrder names each of the 17 titled indices once; a
		// repeated index would overflow the arrays and a missing one would leave null slots at the
		// end.
		layerNames = new String[titledLayerCount];
		layerTitles = new String[titledLayerCount];

		int listedLayerCount = 0;
		// The order lists plots, threatened species and environmental first, then index 15 (race),
		// 14, 13 down to 8, then 19 (cattle), 7, 6, and ends with 16, 17, 18 (treasure, POIs,
		// partner POIs).
		for(int i = 0; i < layersOrder.length; i++) {
			
			// Skip entries that point to non-existing or untitled layers
			if(layersOrder[i] == null || layersOrder[i] >= allLayerNames.length || allLayerTitles[layersOrder[i]] == null)
				continue;
			
			layerNames[listedLayerCount] = allLayerNames[layersOrder[i]];
			layerTitles[listedLayerCount] = allLayerTitles[layersOrder[i]];
			
			listedLayerCount++;
		}
	}
	
	/**
	 * Features with no type attribute, and route, route start and plot features, are not
	 * highlighted; any other type value is.
	 */
	@Override
	protected boolean isFeatureHighlighted(Feature feature) {
		String geoJSONStringType = (String)feature.getAttributeValue(getString(R.string.constant_wmsclient_geoJSONStringType));
		
		boolean highlighted = false;
		
		if(geoJSONStringType != null) {
			
			// Do not highlight route, route start and plot features
		
			switch(geoJSONStringType) {
				case "route_start_open":
				case "route_start_closed":
				case "plot":
				case "route":
				case "route_plot":
				case "route_start_conditioned":
					break;
				default:
					highlighted = true;
					break;
			}
		}
		
		return highlighted;
	}
	
	@Override
	protected void onEventTapped(String layerName, String geoJSONStringType, Long id) {
		// Variant route features open a route card, POI and partner POI features open a POI card,
		// and any other layer opens an event card; the type string is passed on as the element
		// title.
		Class cardActivityClass = (layerName.equals("variant_routes_layer") ? RouteCardActivity.class : 
			(layerName.equals("pois_layer") || layerName.equals("partner_pois_layer")) ? POICardActivity.class : EventCardActivity.class);
		
		openCardActivity(cardActivityClass, geoJSONStringType, id);
	}
	
	@Override
	protected void onListTapped(String layerName, String geoJSONStringType, String idList) {
		// List taps on the two POI layers are ignored; other layers open an event card for the
		// whole id list.
		if(!layerName.equals("pois_layer") && !layerName.equals("partner_pois_layer"))
			openEventCard(geoJSONStringType, idList);
	}
	
	/**
	 * Runs the base handling first, then reloads the parent's map fragment only when a route was
	 * requested.
	 */
	@Override
	protected void markExtentSet() {
		super.markExtentSet();
		
		// Only if a single route is showing, refresh the parent's map
		if(requestedEventId != null)
			((ExpandedMapRouteCardActivity)getParent()).reloadMapFragment();
	}
	
	/**
	 * Nothing starts when elementId is null. For a route card, CLEAR_TOP removes activities above
	 * an existing RouteCardActivity in the task; if that instance gets the intent, its onNewIntent
	 * restarts it when the route id differs.
	 */
	private void openCardActivity(Class cardActivityClass, String elementTitle, Long elementId) {
		Intent intent = new Intent();
		intent.setClass(this, cardActivityClass);
		if(elementTitle != null)
			intent.putExtra(BaseDataActivity.elementTitleParam, elementTitle);
		if(elementId != null) {
			intent.putExtra(BaseDataActivity.elementIdParam, elementId);

			if(cardActivityClass.equals(RouteCardActivity.class)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			startActivity(intent);
		}
	}
	
	/**
	 * Does nothing while the facade has no variant routes layer.
	 */
	public void setVariantRoutesVisible(boolean visible) {

		if(variantRoutesLayer == null)
			variantRoutesLayer = getFacade().getVariantRoutesLayer();
		
		if(variantRoutesLayer != null)
			variantRoutesLayer.setVisibility(visible);
	}
	
	/**
	 * Opens an event card for the id list; without a list no activity starts, even if a title was
	 * given.
	 */
	private void openEventCard(String elementTitle, String elementListId) {
		Intent intent = new Intent();
		intent.setClass(this, EventCardActivity.class);
		if(elementTitle != null)
			intent.putExtra(BaseDataActivity.elementTitleParam, elementTitle);
		if(elementListId != null) {
			intent.putExtra(BaseDataActivity.elementListIdParam, elementListId);
			startActivity(intent);
		}
	}
		
	//region life cycle events
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An OutOfMemoryError in the base setup is handed to the parent, which shows the error and
		// finishes.
		try {
			super.onCreate(savedInstanceState);
		} catch(OutOfMemoryError oex) {
			oex.printStackTrace();
			((ExpandedMapRouteCardActivity)getParent()).showErrorAndFinish();
		}
	}
	
	/**
	 * Drops the layer names, layer and button references before the base class tears down the map.
	 */
	@Override
	protected void onDestroy() {
		
		allLayerNames = null;
		variantRoutesLayer = null;
		variantRoutesButton = null;

		super.onDestroy();
	}
	//endregion
}
