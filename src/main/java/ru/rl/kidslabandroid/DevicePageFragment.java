/*
 * Device fragment base that carries the settings page and the sensor it shows; both start null.
 */
package ru.rl.kidslabandroid;

import app.sensor.Sensor;

public abstract class DevicePageFragment extends BaseDeviceFragment {
    public Settings.SettingsPage page = null;
    public Sensor device = null;
}
