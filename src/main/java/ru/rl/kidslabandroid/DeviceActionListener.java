/*
 * Callbacks to start or stop a scan, and to select, connect, unselect or test a device by UUID.
 */
package ru.rl.kidslabandroid;

import java.util.UUID;

public interface DeviceActionListener {
    void stopScan();
    void startScan();
    void select(UUID id);
    void connect(UUID id);
    void unselect(UUID id);
    void test(UUID id);
}
