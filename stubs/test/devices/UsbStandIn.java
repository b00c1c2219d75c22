// Stands in for a USB device plugged into the phone. Robolectric's UsbDeviceConnection and
// UsbRequest shadows hand out no data, so Connection and Request here shadow them: raw
// descriptors (bcdDevice, string indexes), GET_DESCRIPTOR for product name and serial, HID
// SET_REPORT and bulk OUT to the device, interrupt IN (UsbRequest + requestWait) and bulk IN from
// it. Subclasses are the lab's devices and compute their replies.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each instance registers its device name in ALL, which the Connection and Request shadows use to
 * route transfers. OUT data and HID SET_REPORT go to receive(). IN reads take queued reply() data
 * first, else idle() output every period(). Unplugging makes transfers return -1 and ends waiting
 * reads, but leaves the entry in ALL.
 */
public abstract class UsbStandIn {
    private static final Map<String, UsbStandIn> ALL = new ConcurrentHashMap<>();
    public final UsbDevice device;
    private final int bcd;
    private final String product, serial;
    private final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
    private volatile boolean plugged;
    private volatile UsbRequest request;
    private volatile ByteBuffer buffer;
    /** Set: the device takes requests but answers none. */
    public volatile boolean silent;
    /** Control and OUT transfers the device got. */
    public volatile int requests;

    protected UsbStandIn(int vendorId, int productId, int bcdDevice, String product, String serial,
                         UsbInterface... interfaces) {
        String name = "/dev/bus/usb/001/" + (ALL.size() + 2);
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        config.setInterfaces(interfaces);
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", product, "1",
                new UsbConfiguration[]{config}, serial, false, false, false, false, false).build(new IUsbSerialReader.Default());
        bcd = bcdDevice;
        this.product = product;
        this.serial = serial;
        ALL.put(name, this);
    }

    /** An interface with endpoints given as address, attributes pairs. */
    protected static UsbInterface iface(int id, int... endpoints) {
        UsbInterface i = new UsbInterface(id, 0, "", 0, 0, 0);
        UsbEndpoint[] e = new UsbEndpoint[endpoints.length / 2];
        for (int k = 0; k < e.length; k++)
            e[k] = new UsbEndpoint(endpoints[2 * k], endpoints[2 * k + 1], 64, 1);
        i.setEndpoints(e);
        return i;
    }

    /** A CDC serial function: interrupt IN, then bulk OUT and bulk IN. */
    protected static UsbInterface[] serialInterfaces() {
        return new UsbInterface[]{iface(0, 0x83, 3), iface(1, 0x02, 2, 0x82, 2)};
    }

    protected static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void plugIn(Context context, boolean permission) {
        plugged = true;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
    }

    public void unplug(Context context) {
        plugged = false;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    /** A control transfer's data (HID SET_REPORT) or a bulk OUT transfer. */
    protected abstract void receive(byte[] data);

    /** What the device sends when no reply waits, or null. */
    protected byte[] idle() {
        return null;
    }

    /** Milliseconds between idle() calls. */
    protected int period() {
        return 20;
    }

    protected void reply(byte[] data) {
        in.add(data);
    }

    private void deliver(byte[] data) {
        if (!silent)
            receive(data);
    }

    /**
     * A timeout of 0 waits about 1 ms here, whereas Android's bulkTransfer treats 0 as no timeout.
     */
    private byte[] read(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (plugged) {
                byte[] b = in.poll(Math.max(1, Math.min(period(), end - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
                if (b == null)
                    b = idle();
                if (b != null || System.currentTimeMillis() >= end)
                    return b;
            }
        } catch (InterruptedException ignored) {
        }
        return null;
    }

    private int control(int type, int req, int value, byte[] data, int length) {
        if (!plugged)
            return -1;
        requests++;
        if (type == UsbConstants.USB_DIR_IN && req == 6 && value >> 8 == 3) {
            String s = (value & 0xff) == 2 ? product : (value & 0xff) == 3 ? serial : null;
            if (s == null)
                return -1;
            byte[] text = s.getBytes(StandardCharsets.UTF_16LE);
            data[0] = (byte) (text.length + 2);
            data[1] = 3;
            int n = Math.min(length, text.length + 2);
            System.arraycopy(text, 0, data, 2, n - 2);
            return n;
        }
        if (type == 0x21 && req == 9)
            deliver(Arrays.copyOf(data, length));
        return length;
    }

    private int bulk(UsbEndpoint endpoint, byte[] data, int length, int timeout) {
        if (!plugged)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            requests++;
            deliver(Arrays.copyOf(data, length));
            return length;
        }
        byte[] b = read(timeout);
        if (b == null)
            return -1;
        int n = Math.min(length, b.length);
        System.arraycopy(b, 0, data, 0, n);
        return n;
    }

    private UsbRequest requestWait() {
        UsbRequest r = request;
        byte[] b = read(Integer.MAX_VALUE);
        if (b == null || r == null)
            return null;
        request = null;
        buffer.clear();
        buffer.put(b, 0, Math.min(b.length, buffer.remaining()));
        return r;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection real;

        UsbStandIn device() {
            return ALL.get(((UsbDevice) ReflectionHelpers.getField(real, "mDevice")).getDeviceName());
        }

        /**
         * Ignores both arguments and reports only whether the device is plugged.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return device().plugged;
        }

        /**
         * Gives only the 18-byte device descriptor, while Android also returns the configuration
         * descriptors after it.
         */
        @Implementation
        protected byte[] getRawDescriptors() {
            UsbStandIn d = device();
            ByteBuffer b = le(18).put(new byte[]{18, 1, 0, 2, 0, 0, 0, 64});
            b.putShort((short) d.device.getVendorId()).putShort((short) d.device.getProductId()).putShort((short) d.bcd);
            return b.put(new byte[]{0, 2, 3, 1}).array();
        }

        /**
         * Index and timeout are ignored. A string descriptor other than index 2 or 3 fails with
         * -1. Every other control request just reports length as sent.
         */
        @Implementation
        protected int controlTransfer(int type, int req, int value, int index, byte[] data, int length, int timeout) {
            return device().control(type, req, value, data, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] data, int length, int timeout) {
            return device().bulk(endpoint, data, length, timeout);
        }

        @Implementation
        protected UsbRequest requestWait() {
            return device().requestWait();
        }
    }

    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        private UsbRequest real;
        private UsbStandIn device;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            device = ((Connection) Shadow.extract(connection)).device();
            return true;
        }

        /**
         * The length argument is ignored: requestWait() fills the buffer up to its remaining
         * space.
         */
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            device.buffer = buffer;
            device.request = real;
            return device.plugged;
        }
    }
}
