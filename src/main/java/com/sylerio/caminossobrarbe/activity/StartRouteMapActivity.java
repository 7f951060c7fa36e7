/*
 * Shows a hiking route on a map inside a StartRouteActivity parent, reached through getParent(),
 * and forwards location, back-press and button events to that parent. When the map has loaded, it
 * does the first zoom to the route or to the user, then rebuilds two geometry lists from current
 * events: warnings from plots and alerts from the other tracked layers. The parent reads those
 * lists through the getters. A static LocatedToken, guarded by synchronized blocks, records
 * whether a first fix was obtained, so the first-fix zoom and the unable-to-locate dialog happen
 * once. The mark* methods set routeSelectionPending, and only after that does onTrackedLocation
 * sync with the parent and center the map.
 */
package com.sylerio.caminossobrarbe.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.ActivityLocator;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.AltRoute;
import com.sylerio.caminossobrarbe.mapviewer.EventFeature;
import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.Geometry;
import com.sylerio.gsl_map_lib.NameValueList;
import com.sylerio.gsl_map_lib.geometry.LineString;
import com.sylerio.gsl_map_lib.layer.Vector;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StartRouteMapActivity extends BaseMapActivity {

    /**
     * Shared by every instance because it is static; onDestroy resets both flags so the next map
     * starts unlocated.
     */
    static final LocatedToken locationToken = new LocatedToken();

    /**
     * Set by showUserTrackingRoute and read by refreshTrackingRoute and onTrackingReset; it stays
     * null until the parent offers a tracked route.
     */
    Vector trackingLayer;

    ImageView alternativeRoutesButton;

    ImageButton variantRoutesButton;

    /**
     * Built lazily by toggleAlternativesDialog and set back to null by
     * setAlternativesButtonVisible, so the next opening rebuilds it from the parent's current
     * alternatives.
     */
    MaterialDialog alternativesDialog;

    /**
     * Looked up once by setVariantRoutesVisible and reused afterwards.
     */
    private Vector variantRoutesLayer = null;

    /**
     * Both lists are refilled on each onMapLoaded(Event) call, are null before the first call, and
     * are cleared and set to null in onDestroy.
     */
    List<Geometry> trackingWarningGeometries;
    List<Geometry> trackingAlertGeometries;

    /**
     * These five flags are only set to true, in onMapLoaded(), for a requested id other than -1;
     * the has*Toggle overrides return them.
     */
    boolean routeModeEnabled = false;
    boolean routeProfileEnabled = false;
    boolean alternativeRoutesToggleEnabled = false;
    boolean startingPointsToggleEnabled = false;
    boolean routeControlsEnabled = false;

    /**
     * One-shot flag: the next onResume clears it and pauses tracking in the parent.
     */
    boolean pendingResume = false;

    /**
     * Gate for onTrackedLocation; until one of the mark* methods sets it, tracked locations are
     * ignored here.
     */
    boolean routeSelectionPending = false;

    boolean routeReady = false;

    boolean variantSelected = false;

    /**
     * The title extra is optional, but nothing is launched when id is null.
     */
    private void startDetailActivity(Class<?> activityClass, String title, Long id) {
        Intent intent = new Intent();
        intent.setClass(this, activityClass);
        if (title != null) {
            intent.putExtra(BaseDataActivity.elementTitleParam, title);
        }
        if (id != null) {
            intent.putExtra(BaseDataActivity.elementIdParam, id);
            startActivity(intent);
        }
    }

    private void openEventCard(String title, Long id) {
        startDetailActivity(EventCardActivity.class, title, id);
    }

    private void openPoiCard(String title, Long id) {
        startDetailActivity(POICardActivity.class, title, id);
    }

    @Override
    protected void onMapLoaded(Event event) {
        // activate and center on user location
        if (!initialized) {

            // The token is locked because onLocatorLocation changes the same flags. A fix already
            // recorded by an earlier pass counts even if isLocationAvailable() is now false.
            synchronized (StartRouteMapActivity.locationToken) {
                if (isLocationAvailable() || locationToken.located) {
                    locationToken.located = true;
                    locationToken.unableToLocate = false;
                } else {
                    showDialog(ActivityLocator.DIALOG_IDS.UNABLE_LOCATE.ordinal());
                    locationToken.located = false;
                    locationToken.unableToLocate = true;
                }
            }

            // A real route id makes the route extent win and cancels the locator's first-location
            // zoom. Without a route, the map centers on the user or falls back to the fixed
            // extent.
            if (requestedEventId != null && requestedEventId != -1) {
                if (locator != null) {
                    locator.setFirstLocationZoom(null);
                }
                // zoom to route extent
                getFacade().zoomToLayerExtentWithMargin("routes_layer", getRouteExtentMargin());

                // zoom to location the first time the user location can be obtained
                if (locator != null && locator.getOrientationEnabled() && locationToken.located) {
                    moveToUserLocation();
                }
            } else {

                if (locator != null && locator.getOrientationEnabled() && locationToken.located) {
                    // center map view into user location with min zoom level set
                    centerOnUserLocation();
                } else {
                    // otherwise zoom to the initial extent
                    applyFixedExtent();
                }
            }

            initialized = true;
        }

        // get user tracking geometries for each layer
        List<Vector> trackingLayers = new ArrayList<Vector>();
        // Only these three layers feed the lists: plots give warnings, and threatened species and
        // environmental events give alerts.
        trackingLayers.add(getFacade().getPlotsLayer());
        trackingLayers.add(getFacade().getThreatenedSpeciesEventsLayer());
        trackingLayers.add(getFacade().getEnvironmentalEventsLayer());

        // The lists are reused rather than replaced, so a caller holding a list from a getter sees
        // the refreshed contents.
        if (trackingWarningGeometries != null)
            trackingWarningGeometries.clear();
        else
            trackingWarningGeometries = new ArrayList<Geometry>();
        if (trackingAlertGeometries != null)
            trackingAlertGeometries.clear();
        else
            trackingAlertGeometries = new ArrayList<Geometry>();
        String colEventslist = getString(R.string.constant_wmsclient_geoJSONStringEventList);

        int timeInterval = getResources().getInteger(R.integer.config_event_tracking_time_interval); // time interval in minutes
        try {
            // Converts the configured minutes to milliseconds before the range check; for example,
            // 30 becomes 30 * 60 * 1000 = 1,800,000.
            timeInterval = timeInterval * 60 * 1000; // time interval in milliseconds
            for (Vector layer : trackingLayers) {
                boolean isPlot = layer.getName().equals("plots_layer");
                int featCount = layer.getNumFeatures();
                for (int i = 0; i < featCount; i++) {
                    Feature f = layer.getFeature(i);
                    // Skips any feature that is missing, is not an EventFeature, or has no
                    // geometry.
                    if (f == null || !(f instanceof EventFeature) || f.getGeometry() == null) {
                        continue;
                    }
                    String eventList = (String) f.getAttributeValue(colEventslist);
                    if (eventList != null) {
                        // The attribute holds comma-separated event ids, such as "12, 15", which
                        // split and trim to "12" and "15". An id with no event or no affection
                        // start date is passed over.
                        String[] events = eventList.split(",");
                        boolean isEventValid = false;
                        for (String eventId : events) {
                            if (eventId == null)
                                continue;
                            eventId = eventId.trim();

                            com.sylerio.caminossobrarbe.api.model.entities.Event routeEvent = getFacade().getEvent(eventId);

                            if (routeEvent == null || routeEvent.getAffectionStartDate() == null)
                                continue;

                            isEventValid = AppUtils.isWithinRange(routeEvent.getAffectionStartDate(), timeInterval,
                                    routeEvent.getAffectionEndDate());

                            // A single event in range is enough to mark the feature, so the loop
                            // stops at the first match.
                            if (isEventValid) {
                                break;
                            }
                        }

                        if (isEventValid) {
                            // The stored geometry is a clone reprojected to EPSG:900913, so each
                            // list holds geometries in that one projection.
                            Geometry geom = f.getGeometry().clone();
                            geom.changeProjection("EPSG:900913");
                            if (isPlot) {
                                // add to warning geometries
                                trackingWarningGeometries.add(geom);
                            } else {
                                // add to alert geometries
                                trackingAlertGeometries.add(geom);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the scan with the lists partly filled, and markRouteReady still
            // runs afterwards.
            ex.printStackTrace();
        }

        // The parent is notified only after both geometry lists have been rebuilt; the route is
        // then ready.
        markRouteReady();

        // The variant button is shown and registered only when variant_routes_layer has features;
        // otherwise it is disabled and removed from the layout.
        if (variantRoutesButton != null) {
            // If no variant routes layer, hide button
            if (!getFacade().layerHasFeatures("variant_routes_layer")) {
                variantRoutesButton.setEnabled(false);
                variantRoutesButton.setVisibility(View.GONE);
            } else {
                variantRoutesButton.setEnabled(true);
                variantRoutesButton.setVisibility(View.VISIBLE);
                registerExtraView(variantRoutesButton);
            }
        }

        if (getParent() instanceof StartRouteActivity && ((StartRouteActivity) getParent()).hasClosedRouteAlternatives()) {
            registerExtraView(alternativeRoutesButton);
        }

        arrangeToolbars();
    }

    @Override
    protected boolean canUseLayer(String layer_name) {
        // The alternative and variant route layers return false, and every other name returns
        // true. Their visibility is driven here by toggleAlternativesDialog and
        // setVariantRoutesVisible.
        switch (layer_name) {
            case "alternative_routes_layer":
            case "variant_routes_layer":
                return Boolean.FALSE;
            default:
                return Boolean.TRUE;
        }
    }

    @Override
    protected boolean shouldStartLocator() {
        return true;
    }

    /**
     * Moves first, then zooms in if needed; zoomToMinimumLevel never zooms out.
     */
    protected void centerOnUserLocation() {
        moveToUserLocation();
        zoomToMinimumLevel();
    }

    protected void moveToUserLocation() {
        // Reads locator.getLocation() twice, so it needs the locator to already hold a location.
        getMap().moveTo(new LatLng(locator.getLocation().getLatitude(), locator.getLocation().getLongitude()));
    }

    @Override
    protected boolean supportsOrientation() {
        return true;
    }

    public void setPendingResume(boolean value) {
        this.pendingResume = value;
    }

    /**
     * The points-of-interest toggle follows routeProfileEnabled rather than a flag of its own.
     */
    @Override
    protected boolean hasPoisToggle() {
        return routeProfileEnabled;
    }

    @Override
    protected boolean hasRoutesToggle() {
        return routeControlsEnabled;
    }

    @Override
    protected boolean hasVariantRoutesToggle() {
        return routeModeEnabled;
    }

    @Override
    public void onUserLocation(Location location) {
        Activity parent = getParent();
        if (parent != null && parent instanceof StartRouteActivity) {
            ((StartRouteActivity) parent).onLocationChanged(location);
        }
    }

    /**
     * Empties every layer whose name contains "events_layer" or "plots_layer". The route, variant,
     * alternative, tracking, starting point and POI layers keep their features.
     */
    public void clearEventLayers() {

        for (String layer_name : allLayerNames) {
            if (layer_name.contains("events_layer") || layer_name.contains("plots_layer")) {
                Vector layer = (Vector) getFacade().getMapFacade().getMap().getLayerByName(layer_name);
                if (layer != null) {
                    layer.removeAllFeatures();
                }
            }
        }
    }

    /**
     * Draws the parent's tracked line once: it returns when the tracking layer is missing or
     * already has a feature, so onTrackingReset empties the layer first to allow a redraw.
     */
    public void showUserTrackingRoute() {
        Activity parent = getParent();

        if (parent == null || !(parent instanceof StartRouteActivity)) {
            return;
        }

        StartRouteActivity activity = (StartRouteActivity) parent;

        trackingLayer = (Vector) getFacade().getMapFacade().getMap().getLayerByName(
                "user_tracking_layer");

        if (trackingLayer == null || trackingLayer.getNumFeatures() != 0) {
            return;
        }

        LineString userTrackingLineString = activity.getTrackedRoute();

        if (userTrackingLineString != null) {
            // The line is marked not selectable, not navigable and not touchable, so taps on the
            // track do not open a card.
            NameValueList atts = new NameValueList();
            atts.addValue(
                    getString(R.string.constant_wmsclient_geoJSONStringType),
                    "user_tracking");
            atts.addValue(
                    getString(R.string.constant_wmsclient_geoJSONStringSelectable),
                    false);
            atts.addValue(
                    getString(R.string.constant_wmsclient_geoJSONStringNavigable),
                    false);
            atts.addValue(
                    getString(R.string.constant_wmsclient_geoJSONStringTouchable),
                    false);
            Feature feature = new Feature(userTrackingLineString, atts);
            feature.setZIndex(2.0f); // user tracking on top of others

            ArrayList<Feature> listFeats = new ArrayList<Feature>();
            listFeats.add(feature);
            getFacade().getMapFacade().addFeatureList(listFeats, "user_tracking_layer", false);
            trackingLayer.setVisibility(true);
        }
    }

    @Override
    protected boolean hasStartingPointsToggle() {
        return startingPointsToggleEnabled;
    }

    public boolean hasBackgroundLocationPermission() {
        // ACCESS_BACKGROUND_LOCATION is a runtime permission from API 29 on; below that,
        // background access comes with foreground location, so the method returns true.
        if (Build.VERSION.SDK_INT >= 29) {
            return AppUtils.hasAllPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION});
        } else {
            return true;
        }
    }

    @Override
    protected boolean hasAlternativeRoutesToggle() {
        return alternativeRoutesToggleEnabled;
    }

    public boolean isVariantSelected() {
        return variantSelected;
    }

    /**
     * True only once the route is ready, through markRouteSelected or markRouteReady, and a
     * variant is selected and not later deselected.
     */
    public boolean isRouteAndVariantSelected() {
        return routeReady && variantSelected;
    }

    static class LocatedToken {
        boolean located = false;
        boolean unableToLocate = false;
    }

    /**
     * Names of the layers handled by this map
     */
    private String[] allLayerNames = {"plots_layer", "threatened_species_events_layer",
            "environmental_events_layer", "alternative_routes_layer", "routes_layer",
            "variant_routes_layer", "user_tracking_layer", "starting_points_layer",
            "others_events_layer", "snow_events_layer", "mud_events_layer",
            "missing_signage_events_layer", "disassemble_events_layer",
            "procesionaria_events_layer", "grown_events_layer", "fallen_tree_events_layer",
            "temporary_closure_events_layer", "race_events_layer", "treasure_events_layer",
            "pois_layer", "partner_pois_layer", "cattle_events_layer"};

    boolean initialized = false;

    /**
     * Each mark* method also sets routeSelectionPending, which lets onTrackedLocation start
     * syncing with the parent.
     */
    public void markRouteSelected() {
        routeSelectionPending = true;
        routeReady = true;
    }

    public void markVariantSelected() {
        routeSelectionPending = true;
        variantSelected = true;
    }

    public void markVariantDeselected() {
        routeSelectionPending = true;
        variantSelected = false;
    }

    /**
     * Runs at the end of every onMapLoaded(Event) call, so the parent is asked for tracking
     * notifications each time the map reloads.
     */
    public void markRouteReady() {
        Activity parent = getParent();
        if (parent instanceof StartRouteActivity) {
            ((StartRouteActivity) parent).requestTrackingNotifications();
        }
        routeReady = true;
    }

    @Override
    protected void onLayersReady() {
        // Titles of the user facing layers, null for the others
        String[] allLayerTitles = {getString(R.string.plots_layer_title),
                getString(R.string.threatened_species_events_layer_title),
                getString(R.string.environmental_events_layer_title), null, null, null, null, null,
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
                getString(R.string.cattle_events_layer_title)};
        // Each entry is an index into allLayerNames and allLayerTitles, listed in display order; null skips
        // a slot. The order starts 0, 1, 2, 17, 16, so plots, threatened species and environmental
        // come first, then race and temporary closure. Exactly 17 entries pass the check below,
        // matching the 17 titled layers counted in presentLayers. More would overflow layerNames;
        // fewer would leave null slots at the end.
        Integer[] orderNumbers = { 0, 1, 2, null, null, null, null, null, 17, 16, 15, 14, 13, 12, 11, 10, 21, 9, 8, 18, 19, 20 };

        StartRouteActivity parent = (StartRouteActivity) getParent();

        int layersCount = allLayerNames.length;

        // load every layer and count the ones with a title
        int presentLayers = 0;
        // Every layer is created, including untitled ones, because the route, tracking and other
        // untitled layers are still drawn; only titled layers go into the listed names.
        for (int i = 0; i < layersCount; i++) {
            getFacade().createVectorLayer(allLayerNames[i]);
            if (allLayerTitles[i] != null) {
                presentLayers++;
            }
        }

        // Sized by the titled count, not by allLayerNames.length, so untitled layers never reach the
        // listed names or titles.
        layerNames = new String[presentLayers];

        layerTitles = new String[presentLayers];

        int k = 0;
        // The bounds and null-title checks skip any entry that could not be listed. For example,
        // entry 21 maps to cattle_events_layer with its cattle title, listed after mud (10) and
        // before snow (9).
        for (int i = 0; i < orderNumbers.length; i++) {
            if (orderNumbers[i] != null && orderNumbers[i] < orderNumbers.length && allLayerTitles[orderNumbers[i]] != null){
                layerNames[k] = allLayerNames[orderNumbers[i]];
                layerTitles[k] = allLayerTitles[orderNumbers[i]];
                k++;
            }
        }
    }

    /**
     * Hiding the button first runs toggleAlternativesDialog(false), which deselects the button and
     * hides the alternatives layer. The dialog reference is dropped in both cases, so later
     * content comes from fresh data.
     */
    public void setAlternativesButtonVisible(boolean visible) {
        if (!visible) {
            toggleAlternativesDialog(false);
            if (alternativesDialog != null && alternativesDialog.isShowing()) {
                alternativesDialog.dismiss();
            }
        }

        alternativesDialog = null;

        if (alternativeRoutesButton != null)
            alternativeRoutesButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isFeatureHighlighted(
            Feature feature) {
        String type = (String) feature.getAttributeValue(
                getString(R.string.constant_wmsclient_geoJSONStringType));
        // Any feature whose type contains "poi_" is highlighted; a feature without a type is not.
        return type != null && type.contains("poi_");
    }

    protected void toggleAlternativesDialog(boolean visible) {

        if (alternativeRoutesButton == null) {
            return;
        }

        // A dialog is built or shown only when opening from an unselected button. A closing call
        // goes straight to the button and layer update below.
        if (visible && !alternativeRoutesButton.isSelected()) {

            if (alternativesDialog != null && alternativesDialog.isShowing())
                return;

            if (alternativesDialog == null) {
                Activity parent = getParent();
                // These early returns happen before the button update, so the button and layer
                // stay as they were when there is no suitable parent or no data.
                if (parent == null || !(parent instanceof StartRouteActivity)) {
                    return;
                }

                // Check if alternatives data is available
                HashMap<Long, List<AltRoute>> alternatives = ((StartRouteActivity) parent).getAlternatives();
                if (alternatives == null)
                    return;

                String title = getString(R.string.dialog_alternatives_title);
                MaterialDialog.Builder fBuilder = new MaterialDialog.Builder(this).contentColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text)
                        .neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text).title(title)
                        .customView(R.layout.dialog_alternatives_message, true)
                        .positiveText(R.string.dialog_ok);
                AppUtils.applyDialogButtonColors(fBuilder);
                alternativesDialog = fBuilder.build();

                LinearLayout alternativesLayout = (LinearLayout) alternativesDialog
                        .getCustomView().findViewById(R.id.plot_list);

                String language = Locale.getDefault().getLanguage();
                // Each map entry becomes one item: its plot name comes from the first route that
                // gives one, and its text has one "- description" line per route. For example, two
                // routes give "- A\n- B\n". Entries without a plot name are left out.
                for (List<AltRoute> altRouteList : alternatives.values()) {
                    String plot = "";
                    String content = "";
                    for (AltRoute altRoute : altRouteList) {
                        if (plot.isEmpty()) {
                            plot = altRoute.plotName;
                        }
                        content += "- ";
                        // English and French devices get their own descriptions; every other
                        // language falls back to the Spanish text.
                        if (language.equals(Locale.ENGLISH.getLanguage())) {
                            content += altRoute.descriptionsEn;
                        } else if (language.equals(Locale.FRENCH.getLanguage())) {
                            content += altRoute.descriptionsFr;
                        } else {
                            content += altRoute.descriptionsEs;
                        }

                        content += "\n";
                    }
                    if (!plot.isEmpty() && !content.isEmpty()) {
                        // Create item
                        View itemView = View.inflate(this, R.layout.dialog_alternatives_item, null);
                        TextView plotName = (TextView) itemView.findViewById(R.id.alternative_plot_title);
                        plotName.setText(String.format(getString(R.string.dialog_caption_text), plot));
                        TextView alternativesList = (TextView) itemView.findViewById(R.id.alternatives_list);
                        alternativesList.setText(content);

                        alternativesLayout.addView(itemView);
                    }
                }
            }
            alternativesDialog.show();
        }

        // Toggle display button
        alternativeRoutesButton.setImageResource(visible ? R.drawable.btn_alternatives_selected : R.drawable.btn_alternatives_normal);
        alternativeRoutesButton.setSelected(visible);
        getFacade().getAlternativeRoutesLayer().setVisibility(visible);
    }

    @Override
    protected Integer getMaxLocationAccuracy() {
        // The resource is parsed as a whole number; text that is not numeric would throw
        // NumberFormatException.
        return Integer.valueOf(getString(R.string.config_maxLocationAccuracy_precise));
    }

    public void setVariantRoutesVisible(boolean visible) {
        // The layer is looked up on each call until a non-null layer is found, then cached.
        if (variantRoutesLayer == null) {
            variantRoutesLayer = getFacade().getVariantRoutesLayer();
        }
        if (variantRoutesLayer != null) {
            variantRoutesLayer.setVisibility(visible);
        }
    }

    @Override
    protected void onEventTapped(String layerName, String title, Long id) {
        // Only the two POI layers open a POI card; taps on every other layer open an event card.
        boolean isPointOfInterest = layerName.equals("pois_layer") || layerName.equals("partner_pois_layer");
        if (!isPointOfInterest) {
            openEventCard(title, id);
        } else {
            openPoiCard(title, id);
        }

    }

    public void refreshTrackingRoute() {
        if (trackingLayer != null) {
            // Only feature 0 is touched, which is the single line that showUserTrackingRoute adds;
            // its own geometry is set on it again.
            Feature feature = trackingLayer.getFeature(0);
            if (feature != null)
                feature.setGeometry(feature.getGeometry());
        }
    }

    /**
     * Called by StartRouteFragment on each tracking update: the track line is drawn once, then
     * redrawn as it grows.
     */
    public void resetView() {
        showUserTrackingRoute();
        refreshTrackingRoute();
    }

    /**
     * Resuming both ensures the line exists and refreshes it, while stopping and finishing only
     * refresh what is already drawn.
     */
    public void onTrackingResumed() {
        resetView();
    }

    public void onTrackingStopped() {
        refreshTrackingRoute();
    }

    public void onTrackingFinished() {
        refreshTrackingRoute();
    }

    /**
     * A new track was started: the old line is removed and the new one drawn.
     */
    public void onTrackingReset() {
        if (trackingLayer != null) {
            trackingLayer.removeAllFeatures();
        }
        showUserTrackingRoute();
    }

    /**
     * Follows the parent's location grant, as SynchroMapBaseActivity does for the other maps.
     */
    public void onLocationStatusChanged() {
        if (getParent() instanceof StartRouteActivity && ((StartRouteActivity) getParent()).isLocationEnabled()) {
            // The locator is started only once; a parent that is missing or has location disabled
            // stops it.
            if (!locatorStarted) {
                startLocator();
            }
        } else {
            onLocatorStopped();
        }
    }

    protected void zoomToMinimumLevel() {
        float zoom = getFirstLocationZoom();
        // Only zooms in: at level 12 with a first-location zoom of 15 the map goes to 15, while at
        // 17 it stays at 17.
        if (getMap().getZoomLvl() < zoom) {
            getMap().zoomTo(zoom);
        }
    }

    @Override
    protected void onLocatorLocation(Location location) {
        // keep current map zoom/pan on subsequent changes
        // center map in user location
        synchronized (StartRouteMapActivity.locationToken) {
            // Only the first fix can zoom or dismiss the dialog; setting located at the end makes
            // later fixes keep the user's pan and zoom.
            if (!locationToken.located && locator.getOrientationEnabled()) {
                zoomToMinimumLevel();
            }
            if (!locationToken.located && locationToken.unableToLocate) {
                try {
                    // dismissDialog throws IllegalArgumentException for a dialog that was never
                    // shown, so that case is caught and the flag is left set.
                    dismissDialog(ActivityLocator.DIALOG_IDS.UNABLE_LOCATE.ordinal());
                    locationToken.unableToLocate = false;
                } catch (IllegalArgumentException iaex) {
                    iaex.printStackTrace();
                }
            }
            locationToken.located = true;
        }
    }

    @Override
    protected void onTrackedLocation(Location location) {
        // Nothing happens until a route or variant has been marked, even though tracked locations
        // keep arriving.
        if (routeSelectionPending) {
            syncTrackingWithParent();
            // center map in user location if it has not been centered previously
            synchronized (locationToken) {
                // located is not set here, so this centering repeats on every tracked fix until
                // onLocatorLocation records the first fix.
                if (!locationToken.located) {
                    int firstLocationZoom = getFirstLocationZoom();

                    if (firstLocationZoom >= 0) {
                        // A zoom of 15 goes to 14 and then 15. Zero skips the zoom and only moves,
                        // and a negative value skips both.
                        if (firstLocationZoom > 0) {
                            // Change zoom to trigger centering on user location
                            getMap().zoomTo(firstLocationZoom - 1);
                            getMap().zoomTo(firstLocationZoom);
                        }
                        getMap().moveTo(new LatLng(location.getLatitude(),
                                location.getLongitude()));
                    }

                    // toggle the orientation button off and on again
                    if (orientationButton != null && orientationButton.getVisibility() == View.VISIBLE) {
                        orientationButton.performClick();
                        orientationButton.performClick();
                    }
                }
            }
        }
    }

    @Override
    protected void markExtentSet() {
        // Remove orientation so extent does not change once set
        if (supportsOrientation()) {
            // A single click switches orientation off, but only when its button is visible.
            if (orientationButton != null && orientationButton.getVisibility() == View.VISIBLE) {
                orientationButton.performClick();
            }
        }
        super.markExtentSet();

        // The parent learns the view is ready only after the base class has recorded the extent.
        if (getParent() instanceof StartRouteActivity) {
            ((StartRouteActivity) getParent()).markViewReady();
        }
    }

    @Override
    protected void onMapLoaded() {
        // for routes
        variantRoutesButton = null;
        // With no requested id there are no route controls. An id of -1 still wires the variant
        // button but leaves all five flags false, while the alternatives and profile buttons need
        // an id above -1.
        if (requestedEventId != null) {
            if (requestedEventId != -1) {
                routeControlsEnabled = true;
                routeModeEnabled = true;
                startingPointsToggleEnabled = true;
                routeProfileEnabled = true;
                alternativeRoutesToggleEnabled = true;
            }
            variantRoutesButton = (ImageButton) findViewById(R.id.btn_variant_routes);
            if (variantRoutesButton != null) {
                variantRoutesButton.setOnClickListener(new View.OnClickListener() {

                    // Each listener keeps its own toggled state, so the first click always shows
                    // the variant routes.
                    boolean toggled = false;

                    @Override
                    public void onClick(View v) {
                        toggled = !toggled;
                        setVariantRoutesVisible(toggled);
                        ((ImageButton) v)
                                .setImageResource(toggled ? R.drawable.btn_variants_selected
                                        : R.drawable.btn_variants_normal);
                    }
                });
                addOverlay(variantRoutesButton);
            }
        }

        ImageView alarmBtn = (ImageView) findViewById(R.id.button_create_event);
        if (alarmBtn != null) {
            addOverlay(alarmBtn);
            // INVISIBLE keeps the button's layout space, unlike the GONE used for the other
            // buttons.
            alarmBtn.setVisibility(View.INVISIBLE);
        }

        alternativeRoutesButton = null;

        boolean showOnRouteAlternatives = false;
        Activity parent = getParent();
        if (parent instanceof StartRouteActivity) {
            showOnRouteAlternatives = ((StartRouteActivity) getParent()).isShowOnRouteAlternatives();
        }

        // The alternatives button also depends on the parent asking for on-route alternatives.
        if (requestedEventId != null && requestedEventId > -1 && showOnRouteAlternatives) {
            alternativeRoutesButton = (ImageButton) findViewById(R.id.btn_alternative_routes);
            if (alternativeRoutesButton != null) {

                alternativeRoutesButton.setOnClickListener(new View.OnClickListener() {

                    boolean toggled = false;

                    @Override
                    public void onClick(View v) {
                        toggled = !toggled;
                        toggleAlternativesDialog(toggled);
                    }

                });

                addOverlay(alternativeRoutesButton);
            }
        }

        if (requestedEventId != null && requestedEventId > -1) {
            ImageButton btnProfile = (ImageButton) findViewById(R.id.btn_route_profile);
            if (btnProfile != null) {
                btnProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity parent = getParent();
                        if (parent != null && parent instanceof StartRouteActivity) {
                            ((StartRouteActivity) parent).openProfileImage();
                        }
                    }
                });
                btnProfile.setVisibility(View.VISIBLE);
                addOverlay(btnProfile);
                registerExtraView(btnProfile);
            }
        }
        // Called last, so the base class sees the buttons and the flags that the has*Toggle
        // methods return already set.
        super.onMapLoaded();
    }

    @Override
    public void onBackPressed() {
        Activity parent = getParent();
        // Inside a StartRouteActivity, the parent handles back navigation instead of this
        // activity.
        if (parent != null && parent instanceof StartRouteActivity) {
            ((StartRouteActivity) parent).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public List<Geometry> getTrackingAlertGeometries() {
        return trackingAlertGeometries;
    }

    public List<Geometry> getTrackingWarningGeometries() {
        return trackingWarningGeometries;
    }

    public void refreshParentState() {
        Activity parent = getParent();
        if (parent instanceof StartRouteActivity) {
            ((StartRouteActivity) parent).requestLocationAndTrack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An OutOfMemoryError while creating the map is caught; a StartRouteActivity parent then
        // shows an error and finishes, and otherwise the activity goes on without its map.
        try {
            super.onCreate(savedInstanceState);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();

            Activity parent = getParent();
            if (parent instanceof StartRouteActivity) {
                ((StartRouteActivity) parent).showErrorAndFinish();
            }
        }

    }

    @Override
    protected void onDestroy() {

        allLayerNames = null;
        variantRoutesButton = null;

        // The token is static, so it is reset here; otherwise a new map would skip its first-fix
        // zoom.
        locationToken.located = false;
        locationToken.unableToLocate = false;

        if (trackingWarningGeometries != null)
            trackingWarningGeometries.clear();
        trackingWarningGeometries = null;
        if (trackingAlertGeometries != null)
            trackingAlertGeometries.clear();
        trackingAlertGeometries = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag first makes the pause happen on a single resume only.
        if (pendingResume) {
            setPendingResume(false);

            Activity parent = getParent();
            if (parent instanceof StartRouteActivity) {
                ((StartRouteActivity) parent).pauseTracking();
            }
        }
    }

    public void syncTrackingWithParent() {
        Activity parent = getParent();

        if (parent instanceof StartRouteActivity) {
            StartRouteActivity routeActivity = (StartRouteActivity) parent;

            // A pending notification with tracking requested pauses tracking when the last status
            // was disabled. When tracking was not requested, the parent is asked to locate and
            // track. A requested track with no pending notification is left alone.
            if (routeActivity.isNotificationPending() && routeActivity.isTrackingRequested()) {
                if (!routeActivity.getLastTrackingStatusEnabled()) {
                    // Pause tracking
                    routeActivity.pauseTracking();
                }

            } else if (!routeActivity.isTrackingRequested()) {
                refreshParentState();
            }
        }
    }
}
