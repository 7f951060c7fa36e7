/*
 * Lets the user pick track activity types to filter by: the current selection comes from the
 * "type_filter" intent extra, and each option after the first is drawn with a tinted activity
 * icon.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Destination;

public class TrackActivityTypeFilterSelectorActivity extends FilterSelectorActivity {

	@Override
	protected boolean shouldFilterZones() {
		// Zones are filtered only while a destination other than NO_DESTINATION is selected.
		return (getSelectedDestination() != Destination.NO_DESTINATION);
	}

	@Override
	protected int getLoadErrorResId() {
		return R.string.error_msg_filter_selector_activity;
	}

	protected boolean usesOptionIcons() {
		return true;
	}

	@Override
	public FilterData buildFilterData() {
		FilterData r = new FilterData();
		// Without the "type_filter" extra the returned FilterData stays unfilled and filterKey
		// keeps whatever value it already had.
		if (getIntent().hasExtra("type_filter")) {
			filterKey = ("type_filter");
			r.selectedValues = (String) getIntent().getExtras().get("type_filter");
			r.title = (getString(R.string.activity_routes_type_label));
			r.arrayResId = (R.array.history_track_activity_type_filter_values);
			selectedResultCode = 1;
		}
		return r;
	}

	@Override
	protected void onItemBound(View view, int index) {

		// Row 0 gets no icon. Row n maps to legacy index n - 1, so row 3 shows the icon for the
		// ordinal of legacy index 2.
		if (filterKey.equals("type_filter"))
			if (index > 0) {
				ImageView icon = ((ImageView) view.findViewById(R.id.filter_option_icon));
				if (icon != null) {
					icon.setImageResource(BaseDataActivity.trackActivityIcon(
							BaseDataActivity.routeActivityOrdinalFromLegacyIndex(index - 1), false));
					AppUtils.tintDrawable(this, icon.getDrawable(), R.color.icons);
					icon.setVisibility(View.VISIBLE);
				}
			}
	}

	@Override
	public void onCreate(Bundle icicle) {
		try {
			// An OutOfMemoryError during setup shows the load error toast, requests garbage
			// collection and closes the screen instead of crashing.
			super.onCreate(icicle);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			AppUtils.showToastResource(this, getLoadErrorResId());
			System.gc();
			finish();
		}
	}
}
