package app.sensor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message {
    public int id;
    public List<Reading> readings = new ArrayList<>();
    public boolean flagged = false;

    public Message(int code, int value, int id, Date date) {
        this.id = id;
    }

    /**
     * Readings keep the order of addReading calls, and duplicates are kept.
     */
    public void addReading(AutoModeSensor channel, int value, int timestamp) {
        this.readings.add(new Reading(channel, value, timestamp));
    }
}
