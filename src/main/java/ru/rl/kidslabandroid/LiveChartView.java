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

import java.util.ArrayList;
import java.util.List;

import ru.rl.releonkidslab3.R;

/**
 * Wraps one LineChart showing a sliding window of a sensor's points, plus a base set whose end
 * keeps the x span at whole multiples of the time window.
 */
class LiveChartView {
    private LineChart chart;
    private b.a.a.a.d.k dataSet;
    private List<b.a.a.a.d.i> entries = new ArrayList<>();
    private int maxEntries;
    private Sensor device;
    private View view;
    private double offset = 0;
    private int visibleRange = 0;

    /**
     * The base set holds only the points (0,0) and (X,0), marking the x span from 0 to X.
     */
    private b.a.a.a.d.k createDataSet(float X) {

        b.a.a.a.d.k set = new b.a.a.a.d.k(null, "");
        set.c(new b.a.a.a.d.i(0, 0));
        set.c(new b.a.a.a.d.i(X, 0));
        set.f(0);
        set.b(false);
        set.c(0f);
        set.d(false);
        set.h(Color.TRANSPARENT);
        set.g(0);

        return set;
    }

    private void refreshView(Sensor device) {
        // A synthetic ACTION_DOWN at (0,0) is sent to the chart before the visible range is reset.
        chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        chart.p();
        chart.setVisibleXRangeMinimum((float) device.getTimeWindow());
        chart.setVisibleXRangeMaximum((float) device.getTimeWindow());
        chart.a(chart.getXAxis().F);
        chart.setVisibleXRangeMaximum(chart.getXAxis().F);
        chart.setVisibleXRangeMinimum(0);
    }

    void updateChart() {
        if ((entries.size() == 0) || (dataSet == null) || (device == null))
            return;
        // dataSet is added to the chart data once, when the lookup returns -1; later calls reuse
        // it.
        if (chart.getData().c(dataSet) == -1)
            chart.getData().a(dataSet);
        dataSet.a(entries, entries.get(0).d(), entries.get(entries.size() - 1).d(), (float) device.getMinValue(), (float) device.getMaxValue());
        int range = (int) device.getTimeWindow();
        // Index 0 is the base set added in the constructor, which always precedes dataSet.
        b.a.a.a.d.k set = (b.a.a.a.d.k) chart.getData().a(0);
        float oldValue = set.e();
        // End of the base set: the next whole multiple of the visible range
        double x = dataSet.e() - offset;
        // Always rounds past the current end, even on an exact multiple: with range 10, an end of
        // 23.5 gives 30, and an end of 20 also gives 30.
        x /= range; x = (int) x + 1;
        x *= range;
        // The base set is extended only when the target moves by more than 0.1, so repeated
        // updates within one window add nothing.
        if (Math.abs(oldValue - x) > 0.1) {
            set.e(1);
            set.c(new b.a.a.a.d.i((float) x, 0));
        }
        updateAxes(device);
        chart.getData().i();
        chart.l();
        // Equal minimum and maximum pin the visible width to exactly one time window.
        chart.setVisibleXRangeMinimum(range);
        chart.setVisibleXRangeMaximum(range);
        chart.a(chart.getXAxis().F);
    }

    void setDevice(Sensor device) {
        this.device = device;
    }

    void initDataSet(Sensor device, Integer color) {
        // Only the first call takes effect; later device names and colours are ignored.
        if(dataSet != null) return;
        b.a.a.a.d.k set = new b.a.a.a.d.k(null, device.getName());
        set.a(b.a.a.a.c.i.a_2.LEFT);
        set.f(color);
        set.b(4f);
        set.d(false);
        set.a(false);
        set.c(true);
        this.dataSet = set;
    }

    void showDevice(Sensor device, boolean chartIsInteractive) {
        if (device == null)
            return;
        refreshView(device);
        chart.setDragEnabled(chartIsInteractive);
        chart.setScaleEnabled(chartIsInteractive);
    }

    /**
     * seconds sets both the base set's length and the visible width; maxEntries caps the buffered
     * points.
     */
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
        chart.getLegend().a(false);

        b.a.a.a.d.j data = new b.a.a.a.d.j();
        b.a.a.a.d.k dataSet = createDataSet(visibleRange);
        data.a(dataSet);

        b.a.a.a.c.h xAxis = chart.getXAxis();
        xAxis.b(true);
        xAxis.c(true);
        xAxis.a(b.a.a.a.c.h.a_2.BOTTOM);
        xAxis.a(11, true);
        xAxis.a(true);

        chart.getAxisLeft().b(true);

        chart.getAxisRight().a(false);
        chart.getLegend().a(false);

        data.i();
        chart.l();

        // The field must be set before showDevice, since refreshView works on this.chart, not the
        // local variable.
        this.chart = chart;
        this.chart.setData(data);
        chart.setVisibleXRangeMinimum(seconds);
        chart.setVisibleXRangeMaximum(seconds);
        chart.a(this.chart.getXAxis().F);
        showDevice(this.device, false);
        parent.addView(view);
    }

    public void addPoints(List<Point> points) {
        for (Point point : points)
            entries.add(new b.a.a.a.d.i((float) point.x, (float) point.y));
        // Keeps only the newest maxEntries points: with 500 allowed and 520 held, the oldest 20
        // are dropped.
        if (entries.size() > maxEntries)
            entries.subList(0, entries.size() - maxEntries).clear();
    }

    void updateAxes(Sensor device) {
        double minValue = device.getMinValue();
        double maxValue = device.getMaxValue();
        // Pads the y range by 1% of its span on each side: 0 to 100 becomes -1 to 101. When min
        // equals max there is no padding.
        double delta = (maxValue - minValue) * 1e-2;
        chart.getAxisLeft().b((float)(minValue - delta));
        chart.getAxisLeft().a((float)(maxValue + delta));
    }
}
