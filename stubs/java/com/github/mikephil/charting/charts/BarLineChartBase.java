// Stand-in for MPAndroidChart's BarLineChartBase, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** A chart view with axes, legend and data of type T; it keeps what it is given. */
public abstract class BarLineChartBase<T> extends View {
    protected T data;
    protected OnChartValueSelectedListener selectionListener;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    /**
     * The touch, drag, scale, zoom and grid settings are only stored; this view handles no
     * gestures and draws no grid, unlike the library chart.
     */
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean drawGridBackground;
    private boolean doubleTapToZoomEnabled = true;
    private float viewX;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() { return data; }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    /** Drops the data; the view then draws nothing. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }

    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { this.dragEnabled = enabled; }

    public void setScaleXEnabled(boolean enabled) { this.scaleXEnabled = enabled; }

    public void setScaleYEnabled(boolean enabled) { this.scaleYEnabled = enabled; }

    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { this.doubleTapToZoomEnabled = enabled; }

    /**
     * Stores x and redraws, but drawing ignores it, unlike the library, which moves the viewport's
     * left side to x.
     */
    public void moveViewToX(float xValue) {
        this.viewX = xValue;
        invalidate();
    }
}
