/*
 * Map screen that draws event, plot and POI vector layers, hosted inside a ViewEventsActivity
 * parent. onLayersReady creates one vector layer per entry in allLayerNames and builds the ordered
 * layerNames and layerTitles arrays used for display. onMapLoaded(Event) zooms to the combined
 * bounds of all visible features. Taps on map features open a POI card or an event card by id,
 * while taps on list entries open an event card by name. onMapLoaded() turns on
 * orientationSupported before the base class loads the map, and that flag later adds the
 * affected-routes extra to event card intents.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.gsl_map_lib.Coordinates;
import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.layer.Vector;

import java.util.HashMap;

public class EventsMapActivity extends BaseMapActivity {

    /**
     * Index order must match allLayerTitles in onLayersReady, and the values in its order array
     * index into this array.
     */
    String[] allLayerNames = {
        "plots_layer",
        "threatened_species_events_layer",
        "environmental_events_layer",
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

    /**
     * The title is optional, but the card is started only when an id is present. The
     * affected-routes flag is added only once orientationSupported is true.
     */
    private void openEventCard(String eventTitle, Long eventId) {
        Intent myIntent = new Intent();
        myIntent.setClass(this, EventCardActivity.class);

        if (null != eventTitle) {
            myIntent.putExtra(BaseDataActivity.elementTitleParam, eventTitle);
        }

        if (null != eventId) {
            myIntent.putExtra(BaseDataActivity.elementIdParam, eventId);

            if (this.orientationSupported) {
                myIntent.putExtra(BaseDataActivity.showAffectedRoutesParam, this.orientationSupported);
            }

            startActivity(myIntent);
        }
    }

    /**
     * Same as openEventCard, except that the event is identified by its name under
     * elementListIdParam instead of by id.
     */
    private void openEventCardByName(String eventTitle, String eventName) {
        Intent myIntent = new Intent();
        myIntent.setClass(this, EventCardActivity.class);

        if (null != eventTitle) {
            myIntent.putExtra(BaseDataActivity.elementTitleParam, eventTitle);
        }

        if (null != eventName) {
            myIntent.putExtra(BaseDataActivity.elementListIdParam, eventName);

            if (this.orientationSupported) {
                myIntent.putExtra(BaseDataActivity.showAffectedRoutesParam, this.orientationSupported);
            }

            startActivity(myIntent);
        }
    }

    /**
     * POI cards get no affected-routes flag; they too start only when an id is given.
     */
    private void openPoiCard(String eventTitle, Long eventId) {
        Intent myIntent = new Intent();
        myIntent.setClass(this, POICardActivity.class);

        if (null != eventTitle) {
            myIntent.putExtra(BaseDataActivity.elementTitleParam, eventTitle);
        }

        if (null != eventId) {
            myIntent.putExtra(BaseDataActivity.elementIdParam, eventId);
            startActivity(myIntent);
        }
    }

    @Override
    protected void onMapLoaded(Event evt) {
        // Zoom to the extent of all visible features
        final Extent extent = new Extent(0.0, 0.0, 0.0, 0.0);
        Layer layer;
        int i, l = this.getMap().getNumLayers();
        for (i = 0; i < l; i++) {
            layer = this.getMap().getLayer(i);

            // Consider only the visible vector layers
            if (layer.getVisibility() && layer instanceof Vector && !layer.getName().equals("userLocation")) {

                ((Vector) layer).forFeatures(new Vector.FeatureIteratorListener() {
                    @Override
                    public void onFeatureIterate(Feature feature) {

                        // Consider only visible features
                        if (feature.getVisibility()) {
                            Extent featureExtent = feature.getGeometry().getBounds();
                            if (extent.getMinX() == 0.0 && extent.getMaxX() == 0.0 &&
                                extent.getMinY() == 0.0 && extent.getMaxY() == 0.0) {
                                // First feature to process
                                extent.setValues(
                                    featureExtent.getMinX(),
                                    featureExtent.getMinY(),
                                    featureExtent.getMaxX(),
                                    featureExtent.getMaxY(),
                                    featureExtent.getProjection()
                                );
                            }
                            else {
                                extent.extend(featureExtent);
                            }
                        }
                    }
                });
            }
        }

        // No visible feature was found, so the map zooms to its whole extent instead.
        if (extent.getMinX() == 0.0 && extent.getMaxX() == 0.0 &&
            extent.getMinY() == 0.0 && extent.getMaxY() == 0.0) {
            // The extent has not been set
            getFacade().zoomToAllExtentWithMargin(this.getRouteExtentMargin());
        }
        else {
            float[] result = new float[1];
            // Measures the diagonal of the bounds in meters, taking Y as latitude and X as
            // longitude.
            Location.distanceBetween(
                extent.getMinY(),
                extent.getMinX(),
                extent.getMaxY(),
                extent.getMaxX(),
                result
            );

            // A single point feature has zero-size bounds and a diagonal of 0, so the map centers
            // on it at zoom 19 instead of fitting an extent far too small.
            if (result[0] < 100) {
                // Extent too small, so center on it at a fixed zoom level
                Coordinates center = extent.getCenter();
                getFacade().moveMapToPosition(center.getX(), center.getY(), extent.getProjection(), 19);
            }
            else {
                getFacade().zoomToExtentWithMargin(extent, this.getRouteExtentMargin());
            }
        }
    }

    @Override
    protected boolean canUseLayer(String name) {
        // Returns false only for the two POI layer names and true for every other name.
        switch (name) {
            case "pois_layer":
            case "partner_pois_layer":
                return false;
            default:
                return true;
        }
    }

    @Override
    protected boolean shouldStartLocator() {
        return false;
    }

    /**
     * "events_layer" or "plots_layer" matches every name except pois_layer and partner_pois_layer.
     * A layer that has not been created yet is skipped.
     */
    public void clearEventLayers() {

        for (String layerName:this.allLayerNames) {

            if (layerName.contains("events_layer") || layerName.contains("plots_layer")) {
                Vector layer = (Vector) getFacade().getMapFacade().getMap().getLayerByName(layerName);
                if (null != layer) {
                    layer.removeAllFeatures();
                }
            }
        }
    }

    /**
     * Uses the same name filter as clearEventLayers; it only deselects features and keeps them on
     * the map.
     */
    public void unselectEventLayers() {

        for (String layerName:this.allLayerNames) {
            if (layerName.contains("events_layer") || layerName.contains("plots_layer")) {

                Vector layer = (Vector) getFacade().getMapFacade().getMap().getLayerByName(layerName);
                if (null != layer) {
                    layer.unselectFeatures();
                }
            }
        }
    }

    @Override
    protected void onLayersReady () {

        // Aligned by index with allLayerNames, and a null title drops a layer from the displayed
        // list. Each getString here returns a resource string, so none is null.
        String[] allLayerTitles = new String[] {
                getString(R.string.plots_layer_title),
                getString(R.string.threatened_species_events_layer_title),
                getString(R.string.environmental_events_layer_title),
                getString(R.string.others_events_layer_title),
                getString(R.string.snow_events_layer_title),
                getString(R.string.mud_events_layer_title),
                getString(R.string.missing_signal_events_layer_title),
                getString(R.string.disassemble_events_layer_title),
                getString(R.string.procesionaria_events_layer_title),
                getString(R.string.grown_events_layer_title),
                getString(R.string.fallen_tree_events_layer_title),
                getString(R.string.temporary_closure_events_layer_title),
                getString(R.string.race_events_layer_title),
                getString(R.string.treasure_events_layer_title),
                getString(R.string.points_of_interest_layer_title),
                getString(R.string.partner_points_of_interest_layer_title),
                getString(R.string.cattle_events_layer_title),
        };

        // Display order of the layers, as indexes into allLayerNames
        int[] order = new int[]{
                0,
                1,
                2,
                12,
                11,
                10,
                9,
                8,
                7,
                6,
                5,
                4,
                16,
                3,
                13,
                14,
                15,
        };

        HashMap<String, Integer> layerIndexMap = new HashMap<>();

        int i, c = allLayerNames.length;
        int k = 0;
        // Every name gets a vector layer. k counts non-null titles, and since all 17 titles are
        // resource strings, k ends at 17.
        for (i=0; i<c; i++) {
            getFacade().createVectorLayer(allLayerNames[i]);

            if (allLayerTitles[i] != null) {
                k++;
            }
        }

        this.layerNames = new String[k];
        this.layerTitles = new String[k];

        k=0;
        // order is read at every index up to allLayerNames.length, so it needs at least that many
        // entries. For example, slot 3 gets order[3] = 12, which is race_events_layer and its
        // title.
        for (i=0; i<c; i++) {
            if (order[i] < allLayerNames.length &&
                    allLayerTitles[order[i]] != null) {
                this.layerNames[k] = allLayerNames[order[i]];
                this.layerTitles[k] = allLayerTitles[order[i]];
                k++;
            }
        }
    }

    @Override
    protected boolean isFeatureHighlighted(Feature feature) {

        // The element type is read from the attribute key held in a string resource. Route types
        // and features without the attribute are not highlighted; every other type is.
        String elementTypeId = (String)feature.getAttributeValue(getString(R.string.constant_wmsclient_geoJSONStringType));

        if (null != elementTypeId) {
            switch (elementTypeId) {
                case "route_start_open":
                case "route_start_closed":
                case "route":
                case "route_plot":
                case "route_start_conditioned":
                    return false;
                default:
                    return true;
            }
        }

        return false;
    }

    @Override
    protected void onEventTapped (String layerName, String elementTitle, Long elementId) {

        // Taps on either POI layer open a POI card; taps on any other layer open an event card.
        if (layerName.equals("pois_layer") || layerName.equals("partner_pois_layer")) {
            openPoiCard(elementTitle, elementId);
        }
        else {
            openEventCard(elementTitle, elementId);
        }
    }

    @Override
    protected void onListTapped (String layerName, String elementTitle, String elementName) {

        // List taps always open an event card by name, whatever the layer.
        openEventCardByName(elementTitle, elementName);
    }

    @Override
    protected void markExtentSet () {

        super.markExtentSet();

        // If an event was requested before the extent was set, let the parent refresh the map
        if (this.requestedEventId != null) {
            ((ViewEventsActivity)getParent()).refreshMap();
        }
    }

    @Override
    protected void onMapLoaded() {

        // Set before calling super so that anything the base load triggers already sees
        // orientation as supported.
        this.orientationSupported = true;

        super.onMapLoaded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
        }
        catch (OutOfMemoryError ex) {
            // Loading errors are reported through the hosting ViewEventsActivity instead of
            // closing this activity.
            ex.printStackTrace();
            ((ViewEventsActivity)getParent()).showLoadError();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // After this point clearEventLayers and unselectEventLayers must not be called, because
        // the name array is gone.
        this.allLayerNames = null;
    }
}
