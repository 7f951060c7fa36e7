/*
 * Base activity for the map screens. Before creation it reads three launch flags from the intent.
 * When the map reports it has loaded, it registers line, polygon and marker styles for known
 * feature types, routes map events to overridable hooks, selects the hybrid base layer and adds
 * overlay buttons. Map tips are rebuilt from the tapped feature and, through view tags, forward
 * their clicks to onEventTapped or onListTapped. A MapLocator created by startLocator follows the
 * activity lifecycle, the camera is saved on pause and restored on resume, and three nested task
 * types register themselves in owner lists so onDestroy can cancel any still running.
 */
package com.sylerio.caminossobrarbe.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.MapUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.sylerio.caminossobrarbe.mapviewer.MapActivity;
import com.sylerio.caminossobrarbe.mapviewer.MapLocator;
import com.sylerio.gsl_map_lib.ActionListener;
import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.FeatureTypeGraphicConf;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.RenderStyle;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.sylerio.gsl_map_lib.renderstyle.MarkerStyle;
import com.sylerio.gsl_map_lib.renderstyle.PolyLineStyle;
import com.sylerio.gsl_map_lib.renderstyle.PolygonStyle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RoundCap;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Subclasses change behaviour mostly by overriding the no-op or constant-returning hooks further
 * down. The base class calls these hooks from onMapLoaded, from the single map event listener and
 * from the locator callbacks.
 */
public class BaseMapActivity extends MapActivity {

    /**
     * Intent extra keys read in onPreCreate. Each flag is applied only when its extra is present;
     * otherwise the default set there stays. These statics are public and non-final, so
     * reassigning one changes the key for every caller.
     */
    public static String staticMapParam = "static_map_param";
    public static String userLocationParam = "user_location_enabled_map_param";
    public static String layerTreeParam = "layer_tree_enabled_map_param";

    /**
     * Becomes true only at the end of base-layer setup in onMapLoaded. restoreMapState does
     * nothing until then, so a resume that happens before loading does not move the map.
     */
    boolean mapInitialized;
    String selectedName;

    ProgressDialog progressDialog;

    /**
     * Parallel arrays: layerTitles[i] is the label shown for layerNames[i] in the layer selector.
     * onMapActivityCreated resets both to null. The overlay-layers button is added only if
     * layerNames is non-empty once onLayersReady returns, so a subclass must fill them by then.
     */
    String[] layerNames;
    String[] layerTitles;
    MaterialDialog layerSelectorDialog;

    boolean staticMapEnabled;
    protected boolean userLocationEnabled;
    boolean layerTreeEnabled;

    /**
     * Set to -1 in onPreCreate, and replaced by the long extra under
     * BaseDataActivity.elementIdParam when the intent carries it.
     */
    Long requestedEventId;

    /**
     * Snapshot taken by saveMapState in onPause. restoreMapState moves the map back to savedCenter
     * at savedZoom.
     */
    float savedZoom;
    LatLng savedCenter;
    int savedHeight, savedWidth;

    /**
     * Overlay buttons added in onMapLoaded through registerExtraView, in creation order.
     * arrangeToolbars counts them and sums their vertical margins to decide whether the button
     * column fits the map height.
     */
    List<View> extraViews;

    MaterialDialog baseLayerDialog;

    Application application;

    /**
     * Current base layer. onMapLoaded starts it at HYBRID, and only the base-layer dialog changes
     * it afterwards. updateBottomMargins switches on it, and the AppInterface hands it to the
     * facade.
     */
    private Map.BaseLayer baseLayer;
    /**
     * Holds the choice made in the dialog before it is compared with baseLayer. It is reset to
     * null each time the dialog is requested, even when the dialog is already open.
     */
    private Map.BaseLayer pendingBaseLayer;

    MapLocator locator;

    ImageButton orientationButton;
    /**
     * Both bars are reset to null in onMapActivityCreated, and updateBottomMargins skips whichever
     * is still null, so a subclass assigns them only if it has such bars.
     */
    ImageButton baseBottomBar;
    ImageButton secondaryBottomBar;

    /**
     * Both are written only by applyInitialExtent: a locator-driven start sets useFixedExtent
     * false and centeredOnUser true.
     */
    boolean centeredOnUser;
    boolean useFixedExtent;

    ImageView locationButton = null;
    ImageButton baseLayersButton = null;

    /**
     * True after startLocator, false again after onLocatorStopped.
     */
    boolean locatorStarted = false;

    /**
     * Guards applyInitialExtent so the initial extent is applied once. startLocator also reads it
     * to decide whether to click the orientation button right away.
     */
    boolean extentSet = false;
    /**
     * Guard that makes arrangeToolbars run only once per activity.
     */
    boolean toolbarsArranged = false;

    /**
     * Never reassigned in this class, so the base-layer dialog lists only the two online options.
     * The other branch, which adds the offline option and handles no network, is reached only if
     * this becomes false.
     */
    private boolean defaultBaseLayerMenu = true;

    protected boolean orientationSupported = false;

    float zoomOffset = 0;

    /**
     * Set by notifyMapSizeUpdated so that onMapResize notifies the parent only once, after the map
     * first has a non-zero size.
     */
    boolean mapSizeNotified = false;

