/*
 * Every input path ends in addSamples. onPacket assembles little-endian HID words, the
 * storeSamples overloads go through decodeSample's per-slot cubic from storeValues, and setValue
 * takes single readings; each of these passes through convert, which applies the calibration array
 * and the current mode's SI element, while applyValue stores its value as given. addSamples stamps
 * values with seconds from now() and appends {time, value} pairs under lock; readValue and
 * formatValue copy a time window out under the same lock. The constructor parses the XML
 * description once, and mode and siIndex then pick the ModeConfig and SiElement that most getters
 * read. Nothing is stored while the device is not recording.
 */
package app.sensor;

import app.ble.codec.ByteUtils;
import app.ble.state.DeviceType;
import app.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * One measured channel of a device. It reads its description (DeviceConfig XML), keeps the
 * received samples with their times in seconds of the recording, turns raw values into the unit of
 * the current SI element and answers the screens.
 */
public abstract class Sensor {
    /**
     * readValue(ValueType, slot) indexes a slot's coefficient array by ordinal, so A to H address
     * positions 0 to 7 of the eight-entry arrays storeValues creates; decodeSample uses A to D as
     * constant, linear, square and cube terms.
     */
    public enum ValueType { A, B, C, D, E, F, G, H }

    public enum Parameter { A, B }

    public int id;
    int index;
    /** The sensor code, e.g. "0301"; Device.findSensorByCode compares it. */
    String label;
    String code;
    private final String name;
    private String caption;
    DeviceConfig config = new DeviceConfig();
    private boolean parsed;
    Device device;
    int maxRate = 1000;
    int baseRate = 1000;
    int channelIndex;

    // HID packets
    int lastSeq = -1;
    int lostCount;
    // BLE packets
    int lastCounter = -1;
    int dropCount;
    boolean packed;
    /**
     * storeSamples(sample, pos, batch) writes decoded values into these arrays in place; a null
     * entry or a position outside the array is ignored, while a batch index outside the list
     * throws from List.get.
     */
    List<double[]> buffers = new ArrayList<>();
    Map<String, Integer> pendingConfig = new HashMap<>();
    // oscilloscope
    int stage;
    int sampleOrder;
    // measurement device
    int address, nos = -1, nis = -1, ncs = -1, nisType = -1;

    // values the HID box and BreathSensor keep
    double targetA, targetB, targetC, targetD, targetE;
    double valueU, valueV, rateA, rateB, countB;
    int countZ, countA, offsetCounter;
    boolean updated;

    /**
     * Scale, offset, then the L, M and N terms that FRACTION and PERCENT read; readValues replaces
     * the whole array. The NaN defaults make PERCENT yield NaN until N is set, and addSamples
     * drops NaN.
     */
    private double[] calibration = {1, 0, Double.NaN, Double.NaN, Double.NaN};
    /**
     * Per-slot coefficient arrays, created on the first storeValues for a slot; slots wrap modulo
     * 16, so slot 17 shares slot 1's array.
     */
    private final double[][] slotValues = new double[16][];
    private int mode;
    private int siIndex;
    private int channel;
    private int periodMult = 1;
    private int divider = 1;
    private int sampleCount = 1;
    private double step = 0.1;
    private double interval;
    private double rate;
    private double duration;
    private boolean ready, active = true, calibrated, pending, resetToZero;
    private int rawValue = -1;
    /**
     * NaN means no reference yet; addSamples takes the first finite value after setResetToZero as
     * the reference, so that value itself is stored as 0.
     */
    private double zero;

    /**
     * Serializes addSamples, window, setOffset and checkReset, so the samples list and the clock
     * fields change only while it is held.
     */
    private final Object lock = new Object();
    /**
     * Each entry is {seconds of the recording, value}, appended in arrival order.
     */
    private final List<double[]> samples = new ArrayList<>();
    private double lastValue = Double.NaN;
    private double timeOffset;
    /**
     * Wall-clock milliseconds of recording second 0, or -1 until the first sample of a recording
     * fixes it.
     */
    private long clockStart = -1;

