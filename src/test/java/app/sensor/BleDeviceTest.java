/*
 * Drives the BLE path end to end under Robolectric. play registers a listener that records the
 * reported BleDevice, scans until BleSensorStandIn's advertisement is seen, connects and returns
 * the first BLE sensor once samples flow; value then reads that sensor's formatted current value.
 * The tests check conversion through the per-slot coefficients, dropCount after skipped counters,
 * and a sensor listed ninth.
 */
package app.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.state.ConnectionState;
import app.ble.state.TransportType;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    private final DeviceManager manager = new DeviceManager(RuntimeEnvironment.getApplication());
    private BleSensorStandIn stand = new BleSensorStandIn("Force", "0042", "1117");
    private BleDevice found;

    /** Scan, connect and play as the screens do; returns the BLE sensor once samples flow, the first one period after play. */
    private Sensor play() throws InterruptedException {
        manager.addListener(new SensorListener() {
            public void onSensorConnected(Sensor sensor) {}
            public void onSensorDisconnected(Sensor sensor) {}
            public void onStatusChanged(boolean value, BleDevice device) {
                // Only a non-null device is kept, so found holds the last device reported.
                if (device != null)
                    found = device;
            }
        });
        manager.init();
        manager.startDiscovery();
        stand.advertise();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Force", found.getName());
        manager.connectDevice(found.getUuid());
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectionState.CONNECTED, found.getState());
        manager.shutdown(0);
        Thread.sleep(150);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return manager.findSensors(false, false, TransportType.BLE).get(0);
    }

    private static double value(Sensor sensor) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The window [0, 1e9) takes every sample; replace(',', '.') lets Double.parseDouble read
        // text formatted with a decimal comma.
        return Double.parseDouble(sensor.readValue(new CurveData(new double[0], 0, 1e9, 0.1, false)).replace(',', '.'));
    }

    @Test
    public void streamsTheValueTheSensorMeasures() throws InterruptedException {
        stand.setCoefficients("1117", -50f, 0.01f, 0f, 0f);
        stand.setValue("1117", 12.3);
        Sensor force = play();
        assertEquals("1117", force.getCode());
        // A graph that read the first period before any packet came finds the samples in the windows after it.
        CurveData first = new CurveData(new double[0], 0, 0.1, 0.1, false), later = new CurveData(new double[0], 0.1, 60, 0.1, false);
        force.readValue(first);
        force.readValue(later);
        assertEquals(0, first.values.length);
        assertTrue(later.values.length > 0);
        assertEquals(12.3, value(force), 0.05);
        stand.setValue("1117", -7.5);
        // value idles another second before reading, so newer samples have replaced lastValue; the
        // asserts allow 0.05 either way.
        assertEquals(-7.5, value(force), 0.05);
    }

    @Test
    public void aSkippedPacketCounterCountsAsDropped() throws InterruptedException {
        Sensor force = play();
        stand.losePackets(3);
        value(force);
        // Three skipped counter values add exactly three to dropCount.
        assertEquals(3, force.dropCount);
    }

    @Test
    public void aSensorOnChannel8GetsItsCalibration() throws InterruptedException {
        // Eight "FFFF" entries precede "1117", so the force sensor is ninth in the list and still
        // has to show 12.3.
        stand = new BleSensorStandIn("Force", "0042", "FFFF", "FFFF", "FFFF", "FFFF", "FFFF", "FFFF", "FFFF", "FFFF", "1117");
        stand.setCoefficients("1117", -50f, 0.01f, 0f, 0f);
        stand.setValue("1117", 12.3);
        assertEquals(12.3, value(play()), 0.05);
    }
}
