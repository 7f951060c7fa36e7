// Stand-in for MPAndroidChart's YAxis: enabled flag and fixed min/max (AppUtils.setupLineChart,
// TrackCardFragment). LineChart scales y with them when set, else with the data range.
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean enabled = true;
    private Float min;
    private Float max;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setAxisMinimum(float min) { this.min = min; }
    public void setAxisMaximum(float max) { this.max = max; }
    /** The fixed minimum, or null when the data decides. */
    public Float getAxisMinimum() { return min; }
    /** The fixed maximum, or null when the data decides. */
    public Float getAxisMaximum() { return max; }
}
