/*
 * Single-choice variant of the filter selector, used to pick an event type. buildFilterData reads
 * the current choice from the "event_type_filter" extra, sets the title, the value array and
 * result code 6, and records the filter key; the chosen value is kept in eventParams. The filter
 * key and eventParams are saved to and restored from the instance-state bundle under eventTypeKey
 * and eventParamsKey, so they survive recreation.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Destination;

public class CreateEventFilterSelectorActivity extends FilterSelectorActivity {

	Application app;
	public static String eventTypeKey = "bundle_event_type";
	public static String eventParamsKey = "bundle_event_params";

    String eventParams;

	@Override
	public FilterData buildFilterData() {
		FilterData data = new FilterData();
		// Without the extra, an empty FilterData is returned, and filterKey, the result code and
		// eventParams keep their previous values.
		if (getIntent().hasExtra("event_type_filter")) {
			filterKey = "event_type_filter";
			// The extra serves both as the preselected value and as the initial eventParams.
			eventParams = data.selectedValues = (String) getIntent()
					.getExtras().get("event_type_filter");
            data.title = getString(R.string.activity_create_event_type_label);
			data.arrayResId = getFilterValuesArrayRes();
            selectedResultCode = 6;
		}
		return data;
	}

    @Override
    protected boolean isMultiSelect() {
        return false;
    }

    @Override
    protected boolean shouldFilterZones() {
        // Zones are filtered only when a destination other than NO_DESTINATION is selected.
        return getSelectedDestination()!=Destination.NO_DESTINATION;
    }

    /**
     * A subclass can override this to supply another array of event-type values.
     */
    protected int getFilterValuesArrayRes() {
        return R.array.full_event_type_filter_values;
    }

	/**
	 * Either key may be absent, and then the matching field keeps its current value. A null bundle
	 * changes nothing.
	 */
	public void restoreBundleState(Bundle savedInstanceState) {
		// Restore state members from saved instance
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(eventTypeKey))
				filterKey = savedInstanceState
						.getString(eventTypeKey);
            if (savedInstanceState.containsKey(eventParamsKey))
                eventParams = savedInstanceState
                        .getString(eventParamsKey);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An OutOfMemoryError during setup, including the parent's onCreate, shows a load-error
		// toast, requests garbage collection and closes the screen.
		try {
			app = (Application)getApplication();
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				restoreBundleState(savedInstanceState);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			AppUtils.showToastResource(this, getLoadErrorResId());
			System.gc();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		app = null;
        eventParams = null;
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance
		restoreBundleState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the current filter name
		if (outState != null && filterKey != null) {
			outState.putString(eventTypeKey, filterKey);
		}
		// Save the current event params
		if (outState != null && eventParams != null) {
			outState.putString(eventParamsKey, eventParams);
		}
	}
}
