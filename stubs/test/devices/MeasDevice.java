// Stands in for the USB measurement device (serial; a vendor/product pair of DeviceManager.usbIds).
// A request T, code (2 bytes), n, n element numbers, XOR checksum, 0 gets T, code | 0x8000, n, one
// record per element, checksum, 0. Code 0x10 gives 6-byte records (number, type, value), code 0x11
// 10-byte ones (number, id = number, type, value); type 1 float, 2 int32, 3 bool, from the value
// set for that number (0f when none is).
package devices;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * receive() drops any frame whose trailing zero, XOR checksum (over every byte before it) or code
 * doesn't match, without replying. Otherwise it builds the answer from values.
 */
public class MeasDevice extends UsbStandIn {
    private final Map<Integer, Object> values = new ConcurrentHashMap<>();

    public MeasDevice(int vendorId, int productId, String product, String serial) {
        super(vendorId, productId, 0x0100, product, serial, serialInterfaces());
    }

    /** A Float, Integer or Boolean for an element number. */
    public void value(int number, Object value) {
        values.put(number, value);
    }

    private static byte xor(byte[] data, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++)
            x ^= data[i];
        return x;
    }

    @Override
    protected void receive(byte[] q) {
        int n = q.length;
        if (n < 6 || q[n - 1] != 0 || q[n - 2] != xor(q, n - 2) || q[2] != 0 || (q[1] != 0x10 && q[1] != 0x11))
            return;
        boolean withId = q[1] == 0x11;
        ByteBuffer r = le(6 + (withId ? 10 : 6) * q[3]).put(q[0]).put(q[1]).put((byte) 0x80).put(q[3]);
        for (int i = 0; i < q[3]; i++) {
            Object v = values.getOrDefault((int) q[4 + i], 0f);
            r.put(q[4 + i]);
            if (withId)
                r.putInt(q[4 + i]);
            if (v instanceof Float)
                r.put((byte) 1).putFloat((Float) v);
            else if (v instanceof Integer)
                r.put((byte) 2).putInt((Integer) v);
            else
                r.put((byte) 3).putInt((Boolean) v ? 1 : 0);
        }
        reply(r.put(xor(r.array(), r.position())).put((byte) 0).array());
    }
}
