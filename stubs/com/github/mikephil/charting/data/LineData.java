// Stand-in for MPAndroidChart's LineData: the single data set handed to LineChart.setData
// (AppUtils.setupLineChart). Value labels are never drawn by the stand-in chart.
package com.github.mikephil.charting.data;

public class LineData {
    private final LineDataSet dataSet;
    private boolean drawValues = true;

    public LineData(LineDataSet dataSet) { this.dataSet = dataSet; }

    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }

    public LineDataSet getDataSet() { return dataSet; }
}
