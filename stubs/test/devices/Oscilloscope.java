// Stands in for the USB oscilloscope (serial, vendor 0x16d0, product 0x0c6c). FC FC 20 gets the
// calibration frame FC FC 20 01 with one record: channel A's and channel B's line coefficients as
// doubles, then stage 0. A 10-byte FF FF request makes it send, every 20 ms, an FF FF data frame
// that repeats the request's header bytes 2-7 and carries 20 samples of both channels' raw values
// (with split set, over two reads: its first split bytes, then the rest); a shorter FF FF write
// stops it.
package devices;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * receive() only records the last long FF FF request. idle() builds each data frame from that
 * request when no queued reply waits. With split set, the next idle() call returns the held-back
 * tail before any new frame.
 */
public class Oscilloscope extends UsbStandIn {
    private final double[] calibration = {1, 0, 0, 1, 0, 0};
    private volatile int rawA, rawB;
    private volatile byte[] request, rest;
    public volatile int split;

    public Oscilloscope(String product, String serial) {
        super(0x16d0, 0x0c6c, 0x0100, product, serial, serialInterfaces());
    }

    /** Raw value times k plus b, per channel. */
    public void calibrate(double kA, double bA, double kB, double bB) {
        calibration[0] = kA;
        calibration[1] = bA;
        calibration[3] = kB;
        calibration[4] = bB;
    }

    public void value(int a, int b) {
        rawA = a;
        rawB = b;
    }

    @Override
    protected void receive(byte[] data) {
        if (data[0] == (byte) 0xFC && data.length > 2 && data[2] == 0x20) {
            ByteBuffer r = le(54).put(new byte[]{(byte) 0xFC, (byte) 0xFC, 0x20, 1});
            for (double c : calibration)
                r.putDouble(c);
            reply(r.array());
        } else if (data[0] == (byte) 0xFF)
            request = data.length >= 10 ? data : null;
    }

    @Override
    protected byte[] idle() {
        byte[] q = request, r = rest;
        rest = null;
        if (q == null || r != null)
            return r;
        ByteBuffer f = le(92).put((byte) 0xFF).put((byte) 0xFF).put(q, 2, 6);
        f.put((byte) 0xFD).put((byte) 0).putShort((short) 80);
        for (int i = 0; i < 20; i++)
            f.putShort((short) rawA).putShort((short) rawB);
        if (split == 0)
            return f.array();
        rest = Arrays.copyOfRange(f.array(), split, 92);
        return Arrays.copyOf(f.array(), split);
    }
}