    Sensor(int id, Device device, String description, String code, String name, double interval) {
        this.id = id;
        this.index = id;
        this.device = device;
        this.label = code;
        this.code = code;
        this.name = name;
        this.interval = interval;
        this.rate = interval;
        if (description != null && !description.isEmpty()) {
            try {
                // Simple XML asks the Matcher for a transform per type; every enum type gets an
                // EnumTransform bound to this sensor, and null leaves other types to the library's
                // defaults. Passing strict false to read lets the description carry elements
                // DeviceConfig does not map.
                config = new Persister(new Matcher() {
                    @Override
                    public Transform match(Class type) {
                        return type.isEnum() ? new EnumTransform(Sensor.this, type) : null;
                    }
                }).read(DeviceConfig.class, description, false);
                parsed = true;
            } catch (Exception ex) {
                // A bad description is only logged: config stays the empty default and parsed
                // stays false, so validate later returns false.
                Logger.logThrowable(ex);
            }
        }
        // Taken from the default config when parsing failed.
        caption = config.caption;
    }

    /** False when the description did not parse or has no mode. */
    boolean validate() {
        if (!parsed || config.modeArray.isEmpty())
            return false;
        ready = true;
        return true;
    }

    private DeviceConfig.ModeConfig currentMode() {
        // A mode past the end picks the last mode, e.g. mode 4 with two modes reads index 1; an
        // empty list gives null, which the getters turn into defaults.
        return config.modeArray.isEmpty() ? null : config.modeArray.get(Math.min(mode, config.modeArray.size() - 1));
    }

    private DeviceConfig.SiElement si() {
        DeviceConfig.ModeConfig m = currentMode();
        if (m == null || m.siElements.isEmpty())
            return new DeviceConfig.SiElement();
        return m.siElements.get(Math.min(siIndex, m.siElements.size() - 1));
    }

    // ---- samples ----

    /** Seconds of the recording for a sample that arrives now, or -1 while nothing records. */
    private double now() {
        if (!device.isRecording()) {
            // Leaving the recording clears the clock, so the next recording starts counting again
            // from timeOffset.
            clockStart = -1;
            return -1;
        }
        long t = System.currentTimeMillis();
        if (clockStart < 0)
            clockStart = t - (long) (timeOffset * 1000);
        return (t - clockStart) / 1000.0;
    }

    /** Stores converted values that arrived together; the last one arrived now. */
    void addSamples(double[] values) {
        synchronized (lock) {
            double t = now();
            // Values of one call are spaced dt apart, ending at now: interval 0.1 and divider 2
            // give dt 0.05, so three values arriving at t 1.0 get 0.9, 0.95 and 1.0.
            double dt = getInterval() / Math.max(1, getSamplesPerPeriod());
            for (int i = 0; i < values.length; i++) {
                // Non-finite values are dropped entirely; they change neither lastValue nor the
                // stored samples.
                if (!ByteUtils.isFinite(values[i]))
                    continue;
                if (resetToZero && Double.isNaN(zero))
                    zero = values[i];
                double v = values[i] - (resetToZero ? zero : 0);
                lastValue = v;
                // Outside a recording t is -1, so lastValue still follows the input but nothing is
                // stored; Math.max keeps back-dated times from going below 0.
                if (t >= 0)
                    samples.add(new double[]{Math.max(0, t - (values.length - 1 - i) * dt), v});
            }
            updated = true;
        }
    }

    /** Raw value in the unit of the current SI element, by the box's calibration and the formula. */
    double convert(double raw) {
        DeviceConfig.SiElement si = si();
        // Calibration is applied before the formula and mult/add after it. FRACTION with
        // calibration {2, 4, 1, 2, 0} and raw 4: line is 4·2 + 4 = 12, the divisor 2 + 1·4 = 6, so
        // t is 2.
        double line = raw * getScale() + getOffset();
        double t;
        switch (si.formula) {
            case FRACTION:
                t = line / (readM() + readL() * raw);
                break;
            case LOG10:
                t = Math.log10(line);
                break;
            case EXP:
                t = Math.exp(line);
                break;
            case POWER10:
                t = Math.pow(10, line);
                break;
            case SIGNSQRT:
                t = Math.signum(line) * Math.sqrt(Math.abs(line));
                break;
            case PERCENT:
                t = 100 * line / readN();
                break;
            default:
                t = line;
        }
        return t * si.mult + si.add;
    }

