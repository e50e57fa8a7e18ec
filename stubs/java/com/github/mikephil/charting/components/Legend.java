// Stand-in for MPAndroidChart's Legend, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.components;

/**
 * These settings are only stored and no legend is drawn, unlike the library chart.
 */
public class Legend {
    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendHorizontalAlignment { LEFT }

    private boolean enabled = true;
    private float textSize = 10f;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private boolean drawInside;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setTextSize(float size) { this.textSize = size; }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) { this.verticalAlignment = alignment; }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { this.horizontalAlignment = alignment; }

    public void setDrawInside(boolean inside) { this.drawInside = inside; }
}
