/*
 * Feeds Sensor subclasses bytes or values directly and reads them back through readValue and
 * formatValue. Each helper builds a sensor on one HidDevice box and turns recording on, since
 * addSamples stores nothing otherwise; described wraps a single SIelement in a one-mode
 * description so each formula can be checked alone. The cases cover HID decoding and lost
 * counters, oscilloscope channel calibration, measurement replies with a checksum, formulas,
 * window summaries, scaling of targets and parse failures.
 */
package app.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final HidDevice box = HidDevice.create(context, "0001", "box", "", null);

    private static CurveData all() {
        return new CurveData(new double[0], 0, 1e9, 0.1, false);
    }

    private BreathSensor hidSensor(String code, double scale, double offset) {
        String[] description = box.loadResourceFor("sensor_" + code);
        BreathSensor sensor = BreathSensor.create(0, box, code, description[0], description[1], 0.1);
        // The five entries follow Sensor's calibration order: scale, offset, then L, M and N left
        // NaN.
        assertTrue(sensor.loadValues(new double[]{scale, offset, Double.NaN, Double.NaN, Double.NaN}));
        box.sensors.add(sensor);
        // Without recording now() returns -1 and addSamples keeps no samples.
        box.setRecording(true);
        return sensor;
    }

    private Sensor described(String siElement) {
        Sensor sensor = GlassHouseSensor.create(0, box, "T", "<DeviceConfig><ModeArray><Mode name=\"m\"><SIelements>"
                + siElement + "</SIelements></Mode></ModeArray></DeviceConfig>", "t", 0.1);
        assertTrue(sensor.validate());
        box.setRecording(true);
        return sensor;
    }

    @Test
    public void hidReportBecomesTheValueOfItsShippedDescription() {
        BreathSensor sensor = hidSensor("0301", 2, 1);
        assertEquals("temphid", sensor.getDeviceName());
        assertEquals("Температура, °C", sensor.getTitle());
        // The last two bytes are the little-endian value 16, which scale 2 and offset 1 turn into
        // 16·2 + 1 = 33.
        box.parseData(new byte[]{0x02, 5, 0x10, 0x00});
        CurveData curve = all();
        assertEquals("33", sensor.readValue(curve));
        assertArrayEquals(new double[]{33}, curve.values, 1e-9);
    }

    @Test
    public void hidCounterGapsAndWrapAroundCountLostPackets() {
        BreathSensor sensor = hidSensor("0301", 1, 0);
        // The second byte acts as the counter: a repeated 0xfe counts nothing, 0xfe to 2 wraps
        // past 255, 0 and 1 for three lost, and 2 to 5 loses 3 and 4, five in all.
        box.parseData(new byte[]{0x02, (byte) 0xfe, 1, 0});
        box.parseData(new byte[]{0x02, (byte) 0xfe, 2, 0});
        assertEquals(0, sensor.lostCount);
        box.parseData(new byte[]{0x02, 2, 3, 0});
        assertEquals(3, sensor.lostCount);
        box.parseData(new byte[]{0x02, 5, 4, 0});
        assertEquals(5, sensor.lostCount);
        CurveData curve = all();
        sensor.readValue(curve);
        // Only 1, 3 and 4 are stored, so the packet with the repeated counter was dropped.
        assertArrayEquals(new double[]{1, 3, 4}, curve.values, 1e-9);
    }

    @Test
    public void oscilloscopeFrameGivesCalibratedChannelSamples() {
        OscilloscopeSensor scope = OscilloscopeSensor.create(context, "0002", "oscill_v1", "", null);
        String[] description = scope.loadResourceFor("oscill_v1");
        CalibratedDevice sensor = new CalibratedDevice(0, scope, description[0], description[1], "oscill_v1", 1. / 1000);
        sensor.addCalibrationCurve(0, 0, new double[]{2.0, 0.5}, 0);
        sensor.addCalibrationCurve(1, 0, new double[]{1.0, 0.0}, 0);
        sensor.applyCalibration();
        scope.setRecording(true);
        // Channel 0's curve {2.0, 0.5} maps the first and third words, 0x1234 = 4660 and 16, to
        // 4660·2 + 0.5 = 9320.5 and 16·2 + 0.5 = 32.5; readValue shows the later one.
        sensor.parseSamples(new byte[]{0x34, 0x12, 2, 0, 0x10, 0, 3, 0});
        CurveData curve = all();
        assertEquals("32.5", sensor.readValue(curve));
        assertArrayEquals(new double[]{9320.5, 32.5}, curve.values, 1e-9);
        sensor.setChannel(2);
        sensor.parseSamples(new byte[]{0x34, 0x12, 7, 0});
        assertEquals("7", sensor.readValue(all()));
    }

    @Test
    public void measurementReplyUpdatesTheSensorOfItsNumber() {
        MeasurementSensor device = MeasurementSensor.create(context, "0003", "generator_1", "", null);
        Sensor sensor = device.getOrCreateSensor("template_dd0003", -1);
        sensor.nos = 3;
        device.setRecording(true);
        byte[] reply = {10, 0x10, (byte) 0x80, 1, 3, 1, 0, 0, (byte) 0xc0, 0x3f, 0, 0};
        // Byte 10 holds the checksum of the first ten bytes, so this reply is accepted and shows
        // 1.5.
        reply[10] = app.ble.codec.ByteUtils.checksum(reply, 0, 10);
        device.receive(reply);
        assertEquals("1.5", sensor.readValue(all()));
        // The checksum is bumped rather than recomputed for the changed payload, so the reply is
        // rejected and the value stays 1.5.
        reply[10]++;
        reply[8] = 0x40;
        device.receive(reply);
        assertEquals("1.5", sensor.readValue(all()));
    }

    @Test
    public void formulaKindsConvertRawValues() {
        // 3·2 + 1 = 7.
        assertEquals(7, described("<SIelement name=\"\"><Mult>2</Mult><Add>1</Add></SIelement>").convert(3), 1e-9);
        assertEquals(2, described("<SIelement name=\"\"><Formula>log10</Formula></SIelement>").convert(100), 1e-9);
        assertEquals(1000, described("<SIelement name=\"\"><Formula>power10</Formula></SIelement>").convert(3), 1e-9);
        // signsqrt keeps the sign: −√9 = −3.
        assertEquals(-3, described("<SIelement name=\"\"><Formula>signsqrt</Formula></SIelement>").convert(-9), 1e-9);
        Sensor fraction = described("<SIelement name=\"\"><Formula>fraction</Formula></SIelement>");
        // Scale 2, offset 4, L 1, M 2: 4·2 + 4 = 12 over 2 + 1·4 = 6 gives 2.
        fraction.readValues(0, new double[]{2, 4, 1, 2, 0});
        assertEquals(2, fraction.convert(4), 1e-9);
    }

    @Test
    public void sensorFormulaKindsSummarizeTheWindow() {
        // Pairs of formula name and expected text for samples 1, 3, 2; LAST falls to formatValue's
        // default, the latest sample.
        String[] expected = {"RMS", "2.16", "MIDDLE", "2", "NOIZE", "2", "LAST", "2", "LOCAL", "3"};
        for (int i = 0; i < expected.length; i += 2) {
            Sensor sensor = described("<SIelement name=\"\"><SensorFormula>" + expected[i] + "</SensorFormula></SIelement>");
            sensor.addSamples(new double[]{1, 3, 2});
            assertEquals(expected[i], expected[i + 1], sensor.formatValue(all()));
        }
    }

    @Test
    public void bloodPressureTargetsTakeTheUnitsOfANewScaling() {
        BreathSensor sensor = BreathSensor.create(0, box, "0A20", "<DeviceConfig><ModeArray><Mode name=\"m\"><SIelements>"
                + "<SIelement name=\"a\"/><SIelement name=\"b\"><Mult>2</Mult><Add>10</Add></SIelement>"
                + "</SIelements></Mode></ModeArray></DeviceConfig>", "x", 0.1);
        // The test expects the third entry, 100, to become 100·2 + 10 = 210 once element b is
        // selected.
        assertTrue(sensor.loadValues(new double[]{1, 0, 100, Double.NaN, Double.NaN}));
        sensor.applyScaling(1);
        assertEquals(210, sensor.targetA, 1e-9);
    }

    @Test
    public void modeWithCalibrationDataParses() {
        Sensor sensor = GlassHouseSensor.create(0, box, "T", "<DeviceConfig><ModeArray><Mode name=\"m\">"
                + "<CalibData length=\"2\"><param>2</param><param>0.5</param></CalibData></Mode></ModeArray></DeviceConfig>", "t", 0.1);
        assertTrue(sensor.validate());
        // CalibData's params land in the mode's calibData array in order.
        assertArrayEquals(new double[]{2, 0.5}, sensor.config.modeArray.get(0).calibData, 1e-9);
    }

    @Test
    public void descriptionThatDoesNotParseFailsValidation() {
        // Truncated XML does not parse, and a config without ModeArray parses but has no mode;
        // both fail validate.
        assertFalse(GlassHouseSensor.create(0, box, "T", "<DeviceConfig><ModeArray>", "t", 0.1).validate());
        assertFalse(GlassHouseSensor.create(0, box, "T", "<DeviceConfig><Caption>x</Caption></DeviceConfig>", "t", 0.1).validate());
        // An unparsable description also makes loadValues refuse the calibration.
        assertFalse(hidSensorWithout().loadValues(new double[5]));
    }

    private BreathSensor hidSensorWithout() {
        return BreathSensor.create(0, box, "0000", "<DeviceConfig>", "x", 0.1);
    }
}