    /** HID data: little-endian values of getPacketSize() bytes each; missed counts lost samples. */
    void onPacket(byte[] data, int missed) {
        // size is at least 1; trailing bytes beyond a whole number of values are ignored.
        int size = Math.max(1, getPacketSize());
        double[] values = new double[data.length / size];
        for (int i = 0; i < values.length; i++) {
            long raw = 0;
            for (int b = 0; b < size; b++)
                raw |= (long) ByteUtils.unsigned(data[i * size + b]) << (8 * b);
            values[i] = convert(raw);
        }
        addSamples(values);
    }

    /** BLE live samples: a two-byte raw value after missed lost ones. */
    void storeSamples(byte[] sample, int missed) {
        addSamples(new double[]{decodeSample(sample)});
    }

    /** BLE stored samples: a raw value at position pos of batch buffer batch. */
    void storeSamples(byte[] sample, int pos, int batch) {
        double[] buffer = buffers.get(batch);
        if (buffer != null && pos >= 0 && pos < buffer.length)
            buffer[pos] = decodeSample(sample);
    }

    private double decodeSample(byte[] sample) {
        double x = ByteUtils.readUnsignedShort(sample, 0, true);
        double[] c = slotValues[getSlot() % slotValues.length];
        // The cubic applies only once coefficient A is finite; storeValues seeds A with NaN, so
        // the raw value passes unchanged until then. With A −50 and B 0.01, raw 6230 gives 12.3
        // before convert.
        if (c != null && ByteUtils.isFinite(c[0]))
            x = c[0] + c[1] * x + c[2] * x * x + c[3] * x * x * x;
        return convert(x);
    }

    /** Measurement device: a received value. */
    void setValue(double value) {
        addSamples(new double[]{convert(value)});
    }

    double decodeValue(byte b) {
        return ByteUtils.unsigned(b);
    }

    void applyValue(double value) {
        // Unlike setValue, the value skips convert, and pending is cleared after it is stored.
        addSamples(new double[]{value});
        setPending(false);
    }

    int getRawValue() {
        return rawValue;
    }

    /** Fills curve.values with the samples of [min, max) and returns the formatted current value. */
    public String readValue(CurveData curve) {
        curve.values = window(curve.min, curve.max);
        return format(lastValue);
    }

