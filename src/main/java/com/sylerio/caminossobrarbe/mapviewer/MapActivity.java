/*
 * An abstract map screen that hooks into the map library's facade creation. It sets the GeoJSON
 * property names for selectable, navigable, label and type from string resources. It then wraps
 * the library facade in the app's Facade, wired to the interface the subclass supplies. onDestroy
 * destroys that wrapper and clears it.
 */
package com.sylerio.caminossobrarbe.mapviewer;

import com.sylerio.caminossobrarbe.R;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.MapViewActivity;

abstract public class MapActivity extends MapViewActivity {

  protected Facade appFacade;

  public Facade getFacade() {
    return appFacade;
  }

  @Override
  protected void createFacade(Map map) {
    super.createFacade(map);

    // The library facade must be configured before it is wrapped below.
    com.sylerio.gsl_map_lib.Facade facade = getMapFacade();

    facade.setFeatureSelectablePropertyName(getString(R.string.constant_wmsclient_geoJSONStringSelectable));
    facade.setFeatureNavigablePropertyName(getString(R.string.constant_wmsclient_geoJSONStringNavigable));
    facade.setFeatureLabelPropertyName(getString(R.string.constant_wmsclient_geoJSONStringLabel));
    facade.setFeatureTypePropertyName(getString(R.string.constant_wmsclient_geoJSONStringType));

    appFacade = new Facade(facade);

    // getAppInterface is called during facade creation, so the subclass must be able to supply it
    // at that point.
    appFacade.setAppInterface(getAppInterface());
  }

  protected abstract Facade.AppInterface getAppInterface();

  @Override
  protected void onDestroy() {
    if (appFacade != null) {
      appFacade.destroy();
    }
    // After destruction getFacade returns null.
    appFacade = null;
    super.onDestroy();
  }
}
