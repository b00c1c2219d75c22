/*
 * Gathers Reading objects in readings, appended in call order by addReading, next to a block count
 * and a done flag that starts false.
 */
package app.sensor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message {
    public int blockCount;
    public List<Reading> readings = new ArrayList<>();
    public boolean done = false;

    public Message(int code, int value, int blockCount, Date date) {
        this.blockCount = blockCount;
    }

    public void addReading(AutoModeSensor channel, int value, int timestamp) {
        this.readings.add(new Reading(channel, value, timestamp));
    }
}
