/*
 * Shows one route-search filter and decides how each of its options is drawn. `buildFilterData`
 * checks the intent extras in a fixed order. The first key present sets `filterKey`, the title,
 * the option array, the preselected values and `selectedResultCode`. `onItemBound` branches on
 * that stored `filterKey` to add icons or bold text to option rows. `onCreate` turns an
 * out-of-memory failure during setup into a toast and closes the screen.
 */
package com.sylerio.caminossobrarbe.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Destination;

public class SearchFilterSelectorActivity extends FilterSelectorActivity {

    @Override
    protected boolean shouldFilterZones() {
        // Zones are filtered only when a real destination is selected; the `NO_DESTINATION`
        // sentinel turns zone filtering off.
        return getSelectedDestination() != Destination.NO_DESTINATION;
    }

    @Override
    protected int getLoadErrorResId() {
        return R.string.error_msg_filter_selector_activity;
    }

    @Override
    public FilterSelectorActivity.FilterData buildFilterData() {
        FilterSelectorActivity.FilterData filterData = new FilterSelectorActivity.FilterData();
        // The keys are tested in this order, so if the intent carries several filter keys only the
        // first one found counts. If none is present, the returned `FilterData` stays unfilled and
        // `filterKey` and `selectedResultCode` keep whatever values they had.
        if (getIntent().hasExtra("zone_filter")) {
            this.filterKey = "zone_filter";
            // The extra is cast to `String`, so the caller must pass the current selection as a
            // string under the same key.
            filterData.selectedValues = (String) getIntent().getExtras().get(this.filterKey);
            filterData.title = getString(R.string.activity_routes_zone_label);
            filterData.arrayResId = R.array.zone_filter_values;
            // selectedResultCode runs 0 to 5 in this order: zone, type, difficulty, terrain, season,
            // status.
            this.selectedResultCode = 0;
        } else if (getIntent().hasExtra("type_filter")) {
            this.filterKey = "type_filter";
            filterData.selectedValues = (String) getIntent().getExtras().get(this.filterKey);
            filterData.title = getString(R.string.activity_routes_type_label);
            filterData.arrayResId = R.array.type_filter_values;
            this.selectedResultCode = 1;
        } else if (getIntent().hasExtra("dificulty_filter")) {
            this.filterKey = "dificulty_filter";
            filterData.selectedValues = (String) getIntent().getExtras().get(this.filterKey);
            filterData.title = getString(R.string.activity_routes_difficulty_label);
            filterData.arrayResId = R.array.difficulty_filter_values;
            this.selectedResultCode = 2;
        } else if (getIntent().hasExtra("terrain_filter")) {
            this.filterKey = "terrain_filter";
            filterData.selectedValues = (String) getIntent().getExtras().get(this.filterKey);
            filterData.title = getString(R.string.activity_routes_terrain_label);
            filterData.arrayResId = R.array.terrain_filter_values;
            this.selectedResultCode = 3;
        } else if (getIntent().hasExtra("recommended_season_filter")) {
            this.filterKey = "recommended_season_filter";
            filterData.selectedValues = (String) getIntent().getExtras().get(this.filterKey);
            filterData.title = getString(R.string.activity_routes_recommended_season_label);
            filterData.arrayResId = R.array.recommended_season_filter_values;
            this.selectedResultCode = 4;
        } else if (getIntent().hasExtra("status_filter")) {
            this.filterKey = "status_filter";
            filterData.selectedValues = (String) getIntent().getExtras().get(this.filterKey);
            filterData.title = getString(R.string.activity_routes_status_label);
            filterData.arrayResId = R.array.status_filter_values;
            this.selectedResultCode = 5;
        }
        return filterData;
    }

    @Override
    protected void onItemBound(View view, int optionIndex) {
        // Option 0 is the first entry in the option array and gets no icon here, so icon lookups
        // use `optionIndex - 1`. For example, `type_filter` option 2 gets type icon 1.
        if (!this.filterKey.equals("type_filter")) {
            if (this.filterKey.equals("dificulty_filter")) {
                if (optionIndex > 0) {
                    ImageView icon = (ImageView) view.findViewById(R.id.filter_option_icon);
                    // The icon view may be absent from the row layout, so the row is left
                    // unchanged when it is not found.
                    if (icon != null) {
                        // For example, difficulty option 3 gets `circleIcon(2)`, tinted with
                        // `routeLevelColor(2)`, so icon and colour always use the same level
                        // index.
                        icon.setImageResource(BaseDataActivity.circleIcon(optionIndex - 1));
                        AppUtils.tintDrawable(this, icon.getDrawable(), BaseDataActivity.routeLevelColor(optionIndex - 1));
                        icon.setVisibility(View.VISIBLE);
                    }
                }
            } else if (this.filterKey.equals("status_filter")) {
                // The first option ("all") is shown in bold instead of with an icon
                if (optionIndex <= 0) {
                    TextView label = (TextView) view.findViewById(R.id.filter_option_label);
                    label.setTypeface(label.getTypeface(), Typeface.BOLD);
                    return;
                }
                ImageView icon = (ImageView) view.findViewById(R.id.filter_option_icon);
                if (icon != null) {
                    // Status icons are shown with their own colours; unlike the type and
                    // difficulty icons, they are not tinted.
                    icon.setImageResource(BaseDataActivity.routeStatusIcon(optionIndex - 1));
                    icon.setVisibility(View.VISIBLE);
                }
            } else if (this.filterKey.equals("recommended_season_filter"));
            else if (this.filterKey.equals("zone_filter"));
        } else if (optionIndex > 0) {
            ImageView icon = (ImageView) view.findViewById(R.id.filter_option_icon);
            if (icon != null) {
                // The second argument to `routeTypeIcon` is `false`, and the result is tinted with
                // the shared icon colour so every type icon looks the same.
                icon.setImageResource(BaseDataActivity.routeTypeIcon(optionIndex - 1, false));
                AppUtils.tintDrawable(this, icon.getDrawable(), R.color.icons);
                icon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the parent setup runs out of memory, the user sees the load-error message. A
        // collection is requested and the activity finishes instead of staying half-built.
        try {
            super.onCreate(savedInstanceState);
        } catch (OutOfMemoryError er) {
            er.printStackTrace();
            AppUtils.showToastResource(this, getLoadErrorResId());
            System.gc();
            finish();
        }
    }
}
