// Stands in for a Bluetooth LE sensor named RL_<name>_<id> (this machine has none). On Robolectric's
// Bluetooth shadows it advertises to a running scan and, put in front of the app's GATT callback,
// answers connection, service discovery, reads, writes and notifications of the device information
// and BA9B... services, computing each reply from the values the caller sets.
package app.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleSensorStandIn extends BluetoothGattCallback {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static int count;

    public String hardwareRevision = "1", softwareRevision = "1.0.0";
    public int batteryLevel = 100, rssi = -60;
    /** What the app last wrote to BA9B0004; the firmware image as it stood at 0x0F 0xDD "GORP". */
    public byte[] notifyCommand, image;
    /** Answers to the next firmware chunks in place of the 0x8E 0xDD ack: a chunk is kept only under 0xDD, 0xFC drops the image so far. */
    public final ArrayDeque<byte[]> chunkReplies = new ArrayDeque<>();
    /** Characteristics whose next read, write or CCCD write is answered with GATT_FAILURE, e.g. "BA9B0002". */
    public final Set<String> failing = new HashSet<>();
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

    private final BluetoothDevice device;
    private final String[] codes;
    private final float[][] coefficients;
    private final int[] raw;
    private final byte[] mult = new byte[9];
    private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int period = 100, counter;
    private boolean streaming;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** codes: the channels' sensor codes, e.g. "1117"; each starts with coefficients A..D = 0, 1, 0, 0. */
    public BleSensorStandIn(String name, String id, String... codes) {
        this.codes = codes;
        coefficients = new float[codes.length][];
        raw = new int[codes.length];
        for (int i = 0; i < codes.length; i++)
            coefficients[i] = new float[]{0, 1, 0, 0, 0, 0, 0, 0};
        device = ShadowBluetoothDevice.newInstance(String.format("52:4C:00:00:00:%02X", ++count));
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName("RL_" + name + "_" + id);
        int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE,
                notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService[] services = {
                service("0000180A", "00002A27 00002A28", read, read),
                service("BA9B0001", "BA9B0002", read | notify),
                service("BA9B0003", "BA9B0004", write),
                service("BA9B0010", "BA9B0011 BA9B0012 BA9B0013 BA9B0014 BA9B0015",
                        notify, write | notify, read | write, read, read)};
        shadow.setGattConnectionInterceptor(g -> {
            gatt = g;
            ShadowBluetoothGatt shadowGatt = shadowOf(g);
            app = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(this);
            for (BluetoothGattService s : services)
                shadowGatt.addDiscoverableService(s);
            handler.post(() -> shadowGatt.notifyConnection(device.getAddress()));
        });
    }

    private BluetoothGattService service(String uuid, String names, int... properties) {
        BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] n = names.split(" ");
        for (int i = 0; i < n.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(n[i]), properties[i], 0);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
            c.setValue(new byte[0]); // the shadow answers no read of a characteristic without a value
            s.addCharacteristic(c);
            chars.put(n[i], c);
        }
        return s;
    }

    private static UUID uuid(String name) {
        return UUID.fromString(name + (name.startsWith("BA9B") ? "-F83F-4083-9B8D-F5A41A959C4F" : "-0000-1000-8000-00805F9B34FB"));
    }

    /** Calibration of a channel as its 0x0A (A..D) and 0x0B (E..H) replies carry it. */
    public void setCoefficients(String code, float... values) {
        System.arraycopy(values, 0, coefficients[Arrays.asList(codes).indexOf(code)], 0, values.length);
    }

    /** The physical value a channel measures: sent as the raw sample that A + Bx + Cx² + Dx³ maps nearest to it. */
    public void setValue(String code, double value) {
        int i = Arrays.asList(codes).indexOf(code);
        for (int x = 0; x < 65536; x++)
            if (Math.abs(polynomial(i, x) - value) < Math.abs(polynomial(i, raw[i]) - value))
                raw[i] = x;
    }

    private double polynomial(int i, double x) {
        float[] c = coefficients[i];
        return c[0] + c[1] * x + c[2] * x * x + c[3] * x * x * x;
    }

    /** Packets lost on the air: the packet counter moves on without sending. */
    public void losePackets(int n) {
        counter += n;
    }

    /** Offers the sensor under another name, e.g. one the app must pass over. */
    public void advertise(String name) {
        shadowOf(device).setName(name);
        advertise();
    }

    /** Offers RL_<name>_<id> to every scan that is running. */
    public void advertise() {
        // Unlike a scan result from Android's scanner, this one carries no scan record and a
        // timestamp of 0, so the scan callback receives only the device, its name and the rssi.
        ScanResult result = new ScanResult(device, null, rssi, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
        if (state != BluetoothProfile.STATE_CONNECTED)
            Arrays.fill(mult, (byte) 0);
        app.onConnectionStateChange(g, status, state);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status(d.getCharacteristic(), status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        switch (name(c)) {
            case "00002A27":
                b.put(hardwareRevision.getBytes());
                break;
            case "00002A28":
                b.put(softwareRevision.getBytes());
                break;
            case "BA9B0002":
                b.put((byte) batteryLevel);
                break;
            case "BA9B0013":
                b.putShort((short) period);
                break;
            case "BA9B0014":
                for (String code : codes)
                    b.putShort((short) Integer.parseInt(code, 16));
                break;
            case "BA9B0015":
                // per channel: busy while it streams, then its slot count (1) with the 0x80 flag
                for (int i = 0; i < codes.length; i++)
                    b.put((byte) (mult[i] != 0 ? 1 : 0)).put((byte) 0x81);
                break;
        }
        c.setValue(Arrays.copyOf(b.array(), b.position()));
        app.onCharacteristicRead(g, c, status(c, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] v = c.getValue();
        if (name(c).equals("BA9B0013"))
            period = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
        else if (name(c).equals("BA9B0012"))
            command(v);
        else if (name(c).equals("BA9B0004"))
            notifyCommand = v;
        app.onCharacteristicWrite(g, c, status(c, status));
    }

    /** Each command is acknowledged with its code | 0x80 and its bytes echoed; 0x0A and 0x0B carry four coefficients;
     *  0x0E firmware chunks are collected and 0x0F 0xDD "GORP" ends the upload unanswered. */
    private void command(byte[] v) {
        byte[] reply = v.clone();
        reply[0] |= 0x80;
        if (v[0] == 0x0A || v[0] == 0x0B) {
            ByteBuffer b = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(reply[0]).put(v[1]);
            for (int i = 0; i < 4; i++)
                b.putFloat(coefficients[(v[1] & 0xFF) >> 4][(v[0] - 0x0A) * 4 + i]);
            reply = b.array();
        } else if (v[0] == 0x0E) {
            if (!chunkReplies.isEmpty())
                reply = chunkReplies.poll();
            if (reply[1] == (byte) 0xDD)
                upload.write(v, 2, 18);
            else if (reply[1] == (byte) 0xFC)
                upload.reset();
        } else if (v[0] == 0x0F && new String(v, 2, 4).equals("GORP")) {
            image = upload.toByteArray();
            upload.reset();
            return;
        } else if (v[0] == 1) {
            System.arraycopy(v, 2, mult, 0, 9);
            if (!streaming) {
                streaming = true;
                handler.postDelayed(this::sample, period);
            }
        }
        send("BA9B0012", reply);
    }

    /** One data packet per period while any channel streams: the counter, then mult raw samples per channel. */
    private void sample() {
        int n = 0;
        for (byte m : mult)
            n += m;
        streaming = n > 0;
        if (!streaming)
            return;
        ByteBuffer b = ByteBuffer.allocate(1 + 2 * n).order(ByteOrder.LITTLE_ENDIAN).put((byte) counter++);
        for (int i = 0; i < codes.length; i++)
            for (int j = 0; j < mult[i]; j++)
                b.putShort((short) raw[i]);
        send("BA9B0011", b.array());
        handler.postDelayed(this::sample, period);
    }

    /** A notification, sent only while the app has switched it on in the characteristic's CCCD. */
    private void send(String name, byte[] value) {
        BluetoothGattCharacteristic c = chars.get(name);
        handler.post(() -> {
            if (Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            }
        });
    }

    private int status(BluetoothGattCharacteristic c, int status) {
        return failing.remove(name(c)) ? BluetoothGatt.GATT_FAILURE : status;
    }

    private static String name(BluetoothGattCharacteristic c) {
        return c.getUuid().toString().substring(0, 8).toUpperCase();
    }
}
