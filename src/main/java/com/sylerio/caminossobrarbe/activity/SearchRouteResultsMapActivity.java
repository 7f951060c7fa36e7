/*
 * Draws search-result routes on a map tab whose parent activity must be a
 * `SearchRouteResultsActivity`, since every callback casts `getParent()` to it. When the layers
 * are ready, all 19 vector layers are created. The named layers that have titles are then copied,
 * in display order, into `layerNames` and `layerTitles`. Once the map loads, the view zooms to the
 * routes layer. Taps on map features and list entries are passed to the parent to open route, POI
 * or event cards. The parent is told the tab is ready once the map extent has been set.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Feature;

public class SearchRouteResultsMapActivity extends BaseMapActivity {

    /**
     * Must equal the lengths of allLayerNames, fullLayersTitles and orderMapWithNulls, because all
     * three are indexed up to this count.
     */
    private static final int LAYERS_COUNT = 19; // Number of layers

    /**
     * The position of each name is the shared index used by `fullLayersTitles` and by the values
     * in `orderMapWithNulls`, so reordering this array shifts both.
     */
    String[] allLayerNames = {
            "plots_layer",
            "threatened_species_events_layer",
            "environmental_events_layer",
            "routes_layer",
            "variant_routes_layer",
            "others_events_layer",
            "snow_events_layer",
            "mud_events_layer",
            "missing_signage_events_layer",
            "disassemble_events_layer",
            "procesionaria_events_layer",
            "grown_events_layer",
            "fallen_tree_events_layer",
            "temporary_closure_events_layer",
            "race_events_layer",
            "treasure_events_layer",
            "pois_layer",
            "partner_pois_layer",
            "cattle_events_layer",
    };

    @Override
    protected void onMapLoaded(Event event) {
        // The view is fitted to the routes layer extent plus a margin, so all result routes start
        // in view.
        this.getFacade().zoomToLayerExtentWithMargin("routes_layer", this.getRouteExtentMargin());
    }

    @Override
    protected boolean canUseLayer(String layerName) {
        // Only `routes_layer` passes; every other layer name, including the event and POI layers,
        // is rejected.
        switch (layerName) {
            case "routes_layer":
                return true;
        }
        return false;
    }

    @Override
    protected boolean shouldStartLocator() {
        return false;
    }

    @Override
    protected boolean hasRouteProfileToggle() {
        return true;
    }

    @Override
    protected void onLayersReady() {
        // Same positions as allLayerNames. A null title keeps that layer out of the layer list; here
        // those are routes_layer and variant_routes_layer.
        String[] fullLayersTitles = {
                this.getString(R.string.plots_layer_title),
                this.getString(R.string.threatened_species_events_layer_title),
                this.getString(R.string.environmental_events_layer_title),
                null,
                null,
                this.getString(R.string.others_events_layer_title),
                this.getString(R.string.snow_events_layer_title),
                this.getString(R.string.mud_events_layer_title),
                this.getString(R.string.missing_signal_events_layer_title),
                this.getString(R.string.disassemble_events_layer_title),
                this.getString(R.string.procesionaria_events_layer_title),
                this.getString(R.string.grown_events_layer_title),
                this.getString(R.string.fallen_tree_events_layer_title),
                this.getString(R.string.temporary_closure_events_layer_title),
                this.getString(R.string.race_events_layer_title),
                this.getString(R.string.treasure_events_layer_title),
                this.getString(R.string.points_of_interest_layer_title),
                this.getString(R.string.partner_points_of_interest_layer_title),
                this.getString(R.string.cattle_events_layer_title),
        };

        // Each position is a display slot and each value is an index into `allLayerNames` and
        // `fullLayersTitles`. For example, slots 3 and 4 are null, so slot 5, which holds 14, puts
        // `race_events_layer` directly after `environmental_events_layer`. `cattle_events_layer`
        // (18) sits between mud and snow.
        Integer[] orderMapWithNulls = { /* This arranges layer name arrays in visual order */
                // Index in full layers titles array, null for no title (hidden layer)
                0,      //plots_layer
                1,      //threatened_species_events_layer
                2,      //environmental_events_layer
                null,   //hidden
                null,   //hidden
                14,     //race_events_layer
                13,     //temporary_closure_events_layer
                12,     //fallen_tree_events_layer
                11,     //grown_events_layer
                10,     //procesionaria_events_layer
                9,      //disassemble_events_layer
                8,      //missing_signage_events_layer
                7,      //mud_events_layer
                18,     //cattle_events_layer
                6,      //snow_events_layer
                5,      //others_events_layer
                15,     //treasure_events_layer
                16,     //pois_layer
                17,     //partner_pois_layer
        };

        // Every layer is created, including the two untitled ones, while the titled ones are
        // counted: 19 minus 2 nulls gives 17 visible layers.
        int visibleLayers = 0;
        for (int i = 0; i < LAYERS_COUNT; i++) {
            getFacade().createVectorLayer(allLayerNames[i]);
            if (fullLayersTitles[i] != null) {
                visibleLayers++;
            }
        }
        // Both arrays hold exactly the visible count. The order map refers to each of the 17
        // titled indices once, so the second loop fills every slot without overflow.
        layerNames = new String[visibleLayers];
        layerTitles = new String[visibleLayers];
        int layerNameIndex = 0;
        for (int i = 0; i < LAYERS_COUNT; i++) {
            // Null slots are skipped, and an index of 19 or more is ignored so it cannot read past
            // the three arrays.
            if (orderMapWithNulls[i] != null && orderMapWithNulls[i] < LAYERS_COUNT) {
                // Even when the order map names a layer, a null title keeps it out of the list.
                if (fullLayersTitles[orderMapWithNulls[i]] == null) {
                    continue;   // Layer requested but ignoring as not enabled
                }
                layerNames[layerNameIndex] = allLayerNames[orderMapWithNulls[i]];
                layerTitles[layerNameIndex] = fullLayersTitles[orderMapWithNulls[i]];
                layerNameIndex++;
            }
        }
    }

    @Override
    protected boolean isFeatureHighlighted(Feature feature) {
        // The feature's type is read from the attribute named by a string resource. Features with
        // no type, or with the type `"route_plot"`, are not highlighted; every other typed feature
        // is.
        String featureSubType = (String) feature.getAttributeValue(this.getString(R.string.constant_wmsclient_geoJSONStringType));
        return featureSubType != null && !featureSubType.equals("route_plot");
    }

    @Override
    protected void onEventTapped(String tappedLayerName, String codeFeature, Long idFeature) {
        // Taps on `routes_layer` open a route card. Taps on `pois_layer` and `partner_pois_layer`
        // open a POI card. Taps on any other layer fall through to an event card.
        if (tappedLayerName.equals("routes_layer")) {
            ((SearchRouteResultsActivity) this.getParent()).openRouteCard(codeFeature, idFeature);
        } else if (tappedLayerName.equals("pois_layer") || tappedLayerName.equals("partner_pois_layer")) {
            ((SearchRouteResultsActivity) this.getParent()).openPoiCard(codeFeature, idFeature);
        } else {
            ((SearchRouteResultsActivity) this.getParent()).openEventCard(codeFeature, idFeature);
        }
    }

    @Override
    protected void onListTapped(String layerName, String layerTitle, String filterStatus) {
        // List taps on the two POI layers are ignored; for any other layer, an event card is
        // opened using the layer title and the current filter status.
        if (!layerName.equals("pois_layer") && !layerName.equals("partner_pois_layer")) {
            ((SearchRouteResultsActivity) this.getParent()).openEventCardByCode(layerTitle, filterStatus);
        }
    }

    @Override
    protected void markExtentSet() {
        ((SearchRouteResultsActivity) this.getParent()).onTabReady();
    }

    /*
	 * ------------------------ OTHER METHODS ------------------------
	 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An out-of-memory error during setup is printed and handed to the parent, which shows the
        // error and closes.
        try {
            super.onCreate(savedInstanceState);
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            ((SearchRouteResultsActivity) this.getParent()).showErrorAndFinish();
        }
    }

    @Override
    protected void onDestroy() {
        // The layer name array is dropped before the base teardown runs.
        this.allLayerNames = null;
        super.onDestroy();
    }
}
