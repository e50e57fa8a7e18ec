// Stand-in for MPAndroidChart's YAxis, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored only: no y axis, labels or limit lines are drawn, unlike the library.
 */
public class YAxis {
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float axisMinimum = Float.NaN;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }

    public void setDrawLabels(boolean enabled) { this.drawLabels = enabled; }

    public void setAxisMinimum(float min) { this.axisMinimum = min; }

    public void addLimitLine(LimitLine line) { limitLines.add(line); }

    public void removeAllLimitLines() { limitLines.clear(); }

    public List<LimitLine> getLimitLines() { return limitLines; }
}