    /**
     * One listener shared by every map tip row that has a more-info link; it reads the tags that
     * addMapTip stored on the row. onDestroy sets it to null.
     */
    private View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onMapTipClick(view);
        }
    };

    /**
     * Inflates one map tip row into maptipContainer and fills only the text views whose value is
     * non-null. When hasMoreInfo is set, the row stores the layer name, title, id and list id as
     * tags for onMapTipClick, and the container keeps the row under maptip_clickable_view so
     * onMaptipClick can replay a click on it. A null container returns at once. Exceptions are
     * printed, and in that case the row may not be added.
     */
    private void addMapTip(ViewGroup maptipContainer, String title, String description, String startDate, String endDate, boolean hasMoreInfo, String layerName, String elementTitle, Long elementId, String listId) {
        // Add default maptip
        if (maptipContainer == null) {
            return;
        }
        try { // related to R.layout.maptip
            // Inflated without a parent so that it can be attached to the container below. Each
            // filled view is hidden while its text is set and shown again only after the row is
            // attached.
            LinearLayout parent = (LinearLayout) View.inflate(this, R.layout.maptip_link_date_container, null);

            TextView txtTitle = null;
            if (title != null) {
                txtTitle = (TextView) parent.findViewById(R.id.maptip_title);
                if (txtTitle != null) {
                    txtTitle.setVisibility(View.VISIBLE);
                    txtTitle.setText(title);
                    // Hidden again until after addView; the loop of reveals near the end makes it
                    // visible once the row is in the container.
                    txtTitle.setVisibility(View.GONE);
                }
            }

            TextView txtDescription = null;
            if (description != null) {
                txtDescription = (TextView) parent.findViewById(R.id.maptip_description);
                if (txtDescription != null) {
                    txtDescription.setVisibility(View.VISIBLE);
                    txtDescription.setText(description);
                    txtDescription.setVisibility(View.GONE);
                }
            }

            TextView txtStartDate = null;
            if (startDate != null) {
                txtStartDate = (TextView) parent.findViewById(R.id.maptip_start_date);
                if (txtStartDate != null) {
                    txtStartDate.setVisibility(View.VISIBLE);
                    // The date string, already formatted by onBeforeShowMaptip, is substituted
                    // into the localized format string resource.
                    txtStartDate.setText(String.format(getString(R.string.maptip_start_date_event_text), startDate));
                    txtStartDate.setVisibility(View.GONE);
                }
            }

            TextView txtEndDate = null;
            if (endDate != null) {
                txtEndDate = (TextView) parent.findViewById(R.id.maptip_end_date);
                if (txtEndDate != null) {
                    txtEndDate.setVisibility(View.VISIBLE);
                    txtEndDate.setText(String.format(getString(R.string.maptip_end_date_event_text), endDate));
                    txtEndDate.setVisibility(View.GONE);
                }
            }

            TextView txtMoreInfo = null;
            if (hasMoreInfo) {
                txtMoreInfo = (TextView) parent.findViewById(R.id.maptip_button_more_info);
                if (txtMoreInfo != null) {
                    txtMoreInfo.setVisibility(View.VISIBLE);
                    // Label choice by layer: the two POI layer names first, then any name
                    // containing "route", then any containing "plot", otherwise the event label.
                    // Order matters: a name containing both "route" and "plot" gets the route
                    // label. layerName must be non-null whenever hasMoreInfo is true.
                    if (layerName.equals("pois_layer") || layerName.equals("partner_pois_layer")) {
                        txtMoreInfo.setText(R.string.maptip_more_info_poi_text);
                    } else if (layerName.contains("route")) {
                        txtMoreInfo.setText(R.string.maptip_more_info_route_text);
                    } else if (layerName.contains("plot")) {
                        txtMoreInfo.setText(R.string.maptip_more_info_hunting_event_text);
                    } else {
                        txtMoreInfo.setText(R.string.maptip_more_info_event_text);
                    }
                    // These tags are read back by onMapTipClick when the row's listener fires. The
                    // layer name and title are always stored; the id and the list id are stored
                    // only when non-null.
                    parent.setTag(R.id.maptip_element_layer_name, layerName);
                    parent.setTag(R.id.maptip_element_title, elementTitle);
                    if (elementId != null) {
                        parent.setTag(R.id.maptip_element_id, elementId);
                    }
                    // With a list id present, onMapTipClick reports a list tap. Otherwise it
                    // reports the element id, which may be null.
                    if (listId != null) {
                        parent.setTag(R.id.maptip_element_list_id, listId);
                    }
                    parent.setOnClickListener(tapListener);
                    txtMoreInfo.setVisibility(View.GONE);
                    // Kept on the container because a later maptip click event only knows the
                    // feature. onBeforeShowMaptip clears this tag before it rebuilds the content,
                    // so an earlier row cannot be replayed.
                    maptipContainer.setTag(R.id.maptip_clickable_view, parent);
                }
            }

            // Attached before the reveals below. A view whose value was null keeps the visibility
            // defined in the layout.
            maptipContainer.addView(parent);

            if (title != null && txtTitle != null) {
                txtTitle.setVisibility(View.VISIBLE);
            }
            if (description != null && txtDescription != null) {
                txtDescription.setVisibility(View.VISIBLE);
            }
            if (startDate != null && txtStartDate != null) {
                txtStartDate.setVisibility(View.VISIBLE);
            }
            if (endDate != null && txtEndDate != null) {
                txtEndDate.setVisibility(View.VISIBLE);
            }
            if (hasMoreInfo && txtMoreInfo != null) {
                txtMoreInfo.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive match against the eight compass values. For example "North_East" gives true
     * and "up" gives false. A null argument throws, because toLowerCase is called on it.
     */
    public static boolean isCardinalDirection(String direction) {
        switch (direction.toLowerCase()) {
            case "north":
            case "north_east":
            case "north_west":
            case "south":
            case "south_east":
            case "south_west":
            case "east":
            case "west":
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves each view found by id from fromContainer to toContainer, keeping the order of ids. Ids
     * with no view in the activity are skipped. removeView must come first, because a view can
     * have only one parent and addView would throw otherwise.
     */
    private void moveViews(int[] ids, ViewGroup fromContainer, ViewGroup toContainer) {
        for (int imgId : ids) {
            View view = findViewById(imgId);
            if (view != null) {
                fromContainer.removeView(view);
                toContainer.addView(view);
            }
        }
    }

    /**
     * Called by applyInitialExtent when the locator should drive the start but no user location is
     * known yet. It runs after the fixed or current extent has been applied.
     */
    protected void onLocationReady() {

    }

    /**
     * Called for the vector-data-loaded event registered in setupFeatureTypes. It is distinct from
     * the no-argument onMapLoaded, which does the setup.
     */
    protected void onMapLoaded(Event event) {

    }

    /**
     * Called for both zoom-in and zoom-out events.
     */
    protected void onZoomChanged(Event event) {

    }

    /**
     * Forwards to the locator. It does nothing before startLocator or after onDestroy, when
     * locator is null.
     */
    public void setLocatorTracking(boolean autoCenter, boolean measurePace) {
        if (locator != null) {
            locator.locateInternal(autoCenter, measurePace);
        }
    }

    /**
     * Runs from onResume before super.onResume. Once the map is initialized, it restarts location
     * without centering and then moves to the camera saved in onPause, if one was saved.
     */
    protected void restoreMapState() {
        if (getFacade() != null) {
            if (mapInitialized) {
                if (locator != null) {
                    locator.locate(false);
                }

                if (savedCenter != null) {
                    getMap().moveTo(savedCenter, savedZoom);
                }
            }
        }
    }

    /**
     * The list is created on first use, so extraViews stays null until at least one button is
     * registered.
     */
    protected void registerExtraView(View view) {
        if (extraViews == null) {
            extraViews = new ArrayList<View>();
        }

        extraViews.add(view);
    }

    /**
     * Reads zoom, center and size from the map only when a facade exists; otherwise the previous
     * snapshot stays.
     */
    protected void saveMapState() {
        if (getFacade() != null) {
            savedZoom = getMap().getZoomLvl();
            savedCenter = getMap().getCenter();
            savedHeight = getMap().getHeight();
            savedWidth = getMap().getWidth();
        }
    }

    /**
     * Hook called from onSaveInstanceState after the superclass has written its state.
     */
    protected void onSaveState(Bundle outState) {
    }

    /**
     * Backs AppInterface.isLayerVisibleByDefault. The default makes every layer visible at first.
     */
    protected boolean canUseLayer(String layerName) {
        return true;
    }

    /**
     * Applies the extent defined through configuration
     *
     * @return True if the configured extent was applied
     */
    protected boolean applyFixedExtent() {
        // The config array is read as four numbers followed by a string that becomes the Extent's
        // last argument. An empty array returns false. Any parse or index error, for example an
        // array of only three entries, is swallowed and also returns false, so the caller falls
        // back to the map's current extent.
        try {
            String[] mapFixedExtent = getResources().getStringArray(R.array.config_intial_fixed_extent);
            if (mapFixedExtent.length > 0) {
                Extent initialExtent = new Extent(Double.parseDouble(mapFixedExtent[0]), Double.parseDouble(mapFixedExtent[1]), Double.parseDouble(mapFixedExtent[2]), Double.parseDouble(mapFixedExtent[3]), mapFixedExtent[4]);
                getMap().setExtent(initialExtent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Show base layer selector dialog
     */
    protected void showBaseLayerDialog() {
        String offlineOption = getString(R.string.alert_dialog_offline_layer_menu_option_text);
        String googleMapOption = getString(R.string.alert_dialog_google_layer_menu_option_text);
        String googleHybridMapOption = getString(R.string.alert_dialog_google_hybrid_layer_menu_option_text);

        // Three views of the same option strings. The selection callback matches the chosen text
        // against these arrays rather than relying on a shared index.
        CharSequence[] allOptions = {offlineOption, googleMapOption, googleHybridMapOption};
        CharSequence[] offlineOptions = {offlineOption};
        CharSequence[] onlineOptions = {googleMapOption, googleHybridMapOption};
        int selectedLayerIndex = 0;

        String title;
        // Used only by the non-default menu, to pick the title and the item list.
        boolean useOnlyOfflineOptions = !MapUtils.isNetworkAvailable(this.getApplicationContext());

        // Default menu: the list is onlineOptions, so index 0 is the plain map and index 1 is the
        // hybrid map. NORMAL preselects 0; any other layer, including NONE, preselects 1. The full
        // menu maps NONE, NORMAL and HYBRID to 0, 1 and 2.
        if (defaultBaseLayerMenu) {
            title = getString(R.string.alert_dialog_title_select_map);
            if (baseLayer.equals(Map.BaseLayer.NORMAL)) {
                selectedLayerIndex = 0;
            } else {
                selectedLayerIndex = 1;
            }
        } else {
            if (useOnlyOfflineOptions) {
                title = getString(R.string.alert_dialog_title_select_map_offline);
            } else {
                title = getString(R.string.alert_dialog_title_select_map);
            }
            if (baseLayer.equals(Map.BaseLayer.NONE)) {
                selectedLayerIndex = 0;
            } else if (baseLayer.equals(Map.BaseLayer.NORMAL)) {
                selectedLayerIndex = 1;
            } else {
                selectedLayerIndex = 2;
            }
        }

        title = title.toUpperCase();
        // Cleared before the already-showing check, so an earlier unapplied choice never carries
        // over.
        pendingBaseLayer = null;

        // Avoid showing the dialog if it is already showing
        if (baseLayerDialog != null && baseLayerDialog.isShowing()) {
            return;
        }

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this).contentColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text).neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text).title(title);

        if (defaultBaseLayerMenu) {
            dialogBuilder.items(onlineOptions);
        } else {
            if (useOnlyOfflineOptions) {
                dialogBuilder.items(offlineOptions);
            } else {
                dialogBuilder.items(allOptions);
            }
        }

        // The callback returns false when the map is not ready, and when the full menu is open
        // without network; both cases keep the current layer unchanged.
        dialogBuilder.itemsCallbackSingleChoice((selectedLayerIndex), new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (!getMap().isMapReady()) {
                    return false;
                }

                // Network state is checked again at selection time, since it may have changed
                // while the dialog was open.
                boolean useOnlyOfflineOptions = !MapUtils.isNetworkAvailable(BaseMapActivity.this.getApplicationContext());

                if (defaultBaseLayerMenu) {
                    // Matched by text, so for example which equal to 1 in the online list resolves
                    // to the hybrid option.
                    if (onlineOptions[which].equals(googleMapOption)) {
                        pendingBaseLayer = Map.BaseLayer.NORMAL;
                    } else {
                        pendingBaseLayer = Map.BaseLayer.HYBRID;
                    }
                } else {
                    // Offline in the full menu: the first item is selected again and a toast
                    // explains that the online layers are disabled. pendingBaseLayer becomes NONE,
                    // but returning here skips the change check below, so nothing is applied.
                    if (useOnlyOfflineOptions) {
                        dialog.setSelectedIndex((0));
                        pendingBaseLayer = Map.BaseLayer.NONE;
                        AppUtils.showToast(getApplicationContext(), getString(R.string.alert_dialog_google_layer_disabled_msg));
                        return false;
                    } else if (allOptions[which].equals(googleMapOption)) {
                        pendingBaseLayer = Map.BaseLayer.NORMAL;
                    } else if (allOptions[which].equals(googleHybridMapOption)) {
                        pendingBaseLayer = Map.BaseLayer.HYBRID;
                    } else {
                        pendingBaseLayer = Map.BaseLayer.NONE;
                    }
                }

                // Only a real change reaches the map. The bottom margins are recomputed because
                // their size depends on which base layer is shown.
                if ((pendingBaseLayer != null) && (!baseLayer.equals((pendingBaseLayer)))) {
                    baseLayer = pendingBaseLayer;
                    getMap().setBaseLayerType(baseLayer);
                    updateBottomMargins();
                }
                return true;
            }
        }).positiveText(R.string.dialog_ok).neutralText(R.string.alert_dialog_button_cancel);

        AppUtils.applyDialogButtonColors(dialogBuilder);

        baseLayerDialog = dialogBuilder.build();
        baseLayerDialog.show();
    }

    /**
     * Reads back the tags written by addMapTip; a tag that is missing reads as null. A stored list
     * id takes precedence, otherwise the tap is reported as a single element with its id.
     */
    protected void onMapTipClick(View view) {
        String layerName = (String) view.getTag(R.id.maptip_element_layer_name);
        String title = (String) view.getTag(R.id.maptip_element_title);
        Long elementId = (Long) view.getTag(R.id.maptip_element_id);
        String listId = (String) view.getTag(R.id.maptip_element_list_id);
        if (listId != null) {
            onListTapped(layerName, title, listId);
        } else {
            // event/route was tapped
            onEventTapped(layerName, title, elementId);
        }
    }

    /**
     * Does nothing when there are no layer names or when the selector is already visible. Rows are
     * built only when the facade returns exactly one visibility per layer; otherwise the dialog
     * shows an empty list.
     */
    void showLayerSelector() {
        if ((layerNames == null) || (layerNames.length == 0)) {
            return;
        }

        if (layerSelectorDialog != null && layerSelectorDialog.isShowing()) {
            return;
        }

        String title = getString(R.string.alert_dialog_title_layer_selector);
        title = title.toUpperCase();

        // The OK callback rebuilds the full visibility array from the rows and hands it to the
        // facade in layerNames order.
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this).contentColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text).neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text).title(title).customView(R.layout.dialog_layer_selector, true).positiveText(R.string.dialog_ok).neutralText(R.string.alert_dialog_button_cancel).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                // Entries whose row is missing stay false, and are passed to the facade as false.
                boolean[] layerVisibilities = new boolean[layerNames.length];

                List<String> layers = Arrays.asList(layerNames);

                LinearLayout contentsContainer = (LinearLayout) layerSelectorDialog.getCustomView().findViewById(R.id.dialog_layer_selector_container);

                int childCount = contentsContainer.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    LinearLayout child = (LinearLayout) contentsContainer.getChildAt(index);
                    TextView textView = (TextView) child.findViewById(R.id.layer_selector_row_name);

                    String name = (String) textView.getTag();
                    CheckBox checkBox = (CheckBox) child.findViewById(R.id.layer_selector_row_visibility);
                    // The row's tag holds the layer name rather than the title, so indexOf maps
                    // each checkbox to its position in layerNames, whatever the row order.
                    layerVisibilities[layers.indexOf(name)] = checkBox.isChecked();
                }

                getFacade().setLayersVisibility(layerNames, layerVisibilities);
            }
        });

        AppUtils.applyDialogButtonColors(dialogBuilder);

        layerSelectorDialog = dialogBuilder.build();
        layerSelectorDialog.show();

        boolean[] visibilities = getFacade().getLayersVisibility(layerNames);
        if ((visibilities != null) && visibilities.length == layerNames.length) {
            //Make sure we have the same values
            final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ViewGroup parent = ((ViewGroup) buttonView.getParent());
                    TextView layerNameTextView = (TextView) parent.findViewById(R.id.layer_selector_row_name);
                    layerNameTextView.setTypeface(null, (isChecked ? Typeface.BOLD : Typeface.NORMAL));
                }
            };

            List<String> layers = Arrays.asList(layerNames);

            LinearLayout contentsContainer = (LinearLayout) layerSelectorDialog.getCustomView().findViewById(R.id.dialog_layer_selector_container);

            int layerCount = layers.size();
            LinearLayout child = null;
            TextView layerNameTextView = null;
            CheckBox checkBox = null;
            for (int index = 0; index < layerCount; index++) {
                child = (LinearLayout) View.inflate(this, R.layout.dialog_layer_selector_row, null);

                layerNameTextView = (TextView) child.findViewById(R.id.layer_selector_row_name);
                layerNameTextView.setText(layerTitles[index]);
                layerNameTextView.setTag(layerNames[index]);

                checkBox = (CheckBox) child.findViewById(R.id.layer_selector_row_visibility);
                // Attached before setChecked, so the initial state already applies the typeface
                // when it changes the checkbox.
                checkBox.setOnCheckedChangeListener(checkChangeListener);
                checkBox.setChecked(visibilities[index]);
                contentsContainer.addView(child);
                // Layers without features stay in the list but are disabled, so the user cannot
                // change them and they keep their current visibility when OK is pressed.
                boolean hasFeatures = getFacade().layerHasFeatures(layerNames[index]);
                layerNameTextView.setEnabled(hasFeatures);
                checkBox.setEnabled(hasFeatures);
            }
        }

        layerSelectorDialog.show();
    }

    /**
     * Registers a graphic configuration for every known feature type with the map facade, then
     * subscribes one listener to the map's events. All types share a single inflated map tip
     * container, so onBeforeShowMaptip must rebuild its contents for each feature.
     */
    protected void setupFeatureTypes() {
        ViewGroup mapTipContent = (ViewGroup) View.inflate(this, R.layout.maptip, null);

        // Six parallel arrays indexed by i: entry i of each color array and of isLine belongs to
        // featureTypes[i]. The loop below runs a fixed 11 times, so every array must keep exactly
        // 11 entries, and adding a type means extending all six together.
        String[] featureTypes = new String[]{"user_tracking", "route", "variant_route", "alternative_route", "plot", "route_plot_condition", "route_plot_active", "line_condition", "line_active", "polygon_condition", "polygon_active"};

        int[] colors = new int[]{R.color.line_tracking, R.color.line_route, R.color.variant_line_route, R.color.alternative_line_route, R.color.plot, R.color.route_plot, R.color.route_plot_hunting, R.color.event_line, R.color.event_line_active, R.color.event_polygon, R.color.event_polygon_active};

        int[] selectedColors = new int[]{R.color.line_tracking_selected, R.color.line_route_selected, R.color.variant_line_route_selected, R.color.alternative_line_route_selected, R.color.plot, R.color.route_plot, R.color.route_plot_hunting, R.color.event_line, R.color.event_line_active, R.color.event_polygon, R.color.event_polygon_active};

        int[] fillColors = new int[]{R.color.line_tracking, R.color.line_route, R.color.variant_line_route, R.color.alternative_line_route, R.color.plot_fill, R.color.route_plot_fill, R.color.route_plot_hunting_fill, R.color.event_line, R.color.event_line_active, R.color.event_polygon_fill, R.color.event_polygon_active_fill};

        int[] fillSelectedColors = new int[]{R.color.line_tracking_selected, R.color.line_route_selected, R.color.variant_line_route_selected, R.color.alternative_line_route_selected, R.color.plot_fill, R.color.route_plot_fill, R.color.route_plot_hunting_fill, R.color.event_line, R.color.event_line_active, R.color.event_polygon_fill, R.color.event_polygon_active_fill};

        // For example, index 4 ("plot") is false, so it becomes a polygon with fill color
        // plot_fill and stroke color plot, and its selected style uses the same colors.
        boolean[] isLine = new boolean[]{true, true, true, true, false, false, false, true, true, false, false};

        // Lines and polygons
        for (int i = 0; i < 11; i++) {
            RenderStyle style;
            if (isLine[i]) {
                PolyLineStyle polyLineStyle = new PolyLineStyle();

                polyLineStyle.setColor(getResources().getColor(colors[i]));

                // Only the normal line style gets round caps. The selected line style sets just
                // color and width.
                polyLineStyle.setStartCap(new RoundCap());
                polyLineStyle.setEndCap(new RoundCap());

                polyLineStyle.setWidth(getResources().getInteger(R.integer.config_line_stroke_size));

                style = polyLineStyle;
            } else {
                PolygonStyle polygonStyle = new PolygonStyle();

                polygonStyle.setFillColor(getResources().getColor(fillColors[i]));
                polygonStyle.setStrokeColor(getResources().getColor(colors[i]));
                polygonStyle.setStrokeWidth(getResources().getInteger(R.integer.config_line_stroke_size));

                style = polygonStyle;
            }
            // The enum ordinal is passed as the anchor code, so reordering ANCHOR_POSITION would
            // change the anchor used.
            style.setInfoWindowAnchorStyle(RenderStyle.ANCHOR_POSITION.CENTER_BOTTOM.ordinal());

            FeatureTypeGraphicConf confType = new FeatureTypeGraphicConf(featureTypes[i]);
            confType.setStyle(style);

            RenderStyle selectedStyle;
            if (isLine[i]) {
                PolyLineStyle polyLineSelectedStyle = new PolyLineStyle();

                polyLineSelectedStyle.setColor(getResources().getColor(selectedColors[i]));

                polyLineSelectedStyle.setWidth(getResources().getInteger(R.integer.config_line_stroke_size));

                selectedStyle = polyLineSelectedStyle;
            } else {
                PolygonStyle polygonSelectedStyle = new PolygonStyle();

                polygonSelectedStyle.setFillColor(getResources().getColor(fillSelectedColors[i]));
                polygonSelectedStyle.setStrokeColor(getResources().getColor(selectedColors[i]));
                polygonSelectedStyle.setStrokeWidth(getResources().getInteger(R.integer.config_line_stroke_size));

                selectedStyle = polygonSelectedStyle;
            }
            selectedStyle.setInfoWindowAnchorStyle(RenderStyle.ANCHOR_POSITION.CENTER_BOTTOM.ordinal());
            confType.setSelectedStyle(selectedStyle);

            // The same container instance is set on each type, both lines and polygons.
            confType.setMapTipContent(mapTipContent);

            getFacade().getMapFacade().addFeatureType(confType);
        }

        // Markers
        String[] markerTypes = new String[]{
                "route_start_open", "route_start_closed", "route_start_conditioned", "threatened_species_condition", "threatened_species_active", "environmental_condition", "environmental_active", "race_condition", "race_active", "temporary_closure_condition", "temporary_closure_active", "fallen_tree_condition", "fallen_tree_active", "grown_condition", "grown_active", "procesionaria_condition", "procesionaria_active", "disassemble_condition", "disassemble_active", "missing_signage_condition", "missing_signage_active", "mud_condition", "mud_active", "snow_condition", "snow_active", "others_condition", "others_active", "treasure_condition", "treasure_active", "cattle_condition", "cattle_active", "poi_fountain", "poi_guide", "poi_hotel", "poi_landscape", "poi_mtb", "poi_monument", "poi_restaurant", "poi_other", "poi_partner", "route_direction_north", "route_direction_north_east", "route_direction_north_west", "route_direction_south", "route_direction_south_east", "route_direction_south_west", "route_direction_east", "route_direction_west", "track_start"};

        int[] markerGeneralTypesDrawableResourceIds = new int[]{R.drawable.route_open_state, R.drawable.route_closed_state, R.drawable.route_affected_state, R.drawable.event_threatened_species_condition, R.drawable.event_threatened_species_close, R.drawable.event_environmental_condition, R.drawable.event_environmental_close, R.drawable.event_race_condition, R.drawable.event_race_close, R.drawable.event_temporary_closure_condition, R.drawable.event_temporary_closure_close, R.drawable.event_fallen_tree_condition, R.drawable.event_fallen_tree_close, R.drawable.event_grown_condition, R.drawable.event_grown_close, R.drawable.event_procesionaria_condition, R.drawable.event_procesionaria_close, R.drawable.event_disassemble_condition, R.drawable.event_disassemble_close, R.drawable.event_missing_signae_condition, R.drawable.event_missing_signae_close, R.drawable.event_mud_condition, R.drawable.event_mud_close, R.drawable.event_snow_condition, R.drawable.event_snow_close, R.drawable.event_others_condition, R.drawable.event_others_close, R.drawable.event_treasure, R.drawable.event_treasure, R.drawable.event_cattle_condition, R.drawable.event_cattle_close, R.drawable.poi_fountain, R.drawable.poi_guide, R.drawable.poi_hotel, R.drawable.poi_landscape, R.drawable.poi_mtb, R.drawable.poi_monument, R.drawable.poi_restaurant, R.drawable.poi_generic, R.drawable.poi_partner, R.drawable.route_start_n, R.drawable.route_start_ne, R.drawable.route_start_no, R.drawable.route_start_s, R.drawable.route_start_se, R.drawable.route_start_so, R.drawable.route_start_e, R.drawable.route_start_o, R.drawable.track_start};

        // The configured point size is in dp and is converted to pixels, so markers keep the same
        // physical size on every screen density.
        int markerSize = MapUtils.dpToPixels(getResources().getInteger(R.integer.map_point_size), this);

        for (int i = 0; i < markerTypes.length; i++) {
            MarkerStyle markerStyle = new MarkerStyle();
            // One scaled bitmap serves both the normal and the selected style, so selecting a
            // marker does not change how it looks.
            Bitmap bitmap = appFacade.getScaledBitmap(markerGeneralTypesDrawableResourceIds[i], markerSize);
            markerStyle.setBitmap(bitmap);

            MarkerStyle markerSelectedStyle = new MarkerStyle();
            markerSelectedStyle.setBitmap(bitmap);

            FeatureTypeGraphicConf confType = new FeatureTypeGraphicConf(markerTypes[i], markerStyle, markerSelectedStyle);

            confType.setMapTipContent(mapTipContent);

            getFacade().getMapFacade().addFeatureType(confType);
        }

        // Event type names come from string resources. The listener compares each incoming event
        // type against these values.
        final String eventOnBeforeShowMaptip = getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
        final String eventOnMaptipClick = getString(R.string.constant_wmsclient_eventOnMaptipClick);
        final String eventZoomChangedOut = getString(R.string.constant_wmsclient_eventZoomChangedOut);
        final String eventZoomChangedIn = getString(R.string.constant_wmsclient_eventZoomChangedIn);
        final String eventFeatureSelected = getString(R.string.constant_wmsclient_eventFeatureSelected);
        final String eventFeatureUnselected = getString(R.string.constant_wmsclient_eventFeatureUnselected);
        final String eventBeforeDrawFeature = getString(R.string.constant_wmsclient_eventBeforeDrawFeature);
        final String eventFeatureTouched = getString(R.string.constant_wmsclient_eventFeatureTouched);
        final String eventVectorDataLoaded = getString(R.string.constant_wmsclient_eventVectorDataLoaded);
        final String eventMapResize = getString(R.string.constant_wmsclient_eventMapResize);
        final String eventMapContainerResize = getString(R.string.constant_wmsclient_eventMapContainerResize);

        // One listener serves every registered type and dispatches to the protected hooks by event
        // type. Maptip events and selection events without an attached object are ignored. It
        // returns false for every event.
        ActionListener listener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getType().equals(eventOnBeforeShowMaptip) && (event.getObject() != null)) {
                    onBeforeShowMaptip(event);
                } else if (event.getType().equals(eventOnMaptipClick) && (event.getObject() != null)) {
                    onMaptipClick(event);
                } else if (event.getType().compareTo(eventZoomChangedOut) == 0 || event.getType().compareTo(eventZoomChangedIn) == 0) {
                    onZoomChanged(event);
                } else if (((event.getType().compareTo(eventFeatureSelected) == 0) || (event.getType().compareTo(eventFeatureUnselected) == 0)) && (event.getObject() != null)) {
                    onFeatureSelected(event);
                } else if (event.getType().compareTo(eventBeforeDrawFeature) == 0) {
                    onBeforeDrawFeature(event);
                } else if (event.getType().compareTo(eventFeatureTouched) == 0) {
                    onFeatureTouched(event);
                } else if (event.getType().compareTo(eventVectorDataLoaded) == 0) {
                    onMapLoaded(event);
                } else if (event.getType().compareTo(eventMapResize) == 0) {
                    onMapResize(event);
                } else if (event.getType().compareTo(eventMapContainerResize) == 0) {
                    onMapContainerResize(event);
                }
                return false;
            }
        };

        // Registration is skipped entirely when the map has no event registry. The before-draw
        // event is subscribed only when isTrafficEnabled returns true, so onBeforeDrawFeature is
        // never called otherwise.
        if (getMap().getEvents() != null) {
            getMap().getEvents().register(listener, eventOnBeforeShowMaptip);
            getMap().getEvents().register(listener, eventOnMaptipClick);
            getMap().getEvents().register(listener, eventZoomChangedOut);
            getMap().getEvents().register(listener, eventZoomChangedIn);
            getMap().getEvents().register(listener, eventFeatureSelected);
            getMap().getEvents().register(listener, eventFeatureUnselected);
            getMap().getEvents().register(listener, eventFeatureTouched);
            getMap().getEvents().register(listener, eventVectorDataLoaded);
            if (isTrafficEnabled()) {
                getMap().getEvents().register(listener, eventBeforeDrawFeature);
            }
            getMap().getEvents().register(listener, eventMapResize);
            getMap().getEvents().register(listener, eventMapContainerResize);
        }
    }

    /**
     * Hook called at the end of onMapActivityCreated, after the loading dialog has been created.
     */
    protected void onMapCreated(Bundle savedInstanceState) {
    }

    /**
     * Creates the progress dialog once; a later call, even with a different message, leaves the
     * first dialog as it was. This method does not call show. Cancelling the dialog finishes the
     * activity.
     */
    protected void showLoadingDialog(Context context, String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
            if (msg != null) {
                progressDialog.setMessage(msg);
            }
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }
    }

    /**
     * NORMAL and HYBRID use the bottom_bar_google_margin_bottom dimension, and any other layer
     * uses the normal one; the same value is applied to both bars. Returning early when
     * secondaryBottomBar is null skips nothing else, because it is the last step in each branch.
     */
    protected void updateBottomMargins() {
        switch (baseLayer) {
            case NORMAL:
            case HYBRID: {
                if (this.baseBottomBar != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.baseBottomBar.getLayoutParams();
                    lp.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_google_margin_bottom);
                    this.baseBottomBar.setLayoutParams(lp);
                }

                if (this.secondaryBottomBar == null) {
                    return;
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.secondaryBottomBar.getLayoutParams();
                lp.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_google_margin_bottom);
                this.secondaryBottomBar.setLayoutParams(lp);
                break;
            }
            default: {
                if (this.baseBottomBar != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.baseBottomBar.getLayoutParams();
                    lp.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_normal_margin_bottom);
                    this.baseBottomBar.setLayoutParams(lp);
                }

                if (this.secondaryBottomBar == null) {
                    return;
                }
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) this.secondaryBottomBar.getLayoutParams();
                lp2.bottomMargin = (int) getResources().getDimension(R.dimen.bottom_bar_normal_margin_bottom);
                this.secondaryBottomBar.setLayoutParams(lp2);
                break;
            }
        }
    }

    /**
     * Turns the integer resource into a fraction; for example, a configured 15 gives 0.15. It
     * returns null when getSafeMarginResource gives null or a non-positive id, which an override
     * can use to drop the margin.
     */
    protected Double getRouteExtentMargin() {
        Integer resId = getSafeMarginResource();

        if (resId != null && resId > 0) {
            Context context = getMapFacade().getMap().getContext();

            double extentMargin = context.getResources().getInteger(resId);

            return (double) (extentMargin / 100.0);
        }
        return null;
    }

    /**
     * Sums, for each extra view, its top and bottom margins plus the anchor height, and subtracts
     * that sum and a brand margin from the map height. Example: a 100 px anchor, five views with
     * 8+8 margins and a 40 px brand margin need 580 px. A map 800 px tall leaves 180, so nothing
     * moves; at 600 px the result is -20, and the buttons are split into side toolbars.
     */
    protected void arrangeToolbars() {
        if (toolbarsArranged) { //Only once
            return;
        }
        toolbarsArranged = true;

        // The base-layers button is the anchor if it exists, otherwise the location button. Every
        // view is counted as being as tall as the anchor.
        View anchorView = baseLayersButton != null ? baseLayersButton : locationButton;

        int anchorHeight = anchorView.getHeight();

        RelativeLayout.LayoutParams layoutParams;
        int margins = 0;
        for (View view : extraViews) {
            layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            margins += (layoutParams.topMargin + layoutParams.bottomMargin + anchorHeight);
        }

        float left = getMap().getHeight() - getResources().getDimension(R.dimen.google_brand_margin) - margins;

        if (left < 0) {
            float excedent = Math.abs(left);

            //Avoid stacked layout
            ViewGroup container = getMapContainer();

            if (container != null) {
                RelativeLayout rightContainer = (RelativeLayout) findViewById(R.id.btn_right_toolbar);
                RelativeLayout leftContainer = (RelativeLayout) findViewById(R.id.btn_left_toolbar);

                if ((rightContainer != null) && (leftContainer != null)) {
                    leftContainer.setVisibility(View.VISIBLE);
                    rightContainer.setVisibility(View.VISIBLE);

                    // The more space is missing, the more buttons go to the right toolbar
                    if (excedent > 2 * anchorHeight) {
                        moveViews(new int[]{R.id.btn_orientation, R.id.btn_base_layers, R.id.btn_overlay_layers}, container, rightContainer);
                        moveViews(new int[]{R.id.btn_route_profile, R.id.btn_legend, R.id.btn_variant_routes, R.id.btn_alternative_routes}, container, leftContainer);
                    } else if (excedent > anchorHeight) {
                        moveViews(new int[]{R.id.btn_orientation, R.id.btn_base_layers}, container, rightContainer);
                        moveViews(new int[]{R.id.btn_overlay_layers, R.id.btn_route_profile, R.id.btn_legend, R.id.btn_variant_routes, R.id.btn_alternative_routes}, container, leftContainer);
                    } else {
                        moveViews(new int[]{R.id.btn_orientation}, container, rightContainer);
                        moveViews(new int[]{R.id.btn_base_layers, R.id.btn_overlay_layers, R.id.btn_route_profile, R.id.btn_legend, R.id.btn_variant_routes, R.id.btn_alternative_routes}, container, leftContainer);
                    }
                }
            }
        }
    }

    /**
     * Default resource for getRouteExtentMargin. Override it to return another id, or null to get
     * no margin.
     */
    protected Integer getSafeMarginResource() {
        return R.integer.config_route_extent_map_safe_margin;
    }

    protected boolean shouldCenterOnLocation() {
        return true;
    }

    protected boolean shouldStartLocator() {
        return true;
    }

    /**
     * The config value is in seconds; for example "30" becomes 30000 ms. A non-numeric value
     * throws NumberFormatException.
     */
    protected int getLastKnownMaxAgeMs() {
        Integer maxAge = Integer.valueOf(getString(R.string.config_maxLastKnownLocationAgeForTracking));
        return maxAge * 1000;
    }

    /**
     * With the default false, the orientation button is neither added as an overlay nor shown, and
     * the locator is created without orientation support.
     */
    protected boolean supportsOrientation() {
        return false;
    }

    /**
     * These toggle flags are passed only to the legend dialog opened from the info button.
     */
    protected boolean hasPoisToggle() {
        return false;
    }

    protected boolean hasRoutesToggle() {
        return false;
    }

    protected boolean hasVariantRoutesToggle() {
        return false;
    }

    protected boolean hasRouteProfileToggle() {
        return false;
    }

    protected boolean hasStartingPointsToggle() {
        return false;
    }

    protected boolean hasAlternativeRoutesToggle() {
        return false;
    }

    /**
     * -1 means startLocator leaves the locator's tracking zoom unset.
     */
    protected int getLocatorDistance() {
        return -1;
    }

    /**
     * Used by startLocator, where -1 is skipped, and by applyInitialExtent when it moves to the
     * user's location.
     */
    protected int getFirstLocationZoom() {
        return getResources().getInteger(R.integer.config_zoomUserLevelFirstLocation);
    }

    /**
     * Dismisses loading dialog
     */
    protected void dismissLoadingDialog() {
        // Called from AppInterface.onEventsLoaded. It dismisses only a dialog that is showing, so
        // an extra call does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Controls whether onBeforeDrawFeature receives events at all.
     */
    protected boolean isTrafficEnabled() {
        return false;
    }

    /**
     * Follows the layerTreeEnabled intent flag and gates both the overlay-layers button and the
     * legend button.
     */
    protected boolean isOverlayLayersEnabled() {
        return layerTreeEnabled;
    }

    public boolean isLocationAvailable() {
        return appFacade.hasUserLocation();
    }

    /**
     * Follows the userLocationEnabled intent flag. It gates the location button and the parent
     * notification in refreshMapState.
     */
    protected boolean isLocationButtonEnabled() {
        return userLocationEnabled;
    }

    /**
     * Called in onMapLoaded after the base layer and the base-layers button are set up and before
     * the overlay-layers check, so layerNames and layerTitles must be filled by the time it
     * returns.
     */
    protected void onLayersReady() {
    }

    /**
     * Finds the map's compass view by its tag and, in a posted task, swaps its left/start
     * alignment for top plus right/end; passing 0 to addRule removes that rule. Errors in either
     * step are printed rather than thrown, so if the compass is not found it simply stays where it
     * is.
     */
    @Override
    protected void configureMap(GoogleMap map) {
        super.configureMap(map);
        try {
            // Move the compass to the top right corner of the map
            final View compassView = getMap().getMapView().findViewWithTag("GoogleMapCompass");
            if (compassView != null) {
                compassView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) compassView.getLayoutParams();
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                            compassView.setLayoutParams(layoutParams);
                            compassView.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Determines whether the maptip of a feature shows the "more info" link
     *
     * @param feature Tested feature
     * @return True if the link must be shown, otherwise, False
     */
    protected boolean isFeatureHighlighted(Feature feature) {
        // With this default no row gets the click listener, so onEventTapped and onListTapped are
        // reached from map tips only when a subclass returns true here.
        return false;
    }

    /**
     * Parsed from a config string; a non-numeric value throws NumberFormatException.
     */
    protected Integer getMaxLocationAccuracy() {
        return Integer.valueOf(getString(R.string.config_maxLocationAccuracy));
    }

    protected void onEventTapped(String layerName, String title, Long elementId) {
    }

    @Override
    protected int getContainerId() {
        return R.id.mapviewer_container_layout;
    }

    protected void onListTapped(String layerName, String title, String listId) {
    }

    @Override
    protected int getMapFragmentId() {
        return R.id.mapView;
    }

    protected void onBeforeDrawFeature(Event event) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map_layout;
    }

    /**
     * Rebuilds the shared map tip content for the feature about to show it. The clickable tag is
     * cleared first, so the previous feature's row cannot be replayed. For layers whose name
     * contains "confirmed" the method returns before removeAllViews, so the rows already in the
     * container remain.
     */
    protected void onBeforeShowMaptip(Event event) {
        Feature feature = (Feature) event.getObject();
        ViewGroup mapTipContent = (ViewGroup) feature.getMapTipContent();
        if (mapTipContent != null) {
            mapTipContent.setTag(R.id.maptip_clickable_view, null);
            if (feature.getLayer().getName().contains("confirmed")) {
                return;
            }
            String title = null;
            String description = null;
            String startDate = null;
            String endDate = null;
            String eventName = null;
            String eventList = null;
            boolean hasMoreInfo = false;
            String layerName = null;
            Long elementId = null;
            // The shared date formatter is switched to the device time zone before any date below
            // is formatted.
            DateFormat dateFormat = AppUtils.dateTimeFormat;
            dateFormat.setTimeZone(TimeZone.getDefault());
            mapTipContent.removeAllViews();
            // Route, POI, partner POI and starting-point features take their title, description
            // and element id from their own attributes. Direction arrow markers, whose type
            // contains "route_direction_", never get the more-info link.
            if (feature.getLayer().getName().contains("route") || feature.getLayer().getName().equals("pois_layer") || feature.getLayer().getName().equals("partner_pois_layer") || feature.getLayer().getName().equals("starting_points_layer")) {
                String type = (String) feature.getAttributeValue(getString(R.string.constant_wmsclient_geoJSONStringType));
                if ((type == null) || (!type.contains("route_direction_"))) {
                    hasMoreInfo = isFeatureHighlighted(feature);
                }
                title = (String) feature.getAttributeValue(getString(R.string.constant_json_title_attribute_name));
                description = (String) feature.getAttributeValue(getString(R.string.constant_json_description_attribute_name));

                layerName = feature.getLayer().getName();
                eventName = (String) feature.getAttributeValue(getString(R.string.constant_json_title_attribute_name));
                elementId = (Long) feature.getAttributeValue(getString(R.string.constant_json_element_id_attribute_name));
            } else {
                // Other layers hold event features. The event-list attribute, when present, is a
                // comma-separated id list; otherwise the element id attribute is treated as a
                // single event id. A missing id, or an event the facade does not know, leaves the
                // content empty.
                eventList = (String) feature.getAttributeValue(getString(R.string.constant_wmsclient_geoJSONStringEventList));
                if (eventList == null) {
                    eventList = (String) feature.getAttributeValue(getString(R.string.constant_json_element_id_attribute_name));
                    if (eventList == null) {
                        return;
                    }

                    com.sylerio.caminossobrarbe.api.model.entities.Event tappedEvent = getFacade().getEvent(eventList);
                    if (tappedEvent == null) {
                        return;
                    }

                    Date date = tappedEvent.affectionStartDate;
                    if (date != null) {
                        startDate = dateFormat.format(date);
                    }
                    date = tappedEvent.affectionEndDate;
                    if (date != null) {
                        endDate = dateFormat.format(date);
                    }
                    eventName = tappedEvent.getEventName();
                    description = (String) feature.getAttributeValue(getString(R.string.constant_json_description_attribute_name));
                    hasMoreInfo = isFeatureHighlighted(feature);
                    layerName = feature.getLayer().getName();
                    // Parsed to Long for the row's id tag, and the list is cleared so that a tap
                    // reports a single event rather than a list.
                    elementId = Long.parseLong(eventList);
                    eventList = null;
                    title = eventName;
                } else {
                    // For example "12, 40" splits into "12" and " 40". Only the first entry is
                    // trimmed to "12" and looked up, so the map tip shows the first event of the
                    // list.
                    String[] eventsArray = eventList.split(",");
                    String eventId = null;
                    String language = Locale.getDefault().getLanguage();
                    eventId = eventsArray[0];
                    if (eventId == null) {
                        return;
                    }
                    eventId = eventId.trim();

                    com.sylerio.caminossobrarbe.api.model.entities.Event tappedEvent = getFacade().getEvent(eventId);
                    if (tappedEvent == null) {
                        return;
                    }

                    Date date = tappedEvent.affectionStartDate;
                    if (date != null) {
                        startDate = dateFormat.format(date);
                    }
                    date = tappedEvent.affectionEndDate;
                    if (date != null) {
                        endDate = dateFormat.format(date);
                    }
                    eventName = tappedEvent.getEventName();
                    // On the plots layer, the feature's own title replaces the event name and both
                    // dates are dropped. elementId stays null and eventList keeps the raw list, so
                    // a tap is reported to onListTapped with that list.
                    if (feature.getLayer().getName().equals("plots_layer")) { //No details for events

                        eventName = (String) feature.getAttributeValue(getString(R.string.constant_json_title_attribute_name));
                        hasMoreInfo = isFeatureHighlighted(feature);
                        layerName = feature.getLayer().getName();
                        startDate = null;
                        endDate = null;
                        title = eventName;
                    } else {
                        description = (String) feature.getAttributeValue(getString(R.string.constant_json_description_attribute_name));
                        hasMoreInfo = isFeatureHighlighted(feature);
                        layerName = feature.getLayer().getName();
                        elementId = eventId != null ? Long.parseLong(eventId) : null;
                        eventList = null;
                        title = eventName;
                    }
                }
            }
            addMapTip(mapTipContent, title, description, startDate, endDate, hasMoreInfo, layerName, eventName, elementId, eventList);
        }
    }

    /**
     * Called from AppInterface.onLocationUpdated for each location the facade reports.
     */
    public void onUserLocation(Location location) {
    }

    @Override
    protected int getMapViewId() {
        // Parsed from a config string; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMaxZoomLevel));
    }

    /**
     * Called from the locator's onLocationReceived callback.
     */
    protected void onLocatorLocation(Location location) {
    }

    @Override
    protected int getMapSupportId() {
        return Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMinZoomLevel));
    }

    /**
     * Opens or closes the base layer and layer selector dialogs.
     */
    public void showMapActions(boolean baseLayers, boolean layers) {
        // Each flag acts on its own dialog: true opens it, false dismisses it only if it is
        // showing. For example, (false, true) closes the base-layer dialog and opens the layer
        // selector.
        if (baseLayers) {
            showBaseLayerDialog();
        } else if (baseLayerDialog != null && baseLayerDialog.isShowing()) {
            baseLayerDialog.dismiss();
        }
        if (layers) {
            showLayerSelector();
        } else if (layerSelectorDialog != null && layerSelectorDialog.isShowing()) {
            layerSelectorDialog.dismiss();
        }
    }

    /**
     * Only clears the flag; the locator object is kept and is released in onDestroy.
     */
    public void onLocatorStopped() {
        locatorStarted = false;
    }

    /**
     * Shows the location button and, when orientation is supported, the orientation button. It
     * then builds a MapLocator whose callbacks delegate to this activity's hooks and starts
     * locating. Calling it again replaces the previous locator without releasing it here.
     */
    public void startLocator() {
        if (locationButton != null) {
            locationButton.setVisibility(View.VISIBLE);
        }

        if (supportsOrientation() && orientationButton != null) {
            orientationButton.setVisibility(View.VISIBLE);
            if (extentSet) {
                // performClick runs the button's click handler here, before the new locator is
                // assigned below.
                orientationButton.performClick();
            }
        }

        // The request code is the LOCATOR ordinal, which onActivityResult maps back to the locator
        // so it receives its results.
        locator = new MapLocator(this, getFacade(), locationButton, Boolean.FALSE, ACTIVITY_FOR_RESULT_REQUEST_CODES.LOCATOR.ordinal(), supportsOrientation()) {

            @Override
            protected Integer getConfiguredMaxLocationAccuracy() {
                return BaseMapActivity.this.getMaxLocationAccuracy();
            }

            @Override
            protected boolean getDefaultCenterOnFirstLocation() {
                return BaseMapActivity.this.shouldCenterOnLocation();
            }

            @Override
            protected void onLocationReceived(Location location) {
                BaseMapActivity.this.onLocatorLocation(location);
            }

            @Override
            protected void updateLocation(Location location) {
                // super runs first, so the locator's own update completes before the subclass hook
                // sees the location.
                super.updateLocation(location);

                BaseMapActivity.this.onTrackedLocation(location);
            }
        };
        locator.setMaxLastKnownLocationAge(getLastKnownMaxAgeMs());

        // The first-location zoom is set only when the locator will center on the first fix; -1
        // from an override keeps the locator's own value.
        if (shouldStartLocator()) {
            int firstLocationZoom = getFirstLocationZoom();
            if (firstLocationZoom != -1) {
                locator.setFirstLocationZoom(firstLocationZoom);
            }
        }

        // Only an overridden getLocatorDistance that returns a value other than -1 sets a tracking
        // zoom.
        int locatorDistance = getLocatorDistance();
        if (locatorDistance != -1) {
            locator.setTrackingZoom(locatorDistance);
        }

        locator.setCenterOnFirstLocation(shouldStartLocator());

        // Starts locating without centering, and marks the locator as started.
        locator.locate(false);
        locatorStarted = true;
    }

    @Override
    protected boolean shouldDisableAllGestures() {
        // A static map opened through the intent flag disables every gesture.
        return staticMapEnabled;
    }

    /**
     * Called from the locator's updateLocation after the locator has processed the location.
     */
    protected void onTrackedLocation(Location location) {
    }

    /**
     * Resets the layer arrays and the bottom bars to null, so subclasses must assign them after
     * this runs. It creates the loading dialog, which this method does not show, and then calls
     * onMapCreated.
     */
    @Override
    protected void onMapActivityCreated(Bundle savedInstanceState) {
        super.onMapActivityCreated(savedInstanceState);

        layerNames = null;
        layerTitles = null;

        baseBottomBar = null;
        secondaryBottomBar = null;

        showLoadingDialog(this, getString(R.string.loading_plot_information_msg));

        onMapCreated(savedInstanceState);
    }

    protected void onMapContainerResize(Event event) {

    }

    /**
     * Runs before the activity is created. It counts this activity as open in the Application,
     * which onDestroy balances with decrementOpenCount, resets state and reads the three optional
     * boolean extras. Defaults: an interactive map, location enabled and the layer tree enabled.
     */
    @Override
    protected void onPreCreate() {
        super.onPreCreate();

        application = (Application) getApplication();
        application.incrementOpenCount();

        selectedName = null;
        mapInitialized = false;

        useFixedExtent = true;
        centeredOnUser = false;

        staticMapEnabled = false;
        userLocationEnabled = true;
        layerTreeEnabled = true;

        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra(staticMapParam)) {
                staticMapEnabled = intent.getBooleanExtra(staticMapParam, staticMapEnabled);
            }

            if (intent.hasExtra(userLocationParam)) {
                userLocationEnabled = intent.getBooleanExtra(userLocationParam, userLocationEnabled);
            }

            if (intent.hasExtra(layerTreeParam)) {
                layerTreeEnabled = intent.getBooleanExtra(layerTreeParam, layerTreeEnabled);
            }
        }

        // -1 is the sentinel for no requested element.
        requestedEventId = -1L;
        if (getIntent().hasExtra(BaseDataActivity.elementIdParam)) {
            requestedEventId = getIntent().getLongExtra(BaseDataActivity.elementIdParam, -1L);
        }
    }

    /**
     * After this, applyInitialExtent does nothing, and startLocator clicks the orientation button.
     */
    protected void markExtentSet() {
        extentSet = true;
    }

    /**
     * After the first call applyInitialExtent is skipped, leaving only the notification to a
     * SynchroMapBaseActivity parent, which is sent when the location button is enabled.
     */
    public void refreshMapState() {
        applyInitialExtent();

        if (isLocationButtonEnabled() && getParent() instanceof SynchroMapBaseActivity) {
            ((SynchroMapBaseActivity) getParent()).onInitialExtentApplied();
        }
    }

    /**
     * Order: feature types and listeners first, then the HYBRID base layer, then mapInitialized.
     * Buttons are added as overlays and registered as extra views in this order: base layers (only
     * with network), overlay layers, location, legend, orientation. Finally a
     * SynchroMapBaseActivity parent is told the map is ready.
     */
    @Override
    protected void onMapLoaded() {
        setupFeatureTypes();

        baseLayer = Map.BaseLayer.HYBRID;

        // A failure here is printed and setup continues, so mapInitialized is still set.
        try {
            getMap().setBaseLayerType(baseLayer);
            updateBottomMargins();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapInitialized = true;

        // Checked once at load. Without network baseLayersButton stays null, the base-layer dialog
        // cannot be opened from here, and arrangeToolbars anchors on the location button.
        if (MapUtils.isNetworkAvailable(this)) {
            baseLayersButton = (ImageButton) findViewById(R.id.btn_base_layers);
            if (baseLayersButton != null) {
                baseLayersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showBaseLayerDialog();
                    }
                });

                addOverlay(baseLayersButton);

                baseLayersButton.setVisibility(View.VISIBLE);
                registerExtraView(baseLayersButton);
            }
        }

        onLayersReady();

        // Requires layerNames to be non-empty by the time onLayersReady has returned.
        if (isOverlayLayersEnabled() && (layerNames != null && (layerNames != null && (layerNames.length > 0)))) {
            ImageButton layersButton = (ImageButton) findViewById(R.id.btn_overlay_layers);
            if (layersButton != null) {
                layersButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showLayerSelector();
                    }
                });

                addOverlay(layersButton);

                layersButton.setVisibility(View.VISIBLE);

                registerExtraView(layersButton);
            }
        }

        if (isLocationButtonEnabled()) {
            // Assigned here, so startLocator must run after map load to pass a non-null button to
            // the locator.
            locationButton = (ImageView) findViewById(R.id.btn_location);
            addOverlay(locationButton);
            registerExtraView(locationButton);
        }

        if (isOverlayLayersEnabled()) {
            // The legend button is gated by the same overlay flag as the layer selector, not by
            // whether layers exist.
            ImageButton infoButton = (ImageButton) findViewById(R.id.btn_legend);
            if (infoButton != null) {
                infoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AppUtils.showMapLegendDialog(view.getContext(), hasRoutesToggle(), hasRouteProfileToggle(), hasVariantRoutesToggle(), hasAlternativeRoutesToggle(), hasPoisToggle(), hasStartingPointsToggle());
                    }
                });

                addOverlay(infoButton);
                registerExtraView(infoButton);
                infoButton.setVisibility(View.VISIBLE);
            }
        }

        // Always looked up, but added as an overlay only when orientation is supported;
        // startLocator makes it visible.
        orientationButton = (ImageButton) findViewById(R.id.btn_orientation);
        if (orientationButton != null) {
            if (supportsOrientation()) {
                addOverlay(orientationButton);
                registerExtraView(orientationButton);
            }
        }

        if (getParent() instanceof SynchroMapBaseActivity) {
            ((SynchroMapBaseActivity) getParent()).setMapReady();
        }
    }

    /**
     * Notifies once, the first time a resize event arrives with both sides positive; for example,
     * a 0x480 resize is ignored.
     */
    protected void onMapResize(Event event) {
        if (!mapSizeNotified && getMap().getHeight() > 0 && getMap().getWidth() > 0) {
            notifyMapSizeUpdated();
        }
    }

    /**
     * Called after the map has been resized to the new container size
     *
     * @param width  New width
     * @param height New height
     */
    protected void onViewResized(int width, int height) {
    }

    /**
     * Replays a click on the row stored by addMapTip. When the feature had no more-info link the
     * tag is null and nothing happens.
     */
    protected void onMaptipClick(Event event) {
        Feature feature = (Feature) event.getObject();
        ViewGroup mapTipContent = (ViewGroup) feature.getMapTipContent();
        if (mapTipContent != null) {
            View clickableView = (View) mapTipContent.getTag(R.id.maptip_clickable_view);
            if (clickableView != null) {
                clickableView.performClick();
            }
        }
    }

    /**
     * The facade's way back into this activity: location updates, default layer visibility through
     * canUseLayer, the Application-level bitmap cache, dismissing the loading dialog once events
     * load, and the current base layer.
     */
    @Override
    protected Facade.AppInterface getAppInterface() {

        return new Facade.AppInterface() {

            @Override
            public void onLocationUpdated(Location location) {
                BaseMapActivity.this.onUserLocation(location);
            }

            @Override
            public boolean isLayerVisibleByDefault(String layerName) {
                return canUseLayer(layerName);
            }

            @Override
            public void cacheBitmap(int key, Bitmap bitmap) {
                BaseMapActivity.this.application.cacheBitmap(key, bitmap);
            }

            @Override
            public void onEventsLoaded() {
                dismissLoadingDialog();
            }

            @Override
            public Bitmap getCachedBitmap(int key) {
                return BaseMapActivity.this.application.getCachedBitmap(key);
            }

            @Override
            public Map.BaseLayer getBaseLayer() {
                return baseLayer;
            }

            @Override
            public BaseMapActivity getMapActivityReference() {
                return BaseMapActivity.this;
            }
        };
    }

    /**
     * Applies the extent defined through configuration or user location depending on certain conditions
     */
    public void applyInitialExtent() {
        // Runs once per activity. Unless config forces the fixed extent, a locator-driven start
        // centers on the known user location at the first-location zoom. Otherwise, or when no
        // location is known, it applies the configured fixed extent and falls back to setting the
        // current extent again. If a location is reported as available but the facade returns
        // none, the map is not moved.
        if (!extentSet) {
            boolean centerOnFixedExtent = getResources().getBoolean(R.bool.config_center_on_fixed_extent);

            if (!centerOnFixedExtent && this.shouldStartLocator()) {
                useFixedExtent = false;
                centeredOnUser = true;

                if (isLocationAvailable()) {
                    Point userLoc = appFacade.getUserLocation();
                    if (userLoc != null) {
                        appFacade.moveMapToPosition(userLoc.getX(), userLoc.getY(), userLoc.getProjection(), getFirstLocationZoom());
                    }
                } else {
                    if (!applyFixedExtent()) {
                        Extent extent = getMap().getExtent();
                        getMap().setExtent(extent);
                    }
                    // Only the no-location path calls this hook, after an extent has been set.
                    onLocationReady();
                }
            } else {
                if (!applyFixedExtent()) {
                    Extent extent = getMap().getExtent();
                    getMap().setExtent(extent);
                }
            }
            markExtentSet();
        }
    }

    /**
     * Handles feature selection and unselection
     *
     * @param event Vector selection event
     */
    protected void onFeatureSelected(Event event) {
    }

    /**
     * Called for the feature-touched event, which is registered without a check for an attached
     * object.
     */
    protected void onFeatureTouched(Event event) {
    }

    /**
     * Toggles the view's activated state and passes the new state to the locator, which is also
     * suspended while orientation is on. Before startLocator, or after onDestroy, only the view
     * changes.
     */
    public void enableOrientationMode(View view) {
        boolean activate = false;
        activate = !view.isActivated();
        view.setActivated(activate);
        if (locator != null) {
            locator.setOrientationEnabled(activate);
            locator.setSuspended(activate);
        }
    }

    /**
     * The flag is set even when there is no SynchroMapBaseActivity parent to notify, so
     * onMapResize stops calling this either way.
     */
    @Override
    public void notifyMapSizeUpdated() {
        if (getParent() instanceof SynchroMapBaseActivity) {
            ((SynchroMapBaseActivity) getParent()).setDataReady();
        }

        mapSizeNotified = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent activityResultData) {
        super.onActivityResult(requestCode, resultCode, activityResultData);

        // Request codes map to the enum by ordinal, so LOCATOR corresponds to code 0.
        switch (ACTIVITY_FOR_RESULT_REQUEST_CODES.values()[requestCode]) {
            case LOCATOR:
                if (locator != null) {
                    locator.onActivityResult(requestCode, resultCode, activityResultData);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Waits for the next global layout of the map container, when its new size is known, then
     * resizes the map to that size and calls onViewResized. The listener removes itself after a
     * single run and holds the initializeToken lock while it checks and resizes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup v = getMapContainer();
        if (v != null) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    synchronized (initializeToken) {
                        if ((isMapInitialized()) && (getMap() != null)) {
                            getMap().resize(v.getWidth(), v.getHeight());

                            onViewResized(v.getWidth(), v.getHeight());
                        }
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * The locator gets the first chance to build the dialog, and the superclass is used only if it
     * returns null or no locator exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (locator != null) {
            dialog = locator.createDialog(id);
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Every tracked task is cancelled before super.onDestroy, and each progress task's dialog
        // is dismissed. The lists are then set to null, and the removal helpers check for null, so
        // a later onCancelled callback has nothing to remove from.
        if (activeTasks != null) {
            for (AsyncTask task : (ArrayList<AsyncTask>) activeTasks) {
                task.cancel(true);
            }
        }
        activeTasks = null;

        if (progressTasks != null) {
            for (ProgressAsyncTask task : (ArrayList<ProgressAsyncTask>) progressTasks) {
                task.cancel(true);
                if ((task.progressDialog != null) && task.progressDialog.isShowing()) {
                    task.progressDialog.dismiss();
                }
            }
        }
        progressTasks = null;

        if (requestTasks != null) {
            for (RequestAsyncTask task : (ArrayList<RequestAsyncTask>) requestTasks) {
                task.cancel(true);
            }
        }
        requestTasks = null;

        tapListener = null;

        // Releases the locator before super.onDestroy; later lifecycle calls see null and skip it.
        if (locator != null) {
            locator.release();
        }
        locator = null;

        super.onDestroy();

        // Balances incrementOpenCount from onPreCreate. It runs after super.onDestroy, and
        // application is cleared immediately afterwards.
        application.decrementOpenCount();
        application = null;

        baseLayer = null;
        pendingBaseLayer = null;

        selectedName = null;

        progressDialog = null;

        layerNames = null;
        layerTitles = null;
        layerSelectorDialog = null;

        requestedEventId = null;

        savedCenter = null;

        locationButton = null;

        baseBottomBar = null;
        secondaryBottomBar = null;

        if (extraViews != null) {
            extraViews.clear();
            extraViews = null;
        }
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause, while the map still reports the current camera.
        saveMapState();

        super.onPause();
    }

    @Override
    protected void onRestart() {
        // Pairs with the pause in onStop, since onRestart only follows a stop.
        if (locator != null) {
            locator.resume();
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Restored before super.onResume; it has no effect until the map is initialized.
        restoreMapState();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Subclass state is written after the superclass state, into the same bundle.
        onSaveState(outState);
    }

    @Override
    protected void onStop() {
        // Pausing here and resuming in onRestart keeps location updates off while the activity is
        // not visible.
        if (locator != null) {
            locator.pause();
        }
        super.onStop();
    }

    /**
     * Request codes for startActivityForResult, used by ordinal; reordering the constants would
     * change the code LOCATOR uses.
     */
    public enum ACTIVITY_FOR_RESULT_REQUEST_CODES {
        LOCATOR
    }

    /**
     * Raw lists of running tasks, one per nested task type. Tasks add themselves in onPreExecute
     * and remove themselves on completion or cancellation, and onDestroy cancels them and sets the
     * lists to null.
     */
    public ArrayList activeTasks = new ArrayList();
    public ArrayList progressTasks = new ArrayList();
    public ArrayList requestTasks = new ArrayList();

    /**
     * An AsyncTask that is listed in owner.activeTasks from onPreExecute until onPostExecute or
     * cancellation, so onDestroy can cancel it. It keeps a reference to its owner for the whole
     * time it exists.
     */
    public abstract static class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

        BaseMapActivity owner;

        private void removeFromActive() {
            if ((owner != null) && (owner.activeTasks != null)) {
                owner.activeTasks.remove(this);
            }
        }

        @Override
        protected void onCancelled() {
            // The platform calls the one-argument onCancelled, which here does not call super, so
            // this delegation cannot loop, and removal happens once.
            onCancelled(null);
        }

        @Override
        protected void onCancelled(Result result) {
            removeFromActive();
        }

        public AsyncTask(BaseMapActivity owner) {
            this.owner = owner;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            removeFromActive();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread when execute is called, so the task is listed
            // before its background work starts.
            if ((owner != null) && (owner.activeTasks != null)) {
                owner.activeTasks.add(this);
            }
        }
    }

    /**
     * Like the plain task, but listed in owner.progressTasks and showing its own progress dialog
     * from onPreExecute until onPostExecute. On cancellation only the removal happens here;
     * onDestroy dismisses the dialogs of the tasks it cancels.
     */
    public abstract static class ProgressAsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

        BaseMapActivity owner;
        ProgressDialog progressDialog;

        private void removeFromProgress() {
            if ((owner != null) && (owner.progressTasks != null)) {
                owner.progressTasks.remove(this);
            }
        }

        @Override
        protected void onCancelled() {
            onCancelled(null);
        }

        @Override
        protected void onCancelled(Result result) {
            removeFromProgress();
        }

        public ProgressAsyncTask(BaseMapActivity owner) {
            this.owner = owner;

            // The dialog is built from the owner in the constructor, so a task must be created
            // with its activity as owner.
            progressDialog = new ProgressDialog(owner);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            // The task is removed from the list before the dialog is dismissed; the dismiss is
            // skipped if the dialog is no longer showing.
            removeFromProgress();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if ((owner != null) && (owner.progressTasks != null)) {
                owner.progressTasks.add(this);
            }

            // The dialog is shown only if it is not already visible, with the owner's loading
            // message and outside taps ignored.
            if ((progressDialog != null) && (!progressDialog.isShowing())) {
                if (owner != null) {
                    progressDialog.setMessage(owner.getString(R.string.loading_plot_information_msg));
                }
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Same tracking as the plain task, but in owner.requestTasks, so onDestroy can cancel pending
     * requests separately from the other task types.
     */
    public abstract static class RequestAsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

        BaseMapActivity owner;

        private void removeFromRequests() {
            if ((owner != null) && (owner.requestTasks != null)) {
                owner.requestTasks.remove(this);
            }
        }

        @Override
        protected void onCancelled() {
            onCancelled(null);
        }

        @Override
        protected void onCancelled(Result result) {
            // Cancellation removes the task through the same helper as completion, so the task
            // leaves the list either way.
            removeFromRequests();
        }

        public RequestAsyncTask(BaseMapActivity owner) {
            this.owner = owner;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            removeFromRequests();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Listed when execution starts, on the main thread, before any background work runs.
            if ((owner != null) && (owner.requestTasks != null)) {
                owner.requestTasks.add(this);
            }
        }
    }
}
