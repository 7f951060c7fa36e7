/*
 * Shows a single recorded track on an embedded map together with its altitude profile. loadTrack
 * hands the track to the map facade. onCreateView caches the host activity and its track, then
 * builds the profile chart from the track's altitude and accumulated-distance arrays. Selecting a
 * point on the chart shows that point's altitude and distance in an information area, and clearing
 * the selection hides it again. onCreateView must run before the chart is set up, because
 * setupAltitudeChart reads the track field.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.ExpandedMapTrackCardActivity;
import com.sylerio.caminossobrarbe.activity.TrackCardMapActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class ExpandedTrackMapFragment extends BaseMapFragment {
    // activity
    ExpandedMapTrackCardActivity trackActivity;
    /**
     * Assigned in onCreateView before setupAltitudeChart reads it.
     */
    Track track;
    // information area
    View informationContainer;
    TextView informationValue;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_track_route_map;
    }

    @Override
    protected Class getActivityClass() {
        return TrackCardMapActivity.class;
    }

    /**
     * Unlike the route fragment, nothing here waits for a layer event: the flag drops to false,
     * the track is added, and the flag is set back to true.
     */
    public void loadTrack() {
        final Facade facade = ((TrackCardMapActivity) getActivityManager().getCurrentActivity()).getFacade();
        final ArrayList<Track> tracks = new ArrayList<>();
        final ExpandedMapTrackCardActivity trackCardActivity = (ExpandedMapTrackCardActivity) getActivity();
        tracks.add(trackCardActivity.getTrack());
        // initially assume data isn't fully loaded
        facade.setAllDataLoaded(false);
        facade.addUserTracking(tracks, false);
        facade.setAllDataLoaded(true);
    }

    /**
     * A null chart is ignored. If either array is null or empty, only a no-data message is shown,
     * with no entries and no selection listener.
     */
    protected void setupAltitudeChart(LineChart mChart) {
        // get data from track
        if (mChart == null) return;
        Double[] altitudes = track.getJSONAltitudes();
        Integer[] distances = track.getJSONAccumulatedDistances();
        // create empty chart if no data
        if ((altitudes == null || altitudes.length == 0) || (distances == null || distances.length == 0)) {
            mChart.setNoDataTextColor(getResources().getColor(R.color.text_color_default));
            mChart.setNoDataText(getString(R.string.profile_chart_no_data));
            return;
        }
        // altitudes
        List<Entry> entries = new ArrayList<>();
        // for each altitude data point, add a new point at correct position
        for (int i = 0, count = altitudes.length; i < count; i++) {
            float currentDistance = AppUtils.roundToTwoDecimalsAsFloat(distances[i]);
            // Each Double goes through its string form before it is parsed as a float.
            float currentAltitude = Float.parseFloat(altitudes[i].toString());
            // The x value is the accumulated distance and the y value is the altitude;
            // showInformation divides x by 1000, so an entry at x 2500 is shown as a distance of
            // 2.5.
            Entry e = new Entry(currentDistance, currentAltitude);
            entries.add(e);
        }
        AppUtils.setupLineChart(getActivity(), mChart, entries);
        // store as listener
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {
                showInformation(entry.getX(), entry.getY());
            }

            @Override
            public void onNothingSelected() {
                hideInformation();
            }
        });
        // redraw chart
        mChart.invalidate();
    }

    protected void hideInformation() {
        if (informationContainer != null)
            informationContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Both values pass through AppUtils.roundToTwoDecimalsFloat before they fill their format
     * strings. Nothing happens if the container view was not found.
     */
    protected void showInformation(Float distance, Float altitude) {
        if (informationContainer != null) {
            informationContainer.setVisibility(View.VISIBLE);
            String altitudeText = String.format(getString(R.string.track_card_average_altitude_m_value), AppUtils.roundToTwoDecimalsFloat(altitude).toString());
            String distanceText = String.format(getString(R.string.track_card_distance_value), AppUtils.roundToTwoDecimalsFloat(distance / 1000f).toString());
            // The text is the altitude first, then a slash, then the distance.
            informationValue.setText(altitudeText + "/" + distanceText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
        View ret = super.onCreateView(arg0, arg1, arg2);
        trackActivity = (ExpandedMapTrackCardActivity) getActivity();
        track = trackActivity.getTrack();
        // A null view from the superclass skips the chart and the information views, and those
        // fields stay null.
        if (ret != null) {
            final LineChart altitudeChart = (LineChart) ret.findViewById(R.id.chart);
            setupAltitudeChart(altitudeChart);
            // This is looked up after the chart is set up. That order is harmless, because the
            // chart listener only fires on a later user selection, and both helpers check the
            // container for null.
            informationContainer = ret.findViewById(R.id.track_information_container);
            informationValue = (TextView) ret.findViewById(R.id.track_information_value);
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        trackActivity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
