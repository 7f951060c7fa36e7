/*
 * Full-screen map of a track, hosted inside ExpandedMapTrackCardActivity. Once layers are ready it
 * creates the user tracking vector layer. When the map loads it zooms to that layer's extent with
 * the route margin, and after the extent is set it asks the parent to reload its map fragment.
 * Layer switcher, overlay layers, feature highlighting and the locator are turned off, while every
 * layer may be used.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;

import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Feature;

import java.util.HashMap;
import java.util.Map;

public class TrackCardMapActivity extends BaseMapActivity {

	String trackingLayers[] = new String[] { "user_tracking_layer" };

	@Override
	protected boolean canUseLayer(String layer) {
		return true;
	}

	@Override
	protected void onLayersReady() {
		String[] trackingExtras = new String[] { null };
		Integer[] extraIndexes = new Integer[] { 0, null, null, null };

		// Layers arriving after the screen is destroyed are ignored.
		if (destroyed)
			return;

		// With no requested event id, or one of -1 or below, no tracking layer is created.
		if (this.requestedEventId == null || this.requestedEventId <= -1) {
			return;
		}

		final Map<String, String> layerExtras = new HashMap<String, String>();

		// Enable tracking layers and count active layers
		int nlayers = 0;
		for (int i = 0, n = trackingLayers.length; i < n; i++) {

			// make special layers visible
			getFacade().createVectorLayer(trackingLayers[i]);

			if (trackingExtras[i] != null) {
				nlayers++;
			}
		}

		layerNames = new String[nlayers];
		layerTitles = new String[nlayers];

		// Restore special layers
		if (extraIndexes[0] != null && extraIndexes[0] < 1 && trackingExtras[extraIndexes[0]] != null) {
			layerNames[0] = trackingLayers[extraIndexes[0]];
			layerTitles[0] = trackingExtras[extraIndexes[0]];
		}
	}

	@Override
	protected void onMapLoaded(Event event) {
		getFacade().zoomToLayerExtentWithMargin("user_tracking_layer", getRouteExtentMargin());
	}

	@Override
	protected boolean isFeatureHighlighted(Feature f) {
		return false;
	}

	@Override
	protected void markExtentSet() {
		super.markExtentSet();
		// Runs only when an event id was requested, and assumes the parent activity is an
		// ExpandedMapTrackCardActivity.
		if (this.requestedEventId != null) {
			((ExpandedMapTrackCardActivity) getParent()).reloadMapFragment();
		}
	}

	protected boolean isLayerSwitcherEnabled() {
		return false;
	}

	@Override
	protected boolean isOverlayLayersEnabled() {
		return false;
	}

	@Override
	protected boolean shouldStartLocator() {
		return false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		try {
			// An OutOfMemoryError closes the hosting expanded-map screen through its
			// showErrorAndFinish.
			super.onCreate(icicle);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			((ExpandedMapTrackCardActivity) getParent()).showErrorAndFinish();
		}
	}

	@Override
	protected void onDestroy() {
		trackingLayers = null;
		super.onDestroy();
	}
}
