package com.sylerio.caminossobrarbe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;

import java.util.ArrayList;

/**
 * Single-choice selector for one event filter. The intent extra key decides which filter is shown,
 * and the result is returned under the same key with a per-filter result code.
 */
public class PublishEventFilterSelectorActivity extends FilterSelectorActivity
{


  public static String eventTypeKey = "bundle_event_type";
  public static String eventParamsKey = "bundle_event_params";
  Application application;
  String eventParams;
  FilterData filterData;

  protected boolean isMultiSelectEnabled()
  {
    return false;
  }

  protected int getErrorMessageResId()
  {
    return R.string.error_msg_load_info;
  }

  protected boolean isSearchEnabled()
  {
    return false;
  }


  @Override
  protected boolean isRouteOrPlotFilter()
  {
    return filterName.equals("routes_filter") || filterName.equals("plots_filter");
  }

  @Override
  public FilterData createFilterData()
  {
    // Checks run in a fixed order: the event type wins over every other key. All other filters
    // also require "values_array_param". With no known key the method returns null.
    filterData = new FilterData();

    if (getIntent().hasExtra("event_type_filter")) {
      filterName = "event_type_filter";
      eventParams = (String) getIntent().getExtras().get("event_type_filter");

      filterData.selectedValue = eventParams;
      filterData.title = getString(R.string.activity_create_event_type_label);

      filterData.valuesResId = R.array.full_event_type_filter_values;
      // The result codes here must stay in step with the mapping in
      // PublishEventActivity.onActivityResult.
      resultCode = 6;

    } else if (getIntent().hasExtra("values_array_param")) {

      if (getIntent().hasExtra("zone_filter")) {
        filterName = "zone_filter";
        filterData.selectedValue = (String) getIntent().getExtras().get("zone_filter");
        filterData.title = getString(R.string.activity_routes_zone_label);
        resultCode = 0;
      } else if (getIntent().hasExtra("routes_filter")) {
        filterName = "routes_filter";
        filterData.selectedValue = (String) getIntent().getExtras().get("routes_filter");
        filterData.title = getString(R.string.activity_routes_routes_label);
        resultCode = 99;

      } else if (getIntent().hasExtra("closes_route_filter")) {
        filterName = "closes_route_filter";
        filterData.selectedValue = (String) getIntent().getExtras().get("closes_route_filter");
        // The label text ends with a colon, which is removed to form the title.
        filterData.title = getString(R.string.event_label_closes_route).replace(":", "");
        resultCode = 98;
      } else if (getIntent().hasExtra("preserve_filter")) {
        filterName = "preserve_filter";
        filterData.selectedValue = (String) getIntent().getExtras().get("preserve_filter");
        filterData.title = getString(R.string.event_label_hunting_preserve).replace(":", "");
        resultCode = 97;
      } else if (getIntent().hasExtra("plots_filter")) {
        filterName = "plots_filter";
        filterData.selectedValue = (String) getIntent().getExtras().get("plots_filter");
        filterData.title = getString(R.string.event_label_plots).replace(":", "");
        resultCode = 96;
      } else {
        return null;
      }

      filterData.values = getIntent().getStringArrayExtra("values_array_param");
    } else {
      return null;
    }

    return filterData;
  }


  @Override
  protected void returnResult()
  {
    Intent intent = new Intent();
    // Stays RESULT_OK only when no filter was identified; in that case no value is attached.
    int resultCode = Activity.RESULT_OK;

    if (filterName != null) {

      StringBuilder value = new StringBuilder();

      // Multiple selections are joined with "###", so "a" and "b" give "a###b". With no selection
      // and no default the value is "".
      if (!selectedItems.isEmpty()) {
        for (String fullValueItem : (ArrayList<String>) selectedItems) {

          if (value.length() > 0) {
            value.append("###");
          }

          value.append(fullValueItem);
        }

      } else if (hasDefaultValue()) {

        // The default is the first entry of the list. The values resource takes precedence over
        // the array passed in the intent.
        String[] values = null;

        if (filterData.valuesResId != null) {
          values = getResources().getStringArray(filterData.valuesResId);
        } else if (filterData.values != null) {
          values = filterData.values;
        }

        if (values != null) {
          value.append(values[0]);
        }

      }

      // The per-filter code set in createFilterData, read from the superclass field.
      resultCode = super.resultCode;
      intent.putExtra(filterName, value.toString());
    }

    setResult(resultCode, intent);
  }


  public void restoreState(Bundle savedInstanceState)
  {

    if (savedInstanceState != null) {

      if (savedInstanceState.containsKey(eventTypeKey)) {
        filterName = savedInstanceState.getString(eventTypeKey);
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
        // Read before super.onCreate. Without these extras, one selection is required and the
        // no-selection option is off.
        mustHaveOneSelected = intent.getBooleanExtra("must_have_one_selected", true);
        noSelectionEnabled = intent.getBooleanExtra("no_selection_enabled", false);
      }

      super.onCreate(savedInstanceState);

      if (savedInstanceState != null) {
        restoreState(savedInstanceState);
      }

      application = (Application) getApplication();

    } catch (OutOfMemoryError e) {
      e.printStackTrace();

      AppUtils.showMessage(this, getErrorMessageResId());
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

      if (filterName != null) {
        // Stored under the keys that restoreState reads back.
        outState.putString(eventTypeKey, filterName);
      }

      if (eventParams != null) {
        outState.putString(eventParamsKey, eventParams);
      }

    }
  }

}
