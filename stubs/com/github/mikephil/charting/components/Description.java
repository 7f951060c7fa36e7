// Stand-in for MPAndroidChart's chart Description (not served); the app only passes null to
// LineChart.setDescription, so it has no members.
package com.github.mikephil.charting.components;

public class Description {
}
