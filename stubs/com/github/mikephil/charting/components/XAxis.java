// Stand-in for MPAndroidChart's XAxis; AppUtils.setupLineChart only switches it off.
package com.github.mikephil.charting.components;

public class XAxis {
    private boolean enabled = true;
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
