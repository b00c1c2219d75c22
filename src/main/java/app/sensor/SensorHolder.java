/*
 * Holds one package-visible BleDevice reference, target, null until assigned.
 */
package app.sensor;

class SensorHolder {
    BleDevice target;
}
