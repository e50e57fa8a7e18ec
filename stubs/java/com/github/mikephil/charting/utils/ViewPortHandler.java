// Stand-in for MPAndroidChart's ViewPortHandler, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;

    public void setMinMaxScaleX(float minScaleX, float maxScaleX) {
        this.minScaleX = minScaleX;
        this.maxScaleX = maxScaleX;
    }
}
