// Stand-in for MPAndroidChart's LineDataSet, written for this project.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private List<Entry> values;
    float xMin, xMax, yMin, yMax;
    private int color = Color.DKGRAY;
    /**
     * This default differs from MPAndroidChart, which starts a line data set with a line width of
     * 2.5.
     */
    private float lineWidth = 1f;
    /**
     * This default differs from MPAndroidChart, which starts with a circle radius of 8 and a hole
     * radius of 4 that can be set on its own.
     */
    private float circleRadius = 3f;
    private int circleColor = Color.DKGRAY;
    private int circleHoleColor = Color.WHITE;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
        calcMinMax();
    }

    private void calcMinMax() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (Entry e : values) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    public void addEntry(Entry e) {
        values.add(e);
        xMin = Math.min(xMin, e.getX());
        xMax = Math.max(xMax, e.getX());
        yMin = Math.min(yMin, e.getY());
        yMax = Math.max(yMax, e.getY());
    }

    public void removeEntry(int index) {
        values.remove(index);
        calcMinMax();
    }

    /** Takes the entries with their bounds as given, without scanning them. */
    public void setValues(List<Entry> values, float xMin, float xMax, float yMin, float yMax) {
        this.values = values;
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    public float getXMax() {
        return xMax;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleHoleColor(int color) {
        circleHoleColor = color;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    /** Draws the entries between the chart's visible x bounds, one neighbour beyond each side. */
    public void draw(Canvas canvas, Paint paint, LineChart chart, float density) {
        float from = chart.getLowestVisibleX(), to = chart.getHighestVisibleX();
        int first = 0, last = values.size() - 1;
        while (first < last && values.get(first + 1).getX() < from) first++;
        while (last > first && values.get(last - 1).getX() > to) last--;
        if (first > last) return;
        Path path = new Path();
        for (int i = first; i <= last; i++) {
            float x = chart.toPixelX(values.get(i).getX()), y = chart.toPixelY(values.get(i).getY(), axisDependency);
            if (i == first) path.moveTo(x, y); else path.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth * density);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = first; i <= last; i++) {
            float x = chart.toPixelX(values.get(i).getX()), y = chart.toPixelY(values.get(i).getY(), axisDependency);
            if (drawCircles) {
                paint.setColor(circleColor);
                canvas.drawCircle(x, y, circleRadius * density, paint);
                if (drawCircleHole) {
                    paint.setColor(circleHoleColor);
                    // The hole is always half the circle radius here, as the stub has no setter
                    // for the hole radius.
                    canvas.drawCircle(x, y, circleRadius * density / 2, paint);
                }
            }
            if (drawValues) {
                paint.setColor(color);
                canvas.drawText(new DecimalFormat("0.#").format(values.get(i).getY()), x, y - 5 * density, paint);
            }
        }
    }
}
