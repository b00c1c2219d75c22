/*
 * Talks to a USB HID sensor unit through the UsbDeviceHandle stored as config, using 32-byte
 * command reports whose byte 0 is the command. initialize claims the interface, reads the poll
 * count (command 0x04) and the list of sensor codes (0x00), and for each code reads calibration
 * values and builds or refreshes a BreathSensor. start then launches a read thread whose loop
 * sends 0x02 if needed and feeds each report to parseData, which splits it into per-slot packets
 * and counts lost packets from a shared counter byte. The handle must be set, and initialize must
 * succeed, before start.
 */
package app.sensor;

import android.content.Context;

import app.ble.codec.ByteUtils;
import app.ble.state.DeviceType;
import app.log.Logger;

import java.util.Date;

public class HidDevice extends Device {

    /**
     * Units with bcdDevice 0x0202 or newer answer one request with all five values as floats;
     * older ones need five requests, each answered with one double.
     */
    private boolean readValues(int index, double[] calib) {
        if (getConfig().getBcdDevice() >= 0x0202) {
            return readValuesNew(index, calib);
        } else {
            return readValuesLegacy(index, calib);
        }
    }

    /**
     * The request's second byte is the slot times five, e.g. slot 3 asks for 15. Up to 200 reports
     * are read until one echoes both request bytes; its five 4-byte floats from byte 2 on go to
     * calib[0] to calib[4], and later entries stay untouched. A failed read, a missing echo or any
     * exception gives false.
     */
    private boolean readValuesNew(int index, double[] calib) {
        try {
            byte[] request = new byte[32];
            request[0] = 0x15;
            // The cast keeps only the low byte, so slots above 25 wrap to negative values; the
            // echo check compares bytes, so it still matches.
            request[1] = (byte) (index * 5);
            Thread.sleep(20);
            getConfig().sendControl(request);
            byte[] buffer = new byte[32];
            boolean hasExpectedReport = false;
            for (int attempt = 0; attempt < 200 && !hasExpectedReport; attempt++) {
                if (!getConfig().readReport(buffer)) {
                    return false;
                }
                if (buffer[0] == request[0] && buffer[1] == request[1]) {
                    hasExpectedReport = true;
                }
            }
            if (!hasExpectedReport) {
                return false;
            }
            for (int offset = 0; offset < 5; offset++) {
                byte[] b = new byte[4];
                System.arraycopy(buffer, 2 + offset * 4, b, 0, b.length);
                calib[offset] = ByteUtils.toFloat(b);
            }
            return true;
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
        return false;
    }

    /**
     * One request per value, with slot*5+i in byte 1, e.g. slot 2 value 4 is 14, each answered by
     * an 8-byte double at bytes 2 to 9 of the echo. The first failed read or missing echo returns
     * false and leaves the values already written in place.
     */
    private boolean readValuesLegacy(int index, double[] calib) {
        try {
            byte[] request = new byte[32];
            request[0] = 0x05;
            for (int i = 0; i < 5; i++) {
                request[1] = (byte) (index * 5 + i);
                getConfig().sendControl(request);
                byte[] buffer = new byte[32];
                boolean hasExpectedReport = false;
                for (int attempt = 0; attempt < 200 && !hasExpectedReport; attempt++) {
                    if (!getConfig().readReport(buffer)) {
                        return false;
                    }
                    if (buffer[0] == 0x05 && buffer[1] == request[1]) {
                        hasExpectedReport = true;
                    }
                }
                if (!hasExpectedReport) {
                    return false;
                }
                byte[] b = new byte[8];
                System.arraycopy(buffer, 2, b, 0, b.length);
                calib[i] = ByteUtils.toDouble(b);
            }
            return true;
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
        return false;
    }

    /**
     * Sends a 32-byte report with the command in byte 0 and zeros after it; the config must
     * already be set.
     */
    void sendCommand(byte command) {
        byte[] report = new byte[32];
        report[0] = command;
        getConfig().sendControl(report);
    }

    /**
     * Called per slot during initialize with the slot's sensor code and position. The code becomes
     * four uppercase hex digits, e.g. 0x1A2B gives 1A2B, and is looked up among sensor labels.
     */
    boolean readSensor(int sensorCode, int index) {
        try {
            String code = String.format("%04X", sensorCode);
            BreathSensor knownSensor = (BreathSensor) findSensorByCode(code);
            int slot = -1;
            if (knownSensor != null) {
                slot = knownSensor.getSlot();
            }
            // A known sensor with an assigned slot only gets its five values refreshed; no new
            // sensor is created.
            if (slot != -1) {
                double[] calib = new double[5];
                if (!readValues(index, calib)) {
                    return false;
                }
                knownSensor.updateValues(slot, calib);
                return true;
            }
            // An unknown code with no matching raw resource is skipped but counts as success, so
            // initialize goes on to the next slot.
            String[] loaded = loadResourceFor("sensor_" + code);
            if (loaded.length < 2) {
                return true;
            }
            // Eight entries because readValues fills only the first five; the last three reach
            // loadValues as NaN.
            double[] calib = new double[8];
            calib[5] = Double.NaN;
            calib[6] = Double.NaN;
            calib[7] = Double.NaN;
            if (!readValues(index, calib)) {
                return false;
            }
            String description = loaded[0];
            String title = loaded[1];
            // The poll count is scaled by 0.001 for the interval, e.g. 10 gives 0.01.
            double interval = getConfig().getPollCount() * 0.001;
            BreathSensor newSensor = BreathSensor.create(index, this, code, description, title, interval);
            if (!newSensor.loadValues(calib)) {
                return false;
            }
            this.sensors.add(newSensor);
            return true;

        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
        return false;
    }

    /**
     * After the base reset, the USB handle is closed if one is set, and stop clears started so a
     * running read loop exits after its current report.
     */
    @Override
    public void resetAll() {
        super.resetAll();
        if (getConfig() != null) {
            getConfig().close();
        }
        stop();
    }

    /**
     * The latest read thread; each start call replaces it.
     */
    private Thread readThread = null;

    /**
     * Adds a read thread to the base start: a new thread at maximum priority, named after the
     * address, runs readLoop with the given rate. If the thread cannot be created, the error is
     * logged and recording stays set.
     */
    @Override
    public void start(final double rate) {
        super.start(rate);
        try {
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(rate);
                }
            });
            readThread.setPriority(Thread.MAX_PRIORITY);
            readThread.setName("readDataHID" + getAddress());
            readThread.start();
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }

    }

