// Stand-in for MPAndroidChart's Highlight: the touched value, passed with its Entry to
// OnChartValueSelectedListener.onValueSelected (ExpandedTrackMapFragment).
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }
}
