/*
 * Builds the route search form: text, switch, selector and range-bar filters whose values are kept
 * as strings in one key-to-value map, which is handed to the results screen when the search button
 * is pressed. onCreate wires every control and then calls resetFilters, which writes defaults
 * through setFilterValue so the map and the widgets start in step; widget listeners later write
 * back with updateView false. Zone, type, difficulty, season and status are picked in a separate
 * selector screen whose answer returns through onActivityResult. Location access is requested at
 * the end of onCreate; once granted, a locator supplies the location used by the only-nearest
 * switch and sent with the search, while a blinking indicator shows that a fix is still awaited.
 */
package com.sylerio.caminossobrarbe.activity;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.appyvet.rangebar.CustomRangeBar;
import com.sylerio.caminossobrarbe.ActivityLocator;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;

import java.util.HashMap;

public class SearchRouteActivity extends BaseLocationActivity {

  /**
   * Request codes passed to startActivityForResult are these constants' ordinals, and
   * onActivityResult turns a code back into a constant by indexing values(), so the order of the
   * constants is part of that contract: SEARCH_FILTER_SELECTION is 0 and LOCATOR is 1.
   */
  public enum ACTIVITY_FOR_RESULT_REQUEST_CODES {

    SEARCH_FILTER_SELECTION, LOCATOR;
  }


  /**
   * Per-filter "nothing chosen" values, each the trimmed first entry of its resource array, filled
   * in onCreate and nulled in onDestroy; being static, they are shared by every instance of this
   * screen. setFilterValue compares against them to choose between showing the value itself and a
   * count summary.
   */
  public static String difficultyFilterValue, recommendedSeasonFilterValue, statusFilterValue,
      typeFilterValue, zoneFilterValue;
  /**
   * The fourteen filter keys; resetFilters sets each of them, and the same literals appear in
   * setFilterValue, openFilterSelector and onActivityResult, so a renamed key must change in all
   * of those places.
   */
  static String[] filterKeys =
  {"name_filter", "only_nearest_filter", "zone_filter", "type_filter", "dificulty_filter",
      "recommended_season_filter", "status_filter", "signaled_filter", "variants_filter",
      "circular_filter", "distance_filter", "duration_filter", "ascent_filter",
      "trail_percentage_filter"};
  private Application application;
  /**
   * Current filter values, created in onCreate: ranges are stored as "min,max", switches as "true"
   * or "false", and multi-selections as entries joined by "###". The whole map is sent as the
   * param_filters extra on search.
   */
  HashMap filters;
  ActivityLocator locator;
  /**
   * Latest fix delivered through onLocationStored; null until one arrives, and it gates both the
   * only-nearest switch and the lat/lon extras added on search.
   */
  Location location;
  ImageView locationIndicator;
  View onlyNearestFilterContainer;
  View moreOptionsContainer;
  TextView moreOptionsExpanderText;
  ImageView moreOptionsExpander;

  /**
   * True while the indicator blinks, that is after setLocationIndicatorAnimating(false); the
   * only-nearest switch refuses to turn on while it is set, and onLocationStored stops the blink
   * when it is set.
   */
  boolean waitingForLocation = false;
  /**
   * Set once permission is granted and the locator started, cleared on denial; while it is false
   * the only-nearest switch is forced off.
   */
  boolean locatorActive = false;

  /**
   * Blinks the indicator when no fix is stored yet and stops the blink once one is; a null
   * indicator, before onCreate has found it, is skipped.
   */
  private void refreshLocationIndicator() {
    if (locationIndicator != null) {
      setLocationIndicatorAnimating(location != null);
    }
  }

  private void showAwaitingLocationDialog() {
    // When the user dismisses the dialog, the indicator is brought in line with whether a location
    // has been stored meanwhile.
    AppUtils.showAlertDialogWithHandler(SearchRouteActivity.this,
        R.string.alert_dialog_awaiting_for_location_title,
        R.string.alert_dialog_awaiting_for_location_message, new AppUtils.GenericHandler() {

          @Override
          public void onHandle(Object optionalParam) {
            refreshLocationIndicator();
          }
        });
  }

  /**
   * Starts StartRouteActivity with the free-navigation extra set to true and no other extras.
   */
  private void openFreeNavigation() {
    final Intent intent = new Intent();
    intent.setClass(SearchRouteActivity.this, StartRouteActivity.class);
    intent.putExtra(BaseDataActivity.freeNavigationParam, true);
    startActivity(intent);
  }

