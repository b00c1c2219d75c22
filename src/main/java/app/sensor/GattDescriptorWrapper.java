/*
 * Pairs a Bluetooth GATT descriptor with the BLE device it belongs to, storing the device as the
 * holder's target.
 */
package app.sensor;

import android.bluetooth.BluetoothGattDescriptor;

class GattDescriptorWrapper extends SensorHolder {
    BluetoothGattDescriptor descriptor;

    GattDescriptorWrapper(BleDevice device, BluetoothGattDescriptor descriptor) {
        target = device;
        this.descriptor = descriptor;
    }
}
