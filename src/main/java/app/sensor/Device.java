package app.sensor;

import android.content.Context;

import app.ble.state.DeviceType;
import app.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Base class for a connected device. It owns the sensors list, which subclasses fill during
 * initialize, and it keeps the recording and started flags that reading loops poll.
 */
public abstract class Device {
    Context context;
    private DeviceType type;
    private Object config;
    private String address;
    private UUID uuid = UUID.randomUUID();
    private String name;
    private String label;

    public DeviceListener listener;

    public Device(Context context, DeviceType type, String address, String name, String label, Object obj) {
        this.type = type;
        this.address = address;
        this.name = name;
        this.label = label;
        this.config = obj;
        this.context = context;
    }

    /**
     * Only sensors without calibration are reported, and only when a listener is set. It is called
     * from startReading.
     */
    private void notifyDisconnected() {
        for (Sensor sens : getSensors()) {
            if (listener != null && !sens.hasCalibration()) {
                listener.onSensorRemoved(sens);
            }
        }
    }

    /**
     * This mirrors notifyDisconnected and is called from stop, with the same filter on calibration
     * and listener.
     */
    private void notifyConnected() {
        for (Sensor sens : getSensors()) {
            if (listener != null && !sens.hasCalibration()) {
                listener.onSensorAdded(sens);
            }
        }
    }

    Sensor findSensorByIndex(int index) {
        for (Sensor sensor : getSensors()) {
            if (sensor.index == index) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Returns the first sensor whose label equals the code. A sensor with a null label makes this
     * throw.
     */
    Sensor findSensorByCode(String code) {
        for (Sensor sensor : getSensors()) {
            if (sensor.label.equals(code)) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Must run after every sensor has been added. Extras with an empty code are skipped, and an
     * unmatched code leaves extra.sensor unchanged.
     */
    public void linkSensors() {
        for (Sensor sensor : getSensors()) {
            for (DeviceConfig.ExtraData extra : sensor.getExtras()) {
                if (!extra.code.isEmpty()) {
                    Sensor target = findSensorByCode(extra.code);
                    if (target != null) {
                        extra.sensor = target;
                    }
                }
            }
        }
    }

    public boolean initialize() {
        return true;
    }

    public void setConfig(Object obj) {
        this.config = obj;
    }

    public void setRecording(boolean rec) {
        this.recording = rec;
    }

    private boolean recording = false;

    public void setSampleCounts(double period) {
        for (Sensor s : getSensors()) {
            if (s.isEnabled() && s.isReady() && !s.isFinished()) {
                // The sample count is rounded up, e.g. period 1.0 with interval 0.3 gives
                // ceil(3.33) = 4, while 0.9 with 0.3 gives 3 although the quotient is slightly
                // above 3.
                int sampleCount = (int) Math.ceil(period / s.getInterval() - 0.0000001);
                s.setCount(sampleCount);
            }
        }
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public void stopRecording() {
        // The recording flag makes onStop reach each sensor only once per recording.
        if (recording)
        {
            recording = false;
            for (Sensor s : getSensors()) {
                s.onStop();
            }
        }
    }

    public void resetAll() {
        for (Sensor sensor : sensors) {
            sensor.checkReset();
        }
    }

    // Finds the first raw resource whose field name contains the key; returns its text and the name part after the key
    String[] loadResourceFor(String sensorFile) {
        // The key is lower-cased, so "sensor_1A2B" matches a field such as sensor_1a2b_flow, whose
        // suffix "flow" is returned. An exact match returns the key itself.
        String key = sensorFile.toLowerCase();
        for (Field field : DeviceLayoutIds.class.getFields()) {
            try {
                String fieldName = field.getName();
                if (fieldName.contains(key)) {
                    InputStream stream = context.getResources().openRawResource(field.getInt(null));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder builder = new StringBuilder();
                    try {
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            // strip the byte order mark
                            if (line.startsWith("\ufeff")) {
                                line = line.replace("\ufeff", "");
                            }
                            // Lines that do not start with "<" get a newline in front, so markup
                            // lines join unbroken. A leading non-markup first line also starts
                            // with "\n".
                            if (!line.startsWith("<")) {
                                line = "\n" + line;
                            }
                            builder.append(line);
                        }
                    } catch (IOException ex) {
                        Logger.logThrowable(ex);
                    } finally {
                        reader.close();
                    }
                    String[] result = new String[2];
                    result[0] = builder.toString();
                    String suffix = fieldName.substring(fieldName.indexOf(key) + key.length());
                    if (suffix.startsWith("_")) {
                        suffix = suffix.substring(1);
                    }
                    if (suffix.isEmpty()) {
                        result[1] = key;
                    } else {
                        result[1] = suffix;
                    }
                    return result;
                }
            } catch (Exception ex) {
                Logger.logThrowable(ex);
            }
        }
        // An empty array means no field matched. Callers test for length < 2.
        return new String[0];
    }


    private boolean started = false;

    void setStarted(boolean pause) {
        this.started = pause;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String formattedAddress() {
        // The address must be at least 3 characters long, or substring throws. For example,
        // "ABCDEF" becomes "ABC-DEF".
        return address.substring(0, 3) + "-" + address.substring(3, address.length());
    }

    List<Sensor> sensors = new ArrayList<>();
    /**
     * Holds Long.MAX_VALUE until start or a subclass reading loop stamps a time.
     */
    private long startTime = Long.MAX_VALUE;
    private double rate = 0.1;

    public void stop() {
        setStarted(false);
        notifyConnected();
    }

    public void start(double rate) {
        recording = true;
        this.startTime = new Date().getTime();
        for (Sensor s : getSensors())
            s.setOffset(rate);
    }

    public void startReading() {
        setStarted(true);
        notifyDisconnected();
    }

    public boolean isRecording() {
        return this.recording;
    }

    public boolean isStarted() {
        return started;
    }
    public long getStartTime() {
        return this.startTime;
    }

    public String getName() {
        return name;
    }

    public double getRate() {
        return this.rate;
    }

    public Object getConfig() {
        return config;
    }

    List<Sensor> getSensors() {
        return this.sensors;
    }

    public int countActive() {
        int result = 0;
        for (Sensor sensor : getSensors()) {
            if (sensor.isEnabled() && sensor.isReady() && !sensor.isFinished()) {
                result++;
            }
        }
        return result;
    }

    String getAddress() {
        return address;
    }

    public String getDisplayName() {
        return this.label == null || this.label.isEmpty() ? getName() : this.label;
    }

    public DeviceType getType() {
        return type;
    }

    public UUID getUuid() {
        return uuid;
    }
}