  /**
   * Hides the indicator and, through setLocationIndicatorAnimating(true), stops any blink and
   * clears waitingForLocation, so the only-nearest switch is no longer held back by the wait
   * dialog.
   */
  private void hideLocationIndicator() {
    if (locationIndicator != null) {
      locationIndicator.setVisibility(View.GONE);
      setLocationIndicatorAnimating(true);
    }
  }

  /**
   * Writes every filter's default with updateView true, so both the map and the widgets return to
   * their start state; onCreate calls it after wiring listeners, and the clean-filters button
   * calls it again.
   */
  private void resetFilters() {
    setFilterValue("name_filter", "", true);
    // Boolean resource defaults are stored as lowercase "true"/"false", the form that
    // setFilterValue parses for switches and that the switch listeners write.
    setFilterValue("only_nearest_filter",
        Boolean.valueOf(getResources().getBoolean(R.bool.config_activity_routes_only_nearest_default_value)).toString().toLowerCase(),
        true);
    // Selector filters reset to their "nothing chosen" value, which setFilterValue shows as plain
    // text rather than as a count.
    setFilterValue("zone_filter", zoneFilterValue, true);
    setFilterValue("type_filter", typeFilterValue, true);
    setFilterValue("dificulty_filter", difficultyFilterValue, true);
    setFilterValue("recommended_season_filter", recommendedSeasonFilterValue, true);
    setFilterValue("status_filter", statusFilterValue, true);
    setFilterValue("signaled_filter",
        Boolean.valueOf(getResources().getBoolean(R.bool.config_activity_routes_signaled_default_value)).toString().toLowerCase(),
        true);
    setFilterValue("variants_filter",
        Boolean.valueOf(getResources().getBoolean(R.bool.config_activity_routes_variants_default_value)).toString().toLowerCase(),
        true);
    setFilterValue("circular_filter",
        Boolean.valueOf(getResources().getBoolean(R.bool.config_activity_routes_circular_default_value)).toString().toLowerCase(),
        true);
    // Range defaults come from integer resources joined as "min,max"; with a minimum of 0 and a
    // maximum of 50 the stored value is "0,50", which setFilterValue splits back to place both
    // pins.
    final Integer distanceRangeMinValue =
        getResources().getInteger(R.integer.config_distance_range_min_value);
    final Integer distanceRangeMaxValue =
        getResources().getInteger(R.integer.config_distance_range_max_value);
    setFilterValue("distance_filter", distanceRangeMinValue + "," + distanceRangeMaxValue, true);
    final Integer durationRangeMinValue =
        getResources().getInteger(R.integer.config_duration_range_min_value);
    final Integer durationRangeMaxValue =
        getResources().getInteger(R.integer.config_duration_range_max_value);
    setFilterValue("duration_filter", durationRangeMinValue + "," + durationRangeMaxValue, true);
    final Integer ascentRangeMinValue =
        getResources().getInteger(R.integer.config_ascent_range_min_value);
    final Integer ascentRangeMaxValue =
        getResources().getInteger(R.integer.config_ascent_range_max_value);
    setFilterValue("ascent_filter", ascentRangeMinValue + "," + ascentRangeMaxValue, true);
    final Integer trailPercentageRangeMinValue =
        getResources().getInteger(R.integer.config_trail_percentage_range_min_value);
    final Integer trailPercentageRangeMaxValue =
        getResources().getInteger(R.integer.config_trail_percentage_range_max_value);
    setFilterValue("trail_percentage_filter",
        trailPercentageRangeMinValue + "," + trailPercentageRangeMaxValue, true);
  }

  /**
   * Passing false makes the indicator visible, starts the blink and sets waitingForLocation;
   * passing true clears the flag and removes any running animation, leaving visibility unchanged.
   * The flag is updated even when the indicator is null.
   */
  private void setLocationIndicatorAnimating(final boolean animated) {
    waitingForLocation = !animated;
    if (locationIndicator != null) {
      if (!animated) {
        locationIndicator.setVisibility(View.VISIBLE);
        // Starting only when no animation is attached keeps repeated calls from restarting the
        // blink.
        if (locationIndicator.getAnimation() == null) {
          // Fades from opaque to transparent over 500 ms and back, repeating until clearAnimation
          // in the other branch.
          final Animation animation = new AlphaAnimation(1, 0);
          animation.setDuration(500);
          animation.setInterpolator(new LinearInterpolator());
          animation.setRepeatCount(Animation.INFINITE);
          animation.setRepeatMode(Animation.REVERSE);
          locationIndicator.startAnimation(animation);
        }
      } else {
        if (locationIndicator.getAnimation() != null) {
          locationIndicator.clearAnimation();
        }
      }
    }
  }

