/*
 * Holds a values array, min, max, step and an enabled flag set by the constructor, which keeps the
 * passed array itself; points starts empty.
 */
package app.sensor;

import java.util.ArrayList;

public class CurveData {
    public ArrayList<SamplePoint> points = new ArrayList<>();
    public double values[];
    public double min, max;
    public double step;
    public boolean enabled;

    public CurveData(double[] values, double min, double max, double step, boolean enabled) {
        this.values = values;
        this.min = min;
        this.max = max;
        this.step = step;
        this.enabled = enabled;
    }
}