    /**
     * Drops the data without error when no handle is set.
     */
    void sendData(byte[] data) {
        if (getConfig() != null) {
            getConfig().sendControl(data);
        }
    }

    /**
     * Runs on the read thread. The status is checked first so the start command 0x02 is only sent
     * when the unit is not already reporting in that mode.
     */
    void readLoop(double rate) {
        try {
            byte status = readStatus(); //ask last status
            if (status != 0x02) {
                sendCommand((byte) 0x02); //start pool
            }
            for (Sensor s : getSensors()) {
                s.setOffset(rate);
            }
            byte[] buffer = new byte[64];
            // Both flags are checked once per report, so stopRecording or stop takes effect after
            // the current read returns.
            while (isRecording() && isStarted()) {
                // A failed read ends the loop through stop, which also clears started and notifies
                // the listener.
                if (!getConfig().readReport(buffer)) {
                    stop();
                    break;
                }
                // The start time is overwritten with the wall-clock time of each report just
                // before it is parsed.
                setStartTime(new Date().getTime());
                parseData(buffer);
            }
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
    }


    /**
     * Byte 0 must be 0x02 and byte 1 is one sequence counter shared by all slots; slot data starts
     * at byte 2, with i as the slot index and pos as the read position. Any exception is logged
     * and the rest of that report is dropped.
     */
    void parseData(byte[] data) {
        try {
            if (data.length == 0) {
                return;
            }
            if (data[0] != 0x02) {
                return;
            }
            int pos = 2;
            int i = 0;
            while (pos < data.length) {
                BreathSensor sensor = null;
                for (Sensor cur : getSensors()) {
                    if (cur.index == i) {
                        sensor = (BreathSensor) cur;
                        break;
                    }
                }
                // A slot with no sensor takes two bytes, except slot 15, which carries the
                // fast-mode sensor's data.
                if (sensor == null) {
                    if (i == 0x0f) {
                        // A SUPERFAST sensor is preferred; an ULTRAFAST one is only looked for
                        // when none is found.
                        BreathSensor fastSensor = null;
                        for (Sensor sens : getSensors()) {
                            if (sens.getFastMode() == DeviceConfig.FastMode.SUPERFAST) {
                                fastSensor = (BreathSensor) sens;
                                break;
                            }
                        }
                        if (fastSensor == null) {
                            for (Sensor sens : getSensors()) {
                                if (sens.getFastMode() == DeviceConfig.FastMode.ULTRAFAST) {
                                    fastSensor = (BreathSensor) sens;
                                    break;
                                }
                            }
                            if (fastSensor == null) {
                                pos += 2;
                            } else if (fastSensor.isReady()) {
                                byte[] firstBlock = new byte[16];
                                System.arraycopy(data, pos, firstBlock, 0, firstBlock.length);
                                pos += 16;
                                byte[] secondBlock = new byte[16];
                                System.arraycopy(data, pos, secondBlock, 0, secondBlock.length);
                                int counter = ByteUtils.unsigned(data[1]);
                                int parts = 0;
                                // The first report only records the counter, a repeated counter is
                                // skipped, and the next counter, including the wrap from 0xff to
                                // 0, is one part. Otherwise parts is the forward distance modulo
                                // 256, e.g. last 250 and counter 2 give 0x100 - 250 + 2 = 8, so 7
                                // packets count as lost.
                                if (fastSensor.lastSeq == -1) {
                                    fastSensor.lastSeq = counter;
                                    parts = 1;
                                } else if (fastSensor.lastSeq == counter) {
                                    i++;
                                    continue;
                                } else if (fastSensor.lastSeq + 1 == counter || counter == 0 && fastSensor.lastSeq == 0xff) {
                                    parts = 1;
                                } else if (counter > fastSensor.lastSeq) {
                                    parts = (counter - fastSensor.lastSeq);
                                } else {
                                    parts = 0x100 - fastSensor.lastSeq + counter;
                                }
                                fastSensor.lostCount += parts - 1;
                                fastSensor.lastSeq = counter;
                                // The first block gets an offset of 16 per lost part, e.g. 32 when
                                // parts is 3; the second block always gets 0.
                                fastSensor.onPacket(firstBlock, 16 * (parts - 1));
                                fastSensor.onPacket(secondBlock, 0);
                                pos += 16;
                                // the rest of the report belongs to the fast sensor, so the slot index stays
                                continue;
                            }
                        } else if (fastSensor.isReady()) {
                            byte[] firstBlock = new byte[16];
                            System.arraycopy(data, pos, firstBlock, 0, firstBlock.length);
                            pos += 16;
                            byte[] secondBlock = new byte[16];
                            System.arraycopy(data, pos, secondBlock, 0, secondBlock.length);
                            int counter = ByteUtils.unsigned(data[1]);
                            // On even counters the blocks are swapped, so secondBlock is the block for
                            // the current counter.
                            if (counter % 2 == 0) {
                                byte[] tmp = secondBlock;
                                secondBlock = firstBlock;
                                firstBlock = tmp;
                            }
                            // On the first report only the current block is delivered and the
                            // counter recorded.
                            if (fastSensor.lastSeq == -1) {
                                fastSensor.lastSeq = counter;
                                fastSensor.onPacket(secondBlock, 0);
                                pos += 16;
                                continue;
                            }
                            // With a new counter the current block is always delivered. When the
                            // counter is not the next one, the first block is delivered too,
                            // lostCount grows by parts minus 2 and the offset is 8 per part beyond
                            // 2; e.g. last 4 and counter 7 give parts 3, one lost packet and
                            // offset 8.
                            if (fastSensor.lastSeq != counter) {
                                if (!(fastSensor.lastSeq + 1 == counter || counter == 0 && fastSensor.lastSeq == 0xff)) {
                                    int parts = counter > fastSensor.lastSeq ? counter - fastSensor.lastSeq : 0x100 - fastSensor.lastSeq + counter;
                                    fastSensor.lostCount += parts - 2;
                                    fastSensor.onPacket(firstBlock, 8 * (parts - 2));
                                }
                                fastSensor.lastSeq = counter;
                                fastSensor.onPacket(secondBlock, 0);
                                pos += 16;
                                continue;
                            }
                        }
                    } else {
                        pos += 2;
                    }
                } else if (sensor.isReady() && sensor.getFastMode() != DeviceConfig.FastMode.SUPERFAST && sensor.getFastMode() != DeviceConfig.FastMode.ULTRAFAST) {
                    int packetSize = 0;
                    packetSize = sensor.getPacketSize();
                    byte[] b = new byte[packetSize];
                    System.arraycopy(data, pos, b, 0, b.length);
                    pos += packetSize;
                    int counter = ByteUtils.unsigned(data[1]);
                    int parts = 0;
                    // Same counter rules as the fast path: the first report gives offset 0, a
                    // repeat is skipped although its bytes are consumed, and a jump from 10 to 13
                    // gives parts 3, adds 2 to lostCount and passes 2 to onPacket.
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
                } else {
                    pos += 2;
                }
                i++;
            }
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
    }


    /**
     * Reads one report of the full packet size and returns its byte 1; 0 means the read failed and
     * -1 an exception, and readLoop sends the start command in both cases.
     */
    byte readStatus() {
        try {
            byte[] buffer = new byte[getConfig().getMaxPacketSize()];
            if (!getConfig().readReport(buffer)) {
                return 0;
            }
            return buffer[1];
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
        return -1;
    }


    /**
     * Returns null when the address is empty; otherwise the USB handle becomes the config so
     * initialize can use it.
     */
    public static HidDevice create(Context context, String macAddress, String name, String label, UsbDeviceHandle configuration, DeviceListener deviceListener) {
        HidDevice result = create(context, macAddress, name, label, deviceListener);
        if (result == null) {
            return null;
        }
        result.setConfig(configuration);
        return result;
    }

    /**
     * Creates the device with no config; setConfig must be called before initialize or start.
     */
    public static HidDevice create(Context context, String macAddress, String name, String label, DeviceListener deviceListener) {
        if (macAddress.isEmpty()) {
            return null; //address is undefined
        }
        HidDevice result = new HidDevice(context, macAddress, name, label, null);
        result.listener = deviceListener;
        return result;
    }

    HidDevice(Context context, String address, String name, String label, Object obj) {
        super(context, DeviceType.HID, address, name, label, obj);
    }


    /**
     * Narrows the stored config; a config of another type throws ClassCastException, and null
     * stays null.
     */
    @Override
    public UsbDeviceHandle getConfig() {
        return (UsbDeviceHandle) super.getConfig();
    }

    /**
     * Steps run in a fixed order: claim the interface, send 0x04 and wait for its echo to get the
     * poll count, send 0x00 and wait for the sensor list, then read each listed sensor. Each wait
     * reads at most 200 reports, the first with a 10 ms pause after each. Any failure returns
     * false and leaves started unchanged; success links the sensors and sets started.
     */
    @Override
    public boolean initialize() {
        try {
            super.initialize();
            UsbDeviceHandle device = getConfig();
            if (!device.tryClaimInterface()) {
                return false;
            }
            int length = device.getMaxPacketSize();
            byte[] buffer = new byte[length];
            sendCommand((byte) 0x04);
            boolean hasExpectedReport = false;
            for (int attempt = 0; attempt < 200 && !hasExpectedReport; attempt++) {
                buffer = new byte[length];
                if (!device.readReport(buffer)) {
                    Logger.info("can not read device period");
                    return false;
                }
                if (buffer[0] == 0x04) {
                    hasExpectedReport = true;
                }
                Thread.sleep(10);
            }
            if (!hasExpectedReport) {
                return false;
            }
            // The poll count is the unsigned 16-bit value at bytes 2 and 3 of the echo; readSensor
            // turns it into each new sensor's interval.
            getConfig().setPollCount(ByteUtils.readUnsignedShort(buffer, 2, true));
            sendCommand((byte) 0x00);
            buffer = new byte[device.getMaxPacketSize()];
            hasExpectedReport = false;
            for (int attempt = 0; attempt < 200 && !hasExpectedReport; attempt++) {
                if (!device.readReport(buffer)) {
                    return false;
                }
                if (buffer[0] == 0x00) {
                    hasExpectedReport = true;
                }
            }
            if (!hasExpectedReport) {
                return false;
            }
            StringBuilder keyBuilder = new StringBuilder();
            // Two bytes per slot from byte 2 on, with line as the slot index. Below bcdDevice
            // 0x0204 only bytes up to 31 are read, 15 slots; otherwise the whole packet, e.g. 31
            // slots for 64 bytes. Code 0xffff marks an empty slot.
            for (int i = 2, line = 0; i < buffer.length && (getConfig().getBcdDevice() >= 0x0204 || i < 32); i += 2, line++) {
                int code = ByteUtils.readUnsignedShort(buffer, i, true);
                if (code != 0xffff && !readSensor(code, line)) {
                    return false;
                }
                keyBuilder.append(String.format("%04X", code));
            }
            linkSensors();
            setStarted(true);
            return true;
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
        return false;
    }

    /**
     * Asks every sensor that needs it to push its mux setting; such sensors must be BreathSensor
     * instances or the cast throws.
     */
    public void pushMuxes() {
        for (Sensor s : getSensors()) {
            if (s.needsPush()) {
                ((BreathSensor) s).pushMux();
            }
        }
    }
}
