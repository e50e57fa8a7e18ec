// Stand-in for MPAndroidChart's XAxis, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stored only: no x axis or labels are drawn, unlike the library.
 */
public class XAxis {
    private boolean drawGridLines = true;
    private boolean avoidFirstLastClipping;
    private float granularity = 1f;
    private ValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }

    public void setAvoidFirstLastClipping(boolean enabled) { this.avoidFirstLastClipping = enabled; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public void setValueFormatter(ValueFormatter formatter) { this.valueFormatter = formatter; }
}
