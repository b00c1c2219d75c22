/*
 * Element type of CurveData.points; it declares no fields.
 */
package app.sensor;

public class SamplePoint {

    SamplePoint(String name, int index) {
    }
}
