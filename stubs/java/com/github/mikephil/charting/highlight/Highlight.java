// Stand-in for MPAndroidChart's Highlight, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.highlight;

/** A point to select: its x and y, which data (line 0, bar 1) and which data set within it. */
public class Highlight {
    private final float x;
    private final float y;
    private final int dataSetIndex;
    private int dataIndex = -1;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() { return x; }

    public int getDataSetIndex() { return dataSetIndex; }

    public int getDataIndex() { return dataIndex; }

    public void setDataIndex(int dataIndex) { this.dataIndex = dataIndex; }
}
