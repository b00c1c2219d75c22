/*
 * Plugs UsbStandIn devices (HID box, oscilloscope, measurement device) into the application,
 * builds MainActivity and lets its DeviceManager search, then reads sensors the way screens do.
 * start plugs the devices before the activity exists and waits for the search threads through
 * awaitSearches; assertReads polls readValue until the expected text appears; unplugAll unplugs
 * and restarts the search after each test. Cases check decoded values, split oscilloscope frames,
 * removal on detach, refused permission, failed opening and a device that never answers.
 */
package app.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.ble.state.DeviceType;
import app.ble.state.TransportType;
import devices.HidBox;
import devices.MeasDevice;
import devices.Oscilloscope;
import devices.UsbStandIn;
import ru.rl.kidslabandroid.MainActivity;

/**
 * The two UsbStandIn shadows take the place of Android's USB connection and request classes, so
 * reads and writes reach the plugged devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStandIn.Connection.class, UsbStandIn.Request.class})
public class UsbDevicesTest {
    private final List<UsbStandIn> plugged = new ArrayList<>();
    private MainActivity app;

    private DeviceManager start(boolean permission, UsbStandIn... devices) throws Exception {
        for (UsbStandIn d : devices) {
            // Devices are plugged before the activity is built, so the search that setup starts
            // already sees them; permission decides whether they may be opened.
            d.plugIn(RuntimeEnvironment.getApplication(), permission);
            plugged.add(d);
        }
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitSearches();
        return app.deviceManager;
    }

    static void awaitSearches() throws InterruptedException {
        // Joins every live thread whose name matches the search patterns, up to 20 s each, then
        // drains the main looper so results those threads posted are applied. Threads started
        // after this enumeration are not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().matches("Start(Hid|Osc)Search.*|CheckForChangeMEAS.*"))
                t.join(20000);
        ShadowLooper.idleMainLooper();
    }

    static List<Sensor> sensors(DeviceManager manager, DeviceType type) {
        List<Sensor> result = new ArrayList<>();
        for (Sensor s : manager.findSensors(true, false, TransportType.ANY))
            if (s.getDeviceType() == type)
                result.add(s);
        return result;
    }

    /** Plays as the screens do and waits up to 10 s for the sensor to show the value. */
    static void assertReads(String expected, Sensor sensor) throws InterruptedException {
        CurveData curve = new CurveData(new double[0], 0, 1e9, 0.1, false);
        String value = null;
        // 500 polls 20 ms apart give about 10 s; the loop stops at the first match and the last
        // text read is asserted.
        for (int i = 0; i < 500 && !expected.equals(value); i++) {
            Thread.sleep(20);
            value = sensor.readValue(curve);
        }
        assertEquals(expected, value);
        // A match must also have put samples into the curve, not only set the current value.
        assertNotEquals(0, curve.values.length);
    }

    @After
    public void unplugAll() throws Exception {
        for (UsbStandIn d : plugged)
            d.unplug(RuntimeEnvironment.getApplication());
        // Restarting the search and waiting for it lets this test's search threads finish before
        // the next test begins.
        if (app != null) {
            app.deviceManager.restartSearch();
            awaitSearches();
        }
    }

    @Test
    public void hidBoxSensorsShowTheBoxValues() throws Exception {
        HidBox box = new HidBox(false, 0x0204, 10, "HB000001");
        // The values read below follow value·scale + offset with the two numbers after the code:
        // 250·0.1 + 0 = 25, slot 2 with no value gives 0·0.01 − 1 = −1, then 300 gives 30 and
        // 450·0.01 − 1 = 3.5.
        box.slot(0, 0x0301, 0.1, 0);
        box.slot(2, 0x0101, 0.01, -1);
        box.value(0, 250);
        DeviceManager manager = start(true, box);
        List<Sensor> found = sensors(manager, DeviceType.HID);
        assertEquals(2, found.size());
        assertEquals("Температура, °C", found.get(0).getTitle());
        manager.shutdown(0);
        assertReads("25", found.get(0));
        assertReads("-1", found.get(1));
        box.value(0, 300);
        box.value(2, 450);
        assertReads("30", found.get(0));
        assertReads("3.5", found.get(1));
    }

    @Test
    public void oscVariantSensorsShowTheBoxValues() throws Exception {
        HidBox box = new HidBox(true, 0x0201, 10, "HB000002");
        // Same rule: 100·0.5 + 10 = 60, and 120 gives 70.
        box.slot(1, 0x0801, 0.5, 10);
        box.value(1, 100);
        DeviceManager manager = start(true, box);
        Sensor humidity = sensors(manager, DeviceType.HID).get(0);
        assertEquals("Влажность, %", humidity.getTitle());
        // The second sensor of this variant is an OscillatorSensor.
        assertTrue(manager.findSensors(false, false, TransportType.ANY).get(1) instanceof OscillatorSensor);
        manager.shutdown(0);
        assertReads("60", humidity);
        box.value(1, 120);
        assertReads("70", humidity);
    }

    @Test
    public void oscilloscopeShowsChannelA() throws Exception {
        Oscilloscope scope = new Oscilloscope("oscill_v1", "OS000001");
        // 500 with the first factor 0.01 reads 5, and 250 later reads 2.5.
        scope.calibrate(0.01, 0, 0.02, 0);
        scope.value(500, 100);
        DeviceManager manager = start(true, scope);
        Sensor channel = sensors(manager, DeviceType.OSC).get(0);
        assertEquals("Осциллограф, В", channel.getTitle());
        manager.shutdown(0);
        assertReads("5", channel);
        scope.value(250, 100);
        assertReads("2.5", channel);
    }

    @Test
    public void oscilloscopeFrameSplitAcrossReadsIsReadWhole() throws Exception {
        Oscilloscope scope = new Oscilloscope("oscill_v1", "OS000004");
        scope.calibrate(0.01, 0, 0.02, 0);
        scope.value(500, 100);
        // With split set the frame reaches the host in pieces, which must be joined before channel
        // A reads 5.
        scope.split = 40;
        DeviceManager manager = start(true, scope);
        Sensor channel = sensors(manager, DeviceType.OSC).get(0);
        manager.shutdown(0);
        assertReads("5", channel);
    }

    @Test
    public void measurementDeviceShowsItsElements() throws Exception {
        MeasDevice generator = new MeasDevice(0x0483, 0x5740, "generator_1", "MD000001");
        generator.value(3, 2.5f);
        generator.value(1, true);
        DeviceManager manager = start(true, generator);
        List<Sensor> found = sensors(manager, DeviceType.MEAS);
        // The generator description yields six sensors; index 2 carries code DD0003 and shows
        // element 3's float, while element 1's true reads 1 on the first sensor.
        assertEquals(6, found.size());
        assertEquals("DD0003", found.get(2).getCode());
        manager.shutdown(0);
        assertReads("2.5", found.get(2));
        assertReads("1", found.get(0));
        generator.value(3, 4.25f);
        assertReads("4.25", found.get(2));
    }

    @Test
    public void unpluggingRemovesTheDeviceAndItsSensors() throws Exception {
        HidBox box = new HidBox(false, 0x0204, 10, "HB000003");
        box.slot(0, 0x0301, 0.1, 0);
        MeasDevice generator = new MeasDevice(0x10C4, 0xEA60, "generator_1", "MD000002");
        DeviceManager manager = start(true, box, generator);
        assertEquals(1, sensors(manager, DeviceType.HID).size());
        box.unplug(RuntimeEnvironment.getApplication());
        // The detach broadcast starts a new search; afterwards the HID sensors are gone while the
        // generator's six remain.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        ShadowLooper.idleMainLooper();
        awaitSearches();
        assertEquals(0, sensors(manager, DeviceType.HID).size());
        assertEquals(6, sensors(manager, DeviceType.MEAS).size());
    }

    @Test
    public void devicesWithoutPermissionAreNotOpened() throws Exception {
        HidBox box = new HidBox(false, 0x0204, 10, "HB000004");
        box.slot(0, 0x0301, 0.1, 0);
        Oscilloscope scope = new Oscilloscope("oscill_v1", "OS000002");
        DeviceManager manager = start(false, box, scope);
        // Without permission nothing is opened: no sensors and no requests on either device.
        assertEquals(0, manager.findSensors(false, false, TransportType.ANY).size());
        assertEquals(0, box.requests + scope.requests);
    }

    @Test
    public void deviceThatCannotBeOpenedAgainReportsFailure() throws Exception {
        HidBox box = new HidBox(true, 0x0201, 10, "HB000005");
        box.slot(1, 0x0801, 0.5, 10);
        Device device = sensors(start(true, box), DeviceType.HID).get(0).device;
        box.unplug(RuntimeEnvironment.getApplication());
        // After unplugging, initialize fails, and a handle with a null connection cannot read a
        // report.
        assertFalse(device.initialize());
        assertFalse(new UsbDeviceHandle(null, box.device).readReport(new byte[64]));
    }

    @Test
    public void deviceWithoutDescriptionFailsToInitialize() throws Exception {
        MeasDevice unknown = new MeasDevice(0x0483, 0x5740, "unknown", "MD000003");
        DeviceManager manager = start(true, unknown);
        // Requests were sent, but a device whose description is unknown yields no sensors.
        assertEquals(0, manager.findSensors(false, false, TransportType.ANY).size());
        assertNotEquals(0, unknown.requests);
    }

    @Test
    public void silentOscilloscopeTimesOut() throws Exception {
        Oscilloscope scope = new Oscilloscope("oscill_v1", "OS000003");
        scope.silent = true;
        DeviceManager manager = start(true, scope);
        // The oscilloscope is asked but never answers, so the search ends without sensors.
        assertEquals(0, manager.findSensors(false, false, TransportType.ANY).size());
        assertNotEquals(0, scope.requests);
    }
}
