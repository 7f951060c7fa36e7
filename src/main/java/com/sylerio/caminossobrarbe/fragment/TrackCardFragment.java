/*
 * Builds a detail card for one recorded track inside a map-based fragment. onCreateView takes the
 * track from the hosting TrackCardActivity, fills text views with formatted statistics, lists the
 * track's activity types, draws an altitude profile and wires clicks back to that activity. After
 * the first layout pass, a one-shot listener pads the title clear of the download icon and makes
 * truncated captions show their full text in a toast. showTrackOnMap pushes the same track into
 * the map facade of the current static map activity. onDestroy cancels any toast and drops the
 * references to the activity, track and views.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.TrackCardActivity;
import com.sylerio.caminossobrarbe.activity.TrackCardStaticMapActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.sylerio.caminossobrarbe.mapviewer.MapActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackCardFragment extends BaseMapFragment {
    /**
     * Host activity cast in onCreateView and set to null in onDestroy; the download and
     * original-route handlers check it for null before using it.
     */
    TrackCardActivity activity;
    Track track;
    View rootView;
    /**
     * Assigned in onCreateView only while the track is non-null; the global layout listener reads
     * it to decide the title padding.
     */
    TextView trackNameView;
    /**
     * Not tinted like the other icons; the layout listener uses its width to keep the title text
     * from running under it.
     */
    ImageView downloadIcon;
    /**
     * Only the most recent toast from showLabelToast is kept, so cancelToast can reach only that
     * one.
     */
    Toast toast;
    /**
     * Becomes true once showTrackOnMap has handed the track to the map facade.
     */
    boolean mapShown = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_track_card;
    }

    /**
     * showTrackOnMap casts the current activity to this same class, so the two must stay in step.
     */
    @Override
    protected Class getActivityClass() {
        return TrackCardStaticMapActivity.class;
    }

    /**
     * Wraps the activity's track in a one-element list and adds it to the facade, clearing the
     * all-data-loaded flag before the add and setting it again after.
     */
    public void showTrackOnMap() {
        // The cast throws ClassCastException if the current activity is not a
        // TrackCardStaticMapActivity.
        MapActivity mapActivity = (TrackCardStaticMapActivity) getActivityManager().getCurrentActivity();
        ArrayList<Track> tracks = new ArrayList<Track>();
        tracks.add(activity.getTrack());
        Facade mapFacade = mapActivity.getFacade();
        mapFacade.setAllDataLoaded(false);
        mapFacade.addUserTracking(tracks, false);
        mapFacade.setAllDataLoaded(true);
        mapShown = true;
    }

    /**
     * Plots altitude against accumulated distance: each point takes x from the distance array and
     * y from the altitude array at the same index.
     */
    protected void loadProfileChart(LineChart chart) {
        if (chart == null) return;

        // A null track yields null arrays and falls through to the no-data text below.
        Double[] altitudes = track != null ? track.getJSONAltitudes() : null;
        Integer[] distances = track != null ? track.getJSONAccumulatedDistances() : null;

        // Either array being null or empty leaves the chart with only the themed no-data message
        // and no entries.
        if (altitudes == null || altitudes.length == 0 || distances == null || distances.length == 0) {
            chart.setNoDataTextColor(getResources().getColor(R.color.text_color_default));
            chart.setNoDataText(getString(R.string.profile_chart_no_data));
            return;
        }

        List<Entry> entries = new ArrayList<>();

        int altitudesLength = altitudes.length;
        // Iterates over the altitudes; if the distance array is shorter, the extra points get x =
        // 0, e.g. 3 altitudes and 2 distances put the third point at x 0.
        for (int i = 0; i < altitudesLength; i++) {
            float accumulatedDistance = 0;
            if (i < distances.length) {
                // The integer distance goes through AppUtils with 0 decimals and comes back as a
                // float x value.
                accumulatedDistance = AppUtils.roundDoubleToFloatDecimals(distances[i].intValue(), 0).floatValue();
            }
            // Converts the Double through its string form, e.g. 1234.5 becomes "1234.5" and then
            // 1234.5f.
            float yAxisValue = Float.parseFloat(altitudes[i].toString());
            entries.add(new Entry(accumulatedDistance, yAxisValue));
        }

        // Shared line-chart setup runs first; the left axis is then hidden, touch is turned off
        // and invalidate forces a redraw with the new data.
        AppUtils.setupLineChart(getActivity(), chart, entries);
        chart.getAxisLeft().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.invalidate();
    }

    /**
     * Does nothing if no toast was ever shown, and only cancels one that is still visible or whose
     * visibility cannot be read.
     */
    protected void cancelToast() {
        if (toast == null) return;
        if (toast.getView() == null || toast.getView().getVisibility() == View.VISIBLE) {
            toast.cancel();
        }
    }

    /**
     * Null-safe wrapper that applies the default icon color resource.
     */
    public void tintDefaultIcon(ImageView icon) {
        if (icon != null) {
            tintIcon(icon, R.color.icons);
        }
    }

    /**
     * Tints the icon's current drawable through AppUtils using the host activity, so the icon must
     * be non-null and the fragment's activity already set; color is a color resource id.
     */
    public void tintIcon(ImageView icon, int color) {
        Drawable originalDrawable = icon.getDrawable();
        AppUtils.tintDrawable(activity, originalDrawable, color);
    }

    /**
     * Places the toast at the label's on-screen coordinates with top-left gravity so the text
     * appears over the label. The app context is used, and the toast is kept in the field for
     * cancelToast.
     */
    protected void showLabelToast(TextView labelView) {
        int[] xy = new int[2];
        labelView.getLocationOnScreen(xy);
        toast = Toast.makeText(Application.getAppContext(), labelView.getText(),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, xy[0], xy[1]);
        toast.show();
    }

    /**
     * Delegates to the activity and does nothing once onDestroy has cleared it.
     */
    public void goToOriginalRouteCard(View v) {
        if (activity != null) {
            activity.goToOriginalRouteCard(v);
        }
    }

    /**
     * The three flags belong to the base class and are set before super.onCreateView, so they
     * already hold during that call, which produces rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        activity = (TrackCardActivity) getActivity();
        hideControls = true;
        showLegend = false;
        showToolbar = false;
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // With a null track the whole statistics block is skipped and only the chart, which then
        // shows its no-data text, and the caption casing run.
        track = activity.getTrack();

        if (track != null) {

            // tint icons
            int[] iconIds = { R.id.track_card_download_icon, R.id.track_card_distance_icon,
                    R.id.track_card_time_icon, R.id.track_card_average_speed_icon,
                    R.id.track_card_speed_rate_icon, R.id.track_card_positive_elevation_gain_icon,
                    R.id.track_card_negative_elevation_gain_icon, R.id.track_card_max_altitude_icon,
                    R.id.track_card_average_altitude_icon };
            // The download icon gets a click listener that starts the export and keeps its own
            // color; every other icon is tinted with the default color.
            for (int iconId : iconIds) {
                ImageView icon = (ImageView) rootView.findViewById(iconId);
                if (iconId == R.id.track_card_download_icon) {
                    icon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                activity.startExport();
                            }
                        }

                    });
                    downloadIcon = icon;
                } else {
                    tintDefaultIcon(icon);
                }
            }

            // track name
            TextView txTrackName = (TextView) rootView.findViewById(R.id.track_card_track_name_value);
            // The view is remembered only when found, for the layout listener's padding check.
            if (txTrackName != null) {
                txTrackName.setText(activity.getTrackTitle());
                trackNameView = txTrackName;
            }
            // show map listener
            View txShowMap = rootView.findViewById(R.id.activity_show_route_map);
            // Both the show-map link and the profile area open the expanded map through the
            // activity.
            if (txShowMap != null) {
                txShowMap.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.openExpandedMap();
                    }

                });
            }
            // profile listeners
            View profile = rootView.findViewById(R.id.track_card_profile);
            if (profile != null) {
                profile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.openExpandedMap();
                    }

                });
            }

            // distance
            TextView distanceView = (TextView) rootView.findViewById(R.id.track_card_distance_value);
            // Distance is treated as meters and shown in kilometers with two decimals in the
            // default locale, e.g. 12340 becomes "12.34"; a null distance leaves "0".
            Locale currentLocale = Locale.getDefault();
            String riDistanceKmStr = "0";
            if (distanceView != null) {
                if (track.distance != null) {
                    float riDistanceKm = track.distance / 1000f; // kilometers
                    riDistanceKmStr = String.format(currentLocale, "%1$.2f", riDistanceKm);
                }
                distanceView.setText(String.format(getString(R.string.track_card_distance_value), riDistanceKmStr));
            }
            // duration
            TextView durationView = (TextView) rootView.findViewById(R.id.track_card_duration_value);
            if (durationView != null) {
                // Seconds are split into hours, minutes and seconds, e.g. 3725 gives 1, 2 and 5; a
                // null time shows all zeros.
                long duration = (track.time != null ? track.time : 0);
                long hour = (duration / 3600);
                long minute = ((duration % 3600) / 60);
                long second = duration % 60;
                durationView.setText(String.format(getString(R.string.track_card_duration_value),
                        (int) hour, (int) minute, (int) second));
            }
            // average speed
            TextView avgSpeedView = (TextView) rootView.findViewById(R.id.track_card_average_speed_value);
            if (avgSpeedView != null) {
                // A null average speed shows "0"; otherwise two decimals in the default locale.
                String avgSpeedStr = "0";
                Double riAvgSpeed = track.averageSpeed;
                if (riAvgSpeed != null) {
                    avgSpeedStr = String.format(currentLocale, "%.2f", riAvgSpeed);
                }
                avgSpeedView.setText(String.format(getString(R.string.track_card_average_speed_value), avgSpeedStr));
            }
            // speed rate
            TextView speedRateView = (TextView) rootView.findViewById(R.id.track_card_speed_rate_value);
            if (speedRateView != null) {
                // Both parts stay 0 when the track has no speed rate.
                int speedRateH = 0;
                int speedRateM = 0;
                Double riSpeedRate = track.speedRate;
                if (riSpeedRate != null) {
                    double speedRateHAux = riSpeedRate;
                    // The pace is in minutes per km: the whole part becomes the minutes and the
                    // fraction times 60 the seconds, truncated. For example, 2.75 gives 2 min 45 s.
                    speedRateH = (int) Math.floor(speedRateHAux);
                    double speedRateMAux = speedRateHAux - Math.floor(speedRateHAux);
                    speedRateM = (int) (speedRateMAux * 60);
                }
                speedRateView.setText(String.format(getString(R.string.track_card_speed_rate_value),
                        speedRateH, speedRateM));
            }
            // positive elevation gain
            TextView positiveElevationGainView = (TextView)
                    rootView.findViewById(R.id.track_card_positive_elevation_gain_value);
            if (positiveElevationGainView != null) {
                String panStr = "0";
                // Null and non-positive values both show "0", so -5 and 0 look the same; a
                // positive value gets two decimals, e.g. 812.456 becomes "812.46". The next three
                // values follow the same rule.
                double p = track.positiveElevationGain != null ? track.positiveElevationGain : 0.0;
                if (p > 0) panStr = String.format(currentLocale, "%1$.2f", p);
                positiveElevationGainView.setText(String.format(
                        getString(R.string.track_card_positive_elevation_gain_m_value), panStr));
            }
            // negative elevation gain
            TextView negativeElevationGainView = (TextView)
                    rootView.findViewById(R.id.track_card_negative_elevation_gain_value);
            if (negativeElevationGainView != null) {
                String nanStr = "0";
                double n = track.negativeElevationGain != null ? track.negativeElevationGain : 0.0;
                if (n > 0) nanStr = String.format(currentLocale, "%1$.2f", n);
                negativeElevationGainView.setText(String.format(
                        getString(R.string.track_card_negative_elevation_gain_m_value), nanStr));
            }
            // max altitude
            TextView maxAltitudeView = (TextView) rootView.findViewById(R.id.track_card_max_altitude_value);
            if (maxAltitudeView != null) {
                String maStr = "0";
                double ma = track.maxAltitude != null ? track.maxAltitude : 0.0;
                if (ma > 0) maStr = String.format(currentLocale, "%1$.2f", ma);
                maxAltitudeView.setText(String.format(getString(R.string.track_card_max_altitude_m_value), maStr));
            }
            // average altitude
            TextView avgAltitudeView = (TextView) rootView.findViewById(R.id.track_card_average_altitude_value);
            if (avgAltitudeView != null) {
                String aStr = "0";
                double a = track.averageAltitude != null ? track.averageAltitude : 0.0;
                if (a > 0) aStr = String.format(currentLocale, "%1$.2f", a);
                avgAltitudeView.setText(String.format(getString(R.string.track_card_average_altitude_m_value), aStr));
            }
            // route activities
            LinearLayout activitiesContainer = (LinearLayout) rootView
                    .findViewById(R.id.track_card_activities_list_container);
            // The container is made visible only when the track has at least one activity id; item
            // rows go into the inner list view, not into the container itself.
            if (activitiesContainer != null) {
                Integer[] activityIds = track.getJSONActivityIds();
                if (activityIds != null && activityIds.length > 0) {
                    activitiesContainer.setVisibility(View.VISIBLE);
                    View itemView;
                    ImageView itemIcon;
                    TextView itemLabel;
                    String[] activityTypeFilterValues = activity.getResources()
                            .getStringArray(R.array.track_activity_type_filter_values);
                    ViewGroup activitiesList = (LinearLayout) rootView
                            .findViewById(R.id.track_card_activities_list);
                    // Each id gets its own inflated row: the icon comes from trackActivityIcon and
                    // the label from the filter-values array at the index given by
                    // routeActivityCodeFromOrdinal, which must lie inside that array or the lookup
                    // throws.
                    for (int i = 0, length = activityIds.length; i < length; i++) {
                        itemView = inflater.inflate(R.layout.item_activity_list, null);
                        itemIcon = (ImageView) itemView.findViewById(R.id.item_icon);
                        if (itemIcon != null) {
                            itemIcon.setImageResource(BaseDataActivity.trackActivityIcon(activityIds[i], false));
                            itemIcon.setVisibility(View.VISIBLE);
                            // Tinting comes after setImageResource so it applies to the newly set
                            // drawable.
                            AppUtils.tintDrawable(activity, itemIcon.getDrawable(), R.color.icons);
                        }
                        itemLabel = (TextView) itemView.findViewById(R.id.item_label);
                        if (itemLabel != null) itemLabel.setText(activityTypeFilterValues
                                [BaseDataActivity.routeActivityCodeFromOrdinal(activityIds[i])]);
                        activitiesList.addView(itemView);
                    }
                }
            }
            // go to original route card
            if (activity.hasRoute()) {
                TextView tvGoToOriginalRoute = (TextView)
                        rootView.findViewById(R.id.track_card_go_to_original_route);
                if (tvGoToOriginalRoute != null) {
                    tvGoToOriginalRoute.setVisibility(View.VISIBLE);
                }
            }
        }

        // profile chart
        LineChart chart = (LineChart) rootView.findViewById(R.id.chart);
        // Runs whether or not a track was found; loadProfileChart handles the null case itself.
        loadProfileChart(chart);

        AppUtils.setTextsToUpperCase(rootView, new int[] { R.id.track_card_activities_list_caption });

        // global layout listener
        if (rootView != null) {
            // Widths and ellipsis are only known after layout, so the title and caption work waits
            // for the first global layout pass.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            View titleContainer = rootView.findViewById(
                                    R.id.track_card_title_container);

                            // Pads the name by the icon width when it is wider than the space left
                            // beside the icon, e.g. container 400, icon 48 and name 380 give 380 >
                            // 352 and a right padding of 48.
                            if (trackNameView.getWidth() > (titleContainer.getWidth() - downloadIcon.getWidth())) {
                                trackNameView.setPadding(0, 0, downloadIcon.getWidth(), 0);
                            }

                            // tooltips for ellipsized text views
                            int[] captionIds = new int[] { R.id.track_card_distance_caption,
                                    R.id.track_card_duration_caption,
                                    R.id.track_card_average_speed_caption,
                                    R.id.track_card_speed_rate_caption,
                                    R.id.track_card_positive_elevation_gain_caption,
                                    R.id.track_card_negative_elevation_gain_caption,
                                    R.id.track_card_max_altitude_caption,
                                    R.id.track_card_average_altitude_caption };
                            TextView caption;
                            View.OnClickListener clickListener = new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Safe to cast because the listener is attached only to
                                    // caption TextViews.
                                    TextView _caption = (TextView) v;
                                    showLabelToast(_caption);
                                }

                            };
                            for (int captionId : captionIds) {
                                caption = (TextView) rootView.findViewById(captionId);
                                // Only captions that are actually truncated get the toast
                                // listener; fully visible ones stay non-clickable.
                                if (caption != null && AppUtils.isEllipsized(caption)) {
                                    caption.setOnClickListener(clickListener);
                                }
                            }

                            // Removing the listener makes this run once, so padding and listeners
                            // are not applied again on later layouts.
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                    });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The toast is cancelled before teardown; the references are cleared after super.onDestroy
        // so the base class still has them during its own cleanup.
        cancelToast();
        super.onDestroy();
        activity = null;
        track = null;
        rootView = null;
        toast = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
