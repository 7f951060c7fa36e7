// Stand-in for MPAndroidChart's selection callback, implemented by ExpandedTrackMapFragment to
// show the touched distance/altitude and hide it again.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
