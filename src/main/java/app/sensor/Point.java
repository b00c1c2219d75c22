/*
 * Holds a mutable pair of double coordinates, zero unless given.
 */
package app.sensor;

public class Point {
    public double x;
    public double y;

    public Point() {
        x = 0;
        y = 0;
    }

    public Point(double _x, double _y) {
        x = _x;
        y = _y;
    }
}