    private double[] window(double min, double max) {
        synchronized (lock) {
            List<Double> list = new ArrayList<>();
            for (double[] s : samples)
                if (s[0] >= min - 1e-9 && s[0] < max - 1e-9)
                    list.add(s[1]);
            double[] result = new double[list.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = list.get(i);
            return result;
        }
    }

    /** The window's value by the SI element's SensorFormula, or the current value for an empty window. */
    public String formatValue(CurveData curve) {
        double[] w = window(curve.min, curve.max);
        curve.values = w;
        if (w.length == 0)
            return format(lastValue);
        // With samples 1, 3, 2: sum 6 and squares 14, so RMS is sqrt(14/3) ≈ 2.16, MIDDLE 2, NOIZE
        // 3 − 1 = 2, LOCAL 3, and any other formula gives the last sample, 2.
        double sum = 0, sq = 0, min = w[0], max = w[0];
        for (double v : w) {
            sum += v;
            sq += v * v;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        double rms = Math.sqrt(sq / w.length);
        switch (si().sensorFormula) {
            case RMS:
                return format(rms);
            case MIDDLE:
                return format(sum / w.length);
            case LGRMS:
                // An RMS of 0 gives negative infinity, which format turns into an empty string.
                return format(20 * Math.log10(rms));
            case NOIZE:
                return format(max - min);
            case LOCAL:
                // Picks the extreme with the larger magnitude; on equal magnitudes min wins.
                return format(Math.abs(max) > Math.abs(min) ? max : min);
            default:
                return format(w[w.length - 1]);
        }
    }

    private String format(double value) {
        if (!ByteUtils.isFinite(value))
            return "";
        return ByteUtils.format(value, si().resultLen, si().significantRound);
    }

    // ---- HID calibration ----

    void readValues(int slot, double[] values) {
        // The slot is not used here; clone() keeps later writes to the caller's array out of the
        // calibration.
        calibration = values.clone();
    }

    void updateValues(int slot, double[] values) {
        readValues(slot, values);
    }

    double getScale() {
        // A zero or non-finite scale falls back to 1 and a non-finite offset to 0, so a missing
        // calibration leaves raw values unscaled.
        return ByteUtils.isFinite(calibration[0]) && calibration[0] != 0 ? calibration[0] : 1;
    }

    double getOffset() {
        return ByteUtils.isFinite(calibration[1]) ? calibration[1] : 0;
    }

    double readL() {
        return calibration[2];
    }

    double readM() {
        return calibration[3];
    }

    double readN() {
        return calibration[4];
    }

    /** Recording time in seconds at this moment; later samples are stamped from it. */
    void setOffset(double time) {
        synchronized (lock) {
            timeOffset = time;
            // Sets the clock at once so samples are stamped from time onward; now() keeps
            // timeOffset to re-anchor when a recording stops and starts again.
            clockStart = System.currentTimeMillis() - (long) (time * 1000);
        }
    }

    int getSlot() {
        return mode;
    }

    int getCurrentIndex() {
        return mode;
    }

    boolean needsPush() {
        return config.muxEnable;
    }

    boolean isSyncNeeded() {
        return config.muxEnable;
    }

    int getPacketSize() {
        // Two bytes per value when there is no mode.
        return currentMode() == null ? 2 : currentMode().dataBytes;
    }

    DeviceConfig.FastMode getFastMode() {
        return currentMode() == null ? DeviceConfig.FastMode.NORMAL : currentMode().fastMode;
    }

    String getServiceId() {
        return code;
    }

    String getPayload() {
        return currentMode() == null ? null : currentMode().algorithm;
    }

    double computeControlValue(double value) {
        return ByteUtils.isFinite(value) ? value : 0;
    }

    DeviceConfig.FormulaType getScaleType() {
        return si().formula;
    }

    double getScaleFactor() {
        return si().mult;
    }

    double getBaseOffset() {
        return si().add;
    }

    public void applyScaling(int mode) {
        setSiIndex(mode);
    }

    // ---- BLE ----

    void storeValues(int slot, double[] values) {
        double[] c = slotValues[slot % slotValues.length];
        if (c == null)
            c = slotValues[slot % slotValues.length] = new double[]{Double.NaN, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < values.length && i < c.length; i++)
            if (!Double.isNaN(values[i]))
                c[i] = values[i];
    }

    double readValue(ValueType type, int slot) {
        double[] c = slotValues[slot % slotValues.length];
        // A slot never stored reads 0 for every coefficient.
        return c == null ? 0 : c[type.ordinal()];
    }

    public int getMode() {
        return mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    int getPeriodMult() {
        return periodMult;
    }

    void setPeriodMult(int periodMult) {
        this.periodMult = Math.max(1, periodMult);
    }

    int getSamplesPerPeriod() {
        // setDivider stores any value, so the floor of 1 is applied here, where addSamples divides
        // by it.
        return Math.max(1, divider);
    }

    int getSlotCount() {
        return config.modeArray.size();
    }

    int getIndex() {
        return index;
    }

    int getChannelIndex() {
        return channelIndex;
    }

    void setResolution(int mode) {
        setMode(mode);
    }

    double getFrequency() {
        DeviceConfig.ModeConfig m = currentMode();
        return m == null ? 1 / getInterval() : 1 / m.bleSamplingFrequency;
    }

    void setStep(double step) {
        this.step = step;
    }

    void setDivider(int divider) {
        this.divider = divider;
    }

    /** Moves to the given mode when the description has it. */
    public boolean selectMode(int mode) {
        // Unlike setMode, this refuses indexes the description lacks.
        if (mode < 0 || mode >= config.modeArray.size())
            return false;
        setMode(mode);
        return true;
    }

    void clearPending() {
        pendingConfig.clear();
        pending = false;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    boolean isReadable() {
        return ready;
    }

    // ---- oscilloscope ----

    double getParam(Parameter p, int stage) {
        return p == Parameter.A ? getInterval() : 0;
    }

    double getScale(int stage) {
        return getScaleFactor();
    }

    double getOffset(int stage) {
        return getBaseOffset();
    }

    boolean resetCalibration() {
        setCalibrated(false);
        ready = false;
        return true;
    }

    void setCalibrated(boolean value) {
        calibrated = value;
    }

    public boolean hasCalibration() {
        return calibrated;
    }

    // ---- measurement device ----

    void setCode(String code) {
        this.code = code;
    }

    void setCaption(String caption) {
        this.caption = caption;
    }

    void setDuration(double duration) {
        this.duration = duration;
    }

    // ---- device and state ----

    void checkReset() {
        synchronized (lock) {
            // Both counters return to their initial -1 and ready is cleared, together under the
            // sample lock.
            lastSeq = -1;
            lastCounter = -1;
            ready = false;
        }
    }

    void onStop() {
        clearPending();
    }

    double getLastValue() {
        return lastValue;
    }

    List<DeviceConfig.ExtraData> getExtras() {
        return config.extraDataArray;
    }

    public boolean isEnabled() {
        DeviceConfig.ModeConfig m = currentMode();
        return m != null && m.isEnabled;
    }

    public boolean isReady() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    boolean isFinished() {
        return false;
    }

    public boolean isActive() {
        // A sensor counts as active only while also ready, which validate or setReady sets.
        return active && ready;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return config.isVisible && !config.isHidden;
    }

    public boolean isExcluded() {
        return config.isSlave;
    }

    public boolean isConnected() {
        return ready && device.isStarted();
    }

    public DeviceType getDeviceType() {
        return device.getType();
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }

    double getInterval() {
        // Non-positive intervals fall back to 0.1 s, so addSamples and getSampleRate never divide
        // by zero.
        return interval > 0 ? interval : 0.1;
    }

    double getPeriod() {
        return getInterval() * getPeriodMult();
    }

    /** BleDevice.start hands on the recording time here, as HidDevice does through setOffset. */
    void setPeriod(double time) {
        setOffset(time);
    }

    double getRate() {
        return rate;
    }

    void setRate(double rate) {
        this.rate = rate;
        this.interval = rate;
    }

    int getSampleCount() {
        return sampleCount;
    }

    void setSampleCount(int count) {
        sampleCount = count;
    }

    void setCount(int count) {
        sampleCount = count;
    }

    // ---- screens ----

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        DeviceConfig.ModeConfig m = currentMode();
        return m == null ? "" : m.name;
    }

    public String getCaption() {
        return caption;
    }

    public String getTitle() {
        // Caption and unit joined by a comma, e.g. "Температура, °C"; an empty unit leaves the
        // caption alone.
        return getUnit().isEmpty() ? caption : caption + ", " + getUnit();
    }

    public String getUnit() {
        return si().name;
    }

    public String getDescription() {
        return config.descriptionText;
    }

    public String getTypeName() {
        return device.getType().toString();
    }

    public String getIconName() {
        DeviceConfig.ModeConfig m = currentMode();
        return m != null && !m.icon.isEmpty() ? m.icon : config.icon;
    }

    public void setSiIndex(int siIndex) {
        this.siIndex = siIndex;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    int getChannel() {
        return channel;
    }

    public void setResetToZero(boolean resetToZero) {
        this.resetToZero = resetToZero;
        zero = Double.NaN;
    }

    public double getSampleRate() {
        return 1 / getInterval();
    }

    public double getUpperLimit() {
        return si().maxY;
    }

    public double getLowerLimit() {
        return si().minY;
    }

    public double getMinValue() {
        return getLowerLimit();
    }

    public double getMaxValue() {
        return getUpperLimit();
    }

    /** Seconds the graph shows at once. */
    public double getTimeWindow() {
        DeviceConfig.ModeConfig m = currentMode();
        // 50 seconds when there is no mode.
        return m == null ? 50 : m.visibleInterval;
    }

    public String encodeConfig(CurveData data) {
        return readValue(data);
    }

    public DeviceConfig.CompassAxis getAxis() {
        return config.compassAxis;
    }

    /**
     * Heading in degrees from this X sensor and the Y sensor of the same device.
     */
    public double getAngle() {
        double y = 0;
        // The last Y sensor in the device's list wins, and y stays 0 when there is none.
        for (Sensor s : device.getSensors())
            if (s.getAxis() == DeviceConfig.CompassAxis.Y)
                y = s.getLastValue();
        // atan2 keeps the quadrant: x 1 and y 1 give 45, x −1 and y 0 give 180.
        return Math.toDegrees(Math.atan2(y, lastValue));
    }
}
