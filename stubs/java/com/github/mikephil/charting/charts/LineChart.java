// Stand-in for MPAndroidChart's LineChart, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

import java.text.DecimalFormat;

/**
 * Draws each data set as a polyline over a window of the x axis, with grid lines and labels.
 * The window is [viewX, viewX + viewWidth], kept inside the axis range; the stand-in takes no
 * touch gestures.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat format = new DecimalFormat("0.#");
    private LineData data;
    private Description description;
    private boolean drawGridBackground = true;
    private float minVisible = 0, maxVisible = Float.MAX_VALUE;
    private float viewX, viewWidth = Float.MAX_VALUE;
    private float left, bottom, pxPerX, pxPerYLeft, pxPerYRight;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * This body is empty in the stub, whereas in MPAndroidChart the call turns dragging on or off;
     * the stub never handles touch either way.
     */
    public void setDragEnabled(boolean enabled) {
    }

    /**
     * This body is empty in the stub, whereas MPAndroidChart uses the call to turn scaling
     * gestures on or off.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * This body is empty in the stub, whereas MPAndroidChart uses the call to switch pinch zoom.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /** Takes the axis bounds from the data and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) {
            xAxis.calculate(data.getXMin(), data.getXMax());
            axisLeft.calculate(data.getYMin(), data.getYMax());
            axisRight.calculate(data.getYMin(), data.getYMax());
        }
        invalidate();
    }

    public void setVisibleXRangeMinimum(float range) {
        minVisible = range;
        viewWidth = Math.min(maxVisible, Math.max(minVisible, viewWidth));
        invalidate();
    }

    public void setVisibleXRangeMaximum(float range) {
        maxVisible = range;
        viewWidth = Math.min(maxVisible, Math.max(minVisible, viewWidth));
        invalidate();
    }

    /** Shows the whole x range again. */
    public void fitScreen() {
        viewWidth = xAxis.mAxisRange;
        viewX = xAxis.mAxisMinimum;
        invalidate();
    }

    /** Puts x at the left edge, as far as the axis range allows. */
    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    private float visibleWidth() {
        return Math.min(viewWidth, xAxis.mAxisRange);
    }

    public float getLowestVisibleX() {
        return viewX;
    }

    public float getHighestVisibleX() {
        return viewX + visibleWidth();
    }

    public float toPixelX(float x) {
        return left + (x - viewX) * pxPerX;
    }

    public float toPixelY(float y, YAxis.AxisDependency dependency) {
        YAxis axis = dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
        return bottom - (y - axis.mAxisMinimum) * (axis == axisLeft ? pxPerYLeft : pxPerYRight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data the stub draws nothing at all, whereas MPAndroidChart draws its no-data
        // text.
        if (data == null) return;
        float density = getResources().getDisplayMetrics().density;
        float width = visibleWidth();
        viewX = Math.max(xAxis.mAxisMinimum, Math.min(xAxis.mAxisMaximum - width, viewX));
        left = (axisLeft.isEnabled() ? 40 : 10) * density;
        float right = getWidth() - (axisRight.isEnabled() ? 40 : 10) * density;
        float top = 10 * density;
        bottom = getHeight() - (xAxis.isEnabled() ? 20 : 10) * density;
        if (width <= 0 || right <= left || bottom <= top) return;
        pxPerX = (right - left) / width;
        pxPerYLeft = (bottom - top) / (axisLeft.mAxisRange > 0 ? axisLeft.mAxisRange : 1);
        pxPerYRight = (bottom - top) / (axisRight.mAxisRange > 0 ? axisRight.mAxisRange : 1);
        paint.setTextSize(10 * density);
        paint.setStrokeWidth(density);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (xAxis.isEnabled()) {
            paint.setTextAlign(Paint.Align.CENTER);
            for (float x : xAxis.labelValues(viewX, viewX + width)) {
                float px = toPixelX(x);
                drawGridLine(canvas, xAxis, px, top, px, bottom);
                drawLabel(canvas, xAxis, x, px, getHeight() - 5 * density);
            }
        }
        drawYAxis(canvas, axisLeft, YAxis.AxisDependency.LEFT, Paint.Align.RIGHT, left - 3 * density, right);
        drawYAxis(canvas, axisRight, YAxis.AxisDependency.RIGHT, Paint.Align.LEFT, right + 3 * density, right);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < data.getDataSetCount(); i++)
            data.getDataSetByIndex(i).draw(canvas, paint, this, density);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, YAxis.AxisDependency side, Paint.Align align, float labelX,
                           float right) {
        if (!axis.isEnabled()) return;
        paint.setTextAlign(align);
        for (float y : axis.labelValues(axis.mAxisMinimum, axis.mAxisMaximum)) {
            float py = toPixelY(y, side);
            drawGridLine(canvas, axis, left, py, right, py);
            drawLabel(canvas, axis, y, labelX, py + paint.getTextSize() / 3);
        }
    }

    private void drawGridLine(Canvas canvas, AxisBase axis, float x0, float y0, float x1, float y1) {
        if (!axis.isDrawGridLinesEnabled()) return;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void drawLabel(Canvas canvas, AxisBase axis, float value, float x, float y) {
        if (!axis.isDrawLabelsEnabled()) return;
        paint.setColor(Color.DKGRAY);
        canvas.drawText(format.format(value), x, y, paint);
    }
}
