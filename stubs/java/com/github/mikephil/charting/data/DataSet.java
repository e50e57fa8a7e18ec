// Stand-in for MPAndroidChart's DataSet, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Entries, label and the styling shared by line and bar data sets. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private final List<T> entries;
    private final String label;
    private int color = Color.DKGRAY;
    /**
     * Only the color reaches drawing here; the value text, highlight and label settings are stored
     * without effect, unlike the library.
     */
    private int valueTextColor = Color.BLACK;
    private float valueTextSize;
    private boolean drawValues = true;
    private int highLightColor = Color.YELLOW;

    protected DataSet(List<T> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
        this.label = label;
    }

    @Override
    public int getEntryCount() { return entries.size(); }

    @Override
    public T getEntryForIndex(int index) { return entries.get(index); }

    @Override
    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public void setValueTextColor(int color) { this.valueTextColor = color; }

    public void setValueTextSize(float size) { this.valueTextSize = size; }

    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }

    public void setHighLightColor(int color) { this.highLightColor = color; }
}
