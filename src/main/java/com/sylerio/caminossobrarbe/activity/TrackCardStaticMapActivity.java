/*
 * Small map embedded in TrackCardActivity. It creates the user tracking layer when layers are
 * ready and zooms to it with the route margin once the map loads. After the extent is set, it has
 * the parent card repaint its map fragment.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.gsl_map_lib.Event;

public class TrackCardStaticMapActivity extends BaseMapActivity {

	String trackingLayers[] = new String[] { "user_tracking_layer" };

	@Override
	protected void onLayersReady() {
		for (int i = 0, n = trackingLayers.length; i < n; i++) {

			// make special layers visible
			getFacade().createVectorLayer(trackingLayers[i]);

		}
	}

	@Override
	protected void onMapLoaded(Event event) {
		getFacade().zoomToLayerExtentWithMargin("user_tracking_layer", getRouteExtentMargin());
	}

	@Override
	protected Integer getSafeMarginResource() {
		// Supplies the static-map safe margin resource to the base class.
		return R.integer.config_route_extent_static_map_safe_margin;
	}

	@Override
	protected void markExtentSet() {
		// The base handling runs first, then the parent card redraws the track through
		// refreshMapFragment.
		super.markExtentSet();
		// repaint the map on the card fragment
		((TrackCardActivity) getParent()).refreshMapFragment();
	}

	@Override
	protected void onMapLoaded() {
		super.onMapLoaded();
	}

	@Override
	protected boolean shouldStartLocator() {
		return false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		try {
			// An OutOfMemoryError closes the whole track card through the parent's
			// showErrorAndFinish.
			super.onCreate(icicle);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			((TrackCardActivity) getParent()).showErrorAndFinish();
		}
	}

	@Override
	protected void onDestroy() {
		trackingLayers = null;
		super.onDestroy();
	}
}
