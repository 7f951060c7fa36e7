// Stand-in for MPAndroidChart's chart Description; the app only passes null to
// LineChart.setDescription, so it carries just the text.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";
    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
}
