// Stand-in for MPAndroidChart's LineDataSet, as configured by AppUtils.setupLineChart: the
// entries of one line plus its styling (colour, circles, gradient fill). LineChart reads it back.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = Color.BLUE;
    private int circleColor = Color.BLUE;
    private float circleRadius = 4f;
    private boolean drawCircles = true;
    /**
     * The circle-hole flag, label and value text colour are stored but never read, so circles stay
     * solid and no legend or value labels appear, unlike MPAndroidChart.
     */
    private boolean drawCircleHole = true;
    private int fillAlpha = 85;
    private Drawable fillDrawable;
    private boolean drawFilled;
    private int valueTextColor = Color.BLACK;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    public void setColor(int color) { this.color = color; }
    public void setCircleColor(int color) { this.circleColor = color; }
    public void setCircleRadius(float radiusDp) { this.circleRadius = radiusDp; }
    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }
    public void setDrawCircleHole(boolean enabled) { this.drawCircleHole = enabled; }
    public void setFillAlpha(int alpha) { this.fillAlpha = alpha; }
    public void setFillDrawable(Drawable drawable) { this.fillDrawable = drawable; }
    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }
    public void setValueTextColor(int color) { this.valueTextColor = color; }

    public List<Entry> getEntries() { return entries; }
    public int getColor() { return color; }
    public int getCircleColor() { return circleColor; }
    public float getCircleRadius() { return circleRadius; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public int getFillAlpha() { return fillAlpha; }
    public Drawable getFillDrawable() { return fillDrawable; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
}
