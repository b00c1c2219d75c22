/*
 * Owns a readings list, empty at first; getReadings returns the list itself, not a copy.
 */
package app.sensor;

import java.util.ArrayList;
import java.util.List;

public class ReadingHolder {
    private List<Reading> readings;

    public ReadingHolder() {
        this.readings = new ArrayList<>();
    }

    public List<Reading> getReadings() {
        return readings;
    }
}
