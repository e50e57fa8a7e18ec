/*
 * Draws weather data for the current station as several plots, each stacked in its own horizontal
 * band on one CombinedChart, and shows details of the touched point in a text view. The
 * constructor binds the chart, the text view and the action bar from the activity and configures
 * the chart. drawChart then reads the current weather group and station from the Updater and picks
 * a list of WeatherInfo by plot type. It rescales every quantity into its band and installs the
 * data, limit lines, label formatters and zoom limits. Each Entry carries its WeatherInfo, so the
 * value formatter, the axis formatter and onValueSelected all read back the original record, and
 * lastPlotType is the only state kept between drawChart calls.
 */
package ru.jalremex;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherGroup;
import ru.jalremex.weather.WeatherInfo;
import ru.jalremex.weather.WeatherLog;

/**
 * Registered as the chart's selection listener in setupChart, so a touch, or the initial highlight
 * set by drawChart, reaches onValueSelected.
 */
public class WeatherChart implements OnChartValueSelectedListener {
    /**
     * PLOT_LAST has no data of its own: drawChart replaces it with the previously drawn type, or
     * with PLOT_DAILY if nothing has been drawn yet.
     */
    public enum PlotType {PLOT_DAILY, PLOT_WEEKLY, PLOT_LOCAL, PLOT_LAST};
    private CombinedChart chart;
    private Updater updater;
    private TextView timeText;
    private androidx.appcompat.app.ActionBar statusBar = null;
    /**
     * PLOT_LAST here marks that nothing has been drawn yet; drawChart only ever stores a concrete
     * type.
     */
    private PlotType lastPlotType = PlotType.PLOT_LAST;

    /**
     * Expects the activity layout to contain chart1 and time_date and the activity to have a
     * support action bar, since drawChart uses all three without null checks.
     */
    WeatherChart(MainActivity mainapp, Updater updater) {
        WeatherLog.logWarning("ru.jalremex:Chart", "MultiSetPlot::MultiSetPlot");
        this.updater = updater;
        chart = mainapp.findViewById(R.id.chart1);
        setupChart(chart);
        timeText = mainapp.findViewById(R.id.time_date);
        statusBar = mainapp.getSupportActionBar();
    }

