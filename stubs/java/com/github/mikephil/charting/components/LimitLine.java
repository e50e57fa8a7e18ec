// Stand-in for MPAndroidChart's LimitLine, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.components;

public class LimitLine {
    private final float limit;
    private final String label;
    private float lineWidth = 2f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineWidth(float width) { this.lineWidth = width; }
}
