// Stand-in for MPAndroidChart's CombinedChart, written for this app (MPAndroidChart is not served here).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.Collections;
import java.util.List;

/** Line and bar data on one chart; data index 0 is the line data, 1 the bar data. */
public class CombinedChart extends BarLineChartBase<CombinedData> {
    public enum DrawOrder { BAR, LINE }

    private DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.LINE};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3f);
    }

    public void setDrawOrder(DrawOrder[] order) {
        this.drawOrder = order;
    }

    /** Selects the entry nearest h's x and, if asked, tells the listener about it. */
    public void highlightValue(Highlight h, boolean callListener) {
        // Picks the entry nearest h's x and falls back to any line set, then any bar set; it
        // neither stores the highlight nor redraws. MPAndroidChart instead looks only in the named
        // data and data set for an entry matching the highlight's x and y, and clears the
        // selection when none matches.
        Entry found = null;
        if (h != null && data != null && !Float.isNaN(h.getX())) {
            List<? extends IDataSet<?>> sets = dataSets(h.getDataIndex());
            if (h.getDataSetIndex() >= 0 && h.getDataSetIndex() < sets.size())
                found = nearest(sets.get(h.getDataSetIndex()), h.getX());
            // no such data or data set: look through the line sets, then the bar sets
            for (int d = 0; d < 2 && found == null; d++)
                for (IDataSet<?> set : dataSets(d))
                    if (found == null) found = nearest(set, h.getX());
        }
        if (!callListener || selectionListener == null) return;
        if (found != null) selectionListener.onValueSelected(found, h);
        else selectionListener.onNothingSelected();
    }

    private List<? extends IDataSet<?>> dataSets(int dataIndex) {
        if (dataIndex == 0 && data.getLineData() != null) return data.getLineData().getDataSets();
        if (dataIndex == 1 && data.getBarData() != null) return data.getBarData().getDataSets();
        return Collections.emptyList();
    }

    private static Entry nearest(IDataSet<?> set, float x) {
        Entry best = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e;
        }
        return best;
    }

    /** Plain drawing: all entries scaled into the view, bars from zero and one polyline per line set. */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only bars and line paths, with no axes, grid, labels, legend or description,
        // unlike MPAndroidChart's renderers.
        super.onDraw(canvas);
        if (data == null) return;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = 0f;
        for (int d = 0; d < 2; d++)
            for (IDataSet<?> set : dataSets(d))
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
        if (xMin > xMax) return;
        float pad = 8f, left = getPaddingLeft() + pad, bottom = getHeight() - getPaddingBottom() - pad;
        float kx = (getWidth() - getPaddingRight() - pad - left) / (xMax - xMin + 1f); // one slot per x
        float ky = (bottom - getPaddingTop() - pad) / Math.max(yMax - yMin, 1e-6f);
        float zeroY = bottom + yMin * ky;
        for (DrawOrder order : drawOrder) {
            boolean bars = order == DrawOrder.BAR;
            paint.setStyle(bars ? Paint.Style.FILL : Paint.Style.STROKE);
            for (IDataSet<?> set : dataSets(bars ? 1 : 0)) {
                paint.setColor(set.getColor());
                Path path = new Path();
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float px = left + (e.getX() - xMin + 0.5f) * kx, py = bottom - (e.getY() - yMin) * ky;
                    if (bars) canvas.drawRect(px - kx * 0.4f, Math.min(py, zeroY), px + kx * 0.4f, Math.max(py, zeroY), paint);
                    else if (i == 0) path.moveTo(px, py);
                    else path.lineTo(px, py);
                }
                if (!bars) canvas.drawPath(path, paint);
            }
        }
    }
}