    /**
     * Horizontal pinch zoom and drag stay on, but vertical scaling is off so the stacked bands
     * keep their layout; Y labels are hidden because Y values are band coordinates, not real
     * units.
     */
    private void setupChart(com.github.mikephil.charting.charts.BarLineChartBase<?> chart) {
        chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setEnabled(false);

        // enable touch and drag gestures
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);

        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);

        chart.setOnChartValueSelectedListener(this);

        chart.setDrawGridBackground(true);
        chart.setDoubleTapToZoomEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setGranularity(1.f);

        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        leftAxis.setDrawGridLines(false);
        rightAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        rightAxis.setDrawLabels(false);
    }

    /**
     * Common look for every line series: smooth cubic curves without point circles, value text
     * shown, and a red dashed vertical line marking the selected point.
     */
    private void styleLineDataSet(LineDataSet ds) {
        ds.setLineWidth(3f);
        ds.setCircleRadius(3f);
        ds.setDrawCircleHole(false);
        ds.setValueTextSize(9f);
        ds.setDrawFilled(false);
        ds.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        ds.setDrawCircles(false);
        ds.setDrawValues(true);
        ds.setDrawHorizontalHighlightIndicator(false);
        ds.setDrawVerticalHighlightIndicator(true);
        ds.setHighlightLineWidth(3f);
        ds.setHighLightColor(Color.RED);
        ds.enableDashedHighlightLine(10f, 10f, 0f);
    }

    /**
     * Returns 0 after drawing, or after showing a current reading as plain text for local data.
     * Returns -1 when the weather group, station or chosen list is missing. The instance lock
     * serializes overlapping calls.
     */
    public int drawChart(PlotType ptype) {
        synchronized (this) {
            WeatherGroup wd = updater.getCurrentWeather();
            // These early returns happen before anything on screen changes, so the previous chart
            // stays as it was.
            if(wd == null) return -1;
            Station st = updater.getCurrentStation();
            if(st == null) return -1;

            WeatherLog.logWarning("ru.jalremex:Chart", "initial ptype = " + ptype);

            chart.setVisibility(View.VISIBLE);

            // Example: a first call with PLOT_LAST draws daily; after a weekly draw, PLOT_LAST
            // draws weekly again.
            if(ptype == PlotType.PLOT_LAST) {
                if(lastPlotType == PlotType.PLOT_LAST)
                    ptype = PlotType.PLOT_DAILY;
                else ptype = lastPlotType;
            }

            // Forecast plots are titled with the station name.
            if(ptype != PlotType.PLOT_LOCAL)
                statusBar.setTitle(st.name);
            else {
                // Stored before the early returns below, so a later PLOT_LAST stays on local even
                // if this call ends without a chart.
                lastPlotType = ptype;
                // With no extra items but a current reading, the reading is shown as text and the
                // chart is cleared and hidden; returning 0 counts this as success.
                if(wd.extraItems == null) {
                    if(wd.current != null) {
                        WeatherLog.logWarning("ru.jalremex:Chart", "draw_chart, wd.local=null, observations non-null");
                        statusBar.setTitle(st.name);
                        String txt = ShowInfo.formatHtml(updater, wd.current, null, true);
                        timeText.setText(Html.fromHtml(txt));
                        chart.clear();
                        chart.invalidate();
                        chart.setVisibility(View.INVISIBLE);
                        return 0;
                    }
                    else {
                        WeatherLog.logWarning("ru.jalremex:Chart", "draw_chart, wd.local=null, observations=null");
                        Util.showMessage(App.getResString(R.string.no_observ_data));
                        return -1;
                    }
                }
                WeatherLog.logWarning("ru.jalremex:Chart", "draw_chart, wd.local non-null");
                // With extra items, the title names the observation data instead of the station.
                statusBar.setTitle(App.getResString(R.string.hmc_observ_data));
            }


            // Bars come last in the order, so precipitation bars are painted over the lines.
            CombinedChart.DrawOrder[] drawOrder = {CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.BAR};
            chart.setDrawOrder(drawOrder);


            // Each running minimum and maximum starts at the opposite extreme so the first item
            // sets both; tmin and tmax belong to precipitation.
            float ymin = Float.MAX_VALUE, ymax = -Float.MAX_VALUE;
            float pymin = Float.MAX_VALUE, pymax = -Float.MAX_VALUE;
            float humin = Float.MAX_VALUE, humax = -Float.MAX_VALUE;
            float wfmin = Float.MAX_VALUE, wfmax = -Float.MAX_VALUE;
            float tmin = Float.MAX_VALUE, tmax = -Float.MAX_VALUE;


            // vertical offsets of the stacked plots
            float templ, preszl, humiarg;
            // Base of the wind band when humidity is plotted; it drops to 360 when precipitation
            // is hidden.
            float tywfmax = 410f;
            // Base of the precipitation bars, which is the bottom of the axis.
            float ytr = 0.0f;

            // Each flag hides a whole series once any item reports a negative value for it.
            // Temperature and pressure have no such flag and are always plotted.
            boolean bhide_prec = false;
            boolean bhide_hum = false;
            boolean bhide_wnd = false;

            ArrayList<WeatherInfo> ilist = null;

            if(ptype == PlotType.PLOT_DAILY) {
                ilist = wd.hourlyItems;
                // Falls back to the daily list when hourly items are missing, and switches to
                // weekly so that axis labels, zoom limits and lastPlotType match the data shown.
                if(ilist == null && wd.dailyItems != null) {
                    WeatherLog.logWarning("ru.jalremex:Chart", "no daily data for this station, defaulting to weekly forecasts");
                    Util.showMessage(App.getResString(R.string.no_daily_data));
                    ilist = wd.dailyItems;
                    ptype = PlotType.PLOT_WEEKLY;
                }
            }
            else if(ptype == PlotType.PLOT_WEEKLY)
                ilist = wd.dailyItems;
            else if(ptype == PlotType.PLOT_LOCAL)
                ilist = wd.extraItems;

            // Also reached for daily when neither hourly nor daily items exist; for forecast types
            // lastPlotType then keeps its previous value.
            if(ilist == null) {
                Util.showMessage(App.getResString(R.string.no_weather_data));
                return -1;
            }

            lastPlotType = ptype;

            WeatherLog.logWarning("ru.jalremex:Chart", "final ptype = " + ptype);

            //get range
                for (int i = 0; i < ilist.size(); i++) {
                    // One pass collects the minimum and maximum of each quantity. A negative
                    // reading is folded into its range first and then sets the hide flag, after
                    // which that quantity is no longer tracked; a hidden range is never used.
                    WeatherInfo wi = ilist.get(i);
                    float val1 = (float) wi.getTemperature();
                    float val2 = (float) wi.getPressure();
                    float val3 = (float) wi.getHumidity();
                    float val4 = (float) wi.getWindSpeed();
                    float val5 = (float) wi.getPrecipitation();
                    if (val1 > ymax) {ymax = val1;}
                    if (val1 < ymin) {ymin = val1;}
                    if (val2 > pymax) {pymax = val2;}
                    if (val2 < pymin) {pymin = val2;}
                    if (!bhide_hum) {
                        if (val3 > humax) {humax = val3;}
                        if (val3 < humin) {humin = val3;}
                        if (val3 < 0f) {
                            WeatherLog.logError("ru.jalremex:Chart", "humidity=" + val3 + " for " + wi.getTimeText() + " " + wi.getDateText() + ", disabling humidity plot");
                            bhide_hum = true;
                        }
                    }
                    if (!bhide_wnd) {
                        if (val4 > wfmax) {wfmax = val4;}
                        if (val4 < wfmin) {wfmin = val4;}
                        if (val4 < 0f) {
                            WeatherLog.logError("ru.jalremex:Chart", "wind=" + val4 + " for " + wi.getTimeText() + " " + wi.getDateText() + ", disabling wind plot");
                            bhide_wnd = true;
                        }
                    }

                    if (!bhide_prec) {
                        if (val5 > tmax) tmax = val5;
                        if (val5 < tmin) tmin = val5;
                        if (val5 < 0) {
                            WeatherLog.logError("ru.jalremex:Chart", "prec=" + val5 + " for " + wi.getTimeText() + " " + wi.getDateText() + ", disabling precipitation plot");
                            bhide_prec = true;
                        }
                    }
                }

            //get scaling
            float tsprec = (tmax == tmin) ? 1f : (30f / (tmax - tmin));
            // Each factor stretches a quantity's range to 100 units of band height, or 30 for
            // precipitation. Example: temperatures from -5 to 15 give 100 / 20 = 5 units per
            // degree. A flat series, where max equals min, uses 1 to avoid dividing by zero, so
            // all its points sit on the band base.
            float tstemp = (ymax == ymin) ? 1f : (100f / (ymax - ymin));
            float tspres = (pymax == pymin) ? 1f : (100f / (pymax - pymin));
            float tshumi = (humax == humin) ? 1f : (100f / (humax - humin));
            float tswinf = (wfmax == wfmin) ? 1f : (100f / (wfmax - wfmin));

            // With precipitation shown the bands are: bars 0 to 30, temperature 50 to 150,
            // pressure 170 to 270, humidity 290 to 390 and wind from 410. Hiding precipitation
            // moves every band down by 50, so temperature starts at 0.
            if (bhide_prec) {
                tywfmax = 360f;
                templ = 0f;
                preszl = 120f;
                humiarg = 240f;
            } else {
                templ = 50f;
                preszl = 170f;
                humiarg = 290f;
            }

            // wind takes the humidity slot when humidity is hidden
            float tywfmin = bhide_hum ? tywfmax - 120f : tywfmax;
            WeatherLog.logWarning("ru.jalremex:Chart", "populating plot size=" + ilist.size());

            ArrayList<Entry> tv = new ArrayList<>(); //temperature
            ArrayList<Entry> pv = new ArrayList<>(); //pressure
            ArrayList<Entry> hv = new ArrayList<>(); //humidity
            ArrayList<Entry> wv = new ArrayList<>(); //wind
            ArrayList<com.github.mikephil.charting.data.BarEntry> rpv = new ArrayList<>(); //rain precipitation
            for (int i = 0; i < ilist.size(); i++) {
                WeatherInfo wi = ilist.get(i);

                // Maps a reading into its band as base + (value - min) * factor. With the example
                // above, 3 degrees gives 50 + 8 * 5 = 90. An empty list adds no entries to any
                // series.
                float val1 = templ + (((float) wi.getTemperature() - ymin) * tstemp); // temperature
                tv.add(new Entry(i, val1, wi));

                float val2 = preszl + (((float) wi.getPressure() - pymin) * tspres); // pressure
                pv.add(new Entry(i, val2, wi));

                if (!bhide_hum) {
                    float val3 = humiarg + (((float) wi.getHumidity() - humin) * tshumi); //humidity
                    hv.add(new Entry(i, val3, wi));
                }

                if (!bhide_wnd) {
                    float val4 = tywfmin + (((float) wi.getWindSpeed() - wfmin) * tswinf); //wind
                    wv.add(new Entry(i, val4, wi));
                }

                if (!bhide_prec) {
                    // Bars rise at most 30 units from 0, so they stay below the temperature band
                    // at 50.
                    float val5 = ytr + (((float) wi.getPrecipitation() - tmin) * tsprec); //precipitation
                    rpv.add(new com.github.mikephil.charting.data.BarEntry(i, val5, wi));
                }
            }

            CombinedData data = new CombinedData();

            // Bar data is added only when precipitation is plotted; otherwise the combined data
            // has no bar series.
            if (!bhide_prec) {
                com.github.mikephil.charting.data.BarDataSet ds = new com.github.mikephil.charting.data.BarDataSet(rpv, App.getResString(R.string.plot_precip));
                ds.setColor(Color.CYAN);
                ds.setValueTextColor(Color.BLACK);
                ds.setValueTextSize(9f);
                ds.setDrawValues(true);
                ds.setHighLightColor(Color.RED);

                com.github.mikephil.charting.data.BarData ba = new com.github.mikephil.charting.data.BarData(ds);

                data.setData(ba);
            }

            LineDataSet set1 = new LineDataSet(tv, App.getResString(R.string.plot_temp));
            styleLineDataSet(set1);
            set1.setColor(Color.GREEN);
            set1.setCircleColor(Color.GREEN);
            ArrayList<ILineDataSet> sets = new ArrayList<>();
            sets.add(set1);

            LineDataSet set2 = new LineDataSet(pv, App.getResString(R.string.plot_press));
            styleLineDataSet(set2);
            set2.setColor(Color.BLUE);
            set2.setCircleColor(Color.BLUE);
            sets.add(set2);

            if (!bhide_hum) {
                LineDataSet set3 = new LineDataSet(hv, App.getResString(R.string.plot_humid));
                styleLineDataSet(set3);
                set3.setColor(Color.YELLOW);
                set3.setCircleColor(Color.YELLOW);
                sets.add(set3);
            }

            if (!bhide_wnd) {
                LineDataSet set4 = new LineDataSet(wv, App.getResString(R.string.plot_wind));
                styleLineDataSet(set4);
                set4.setColor(Color.MAGENTA);
                set4.setCircleColor(Color.MAGENTA);
                sets.add(set4);
            }

            LineData lineData = new LineData(sets);

            data.setData(lineData);

            // Local observations get two decimals in labels, forecasts one.
            final String valueFormat = (ptype == PlotType.PLOT_LOCAL)? "%.2f": "%.1f";
            // Snapshots of the layout and scaling for the anonymous formatter, which can only
            // capture effectively final locals.
            final float finalTspres = tspres;
            final float finalPresmin = pymin;
            final float finalTstemp = tstemp;
            final float finalTempmin = ymin;
            final float finalTshumi = tshumi;
            final float finalHumiarg = humiarg;
            final float finalHumimin = humin;
            final float finalTswinf = tswinf;
            final float finalTywfmin = tywfmin;
            final float finalWindmin = wfmin;
            final float finalYtr = ytr;
            final float finalTmin = tmin;
            final float finalPreszl = preszl;
            final float finalTempl = templ;
            final float finalTsprec = tsprec;

            // labels convert the stacked plot coordinates back to real values
            data.setValueFormatter(new ValueFormatter() {

                // Reverses the precipitation mapping, (y - 0) / factor + minimum. Only
                // precipitation makes bars, so no band test is needed here.
                @Override
                public String  getBarLabel(com.github.mikephil.charting.data.BarEntry entry) {
                    String result;
                    float value = entry.getY();
                    float temp = (value - finalYtr) / finalTsprec + finalTmin;
                    result = String.format(valueFormat, temp);
                    return result;
                }

                // Finds the band by comparing y with the band bases from the bottom up, then
                // applies that band's reverse mapping. Example: y = 90 lies between 50 and 170, so
                // it reads as temperature, (90 - 50) / 5 + (-5) = 3 degrees. When humidity is
                // hidden, its base equals the wind base, so the humidity branch never matches and
                // wind falls through to the last branch.
                @Override
                public String getPointLabel(Entry entry) {
                    String result = "";
                    float value = entry.getY();
                    if (value < finalTempl) {
                        float temp = (value - finalYtr) / finalTsprec + finalTmin;
                        result = String.format(valueFormat, temp);
                    } else if (value < finalPreszl) {
                        float temp = (value - finalTempl) / finalTstemp + finalTempmin;
                        result = String.format(valueFormat + "\u00B0C", temp); //temperature
                    } else if (value < finalHumiarg) {
                        float temp = (value - finalPreszl) / finalTspres + finalPresmin;
                        result = String.format(valueFormat, temp); //pressure
                    } else if (value < finalTywfmin) {
                        float temp = (value - finalHumiarg) / finalTshumi + finalHumimin;
                        result = String.format(valueFormat + "%%", temp); //humidity
                    } else {
                        int idx = 0;
                        double wind_dir = 0.0;
                        try {
                            float temp = (value - finalTywfmin) / finalTswinf + finalWindmin;
                            result = String.format(valueFormat, temp);
                            wind_dir = ((WeatherInfo)entry.getData()).getWindDirection();
                            String[] compassPoints = {"\u0421", "\u0421\u0412", "\u0412", "\u042e\u0412", "\u042e", "\u042e\u0417", "\u0417", "\u0421\u0417", "\u0421"};
                            // Rounds the direction to the nearest 45 degree sector. The ninth
                            // label repeats the first, so 350 degrees (7.78, rounding to 8) gets
                            // the same label as 0. A direction below -22.5 gives a negative index,
                            // which throws into the catch; the label then keeps only the speed.
                            idx = (int) Math.round(wind_dir % 360 / 45);
                            result += "/" + compassPoints[idx]; // wind direction
                        }
                        catch (Exception e) {
                            WeatherLog.logException(e, "ru.jalremex:Chart", "exception in getPointLabel(): idx=" + idx + " for val=" + wind_dir);
                        }
                    }

                    return result;
                }

            });

            // The axis formatter gets this call's list and type, so the labels follow the data
            // just set.
            chart.getXAxis().setValueFormatter(new AxisLabelFormatter(ilist, ptype));

            YAxis rAxis = chart.getAxisLeft();

            // Each limit line sits 10 units below a band base, as a separator between bands.
            float[] limits = {templ, preszl, humiarg, tywfmin};

            // the axis outlives each drawing, so the previous layout's lines go first
            rAxis.removeAllLimitLines();
            for (int i=0; i<limits.length; i++) {
                // A zero base, which temperature has when precipitation is hidden, gets no line. A
                // base equal to the previous one, when wind takes the humidity slot, is drawn
                // once. Example with both hidden: limits 0, 120, 240, 240 give lines at 110 and
                // 230.
                if (limits[i] != 0f && ((i <= 0) || (limits[i] != limits[i-1]))) {
                    LimitLine limit_line = new LimitLine(limits[i] - 10f, "");
                    limit_line.setLineWidth(1.f);
                    rAxis.addLimitLine(limit_line);
                }
            }
            // Pins the axis bottom to 0, where the bars start.
            rAxis.setAxisMinimum(0f);

            chart.setData(data);
            chart.notifyDataSetChanged();

            com.github.mikephil.charting.components.Legend l = chart.getLegend();
            l.setEnabled(true);
            l.setTextSize(12f);
            l.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.LEFT);
            l.setDrawInside(false);

            chart.invalidate();

            com.github.mikephil.charting.utils.ViewPortHandler viewp = chart.getViewPortHandler();
            // Limits horizontal zoom to a minimum and maximum scale: 3.5 to 4.5 for hourly data,
            // 1.2 to 2.2 for weekly and 10 to 20 for local. Only part of the series is visible at
            // once, and the user drags through the rest.
            float xi = (ptype == PlotType.PLOT_DAILY) ? 3.5f : 1.2f;
            float yi = (ptype == PlotType.PLOT_DAILY) ? 4.5f : 2.2f;
            if(ptype == PlotType.PLOT_LOCAL) {
                xi = 10f;
                yi = 20f;
            }
            viewp.setMinMaxScaleX(xi, yi);

            // scroll to the first entry, or to the last one for local data
            try {
                // Forecasts open at the first item, local observations at the last (size - 1).
                // Highlighting with the listener flag set calls onValueSelected, which fills the
                // text view for that item. A failure is only logged, and the chart stays drawn.
                if(ptype != PlotType.PLOT_LOCAL) {
                    chart.moveViewToX(0.f);
                    com.github.mikephil.charting.highlight.Highlight dh = new com.github.mikephil.charting.highlight.Highlight(0.f, Float.NaN, 0);
                    dh.setDataIndex(0);
                    chart.highlightValue(dh, true);
                }
                else {
                    float lastX = ilist.size() - 1f;
                    chart.moveViewToX(lastX);
                    com.github.mikephil.charting.highlight.Highlight dh = new com.github.mikephil.charting.highlight.Highlight(lastX, Float.NaN, 0);
                    dh.setDataIndex(0);
                    chart.highlightValue(dh, true);
                }
            }
            catch(Exception e) {
                WeatherLog.logException(e, "ru.jalremex:Chart", "exception in highlightValue");
            }

            WeatherLog.logWarning("ru.jalremex:Chart", "done");
            return 0;
        }
    }

    /**
     * Turns an X position back into a label from the list the chart was drawn with.
     */
    class AxisLabelFormatter extends ValueFormatter {
        ArrayList<WeatherInfo> arr;
        PlotType ptype;

        public AxisLabelFormatter(ArrayList<WeatherInfo> array, PlotType type) {
            this.arr = array;
            this.ptype = type;
        }

        @Override
        public String getFormattedValue(float value) {
            // The cast truncates, so a position of 2.7 labels item 2; positions outside the list
            // get an empty label.
            int position = (int) value;

            if((position < 0) || (position >= arr.size()))
                return "";

            String primary = "";
            try {
                primary = arr.get(position).getTimeText();
                // Hourly data shows each time, except midnight, which shows the short date in
                // brackets to mark the new day. Weekly data shows the date, or nothing when the
                // time text starts with the tested letter. Local data shows the time as it is.
                if(ptype == PlotType.PLOT_DAILY) {
                    if(primary.equals("00:00")) primary = "[" + arr.get(position).getShortDate() + "]";
                }
                else if(ptype == PlotType.PLOT_WEEKLY) {
                    if(primary.startsWith("д")) primary = "";
                    else primary = arr.get(position).getShortDate();
                }
            }
            catch (Exception e) {
                WeatherLog.logException(e, "ru.jalremex:Chart", "exception in formatter, value=" + position);
                primary = "?";
            }

            return primary;
        }
    }

    /**
     * Clearing the selection leaves the last details in the text view.
     */
    @Override
    public void onNothingSelected() {}

    /**
     * Shows the selected item's details as HTML, using the WeatherInfo that drawChart attached to
     * each entry. A missing record or one of the wrong type is logged, not thrown.
     */
    @Override
    public void onValueSelected(Entry e, com.github.mikephil.charting.highlight.Highlight h) {
        // Selections with a negative value from e.getX() are ignored.
        if(e.getX() < 0) return;
        try {
            WeatherInfo wi = (WeatherInfo)e.getData();
            String txt = ShowInfo.formatHtml(updater, wi, null, true);
            timeText.setText(Html.fromHtml(txt));
        }
        catch(Exception ex) {
            WeatherLog.logException(ex, "ru.jalremex:Chart", "exception in onValueSelected()");
        }

    }

}
