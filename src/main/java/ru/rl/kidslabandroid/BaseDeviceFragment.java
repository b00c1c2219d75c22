/*
 * Support-library fragment base whose subclasses must handle a Sensor being removed or updated.
 */
package ru.rl.kidslabandroid;

import app.sensor.Sensor;

abstract class BaseDeviceFragment extends android.support.v4.app.Fragment {
    public abstract void onDeviceRemoved(Sensor device);
    public abstract void onDeviceUpdated(Sensor device);
}