  @Override
  protected int getPermissionMessageResId() {
    return R.string.search_route_location_permission_message;
  }

  @Override
  protected int getPermissionRequestResId() {
    return R.string.search_route_location_permission_request;
  }

  /**
   * Without location the only-nearest option is hidden and locatorActive is false, so that
   * switch's listener keeps it off.
   */
  @Override
  protected void onLocationDenied() {
    locatorActive = false;
    if (onlyNearestFilterContainer != null) {
      onlyNearestFilterContainer.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onLocationGranted() {
    // The LOCATOR ordinal is the request code the locator is given, which routes its result back
    // through the LOCATOR branch of onActivityResult.
    locator = new ActivityLocator(this, false,
        ACTIVITY_FOR_RESULT_REQUEST_CODES.LOCATOR.ordinal());
    // Interval and age settings are string resources scaled by 1000, so a value of 30 is passed as
    // 30000; the accuracy limit is passed unscaled.
    locator.setLocationNewerInterval(
        Integer.valueOf(getString(R.string.config_locationNewerInterval)) * 1000);
    locator.setLocationOlderInterval(
        Integer.valueOf(getString(R.string.config_locationOlderInterval)) * 1000);
    locator.setMaxLastKnownLocationAge(
        Integer.valueOf(getString(R.string.config_maxLastKnownLocationAgeForTracking)) * 1000);
    locator.setMaxLocationAccuracy(
        Integer.valueOf(getString(R.string.config_maxLocationAccuracy)));
    locator.setLocatorListener(new ActivityLocator.LocatorListener() {

      @Override
      public void onBeforeLocationSet(Location location) {

      }

      @Override
      public void onDialogNegative(int dialogId) {

      }

      // Confirming a locator dialog hides the indicator and ends the wait.
      @Override
      public void onDialogPositive(int dialogId) {
        hideLocationIndicator();
      }

      @Override
      public void onLocationLost() {

      }

      @Override
      public void onLocationReceived(Location location, boolean goodAccuracy) {

      }

      @Override
      public void onLocationSet(Location location) {

      }

      // The only callback here that records a fix: it replaces the stored location and, if the
      // indicator was blinking, stops it.
      @Override
      public void onLocationStored(Location location) {
        SearchRouteActivity.this.location = location;
        if (waitingForLocation) {
          setLocationIndicatorAnimating(true);
        }
      }

      @Override
      public void onNmeaPosition(double latitude, double longitude, double altitude) {

      }

      @Override
      public void onProviderUnavailable(String provider) {

      }

      @Override
      public boolean shouldNotifyLost() {
        return true;
      }

    });
    // Locating starts right away, and the only-nearest container is shown only after the locator
    // is fully set up.
    locator.locate(false);
    locatorActive = true;
    if (onlyNearestFilterContainer != null) {
      onlyNearestFilterContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns null both when the map is gone after onDestroy and when the key has never been set.
   */
  protected String getFilterValue(String key) {
    String result = null;
    if (filters != null) {
      if (filters.containsKey(key)) {
        result = (String) filters.get(key);
      }
    }
    return result;
  }

  /**
   * Maps a clicked value label or selector icon to its filter key, with both views of a filter
   * leading to the same key, and opens the selection screen with the current value under that key
   * as an extra. Ids not listed do nothing.
   */
  protected void openFilterSelector(int viewId) {
    String filterType = null;
    switch (viewId) {
      case R.id.activity_routes_zone_value:
      case R.id.activity_routes_zone_button_selector:
        filterType = "zone_filter";
        break;
      case R.id.activity_routes_type_value:
      case R.id.activity_routes_type_button_selector:
        filterType = "type_filter";
        break;
      case R.id.activity_routes_difficulty_value:
      case R.id.activity_routes_difficulty_button_selector:
        filterType = "dificulty_filter";
        break;
      case R.id.activity_routes_recommended_season_value:
      case R.id.activity_routes_recommended_season_button_selector:
        filterType = "recommended_season_filter";
        break;
      case R.id.activity_routes_status_value:
      case R.id.activity_routes_status_button_selector:
        filterType = "status_filter";
        break;
    }
    if (filterType != null) {
      final Intent intent = new Intent();
      intent.setClass(SearchRouteActivity.this, SearchFilterSelectorActivity.class);
      intent.putExtra(filterType, getFilterValue(filterType));
      startActivityForResult(intent,
          ACTIVITY_FOR_RESULT_REQUEST_CODES.SEARCH_FILTER_SELECTION.ordinal());
    }
  }

  /**
   * Stores the value and, when updateView is true, pushes it into the matching widget; callers
   * reacting to a widget's own change pass false. The map must already exist, so this can run only
   * after onCreate has created it.
   */
  @SuppressWarnings("unchecked")
  protected void setFilterValue(String key, String value, boolean updateView) {
    filters.put(key, value);
    if (updateView) {
      TextView viewValue = null;
      SwitchCompat switchValue = null;
      String defaultValueAux = null;
      CustomRangeBar rangeBarValue = null;
      String[] rangeBarValues = null;
      final int singleOptionResId = R.string.activity_routes_selected_option;
      final int multipleOptionsResId = R.string.activity_routes_selected_options;

      switch (key) {
        case "zone_filter":
          viewValue = findViewById(R.id.activity_routes_zone_value);
          defaultValueAux = zoneFilterValue;
          break;
        case "type_filter":
          viewValue = findViewById(R.id.activity_routes_type_value);
          defaultValueAux = typeFilterValue;
          break;
        case "only_nearest_filter":
          switchValue = findViewById(R.id.activity_routes_only_nearest_value);
          break;
        case "name_filter":
          viewValue = findViewById(R.id.activity_routes_name_value);
          break;
        case "dificulty_filter":
          viewValue = findViewById(R.id.activity_routes_difficulty_value);
          defaultValueAux = difficultyFilterValue;
          break;
        case "recommended_season_filter":
          viewValue = findViewById(R.id.activity_routes_recommended_season_value);
          defaultValueAux = recommendedSeasonFilterValue;
          break;
        case "status_filter":
          viewValue = findViewById(R.id.activity_routes_status_value);
          defaultValueAux = statusFilterValue;
          break;
        case "signaled_filter":
          switchValue = findViewById(R.id.activity_routes_signaled_value);
          break;
        case "variants_filter":
          switchValue = findViewById(R.id.activity_routes_variants_value);
          break;
        case "circular_filter":
          switchValue = findViewById(R.id.activity_routes_circular_value);
          break;
        case "distance_filter":
          // Range values are expected as "min,max"; any other shape is still stored but leaves the
          // bar untouched, because the check below needs exactly two parts.
          rangeBarValues = value.split(",");
          rangeBarValue = findViewById(R.id.activity_routes_distance_rangebar);
          break;
        case "duration_filter":
          rangeBarValues = value.split(",");
          rangeBarValue = findViewById(R.id.activity_routes_duration_rangebar);
          break;
        case "ascent_filter":
          rangeBarValues = value.split(",");
          rangeBarValue = findViewById(R.id.activity_routes_ascent_rangebar);
          break;
        case "trail_percentage_filter":
          rangeBarValues = value.split(",");
          rangeBarValue = findViewById(R.id.activity_routes_trail_percentage_rangebar);
          break;
      }
      if (viewValue != null) {
        if (defaultValueAux != null) {
          // A non-default selection is shown as a count: "a###b###c" splits into 3 parts and is
          // shown with the plural string formatted with 3, while a single entry uses the singular
          // string with 1; the default value itself is shown as is.
          if (value.compareTo(defaultValueAux) != 0) {
            String[] optionsFound = value.split("###");
            int count = optionsFound.length;
            value = String.format(
                getString(count > 1 ? multipleOptionsResId : singleOptionResId), count);
          }
          viewValue.setText(value);
        } else {
          viewValue.setText(value);
        }
        if (key.equals("name_filter")) {
          viewValue.clearFocus();
        }
      }
      if (switchValue != null) {
        // Anything other than "true", in any letter case, unchecks the switch.
        switchValue.setChecked(Boolean.parseBoolean(value));
      }
      if (rangeBarValue != null && rangeBarValues != null && rangeBarValues.length == 2) {
        // Thanks to trim, " 0, 50" parses as 0 and 50; a non-numeric part throws
        // NumberFormatException.
        rangeBarValue.setRangePinsByValue(Integer.parseInt(rangeBarValues[0].trim()),
            Integer.parseInt(rangeBarValues[1].trim()));
      }
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The request code is the ordinal used when the activity was started, so it indexes straight
    // into values().
    ACTIVITY_FOR_RESULT_REQUEST_CODES requestCodeEnum =
        ACTIVITY_FOR_RESULT_REQUEST_CODES.values()[requestCode];
    switch (requestCodeEnum) {
      case SEARCH_FILTER_SELECTION:
        String selectedFilterKey = null;
        // The selector reports which filter it edited through resultCode: 0 zone, 1 type, 2
        // difficulty, 4 season, 5 status; any other code leaves the key null and nothing is
        // applied.
        switch (resultCode) {
          case 0:
            selectedFilterKey = "zone_filter";
            break;
          case 1:
            selectedFilterKey = "type_filter";
            break;
          case 2:
            selectedFilterKey = "dificulty_filter";
            break;
          case 4:
            selectedFilterKey = "recommended_season_filter";
            break;
          case 5:
            selectedFilterKey = "status_filter";
            break;
        }
        if (selectedFilterKey != null && data != null) {
          if (data.hasExtra(selectedFilterKey)) {
            final String selectedValues = (String) data.getExtras().get(selectedFilterKey);
            // A missing or empty selection leaves the current value in place.
            if (selectedValues != null && !selectedValues.isEmpty()) {
              setFilterValue(selectedFilterKey, selectedValues, true);
            }
          }
        }
        break;
      case LOCATOR:
        // With a GPS provider that is switched on, a wait dialog is shown and the result reaches
        // the locator only after it is dismissed; otherwise the indicator is hidden and the result
        // is not passed on.
        if (locator.hasGpsProvider(this) && !locator.isGpsDisabled()) {
          AppUtils.showAlertDialogWithHandler(SearchRouteActivity.this,
              R.string.alert_dialog_awaiting_for_location_title,
              R.string.alert_dialog_awaiting_for_location_message, new AppUtils.GenericHandler() {

                @Override
                public void onHandle(Object optionalParam) {
                  refreshLocationIndicator();
                  locator.onActivityResult(requestCode, resultCode, data);
                }
              });
        } else {
          hideLocationIndicator();
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // An OutOfMemoryError raised while building the form closes the screen with an error toast
    // instead of letting it escape.
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_search_route);
      onlyNearestFilterContainer =
          findViewById(R.id.activity_routes_only_nearest_filter_container);
      final ActionBar actionBar = getSupportActionBar();
      actionBar.setBackgroundDrawable(
          ContextCompat.getDrawable(this, R.drawable.ab_gradient));
      application = (Application) getApplication();
      // The map must exist before resetFilters at the end of this method, since setFilterValue
      // writes into it without a check.
      filters = new HashMap<String, String>();
      // Defaults are read here, before resetFilters uses them.
      zoneFilterValue = getResources().getStringArray(R.array.zone_filter_values)[0].trim();
      typeFilterValue = getResources().getStringArray(R.array.type_filter_values)[0].trim();
      difficultyFilterValue =
          getResources().getStringArray(R.array.difficulty_filter_values)[0].trim();
      recommendedSeasonFilterValue =
          getResources().getStringArray(R.array.recommended_season_filter_values)[0].trim();
      statusFilterValue = getResources().getStringArray(R.array.status_filter_values)[0].trim();
      int[] filterButtonIds = new int[] {R.id.activity_routes_zone_value,
          R.id.activity_routes_zone_button_selector, R.id.activity_routes_type_value,
          R.id.activity_routes_type_button_selector, R.id.activity_routes_difficulty_value,
          R.id.activity_routes_difficulty_button_selector,
          R.id.activity_routes_recommended_season_value,
          R.id.activity_routes_recommended_season_button_selector,
          R.id.activity_routes_status_value, R.id.activity_routes_status_button_selector};
      OnClickListener onSelectorClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
          openFilterSelector(v.getId());
        }
      };
      View vAux = null;
      int length = filterButtonIds.length;
      // Each value label and selector icon opens the selector; the icons are also tinted with the
      // accent colour.
      for (int i = 0; i < length; i++) {
        int viewId = filterButtonIds[i];
        vAux = findViewById(viewId);
        switch (viewId) {
          case R.id.activity_routes_zone_button_selector:
          case R.id.activity_routes_type_button_selector:
          case R.id.activity_routes_difficulty_button_selector:
          case R.id.activity_routes_recommended_season_button_selector:
          case R.id.activity_routes_status_button_selector:
            AppUtils.tintDrawable(this, ((ImageView) vAux).getDrawable(), R.color.accent);
            break;
        }
        if (vAux != null) {
          vAux.setOnClickListener(onSelectorClickListener);
        }
      }
      // Each range bar is drawn without pins or ticks, and its min and max labels start at the
      // configured bounds. Drags update the labels and store "left,right" with updateView false,
      // since the bar already shows the new pins.
      final CustomRangeBar distanceRangeBar =
          (CustomRangeBar) findViewById(R.id.activity_routes_distance_rangebar);
      if (distanceRangeBar != null) {
        distanceRangeBar.setPinRadius(0);
        distanceRangeBar.setDrawTicks(false);
        final TextView minValue =
            (TextView) findViewById(R.id.activity_routes_distance_rangebar_min_value);
        minValue.setText("" + getResources().getInteger(R.integer.config_distance_range_min_value));
        final TextView maxValue =
            (TextView) findViewById(R.id.activity_routes_distance_rangebar_max_value);
        maxValue.setText("" + getResources().getInteger(R.integer.config_distance_range_max_value));
        distanceRangeBar.setOnRangeBarChangeListener(new CustomRangeBar.OnRangeBarChangeListener() {
          @Override
          public void onRangeChangeListener(CustomRangeBar rangeBar, int leftPinIndex, int rightPinIndex,
              String leftPinValue, String rightPinValue) {
            minValue.setText(leftPinValue);
            maxValue.setText(rightPinValue);
            setFilterValue("distance_filter", leftPinValue + "," + rightPinValue, false);
          }
        });
      }
      // The duration, ascent and trail percentage bars below repeat the distance bar's setup with
      // their own resources and keys.
      final CustomRangeBar durationRangeBar =
          (CustomRangeBar) findViewById(R.id.activity_routes_duration_rangebar);
      if (durationRangeBar != null) {
        durationRangeBar.setPinRadius(0);
        durationRangeBar.setDrawTicks(false);
        final TextView minValue = (TextView) findViewById(R.id.activity_routes_duration_rangebar_min_value);
        minValue.setText("" + getResources().getInteger(R.integer.config_duration_range_min_value));
        final TextView maxValue = (TextView) findViewById(R.id.activity_routes_duration_rangebar_max_value);
        maxValue.setText("" + getResources().getInteger(R.integer.config_duration_range_max_value));
        durationRangeBar.setOnRangeBarChangeListener(new CustomRangeBar.OnRangeBarChangeListener() {
          @Override
          public void onRangeChangeListener(CustomRangeBar rangeBar, int leftPinIndex, int rightPinIndex,
              String leftPinValue, String rightPinValue) {
            minValue.setText(leftPinValue);
            maxValue.setText(rightPinValue);
            setFilterValue("duration_filter", leftPinValue + "," + rightPinValue, false);
          }
        });
      }
      final CustomRangeBar ascentRangeBar =
          (CustomRangeBar) findViewById(R.id.activity_routes_ascent_rangebar);
      if (ascentRangeBar != null) {
        ascentRangeBar.setPinRadius(0);
        ascentRangeBar.setDrawTicks(false);
        final TextView minValue = (TextView) findViewById(R.id.activity_routes_ascent_rangebar_min_value);
        minValue.setText("" + getResources().getInteger(R.integer.config_ascent_range_min_value));
        final TextView maxValue = (TextView) findViewById(R.id.activity_routes_ascent_rangebar_max_value);
        maxValue.setText("" + getResources().getInteger(R.integer.config_ascent_range_max_value));
        ascentRangeBar.setOnRangeBarChangeListener(new CustomRangeBar.OnRangeBarChangeListener() {
          @Override
          public void onRangeChangeListener(CustomRangeBar rangeBar, int leftPinIndex, int rightPinIndex,
              String leftPinValue, String rightPinValue) {
            minValue.setText(leftPinValue);
            maxValue.setText(rightPinValue);
            setFilterValue("ascent_filter", leftPinValue + "," + rightPinValue, false);
          }
        });
      }
      final CustomRangeBar trailPercentageRangeBar =
          (CustomRangeBar) findViewById(R.id.activity_routes_trail_percentage_rangebar);
      if (trailPercentageRangeBar != null) {
        trailPercentageRangeBar.setPinRadius(0);
        trailPercentageRangeBar.setDrawTicks(false);
        final TextView minValue = (TextView) findViewById(R.id.activity_routes_trail_percentage_rangebar_min_value);
        minValue.setText("" + getResources().getInteger(R.integer.config_trail_percentage_range_min_value));
        final TextView maxValue = (TextView) findViewById(R.id.activity_routes_trail_percentage_rangebar_max_value);
        maxValue.setText("" + getResources().getInteger(R.integer.config_trail_percentage_range_max_value));
        trailPercentageRangeBar.setOnRangeBarChangeListener(new CustomRangeBar.OnRangeBarChangeListener() {
          @Override
          public void onRangeChangeListener(CustomRangeBar rangeBar, int leftPinIndex, int rightPinIndex,
              String leftPinValue, String rightPinValue) {
            minValue.setText(leftPinValue);
            maxValue.setText(rightPinValue);
            setFilterValue("trail_percentage_filter", leftPinValue + "," + rightPinValue, false);
          }
        });
      }
      final SwitchCompat onlyNearestSwitch =
          (SwitchCompat) findViewById(R.id.activity_routes_only_nearest_value);
      onlyNearestSwitch.setTag("only_nearest_filter");
      onlyNearestSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        // Set while this listener unchecks the switch itself, so the nested callback that
        // setChecked(false) fires is ignored rather than processed again.
        boolean updating = false;

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          // Order matters: the locator must be active; then a pending wait shows its dialog and
          // turns the switch back off; then turning on with no stored fix asks for one and reverts
          // if none is stored by the time locate returns; only after that is the value written.
          if (locatorActive && locator != null) {
            if (!updating) {
              if (waitingForLocation) {
                showAwaitingLocationDialog();
                updating = true;
                button.setChecked(false);
                updating = false;
                return;
              }
              if (location == null && isChecked) {
                refreshLocationIndicator();
                locator.locate(true);
                if (location == null) {
                  updating = true;
                  button.setChecked(false);
                  updating = false;
                  return;
                }
              }
              final String key = (String) button.getTag();
              if (key != null) {
                setFilterValue(key, Boolean.toString(isChecked).toLowerCase(), false);
              }
            }
          } else {
            // With no active locator the switch cannot stay on.
            button.setChecked(false);
          }
        }
      });
      // Shared by the signaled, variants and circular switches; each switch's tag names its filter
      // key.
      final OnCheckedChangeListener onFilterValueChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          final String key = (String) button.getTag();
          if (key != null) {
            setFilterValue(key, Boolean.toString(isChecked).toLowerCase(), false);
          }
        }
      };
      final SwitchCompat signaledSwitch =
          (SwitchCompat) findViewById(R.id.activity_routes_signaled_value);
      signaledSwitch.setTag("signaled_filter");
      signaledSwitch.setOnCheckedChangeListener(onFilterValueChangeListener);
      final SwitchCompat variantsSwitch =
          (SwitchCompat) findViewById(R.id.activity_routes_variants_value);
      variantsSwitch.setTag("variants_filter");
      variantsSwitch.setOnCheckedChangeListener(onFilterValueChangeListener);
      final SwitchCompat circularSwitch =
          (SwitchCompat) findViewById(R.id.activity_routes_circular_value);
      circularSwitch.setTag("circular_filter");
      circularSwitch.setOnCheckedChangeListener(onFilterValueChangeListener);
      vAux = findViewById(R.id.activity_routes_search_button);
      if(vAux != null) {
        vAux.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            // The name field has no change listener, so its text is copied into the map here, on
            // search; an empty field removes the key instead of sending an empty string.
            final EditText filterName =
                (EditText) findViewById(R.id.activity_routes_name_value);
            String value;
            if (filterName != null) {
              value = filterName.getText().toString();
              if (!value.isEmpty()) {
                filters.put("name_filter", value);
              } else {
                filters.remove("name_filter");
              }
              // Each search click installs a listener that drops focus when the keyboard's Done
              // action fires; returning false keeps the default handling.
              filterName.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  if (actionId == EditorInfo.IME_ACTION_DONE) {
                    filterName.clearFocus();
                  }
                  return false;
                }
              });
            }
            final Intent intent = new Intent();
            // The map travels as a Serializable extra; when a location is known it is added as
            // latitude and longitude strings.
            intent.putExtra("param_filters", filters);
            if(location != null) {
              intent.putExtra("param_location_lat", location.getLatitude()+"");
              intent.putExtra("param_location_lon", location.getLongitude()+"");
            }
            intent.setClass(SearchRouteActivity.this, SearchRouteResultsActivity.class);
            startActivity(intent);
          }
        });
      }
      vAux = findViewById(R.id.activity_routes_clean_filters_button);
      if(vAux != null) {
        vAux.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            resetFilters();
          }
        });
      }
      vAux = findViewById(R.id.activity_routes_free_navigation_btn);
      if(vAux != null) {
        vAux.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            openFreeNavigation();
          }
        });
      }
      // Defaults are applied only after every listener is wired, and permission is requested last,
      // once the views that the grant and denial callbacks touch have been found.
      resetFilters();
      locationIndicator = (ImageView) findViewById(R.id.search_location_indicator);
      moreOptionsContainer = findViewById(R.id.more_options_form_container);
      moreOptionsExpanderText = (TextView) findViewById(R.id.more_options_expander_text);
      moreOptionsExpander = (ImageView) findViewById(R.id.more_options_expander);
      requestLocationPermission();
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      AppUtils.showToast(this, getString(R.string.error_msg_load_info));
      System.gc();
      finish();
    }
  }

  /**
   * Locator dialogs take priority; ids the locator does not create fall back to the default
   * handling.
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

  /**
   * Releases the locator and drops references; the static defaults are nulled too, which affects
   * any other instance of this screen that shares them.
   */
  @Override
  protected void onDestroy() {
    if (locator != null) {
      locator.release();
    }
    locator = null;
    application = null;
    if (filters != null) {
      filters = null;
    }
    zoneFilterValue = null;
    typeFilterValue = null;
    difficultyFilterValue = null;
    recommendedSeasonFilterValue = null;
    statusFilterValue = null;
    location = null;
    locationIndicator = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // The action bar's home button closes this screen.
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * The locator paused in onStop is resumed here, before the screen is shown again.
   */
  @Override
  protected void onRestart() {
    if (locator != null) {
      locator.resume();
    }
    super.onRestart();
  }

  /**
   * Each return to this screen empties the application's data-context sets and bitmap cache, then
   * requests a garbage collection; errors while clearing are printed and ignored.
   */
  @Override
  protected void onResume() {
    super.onResume();
    try {
      if (application.dataContext.objectSetLastModified != null) {
        application.dataContext.objectSetLastModified.clear();
      }
      if (application.dataContext.objectSetRoute != null) {
        application.dataContext.objectSetRoute.clear();
      }
      if (application.dataContext.objectSetEvent != null) {
        application.dataContext.objectSetEvent.clear();
      }
      if (application.dataContext.objectSetPlot != null) {
        application.dataContext.objectSetPlot.clear();
      }
      if (application.dataContext.objectSetPicture != null) {
        application.dataContext.objectSetPicture.clear();
      }
      application.clearBitmapCache();
    } catch (Exception e) {
      e.printStackTrace();
    }
    Runtime.getRuntime().gc();
  }

  @Override
  protected void onStop() {
    if (locator != null) {
      locator.pause();
    }
    super.onStop();
  }

  /**
   * Flips the extra-options panel between shown and hidden and sets the expander label and icon to
   * match; with no panel, the label and icon show the collapsed state. The View parameter lets it
   * serve as a click handler.
   */
  public void toggleMoreOptions(View view) {
    int visibility;
    if(moreOptionsContainer != null) {
      visibility = moreOptionsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
      moreOptionsContainer.setVisibility(visibility);
    } else {
      visibility = View.GONE;
    }
    if(moreOptionsExpanderText != null) {
      moreOptionsExpanderText.setText(visibility == View.VISIBLE ? R.string.less_options_text : R.string.more_options_text);
    }
    if(moreOptionsExpander != null) {
      moreOptionsExpander.setImageResource(visibility == View.VISIBLE ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
    }
  }
}
