/*
 * Wraps a LineChart that plots one sensor's points as a scrolling live line; the chart is inflated
 * and added to the parent in the constructor. Chart data index 0 is an invisible base set whose
 * end point sets how far the x axis reaches. The sensor's own set is built by initDataSet and
 * joined to the chart on the first updateChart. addPoints only buffers points, and updateChart
 * draws them, moves the base set's end, rescales the y axis and scrolls to the newest data.
 */
package ru.rl.kidslabandroid;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.sensor.Point;
import app.sensor.Sensor;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

import ru.rl.releonkidslab3.R;

class LiveChartView {
    private LineChart chart;
    private LineDataSet dataSet;
    /**
     * Buffered points, oldest first; addPoints trims them from the front.
     */
    private List<Entry> entries = new ArrayList<>();
    private int maxEntries;
    private Sensor device;
    private View view;
    private double offset = 0;
    private int visibleRange = 0;

    /**
     * Two points at y 0, from x 0 to X, drawn fully transparent with no circles or values, so the
     * set stretches the x axis without being seen.
     */
    private LineDataSet createBaseSet(float X) {

        LineDataSet set = new LineDataSet(null, "");
        set.addEntry(new Entry(0, 0));
        set.addEntry(new Entry(X, 0));
        set.setColor(Color.TRANSPARENT);
        set.setDrawCircleHole(false);
        set.setCircleRadius(0f);
        set.setDrawValues(false);
        set.setCircleColor(Color.TRANSPARENT);
        set.setCircleHoleColor(Color.TRANSPARENT);

        return set;
    }

    /**
     * Sends a synthetic ACTION_DOWN to the chart and resets zoom. It then pins the visible width
     * to the time window while scrolling to the axis end. Finally it relaxes the limits to
     * anything from 0 to the full axis range.
     */
    private void refreshView(Sensor device) {
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        chart.dispatchTouchEvent(down);
        down.recycle();
        chart.fitScreen();
        chart.setVisibleXRangeMinimum((float) device.getTimeWindow());
        chart.setVisibleXRangeMaximum((float) device.getTimeWindow());
        chart.moveViewToX(chart.getXAxis().mAxisRange);
        chart.setVisibleXRangeMaximum(chart.getXAxis().mAxisRange);
        chart.setVisibleXRangeMinimum(0);
    }

    void updateChart() {
        if ((entries.size() == 0) || (dataSet == null) || (device == null))
            return;
        // Joined only once: a set that is not in the chart reports -1, so later calls do not add
        // duplicates.
        if (chart.getData().getIndexOfDataSet(dataSet) == -1)
            chart.getData().addDataSet(dataSet);
        dataSet.setValues(entries, entries.get(0).getX(), entries.get(entries.size() - 1).getX(), (float) device.getMinValue(), (float) device.getMaxValue());
        int range = (int) device.getTimeWindow();
        // Relies on the constructor having added the base set first.
        LineDataSet baseSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
        float oldValue = baseSet.getXMax();
        // End of the base set: the next whole multiple of the visible range
        double x = dataSet.getXMax() - offset;
        // With range 10, offset 0 and a last x of 23.4: 2.34 becomes 2, plus 1 is 3, times 10 is
        // 30. A last x of exactly 20 also gives 30, so the end always stays past the newest point.
        x /= range; x = (int) x + 1;
        x *= range;
        // The end point, index 1, is swapped only when it has moved by more than 0.1; the start
        // point at x 0 stays.
        if (Math.abs(oldValue - x) > 0.1) {
            baseSet.removeEntry(1);
            baseSet.addEntry(new Entry((float) x, 0));
        }
        updateAxes(device);
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
        // Pins the visible width to one time window again and shows the newest data at the right
        // edge.
        chart.setVisibleXRangeMinimum(range);
        chart.setVisibleXRangeMaximum(range);
        chart.moveViewToX(chart.getXAxis().mAxisRange);
    }

    void setDevice(Sensor device) {
        this.device = device;
    }

    /**
     * Only the first call builds the set; later calls, even for another sensor, keep the first
     * name and color.
     */
    void initDataSet(Sensor device, Integer color) {
        if(dataSet != null) return;
        LineDataSet set = new LineDataSet(null, device.getName());
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(color);
        set.setLineWidth(4f);
        set.setDrawValues(false);
        set.setDrawCircles(false);
        set.setHighlightEnabled(true);
        this.dataSet = set;
    }

    void showDevice(Sensor device, boolean chartIsInteractive) {
        if (device == null)
            return;
        refreshView(device);
        chart.setDragEnabled(chartIsInteractive);
        chart.setScaleEnabled(chartIsInteractive);
    }

    LiveChartView(Context context, LinearLayout parent, int height, int seconds, int maxEntries, Sensor device) {
        this.maxEntries = maxEntries;
        this.visibleRange = seconds;
        this.device = device;
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.graph, null);
        this.view = view;
        LineChart chart = view.findViewById(R.id.graph);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        chart.setDrawGridBackground(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setDescription(null);
        chart.getLegend().setEnabled(false);

        LineData data = new LineData();
        LineDataSet baseSet = createBaseSet(visibleRange);
        data.addDataSet(baseSet);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(11, true);
        xAxis.setEnabled(true);

        chart.getAxisLeft().setDrawGridLines(true);

        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);

        data.notifyDataChanged();
        chart.notifyDataSetChanged();

        this.chart = chart;
        this.chart.setData(data);
        chart.setVisibleXRangeMinimum(seconds);
        chart.setVisibleXRangeMaximum(seconds);
        chart.moveViewToX(this.chart.getXAxis().mAxisRange);
        showDevice(this.device, false);
        parent.addView(view);
    }

    /**
     * Only buffers; nothing shows until updateChart. With maxEntries 100, 95 points buffered and
     * 10 added, the first 5 are dropped.
     */
    public void addPoints(List<Point> points) {
        for (Point point : points)
            entries.add(new Entry((float) point.x, (float) point.y));
        if (entries.size() > maxEntries)
            entries.subList(0, entries.size() - maxEntries).clear();
    }

    /**
     * Pads the y axis by 1% of the span on each side: min 0 and max 50 give -0.5 to 50.5, and
     * equal min and max give no padding.
     */
    void updateAxes(Sensor device) {
        double minValue = device.getMinValue();
        double maxValue = device.getMaxValue();
        double delta = (maxValue - minValue) * 1e-2;
        chart.getAxisLeft().setAxisMinimum((float)(minValue - delta));
        chart.getAxisLeft().setAxisMaximum((float)(maxValue + delta));
    }
}
