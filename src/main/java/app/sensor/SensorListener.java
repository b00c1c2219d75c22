package app.sensor;

/**
 * Callbacks for sensor connection, disconnection and per-device status changes.
 */
public interface SensorListener {
    void onSensorConnected(Sensor sensor);

    void onStatusChanged(boolean value, BleDevice device);

    void onSensorDisconnected(Sensor sensor);
}
