/*
 * Shows the choice list for one event filter and hands the choice back to PublishEventActivity.
 * buildFilterData picks the filter from whichever known key is in the intent extras and sets its
 * title, its list source and its result code: 6 for type, 0 for zone, 99 for routes, 98 for
 * closes-route, 97 for preserve and 96 for plots. saveResultSelection joins the chosen entries
 * with "###" and returns them under the same key with that code. filterKey and eventParams are
 * saved in the instance state and restored after recreation.
 */
package com.sylerio.caminossobrarbe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;

import java.util.ArrayList;

/**
 * Selector for one event filter: routes and plots take several choices, the others one. The intent
 * extra key decides which filter is shown, and the result is returned under the same key with a
 * per-filter result code.
 */
public class PublishEventFilterSelectorActivity extends FilterSelectorActivity
{


  /**
   * Bundle keys used only for this screen's saved instance state.
   */
  public static String eventTypeKey = "bundle_event_type";
  public static String eventParamsKey = "bundle_event_params";
  Application application;
  String eventParams;
  FilterData filterData;

  protected boolean isMultiSelect()
  {
    // Several entries may be ticked only for routes and plots; filterKey must already be set by
    // buildFilterData or by restored state.
    return isRouteOrPlotFilter();
  }

  /**
   * Position 0 here is "no value", not "all": picking every route or plot keeps them all rather
   * than collapsing back to it.
   */
  protected boolean allowsMultiSelect()
  {
    return false;
  }

  protected int getLoadErrorResId()
  {
    return R.string.error_msg_load_info;
  }

  protected boolean isSearchEnabled()
  {
    return false;
  }

  /**
   * The zones come in values_array_param, not from the destination-indexed array, so they are not
   * filtered.
   */
  protected boolean shouldFilterZones()
  {
    return false;
  }


  protected boolean isRouteOrPlotFilter()
  {
    return filterKey.equals("routes_filter") || filterKey.equals("plots_filter");
  }

  @Override
  public FilterData buildFilterData()
  {
    filterData = new FilterData();

    // The event type is checked first and uses its own resource array, so it needs no
    // values_array_param.
    if (getIntent().hasExtra("event_type_filter")) {
      filterKey = "event_type_filter";
      eventParams = (String) getIntent().getExtras().get("event_type_filter");

      filterData.selectedValues = eventParams;
      filterData.title = getString(R.string.activity_create_event_type_label);

      filterData.arrayResId = R.array.full_event_type_filter_values;
      selectedResultCode = 6;

    } else if (getIntent().hasExtra("values_array_param")) {

      // For all other filters the list must come in values_array_param; if several keys are
      // present, the first match in this order wins.
      if (getIntent().hasExtra("zone_filter")) {
        filterKey = "zone_filter";
        filterData.selectedValues = (String) getIntent().getExtras().get("zone_filter");
        filterData.title = getString(R.string.activity_routes_zone_label);
        selectedResultCode = 0;
      } else if (getIntent().hasExtra("routes_filter")) {
        filterKey = "routes_filter";
        filterData.selectedValues = (String) getIntent().getExtras().get("routes_filter");
        filterData.title = getString(R.string.activity_routes_routes_label);
        selectedResultCode = 99;

      } else if (getIntent().hasExtra("closes_route_filter")) {
        filterKey = "closes_route_filter";
        filterData.selectedValues = (String) getIntent().getExtras().get("closes_route_filter");
        filterData.title = getString(R.string.event_label_closes_route).replace(":", "");
        selectedResultCode = 98;
      } else if (getIntent().hasExtra("preserve_filter")) {
        filterKey = "preserve_filter";
        filterData.selectedValues = (String) getIntent().getExtras().get("preserve_filter");
        filterData.title = getString(R.string.event_label_hunting_preserve).replace(":", "");
        selectedResultCode = 97;
      } else if (getIntent().hasExtra("plots_filter")) {
        filterKey = "plots_filter";
        filterData.selectedValues = (String) getIntent().getExtras().get("plots_filter");
        filterData.title = getString(R.string.event_label_plots).replace(":", "");
        selectedResultCode = 96;
      } else {
        // Returns null when the values array comes without any known filter key.
        return null;
      }

      filterData.values = getIntent().getStringArrayExtra("values_array_param");
    } else {
      // Returns null when there is neither an event type key nor a values array.
      return null;
    }

    return filterData;
  }


  @Override
  protected void saveResultSelection()
  {
    Intent intent = new Intent();
    int resultCode = Activity.RESULT_OK;

    if (filterKey != null) {

      StringBuilder value = new StringBuilder();

      if (!selectedValues.isEmpty()) {
        // Example: selected ["R1", "R2"] becomes "R1###R2", which PublishEventActivity stores as a
        // single string.
        for (String fullValueItem : (ArrayList<String>) selectedValues) {

          if (value.length() > 0) {
            value.append("###");
          }

          value.append(fullValueItem);
        }

      } else if (isSelectAllByDefault()) {

        // With nothing ticked and select-all on, the first list entry (position 0, the "no value"
        // entry) is returned; the list must have at least one entry.
        String[] values = null;

        if (filterData.arrayResId != null) {
          values = getResources().getStringArray(filterData.arrayResId);
        } else if (filterData.values != null) {
          values = filterData.values;
        }

        if (values != null) {
          value.append(values[0]);
        }

      }

      // The per-filter code set in buildFilterData, read from the superclass field.
      resultCode = selectedResultCode;
      // Returns "" when nothing is ticked and select-all is off.
      intent.putExtra(filterKey, value.toString());
    }

    // Without filterKey the code stays RESULT_OK (-1), which matches no case in
    // PublishEventActivity, so that activity ignores the result.
    setResult(resultCode, intent);
  }


  public void restoreState(Bundle savedInstanceState)
  {

    if (savedInstanceState != null) {

      if (savedInstanceState.containsKey(eventTypeKey)) {
        filterKey = savedInstanceState.getString(eventTypeKey);
      }

      if (savedInstanceState.containsKey(eventParamsKey)) {
        eventParams = savedInstanceState.getString(eventParamsKey);
      }
    }

  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    try {
      Intent intent = getIntent();

      if (intent != null) {
        // Read before super.onCreate so they are set while the superclass is created. By default
        // at least one entry must stay selected, and a selection cannot be toggled off.
        selectAllByDefault = intent.getBooleanExtra("must_have_one_selected", true);
        toggleSelection = intent.getBooleanExtra("no_selection_enabled", false);
      }

      super.onCreate(savedInstanceState);

      if (savedInstanceState != null) {
        // Also called from onRestoreInstanceState; both calls set the same fields from the same
        // bundle.
        restoreState(savedInstanceState);
      }

      application = (Application) getApplication();

    } catch (OutOfMemoryError e) {
      e.printStackTrace();

      AppUtils.showToastResource(this, getLoadErrorResId());
      // On running out of memory the user sees a load error, a collection is requested and the
      // screen closes.
      System.gc();
      finish();
    }

  }

  protected void onDestroy()
  {

    application = null;
    eventParams = null;
    filterData = null;

    super.onDestroy();
  }


  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    restoreState(savedInstanceState);

  }


  protected void onResume()
  {
    super.onResume();

  }

  public void onSaveInstanceState(Bundle outState)
  {

    super.onSaveInstanceState(outState);

    if (outState != null) {

      // Only the filter key and the event parameters are saved; the rest is rebuilt from the
      // intent.
      if (filterKey != null) {
        outState.putString(eventTypeKey, filterKey);
      }

      if (eventParams != null) {
        outState.putString(eventParamsKey, eventParams);
      }

    }
  }

}
