// Stand-in for MPAndroidChart's AxisBase, written for this project.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    public float mAxisMinimum, mAxisMaximum, mAxisRange;
    private boolean customMin, customMax;
    private boolean drawGridLines = true, drawLabels = true;
    private int labelCount = 6;
    private boolean forceLabels;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setLabelCount(int count, boolean force) {
        // The stub only raises the count to at least 2, whereas MPAndroidChart also caps it at 25.
        labelCount = Math.max(2, count);
        forceLabels = force;
    }

    public void setAxisMinimum(float min) {
        customMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    /** Takes the data bounds for every end not set by hand. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMin) mAxisMinimum = dataMin;
        if (!customMax) mAxisMaximum = dataMax;
        // The stub takes the data bounds exactly, whereas MPAndroidChart's YAxis pads them by a
        // top and bottom space percentage and widens a zero range, so here flat data keeps a range
        // of 0.
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    /**
     * Label positions over [from, to]: forced labels split it evenly, others sit on whole
     * multiples of the nearest round step (1, 2 or 5 times a power of ten).
     */
    public float[] labelValues(float from, float to) {
        float step = (to - from) / (labelCount - 1);
        if (forceLabels || step <= 0) {
            float[] result = new float[labelCount];
            for (int i = 0; i < labelCount; i++) result[i] = from + step * i;
            return result;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        double ratio = step / magnitude;
        step = (float) ((ratio >= 7 ? 10 : ratio >= 3 ? 5 : ratio >= 1.5 ? 2 : 1) * magnitude);
        float start = (float) Math.ceil(from / step) * step;
        int count = (int) Math.floor((to - start) / step + 1e-4) + 1;
        float[] result = new float[Math.max(count, 0)];
        for (int i = 0; i < result.length; i++) result[i] = start + step * i;
        return result;
    }
}
