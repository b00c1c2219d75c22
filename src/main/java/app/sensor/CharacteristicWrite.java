/*
 * Bundles a BLE target, a GATT characteristic and a byte payload into one object; target is a
 * field inherited from SensorHolder.
 */
package app.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicWrite extends SensorHolder {
        BluetoothGattCharacteristic characteristic;

        byte[] payload;

        CharacteristicWrite(BleDevice target, BluetoothGattCharacteristic characteristic, byte[] payload) {
        this.target = target;
        this.characteristic = characteristic;
        this.payload = payload;
    }
}
