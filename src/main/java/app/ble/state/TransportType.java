/*
 * Names two transports, HID and BLE, plus ANY.
 */
package app.ble.state;

public enum TransportType {
    HID, BLE, ANY
}
