/*
 * Callbacks a device uses to report status, connection and sensor changes, and to queue GATT
 * descriptor writes and characteristic transfers, optionally at the queue front.
 */
package app.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

interface DeviceListener {
    void onStatusChanged(Device device);
    void onConnectionStateChanged(BleDevice device);
    void queueDescriptorWrite(BleDevice device, BluetoothGattDescriptor descriptor);
    void queueCharacteristicIo(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] data, boolean atFront);
    void onSensorAdded(Sensor sensor);
    void onSensorRemoved(Sensor sensor);
}
