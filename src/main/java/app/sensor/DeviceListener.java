package app.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Callbacks for device and sensor events. Device calls onSensorAdded and onSensorRemoved only for
 * sensors without calibration.
 */
interface DeviceListener {
    void onDeviceConnected(Device device);
    void onConnectionStateChanged(BleDevice device);
    void onDescriptorChanged(BleDevice device, BluetoothGattDescriptor descriptor);
    void onCharacteristicChanged2(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] data, boolean changed);
    void onSensorAdded(Sensor sensor);
    void onSensorRemoved(Sensor sensor);
}
