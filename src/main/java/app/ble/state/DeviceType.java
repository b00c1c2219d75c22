/*
 * Names five device kinds, including an UNKNOWN value.
 */
package app.ble.state;

public enum DeviceType {
    BLE, HID, OSC, MEAS, UNKNOWN
}
