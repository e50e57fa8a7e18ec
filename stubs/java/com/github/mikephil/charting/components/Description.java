// Stand-in for MPAndroidChart's Description, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
