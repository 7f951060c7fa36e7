/*
 * Map screen for publishing an event, with three vector layers: routes, other users' unconfirmed
 * events and their confirmed events. onLayersReady creates all three, makes them visible and
 * starts drawing on the confirmed layer. When the map has loaded, both event layers are moved to
 * the end of the layer list. A drawn point or a selected point feature sets the "others" location
 * on the map facade. When PublishEventActivity is the parent, back goes through its discard
 * confirmation.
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

public class PublishEventMapActivity extends BaseMapActivity
{

  /**
   * The order is relied on: index 1 is unconfirmed and index 2 is confirmed in onMapLoaded and
   * onLayersReady.
   */
  String[] allLayerNames = new String[]{
          "routes_layer",
          "others_events_layer_unconfirmed",
          "others_events_layer_confirmed",
  };

  protected void onMapLoaded(Event extent)
  {
    // shouldStartLocator returns true in this class, so this zoom is skipped unless a subclass
    // overrides it.
    if (!shouldStartLocator()) {
      getFacade().zoomToLayerExtentWithMargin("routes_layer", getRouteExtentMargin());
    }

    Facade facade = getFacade().getMapFacade();

    Layer unconfirmedEventsLayer = facade.getMap().getLayerByName(allLayerNames[1]);

    if (unconfirmedEventsLayer != null) {
      // Each event layer is moved to the last position; confirmed is moved second, so it ends
      // after unconfirmed.
      facade.getMap().changeLayerPosition(unconfirmedEventsLayer, facade.getMap().getNumLayers() - 1);
    }

    Layer confirmedEventsLayer = facade.getMap().getLayerByName(allLayerNames[2]);

    if (confirmedEventsLayer != null) {
      facade.getMap().changeLayerPosition(confirmedEventsLayer, facade.getMap().getNumLayers() - 1);
    }

  }


  protected boolean shouldStartLocator()
  {
    return true;
  }

  protected boolean isTrafficEnabled()
  {
    return true;
  }

  protected void onLayersReady()
  {
    boolean[] selected = new boolean[allLayerNames.length];

    for (int i = 0, length = allLayerNames.length; i < length; i++) {
      String layerName = allLayerNames[i];
      getFacade().createVectorLayer(layerName);
      selected[i] = true;
    }

    getFacade().setLayersVisibility(allLayerNames, selected);
    // New features are drawn on the confirmed events layer.
    getFacade().startDrawing(allLayerNames[2]);
  }

  /**
   * Sets the locator position manually to the coordinates carried by the event.
   *
   * @param extent
   */
  protected void onBeforeDrawFeature(Event extent)
  {

    // The event object must be a Coordinates, or this cast throws.
    Coordinates coordinates = (Coordinates) extent.getObject();

    getFacade().setOthersLocation(this, coordinates.getX(), coordinates.getY());

    if (locator.isAutoLocating()) {
      // Auto-locating stops so the manually set position is not replaced by later fixes.
      locator.stopAutoLocating();
    }
  }

  protected void markExtentSet()
  {
    super.markExtentSet();

    // onMapLoaded does not read its argument, so null is passed.
    onMapLoaded(null);
  }

  protected void initialize()
  {
  }


  protected void onFeatureSelected(Event extent)
  {
    if (extent.getObject() != null && extent.getObject() instanceof Feature) {

      Feature feat = (Feature) extent.getObject();

      // calculate coordinates in case it is a point
      Extent ext = feat.getGeometry().getBounds();
      // A point's bounds collapse to the point itself, so the minimum corner is its position.
      double x = ext.getMinX(), y = ext.getMinY();
      String projection = ext.getProjection();

      // Only point features move the location; lines and areas are ignored.
      if (feat.getGeometry().getType().equals(Point.class.getSimpleName())) {
        getFacade().setOthersLocationInProjection(this, x, y, projection);
      }

    }
  }

  @Override
  public void onBackPressed()
  {
    // getParent is an instance of PublishEventActivity only when this screen is embedded in it;
    // otherwise the default back handling runs.
    if (getParent() instanceof PublishEventActivity) {
      ((PublishEventActivity) getParent()).confirmDiscardChanges(new AppUtils.GenericHandler() {
        @Override
        public void onHandle(Object reference)
        {
          finish();
        }
      });
    } else {
      super.onBackPressed();
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    try {
      super.onCreate(savedInstanceState);

    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      ((BaseActivity) getParent()).showErrorAndFinish();
    }
  }

  @Override
  protected void onDestroy()
  {

    allLayerNames = null;

    super.onDestroy();
  }

}
