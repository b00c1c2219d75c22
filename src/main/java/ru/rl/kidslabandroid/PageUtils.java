/*
 * Static helpers for the device pages: one finds the first sensor, among those the device manager
 * reports, whose name equals one of a page's configured device names, and the others enable or
 * disable views and fade disabled ones to half opacity.
 */
package ru.rl.kidslabandroid;

import android.view.View;
import android.view.ViewGroup;

import app.sensor.DeviceManager;
import app.sensor.Sensor;
import app.ble.state.TransportType;

import java.util.List;

public class PageUtils
{
    enum PlayState
    {
        start,
        pause
    }

    /**
     * Points are tried in list order, and for each one every reported sensor is scanned, so the
     * first point with a name match decides the result; null comes back when nothing matches or
     * points is empty.
     */
    public static Sensor findMatchingSensor(DeviceManager deviceManager, List<Settings.SettingsPage.PageDeviceName>  points, String sensorType)
    {
        for (Settings.SettingsPage.PageDeviceName point : points)
        {
            for (Sensor sensor : deviceManager.findSensors(true, false, TransportType.ANY))
            {
                if (sensor.getName().equals(point.name))
                    return sensor;
            }
        }

        return null;
    }

    public static void setEnabledAndFade(View view, Boolean enabled)
    {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Depth-first: each view is set before its children, and any nested ViewGroup is walked the
     * same way.
     */
    public static void setEnabledRecursive(View v, boolean enable)
    {
        v.setEnabled(enable);
        if (v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup)v;
            for (int i = 0; i < g.getChildCount(); i++)
                setEnabledRecursive(g.getChildAt(i), enable);
        }
    }

    /**
     * Unlike setEnabledAndFade, this disables every descendant too, while alpha is set only on the
     * root, which fades the children with it.
     */
    public static void applyState(View view, boolean connectionAvailable)
    {
        setEnabledRecursive(view, connectionAvailable);
        view.setAlpha(connectionAvailable ? 1.0f : 0.5f);
    }
};
