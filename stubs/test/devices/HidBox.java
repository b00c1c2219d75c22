// Stands in for the USB HID sensor box (vendor 0x16d0, product 0x0b3f) and its 0xffff variant
// (OscDevice). Over HID SET_REPORT it takes 0x04 (answers the poll count), 0x00 (the slot codes),
// 0x15 (five calibration floats of a slot, from bcdDevice 0x0202 on) or 0x05 (one calibration
// double, before), and 0x02 (0xf0 for the variant), which starts a data report with a counter and
// two bytes a slot every poll period. With nothing to send it sends an empty report each period.
package devices;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Replies are 64-byte little-endian buffers queued by receive(). Once a start command sets
 * streaming, no command clears it, and the counter byte wraps after 255. Command byte 7 of 0x05
 * reads slot 1's third coefficient (7 / 5, 7 % 5).
 */
public class HidBox extends UsbStandIn {
    private final byte start;
    private final int pollCount;
    private final int[] codes = new int[31], raw = new int[31];
    private final double[][] calibration = new double[31][5];
    private volatile boolean streaming;
    private int counter;

    public HidBox(boolean oscVariant, int bcdDevice, int pollCount, String serial) {
        super(0x16d0, oscVariant ? 0xffff : 0x0b3f, bcdDevice, "HID", serial, iface(0, 0x81, 3));
        start = (byte) (oscVariant ? 0xf0 : 0x02);
        this.pollCount = pollCount;
        Arrays.fill(codes, 0xffff);
    }

    /** Puts a sensor with its code and calibration (K, B, ...) into a slot. */
    public void slot(int slot, int code, double... calibration) {
        codes[slot] = code;
        System.arraycopy(calibration, 0, this.calibration[slot], 0, calibration.length);
    }

    public void value(int slot, int rawValue) {
        raw[slot] = rawValue;
    }

    @Override
    protected void receive(byte[] command) {
        ByteBuffer r = le(64).put(command[0]);
        int at = command[1] & 0xff;
        switch (command[0]) {
            case 0x04:
                r.putShort(2, (short) pollCount);
                break;
            case 0x00:
                for (int i = 0; i < codes.length; i++)
                    r.putShort(2 + 2 * i, (short) codes[i]);
                break;
            case 0x15:
                r.put(command[1]);
                for (double c : calibration[at / 5])
                    r.putFloat((float) c);
                break;
            case 0x05:
                r.put(command[1]).putDouble(calibration[at / 5][at % 5]);
                break;
            default:
                streaming |= command[0] == start;
                return;
        }
        reply(r.array());
    }

    @Override
    protected byte[] idle() {
        ByteBuffer r = le(64);
        if (streaming) {
            r.put(start).put((byte) counter++);
            for (int v : raw)
                r.putShort((short) v);
        }
        return r.array();
    }

    @Override
    protected int period() {
        return pollCount;
    }
}
