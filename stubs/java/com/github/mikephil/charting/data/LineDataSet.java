// Stand-in for MPAndroidChart's LineDataSet, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    /**
     * Only CUBIC_BEZIER exists here, and the chart always joins points with straight segments; the
     * library offers more modes and draws curves in this one.
     */
    public enum Mode { CUBIC_BEZIER }

    private float lineWidth = 1f;
    private float circleRadius = 4f;
    private int circleColor;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawFilled;
    private Mode mode;
    private boolean drawHorizontalHighlight = true;
    private boolean drawVerticalHighlight = true;
    private float highlightLineWidth = 0.5f;
    private float[] highlightDash; // line length, space length, phase

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setLineWidth(float width) { this.lineWidth = width; }

    public void setCircleRadius(float radius) { this.circleRadius = radius; }

    public void setCircleColor(int color) { this.circleColor = color; }

    public void setDrawCircles(boolean enabled) { this.drawCircles = enabled; }

    public void setDrawCircleHole(boolean enabled) { this.drawCircleHole = enabled; }

    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }

    public void setMode(Mode mode) { this.mode = mode; }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) { this.drawHorizontalHighlight = enabled; }

    public void setDrawVerticalHighlightIndicator(boolean enabled) { this.drawVerticalHighlight = enabled; }

    public void setHighlightLineWidth(float width) { this.highlightLineWidth = width; }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        this.highlightDash = new float[] {lineLength, spaceLength, phase};
    }
}
