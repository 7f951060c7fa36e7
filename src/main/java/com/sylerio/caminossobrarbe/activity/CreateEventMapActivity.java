/*
 * Map screen hosted inside a CreateEventActivity parent, where a tap places the location of a new
 * event. When the layers are ready it creates one vector layer per name, shows them all and starts
 * drawing on others_events_layer_confirmed. Each tap moves the point marker, stops auto-locating
 * and marks the parent dirty. After the map loads, both event layers are moved to the end of the
 * layer list. Back presses ask the parent to confirm the discard, then set a cancelled result and
 * close.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.gsl_map_lib.Coordinates;
import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Facade;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.geometry.Point;

public class CreateEventMapActivity extends BaseMapActivity {


    @Override
    protected boolean shouldStartLocator() {
        // Because this returns true, onMapLoaded skips zooming to the extent of the routes layer.
        return true;
    }

    @Override
    protected boolean isTrafficEnabled() {
        return true;
    }


    @Override
    protected void onLayersReady() {
        // Each name in allLayerNames gets its own vector layer, and all of them are made visible
        // in one setLayersVisibility call.
        boolean[] visibleLayers = new boolean[allLayerNames.length];
        for (int lay = 0; lay < allLayerNames.length; lay++) {
            getFacade().createVectorLayer(allLayerNames[lay]);
            visibleLayers[lay] = true;
        }

        getFacade().setLayersVisibility(allLayerNames, visibleLayers);

        // We set the selected layer
        getFacade().startDrawing(allLayerNames[2]);

    }


    @Override
    protected void onBeforeDrawFeature(Event event) {

        // The event object is the tapped map coordinate. The point marker moves there, auto-locating
        // stops so it does not move the map away, and the parent is marked dirty.
        Coordinates coords = (Coordinates) event
                .getObject();
        getFacade().setOthersLocation(this, coords.getX(), coords.getY());
        if (locator.isAutoLocating()) {
            locator.stopAutoLocating();
        }


        ((CreateEventActivity)getParent()).setDirty(true);
    }

    @Override
    protected void markExtentSet() {
        // After the base class marks the extent as set, the parent resets its map fragment.
        super.markExtentSet();
        ((CreateEventActivity)getParent()).resetMapFragment();
    }


    @Override
    protected void onMapLoaded() {
        super.onMapLoaded();
    }

    /**
     * Order matters here: indexes 1 and 2 are the event layers that onMapLoaded moves to the end,
     * and index 2 is the drawing layer.
     */
    String[] allLayerNames = {"routes_layer", "others_events_layer_unconfirmed", "others_events_layer_confirmed"};

    @Override
    protected void onMapLoaded(Event aEvent) {

        if (!shouldStartLocator())
            getFacade().zoomToLayerExtentWithMargin("routes_layer", getRouteExtentMargin());


        // Move the event layers to the last position
        Facade facade = getFacade().getMapFacade();
        // Each layer is moved to the last position in turn, so the confirmed layer ends up after
        // the unconfirmed one. A missing layer is skipped.
        Layer layer = facade.getMap().getLayerByName(allLayerNames[1]);
        if (layer!=null) {
            facade.getMap().changeLayerPosition(layer,
                    facade.getMap().getNumLayers() - 1);
        }
        layer = facade.getMap().getLayerByName(allLayerNames[2]);
        if (layer!=null) {
            facade.getMap().changeLayerPosition(layer,
                    facade.getMap().getNumLayers() - 1);
        }

    }




    @Override
    protected void onFeatureSelected(Event aEvent) {
        // Nothing to do here
        if (aEvent.getObject()==null || !(aEvent.getObject() instanceof Feature)) {
            return;
        }
        Feature feature = (Feature)aEvent.getObject();
        // For a point feature, the minimum corner of its bounds is the point itself. It is passed
        // with the bounds' own projection so the marker lands on the tapped feature.
        Extent baseExtent = feature.getGeometry().getBounds();
        double minX = baseExtent.getMinX();
        double minY = baseExtent.getMinY();
        String projection = baseExtent.getProjection();

        if (feature.getGeometry().getType().equals(
                Point.class.getSimpleName())) {
            getFacade().setOthersLocationInProjection(this, minX, minY, projection);
        }

    }


    @Override
    public void onBackPressed() {
        // Inside a CreateEventActivity, the screen closes only after the user confirms the
        // discard.
        if (getParent() instanceof CreateEventActivity) {
            ((CreateEventActivity)getParent()).confirmDiscard(new AppUtils.GenericHandler() {
                @Override
                public void onHandle(Object data) {
                    ((CreateEventActivity)getParent()).setResultCanceled();
                    CreateEventMapActivity.this.finish();
                }
            });
        } else {
            ((CreateEventActivity)getParent()).setResultCanceled();
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // An OutOfMemoryError during map setup is handed to the parent's showErrorAndFinish.
            super.onCreate(savedInstanceState);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ((BaseActivity)getParent()).showErrorAndFinish();
        }
    }

    @Override
    protected void onDestroy() {
        allLayerNames = null;
        super.onDestroy();
    }

}
