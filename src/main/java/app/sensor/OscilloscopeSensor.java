/*
 * Reads sample data from a USB serial driver. A reader thread started by initialize moves bytes
 * into byteQueue, readFrame cuts them into 0xFF 0xFF data frames or 0xFC 0xFC calibration frames,
 * and handleFrame loads calibration curves, or sample payloads from data frames whose header
 * matches the current request, into oscData. initialize requests calibration, waits until oscData
 * is ready, sends an eight-byte header of 0xFF, 0xFF and six zeros, waits a second and sends the
 * first request. byteQueue and expectedLength carry partial frames between reads.
 */
package app.sensor;

import android.content.Context;

import app.ble.codec.ByteUtils;
import app.ble.state.DeviceType;
import app.log.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class OscilloscopeSensor extends Device {
    /**
     * Loop flag for readLoop. initialize sets it, resetAll clears it, and it is read once per
     * serial read.
     */
    private boolean running = false;

    /**
     * When true, handleFrame skips comparing the status flag with the request. It is cleared
     * whenever a matching frame is taken.
     */
    private boolean awaitingReply = false;
    /**
     * Null until initialize; buildRequest returns null while it is null.
     */
    private CalibratedDevice oscData = null;
    /**
     * Keeps received bytes between reads, so a frame split across reads is finished later. Every
     * access is synchronized on the queue itself.
     */
    private final Queue<Byte> byteQueue  = new LinkedList<>();
    /**
     * Minimum queued byte count before readFrame tries to parse. It starts at 10 and becomes 12
     * plus the payload length of the last data frame, so 112 after a 100-byte payload.
     */
    private int expectedLength = 10;

    /**
     * Inverts time = (a * index + b) * 1000 * mul + offset for one stage, truncating toward zero.
     * Example: offset 0, mul 1, b 1, a 2 and time 5000 give (5 - 1) / 2 = 2.
     */
    private long timeToIndex(int step, double time) {
        double a = oscData.getParam(Sensor.Parameter.A, step);
        double b = oscData.getParam(Sensor.Parameter.B, step);
        double mul = oscData.getScale(step);
        double offset = oscData.getOffset(step);
        return (long)(((time - offset) / mul / 1000 - b) / a);
    }

    private OscilloscopeSensor(Context context,
                               String deviceName,
                               String deviceAddress,
                               String deviceAlias,
                               Object deviceConfig) {
        super(context, DeviceType.OSC, deviceName, deviceAddress,
                deviceAlias, deviceConfig);
    }

    /**
     * Sets the serial driver as the config, which getConfig casts back for every read and write.
     */
    public static OscilloscopeSensor create(Context context, String deviceName,
                                            String deviceAddress, String deviceAlias,
                                            UsbSerialDriver serialDriver,
                                            DeviceListener listener) {
        OscilloscopeSensor device = create(context, deviceName, deviceAddress,
                deviceAlias, listener);
        if (device == null)
            return null;
        device.setConfig(serialDriver);
        return device;
    }

    /**
     * Returns null for an empty name; the device has no config until one is set.
     */
    public static OscilloscopeSensor create(Context context, String deviceName,
                                            String deviceAddress, String deviceAlias,
                                            DeviceListener listener) {
        if (deviceName.isEmpty())
            return null;

        final OscilloscopeSensor device =
                new OscilloscopeSensor(context, deviceName, deviceAddress, deviceAlias, null);
        device.listener = listener;
        return device;
    }

    /**
     * State 0x20 frames hold 50-byte calibration records: six 8-byte doubles (three min
     * coefficients, then three max) and a stage byte at 48, so record 2 starts at 100 with its
     * stage at 148. The min set becomes curve 0 and the max set curve 1 for index i. Once all
     * records are in, calibration is applied and oscData is marked ready, which ends initialize's
     * wait. State 0x21 frames are ignored.
     */
    private void handleFrame(Frame frame) {
        if (frame.getStateCode() == 0x20) {
            for (int i = 0; i < frame.getLength() / 50; i++) {
                double min0 = ByteUtils.toDouble(Arrays.copyOfRange(frame.getPayload(), i * 50, i * 50 + 8));
                double min1 = ByteUtils.toDouble(Arrays.copyOfRange(frame.getPayload(), i * 50 + 8, i * 50 + 8 + 8));
                double min2 = ByteUtils.toDouble(Arrays.copyOfRange(frame.getPayload(), i * 50 + 16, i * 50 + 16 + 8));
                double max0 = ByteUtils.toDouble(Arrays.copyOfRange(frame.getPayload(),
                        i * 50 + 24, i * 50 + 24 + 8));
                double max1 = ByteUtils.toDouble(Arrays.copyOfRange(frame.getPayload(),
                        i * 50 + 32, i * 50 + 32 + 8));
                double max2 = ByteUtils.toDouble(Arrays.copyOfRange(frame.getPayload(),
                        i * 50 + 40, i * 50 + 40 + 8));
                byte stage = frame.getPayload()[i * 50 + 48];
                // The same array is passed for both curves
                double[] coef = {min0, min1, min2};
                oscData.addCalibrationCurve(0, i, coef, stage);
                coef[0] = max0;
                coef[1] = max1;
                coef[2] = max2;
                oscData.addCalibrationCurve(1, i, coef, stage);
                oscData.setEntryValues(stage, i);
            }
            oscData.applyCalibration();
            oscData.setReady(true);
        } else if (frame.getStateCode() != 0x21) {
            // Other frames are checked against a freshly built request. The command, sensor,
            // range, mode and state fields must equal request bytes 3 to 7, and the status flag
            // byte 2 unless awaitingReply is set. Only a match has its payload parsed as samples.
            byte[] req = buildRequest();
            if (req != null && (awaitingReply || frame.getStatusFlag() == req[2]) &&
                    frame.getCommandCode() == req[3] && frame.getSensorFlag() == req[4] &&
                    frame.getRangeCode() == req[5] && frame.getModeCode() == req[6] &&
                    frame.getStateCode() == req[7]) {
                oscData.parseSamples(frame.getPayload());
                awaitingReply = false;
            }
        }
    }

    /**
     * Builds the 10-byte request from oscData's current settings: 0xFF 0xFF, channel, stage, the
     * first sample index low byte first, order, sample rate and two mode bytes. The index is
     * zeroValue mapped through timeToIndex, and only its low 16 bits are sent; 0x1234 gives 0x34
     * then 0x12.
     */
    private byte[] buildRequest() {
        byte[] req = new byte[10];

        if (oscData == null)
            return null;

        int order = oscData.sampleOrder;
        double mul = oscData.getScale(oscData.stage);
        double val_a = mul * oscData.getParam(Sensor.Parameter.A, oscData.stage);
        // A negative scaled A coefficient makes the index-to-time mapping decrease, so the order
        // is swapped: 0 becomes 1 and any other value 0.
        if (val_a < 0)
            order = oscData.sampleOrder == 0 ? 1 : 0;
        long first_index = timeToIndex(oscData.stage, oscData.zeroValue);
        req[0] = (byte)0xFF;
        req[1] = (byte)0xFF;
        req[2] = (byte)oscData.channelIndex;
        req[3] = (byte)oscData.stage;
        req[4] = (byte)(first_index & 0xFF);
        req[5] = (byte)((first_index & 0xFF00) >> 8);
        req[6] = (byte)order;
        req[7] = (byte)oscData.sampleRate;
        req[8] = oscData.modeA;
        req[9] = oscData.modeB;

        return req;
    }

    /**
     * Returns one frame from byteQueue, or null when too few bytes are queued or no whole frame is
     * found. Bytes ahead of a 0xFF or 0xFC marker are dropped one at a time. All queue access
     * happens under the queue's lock.
     */
    private Frame readFrame() {
        boolean ok = false;
        Frame frame = new Frame();
        synchronized (byteQueue) {
            // Wait until a whole frame may be queued
            if (byteQueue.size() < expectedLength)
                return null;
            while (byteQueue.size() > 0) {
                Byte b = byteQueue.peek();
                if (b != null && b == (byte)0xFF) {
                    // A data frame is taken only once its header and whole payload are queued.
                    Byte[] head = byteQueue.toArray(new Byte[0]);
                    // at is the offset of the 2-byte payload length. A data header is 0xFF 0xFF,
                    // six field bytes, an optional counter and offset pair (present when byte 8 is
                    // not 0xFD), two skipped bytes, then the length. So the length sits at 12 with
                    // the pair and at 10 without.
                    int at = head.length > 8 && head[8] != (byte)0xFD ? 12 : 10;
                    // With two 0xFF bytes at the head, nothing is consumed until the length field
                    // and the full payload are queued. Example: no pair and length 100 needs 10 +
                    // 2 + 100 = 112 bytes. A lone 0xFF is dropped instead.
                    if ((head.length < 2 || head[1] == (byte)0xFF) && (head.length < at + 2
                            || head.length < at + 2 + ((head[at] & 0xFF) | ((head[at + 1] & 0xFF) << 8))))
                        return null;
                    byteQueue.poll();
                    Byte b2 = byteQueue.peek();
                    if (b2 != null && b2 == (byte)0xFF) {
                        byteQueue.poll();
                        Byte b3 = byteQueue.poll();
                        if (b3 == null)
                            continue;
                        frame.setStatusFlag(b3);
                        Byte b4 = byteQueue.poll();
                        if (b4 == null)
                            continue;
                        frame.setCommandCode(b4);

                        b3 = byteQueue.poll();
                        if (b3 == null)
                            continue;
                        frame.setSensorFlag(b3);
                        b4 = byteQueue.poll();
                        if (b4 == null)
                            continue;
                        frame.setRangeCode(b4);

                        b3 = byteQueue.poll();
                        if (b3 == null)
                            continue;
                        frame.setModeCode(b3);
                        b4 = byteQueue.poll();
                        if (b4 == null)
                            continue;
                        frame.setStateCode(b4);
                        b4 = byteQueue.peek();
                        if (b4 != null && b4 != (byte)0xFD) {
                            b3 = byteQueue.poll();
                            if (b3 == null)
                                continue;
                            frame.setCounter(b3);
                            b3 = byteQueue.poll();
                            if (b3 == null)
                                continue;
                            frame.setOffset(b3);
                        }
                        // Two bytes are skipped
                        byteQueue.poll();
                        byteQueue.poll();
                        Byte lengthLow = byteQueue.poll();
                        if (lengthLow == null)
                            continue;
                        Byte lengthHigh = byteQueue.poll();
                        if (lengthHigh == null)
                            continue;
                        frame.setLength((lengthLow & 0xFF) | ((lengthHigh & 0xFF) << 8));

                        // Storing the frame size here makes the next call wait for at least that
                        // many bytes.
                        if (expectedLength != 12 + frame.getLength())
                            expectedLength = 12 + frame.getLength();
                        byte[] payload = new byte[frame.getLength()];
                        for (int i = 0; i < payload.length; i++) {
                            b4 = byteQueue.poll();
                            if (b4 == null)
                                continue;
                            payload[i] = b4;
                        }
                        frame.setPayload(payload);
                        ok = true;
                        break;
                    } else {
                        byteQueue.poll();
                    }
                } else if (b != null && b == (byte)0xFC) {
                    // A calibration frame is 0xFC 0xFC, state 0x20 or 0x21, a record count, then
                    // 50 bytes per record. On a wrong second or third byte, one more byte is
                    // dropped and the scan restarts.
                    byteQueue.poll();
                    b = byteQueue.peek();
                    if (b == null || b != (byte)0xFC) {
                        byteQueue.poll();
                        continue;
                    }
                    byteQueue.poll();
                    b = byteQueue.peek();
                    if (b == null || (b != 0x20 && b != 0x21)) {
                        byteQueue.poll();
                        continue;
                    }
                    Byte b4 = byteQueue.poll();
                    if (b4 == null)
                        continue;
                    frame.setStateCode(b4);
                    Byte count = byteQueue.poll();
                    if (count == null)
                        continue;
                    // A count of 0 still yields one 50-byte record, but only 48 bytes are read and
                    // the last two are zero. This branch does not wait for the bytes, so any not
                    // yet queued become 0. Example: count 3 reads 150 bytes.
                    int length = count & 0xFF;
                    if (length == 0)
                        length = 1;
                    frame.setLength(length * 50);
                    byte[] payload = new byte[frame.getLength()];
                    for (int j = 0; j < length; j++) {
                        for (int i = 0; i < 50; i++) {
                            if (count == (byte)0 && i >= 48) {
                                payload[j * 50 + i] = 0;
                            } else {
                                b4 = byteQueue.poll();
                                payload[j * 50 + i] = b4 != null ? b4 : (byte) 0;
                            }
                        }
                    }
                    frame.setPayload(payload);
                    ok = true;
                    break;
                } else {
                    byteQueue.poll();
                }
            }
        }
        if (!ok)
            return null;
        return frame;
    }

    /**
     * Each pass reads up to 8192 bytes, refreshes the start time even when nothing arrived, queues
     * the bytes, and then handles frames until readFrame returns null. running is checked only
     * between reads.
     */
    private void readLoop() {
        final byte[] readBuffer = new byte[8192];

        while (running) {
            int bytesRead = getConfig().read(readBuffer);
            setStartTime(new Date().getTime());
            synchronized (byteQueue) {
                for (int i = 0; i < bytesRead; i++) {
                    byteQueue.add(readBuffer[i]);
                }
            }

            while (true) {
                Frame frame = readFrame();
                if (frame == null)
                    break;
                handleFrame(frame);
            }
        }
    }

    /**
     * Clearing running stops readLoop once its current read returns.
     */
    @Override
    public void resetAll() {
        super.resetAll();
        running = false;
    }

    /**
     * The config must be a UsbSerialDriver, as set by the driver-taking create overload; anything
     * else fails the cast.
     */
    @Override
    public UsbSerialDriver getConfig() {
        return (UsbSerialDriver)super.getConfig();
    }

    /**
     * Returns false when fewer than two strings load for the name, or when calibration is not
     * ready in about 4 seconds. It returns true once the first request is sent and oscData is
     * added to sensors.
     */
    @Override
    public boolean initialize() {
        super.initialize();

        String[] loaded = loadResourceFor(getName());
        if (loaded.length < 2)
            return false;

        oscData = new CalibratedDevice(
                0, this, loaded[0], loaded[1],
                getName(), 1. / 1000);
        oscData.resetCalibration();

        running = true;
        final Thread processThread = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        });
        processThread.setPriority(Thread.MAX_PRIORITY);
        processThread.setName("processOsc" + getAddress());
        processThread.start();
        // Busy-waits until the reader thread is alive, so it is reading before the writes below go
        // out.
        while (!processThread.isAlive()) {
            // Nothing, just wait, should be quick
        }

        // Request calibration data and wait until it is applied
        getConfig().write(new byte[] { (byte)0xFC, (byte)0xFC, (byte)0x20, 0 });
        // Polls every 100 ms. delay first passes 4000 on the 41st check, so about 4 s of sleeping
        // is allowed.
        int delay = 0;
        while (!oscData.isReady()) {
            delay += 100;
            if (delay > 4000)
                return false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.logThrowable(e);
            }
        }

        getConfig().write(new byte[] { (byte)0xFF, (byte)0xFF, (byte)0, 0, 0, 0, 0, 0 });

        // Wait
        try {
            Thread.sleep(1 * 1000);
        } catch (InterruptedException e) {
            Logger.logThrowable(e);
        }

        // buildRequest uses the calibration just applied, since timeToIndex takes its scale,
        // offset and coefficients.
        byte[] reqvec = buildRequest();
        if (reqvec == null)
            return false;
        getConfig().write(reqvec);

        // oscData joins sensors only after the first request is written.
        sensors.add(oscData);
        return true;
    }
}
