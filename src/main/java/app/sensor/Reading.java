/*
 * Holds one integer value, its integer timestamp and the AutoModeSensor channel; any caller can
 * change the value, but the timestamp only from within app.sensor.
 */
package app.sensor;

public class Reading {
    private int timestamp;
    private int value;
    private AutoModeSensor channel;

    public Reading(AutoModeSensor channel, int value, int timestamp) {
        this.channel = channel;
        this.value = value;
        this.timestamp = timestamp;
    }

    public int getTimestamp() {
        return timestamp;
    }

    void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public AutoModeSensor getChannel() {
        return channel;
    }

    public void setChannelIndex(int index) {
    }
}
