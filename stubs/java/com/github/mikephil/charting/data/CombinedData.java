// Stand-in for MPAndroidChart's CombinedData, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class CombinedData {
    private LineData lineData;
    private BarData barData;
    private ValueFormatter valueFormatter;

    public void setData(LineData data) { this.lineData = data; }

    public void setData(BarData data) { this.barData = data; }

    public LineData getLineData() { return lineData; }

    public BarData getBarData() { return barData; }

    public void setValueFormatter(ValueFormatter formatter) { this.valueFormatter = formatter; }
}
