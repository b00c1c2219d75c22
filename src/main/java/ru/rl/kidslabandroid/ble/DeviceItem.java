/*
 * Wraps either a BleDevice or a plain title so one list can hold both device rows and header rows,
 * and a null device marks the item as a header. Without a device, the getters return empty battery
 * and signal text, the title as caption, and a null id.
 */
package ru.rl.kidslabandroid.ble;

import app.sensor.BleDevice;

import java.util.UUID;

public class DeviceItem
{
    /**
     * Package-private so the adapter can read the device and its state directly.
     */
    BleDevice device;

    private String title;

    public DeviceItem(BleDevice device)
    {
        this.device = device;
    }

    public DeviceItem(String title)
    {
        this.title = title;
    }

    public String getBatteryLevel()
    {
        if (this.device == null) {
            return "";
        }

        return this.device.getBatteryText();
    }

    public String getRssi()
    {
        if (this.device == null) {
            return "";
        }

        return this.device.getSignalText();
    }

    public String getCaption()
    {
        if (this.device == null) {
            return this.title;
        }

        // The caption is the display name and the formatted address joined by one space.
        return this.device.getDisplayName() + " " + this.device.formattedAddress();
    }

    public UUID getDeviceId()
    {
        if (this.device == null) {
            return null;
        }

        return this.device.getUuid();
    }

    public boolean isHeader()
    {
        return this.device == null;
    }
}
