/*
 * Callbacks for sensor connect and disconnect, and for changes in scan ability on a BLE device.
 */
package app.sensor;

public interface SensorListener {
    void onSensorConnected(Sensor sensor);

    void onStatusChanged(boolean canScan, BleDevice device);

    void onSensorDisconnected(Sensor sensor);
}
