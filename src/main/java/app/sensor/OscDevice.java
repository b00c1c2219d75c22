/*
 * A HidDevice variant whose unit uses 0xf0 as both start command and running status, carries a
 * two-byte packet in every slot, and gets one OscillatorSensor added after the inherited
 * initialization. The inherited start launches the read thread, which runs the loop and parser
 * overridden here. The oscillator sensor is left out when mux settings are pushed.
 */
package app.sensor;

import android.content.Context;

import app.ble.codec.ByteUtils;
import app.log.Logger;

import java.util.Date;

public class OscDevice extends HidDevice {

    /**
     * Returns null on an empty address; otherwise attaches the USB handle as config.
     */
    public static OscDevice create(Context context, String macAddress, String name, String label, UsbDeviceHandle configuration, DeviceListener deviceListener) {
        OscDevice result = OscDevice.create(context, macAddress, name, label, deviceListener);
        if (result == null) {
            return null;
        }
        result.setConfig(configuration);
        return result;
    }

    /**
     * Creates the device with no config; setConfig must be called before initialize or start.
     */
    public static OscDevice create(Context context, String macAddress, String name, String label, DeviceListener deviceListener) {
        if (macAddress.isEmpty()) {
            return null;
        }
        OscDevice result = new OscDevice(context, macAddress, name, label, null);
        result.listener = deviceListener;
        return result;
    }

    private OscDevice(Context context, String address, String name, String label, Object obj) {
        super(context, address, name, label, obj);
    }

    /**
     * Returns the first OscillatorSensor in the list, or null before initialize has added one.
     */
    private OscillatorSensor findOscSensor() {
        for (Sensor sensor : getSensors()) {
            if (sensor instanceof OscillatorSensor) {
                return (OscillatorSensor) sensor;
            }
        }
        return null;
    }

    /**
     * Same loop as in HidDevice, except that 0xf0 is both the expected status and the start
     * command.
     */
    @Override
    void readLoop(double rate) {
        byte status = readStatus(); //ask last status
        final byte startCommand = (byte)0xf0;
        if (status != startCommand) {
            sendCommand(startCommand); //start pool
        }
        for (Sensor s : getSensors()) {
            s.setOffset(rate);
        }
        byte[] buffer = new byte[64];
        while (isRecording() && isStarted()) {

            if (!getConfig().readReport(buffer)) {
                stop();
                break;
            }
            setStartTime(new Date().getTime());
            parseData(buffer);
        }
    }

    /**
     * Only reports starting with 0xf0 are parsed. Every slot holds two bytes from byte 2 on, and
     * slots without a ready sensor are skipped. Each sensor follows the same one-byte counter
     * rules as in HidDevice, e.g. last 0xff and counter 0 count as consecutive, and last 3 with
     * counter 6 adds 2 to lostCount.
     */
    @Override
    void parseData(byte[] data) {
        if (data == null) {
            return;
        }
        if (data.length == 0) {
            return;
        }
        final byte startCommand = (byte)0xf0;
        if (data[0] != startCommand) {
            return;
        }
        Sensor oscSensor = findOscSensor();
        int oscIndex = -1;
        if (oscSensor != null) {
            oscIndex = oscSensor.index;
        }
        int slotIndex = 0;
        for (int i = 2; i < data.length; slotIndex++) {
            BreathSensor sensor = null;
            for (Sensor cur : getSensors()) {
                if (cur.index == slotIndex) {
                    sensor = (BreathSensor) cur;
                    break;
                }
            }
            if (sensor == null || ! sensor.isReady() ) {
                i += 2;
                continue;
            }
            int packetSize = 2;
            byte[] b = new byte[2];
            System.arraycopy(data, i, b, 0, b.length);
            i += packetSize;
            int counter = ByteUtils.unsigned(data[1]);
            int parts = 0;
            if (sensor.lastSeq == -1) {
                sensor.lastSeq = counter;
                parts = 1;
                sensor.lastSeq = counter;
                sensor.onPacket(b, (parts - 1));
            } else if (sensor.lastSeq == counter) {
                //nothing
            } else {
                if (sensor.lastSeq + 1 == counter || counter == 0 && sensor.lastSeq == 0xff) {
                    parts = 1;
                } else if (counter > sensor.lastSeq) {
                    parts = (counter - sensor.lastSeq);
                } else {
                    parts = 0x100 - sensor.lastSeq + counter;
                }
                sensor.lostCount += parts - 1;
                sensor.lastSeq = counter;
                sensor.onPacket(b, (parts - 1));
            }
        }
    }

    /**
     * An oscillator sensor from an earlier run is kept, so only one ever exists. A new one gets
     * the index after the highest existing one, e.g. index 1 when there are no sensors. It is
     * added whatever super.initialize returned, and that result is passed on in both cases.
     */
    @Override
    public boolean initialize() {
        boolean result = super.initialize();
        Logger.debug("Initialize in HID_OSC");
        Sensor oscSensor = findOscSensor();
        if (oscSensor != null) {
            return result;
        }
        int index = 0;
        for (Sensor s : sensors) {
            if (s.index > index) {
                index = s.index;
            }
        }
        double interval = getConfig().getPollCount() * 0.001;
        oscSensor = OscillatorSensor.create(index + 1, this, "", "", "", interval);
        sensors.add(oscSensor);
        return result;
    }

    /**
     * Same as in HidDevice, except that the oscillator sensor is skipped.
     */
    @Override
    public void pushMuxes() {
        for (Sensor s : getSensors()) {
            if (s instanceof OscillatorSensor)
                continue;
            if (s.needsPush()) {
                ((BreathSensor) s).pushMux();
            }
        }
    }
}
