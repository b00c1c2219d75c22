/*
 * Polls a serial sensor bus. initialize reads the device's config resource, sets up one sensor per
 * entry and opens a DataProcessor channel with this object as callback; start then runs a thread
 * that keeps queuing a request frame listing every sensor's nos byte. Replies are sized through
 * parse, which rewrites the 4-byte header and reports the expected length, and decoded in receive,
 * which checks the checksum and stores values into sensors with a matching nos. The poll thread
 * and receive share needsRequest, which keeps one request pending, and the start time, which value
 * replies refresh to hold off the 20-second watchdog.
 */
package app.sensor;

import android.content.Context;
import android.util.Pair;

import app.ble.codec.ByteUtils;
import app.ble.state.DeviceType;
import app.config.DeviceConfig;
import app.config.DeviceId;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Polls the sensors listed in its config over a DataProcessor channel and receives the replies
 * through receive, which this class implements as DataProcessor.Transport.
 */
public class MeasurementSensor extends Device implements DataProcessor.Transport {

    /**
     * First byte of every request frame. It is set from the config's address in initialize and is
     * zero before that.
     */
    private byte busAddress;
    /**
     * Null until initialize creates it. pollLoop appends to it directly, so initialize must run
     * before start.
     */
    private DataProcessor channel = null;
    private Thread calcThread;
    /**
     * Uppercase hex of the last non-empty buffer given to receive. It is set before the checksum
     * test, so it also holds rejected frames.
     */
    public String lastHex = "";
    /**
     * Time base for the poll thread, in milliseconds since the epoch.
     */
    long pollStartTime;
    /**
     * Volatile because the poll thread reads it while receive writes it, and each side must see
     * the other's latest write.
     */
    volatile boolean needsRequest = true;

    /**
     * Package-private, so outside code goes through the static create methods, which also attach
     * the listener.
     */
    MeasurementSensor(Context context,
                      String deviceName,
                      String deviceAddress,
                      String deviceAlias,
                      Object deviceConfig) {
        super(context, DeviceType.MEAS, deviceName, deviceAddress,
                deviceAlias, deviceConfig);
    }

    /**
     * Returns null for a null or empty name, or when construction throws (the exception is
     * logged). The device has no config until setConfig is called, as the other overload does.
     */
    public static MeasurementSensor create(Context context, String deviceName,
                                           String deviceAddress, String deviceAlias,
                                           DeviceListener listener) {
        try {
            if (deviceName == null || deviceName.isEmpty())
                return null;

            final MeasurementSensor device =
                    new MeasurementSensor(context, deviceName, deviceAddress, deviceAlias, null);
            device.listener = listener;
            return device;
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
        return null;
    }

    /**
     * Builds through the listener-only overload and then sets the config, which initialize later
     * casts to UsbSerialDriver to start the channel.
     */
    public static MeasurementSensor create(Context context, String deviceName,
                                           String deviceAddress, String deviceAlias,
                                           Object deviceConfig, DeviceListener listener) {
        MeasurementSensor device = create(context, deviceName, deviceAddress,
                deviceAlias, listener);
        if (device == null)
            return null;
        device.setConfig(deviceConfig);
        return device;
    }

    /**
     * Takes one nos byte per sensor, in list order, as the payload; each nos is cast to byte, so
     * only its low 8 bits are sent. Returns null when there are no sensors, which makes pollLoop
     * quit without polling, and also when framing fails.
     */
    private byte[] buildRequest(byte packetType, int packetNumber) {
        try {
            List<Byte> nos = new ArrayList<Byte>();
            for (int i = 0; i < sensors.size(); i++) {
                nos.add((byte)sensors.get(i).nos);
            }
            int size = nos.size();
            if (size == 0) {
                return null;
            }
            byte[] res = new byte[size];
            for (int i = 0; i < nos.size(); i++) {
                res[i] = nos.get(i);
            }
            return framePacket(packetType, packetNumber, nos.size(), res);
        } catch (Exception ex) {
            Logger.logThrowable(ex);
            return null;
        }
    }

    /**
     * Lays out [type][packetNumber low][packetNumber high][size][data...][checksum][0], so the
     * frame is data.length + 6 bytes. Example: type 0x01, packet number 0x10 and nos bytes 5 and 7
     * give 01 10 00 02 05 07, then the checksum of those six bytes, then 00. receive applies the
     * same checksum-and-zero test to replies.
     */
    private byte[] framePacket(byte type, int packetNumber, int size, byte[] data) {
        try {
            byte[] res = new byte[data.length + 4 + 2];
            res[0] = type;
            res[1] = (byte)(packetNumber & 0xFF);
            // Only the low 16 bits of packetNumber are kept; higher bits are dropped.
            res[2] = (byte)((packetNumber & 0xFF00) >> 8);
            res[3] = (byte)size;

            for (int i = 0; i < data.length; i++) {
                res[i + 4] = data[i];
            }

            res[res.length - 2] = ByteUtils.checksum(res, 0, res.length - 2);
            res[res.length - 1] = 0;

            return res;
        } catch (Exception ex) {
            Logger.logThrowable(ex);
            return null;
        }
    }

    /**
     * Expected total reply length, from the 16-bit code at offset 1 and the record count in byte
     * 3, as parse prepares them. Value replies hold 6-byte (0x8010) or 10-byte (0x8011) records
     * plus 2, so 0x8010 with 3 records gives 2 + 18 = 20. Codes not listed give 0.
     */
    private int getPacketLength(byte[] data) {
        int res = ByteUtils.readUnsignedShort(data, 1, true);
        if (res == 0x8010) {
            return 2 + 6 * data[3];
        }
        if (res == 0x8011) {
            return 2 + 10 * data[3];
        }
        if (res == 0x8040) {
            return 2 + data[3] * 4;
        }
        if (res == 0x8050) {
            return 2;
        }
        // These codes get a fixed 11, whatever the count byte says.
        if (res == 0x8020 || res == 0x8030) {
            return 11;
        }
        if (res == 0x8005) {
            return 2 + data[3] * 4;
        }
        return 0;
    }

    /**
     * Runs on calcThread until recording or the started state ends, the watchdog fires, the sleep
     * is interrupted, or there is no request to send. Each sensor's duration is first set to the
     * poll interval.
     */
    private void pollLoop(final double poll_interval) {
        byte[] buff = null;
        while (true) {
            try {
                for (Sensor sensor : sensors) {
                    sensor.setDuration(poll_interval);
                }

                // Backdating by one interval makes the elapsed time at least one interval from the
                // first check on. Example: an interval of 2.0 puts pollStartTime 2000 ms in the
                // past.
                pollStartTime = new Date().getTime() - (int)(poll_interval * 1000);

                // The bus address goes in the type byte and 0x10 in the packet number. The same
                // frame is resent for every request.
                buff = buildRequest(busAddress, 0x10);
                if (buff == null) {
                    break;
                }
                while (true) {
                    if (!isRecording() || !isStarted()) {
                        return;
                    }
                    // If receive has not refreshed the start time for 20000 ms, the device stops.
                    // Only 0x8010 and 0x8011 replies refresh it.
                    if (new Date().getTime() - getStartTime() >= 20000) {
                        stop();
                        return;
                    }
                    // needsRequest works as a handshake. It is cleared once a request is queued
                    // and set again by receive on an empty buffer or an 0x8010 reply, so only one
                    // request is pending at a time.
                    if (needsRequest) {
                        // The millisecond difference is divided as a long, so tm is whole seconds;
                        // 2999 ms gives 2.0.
                        double tm = ((new Date()).getTime() - pollStartTime) / 1000;
                        // times is the count of rate periods since pollStartTime plus 2; for tm 4
                        // and rate 0.5 it is 10. With a positive rate it is at least 2, so the
                        // request is queued whenever needsRequest is set.
                        int times = (int) (tm / getRate()) + 2;
                        // The channel timeout is half a rate period in milliseconds, so rate 0.5
                        // gives 250.
                        int packetTimeout = (int) (1000 * getRate() / 2);
                        if (times > 0) {
                            // Cleared before appending, so a reply that arrives during append can
                            // still set it again for the next request.
                            needsRequest = false;
                            channel.append(buff, packetTimeout);
                        }
                    }
                    // The 5 ms sleep bounds how fast the check loop spins; an interrupt here ends
                    // the thread through the catch below.
                    Thread.sleep(5);
                }
            }
            catch (InterruptedException tx) {
            	Logger.logThrowable(tx);
                break;
            }
        }
    }

    /**
     * Builds a normalized 4-byte header for the channel and pairs it with getPacketLength: byte 0
     * is copied, bytes 1-2 hold the code plus 0x8000 low byte first, byte 3 the record count.
     * 0x8050 gets count 0 (length 2) and 0x8005 count 1 (length 6). On any exception, such as
     * input shorter than 4 bytes, an empty header and length 0 are returned.
     */
    @Override
    public Pair<byte[], Integer> parse(byte[] data) {
        try {
            byte[] buff = new byte[4];
            buff[0] = data[0];
            // 0x8000 is added to the 16-bit code in bytes 1-2, so a reply code such as 0x10 lines
            // up with the 0x8010 cases in getPacketLength and receive.
            int count = ByteUtils.readUnsignedShort(data,1,true) + 0x8000;
            buff[1] = (byte)(count & 0xFF);
            buff[2] = (byte)((count & 0xFF00) >> 8);
            buff[3] = data[3];
            if (count == 0x8050) {
                buff[3] = 0;
            }
            if (count == 0x8005) {
                buff[3] = 1;
            }
            return new Pair<byte[],Integer>(buff, getPacketLength(buff));
        } catch (Exception ex) {
            Logger.logThrowable(ex);
            byte[] res = new byte[0];
            return new Pair<byte[],Integer>(res, 0);
        }
    }

    /**
     * Reuses a sensor already found by its code. Otherwise it builds a GlassHouseSensor from the
     * two strings loaded for the name, with the device rate, and adds it to sensors only if
     * validate passes. Returns null when fewer than two strings load or validation fails.
     */
    Sensor getOrCreateSensor(String name, int size) {
        Sensor sensor = findSensorByCode(name);
        if (sensor != null)
            return sensor;

        String[] loaded = loadResourceFor(name);
        if (loaded.length < 2)
            return null;

        GlassHouseSensor m = GlassHouseSensor.create(
                size, this, name, loaded[0], loaded[1], getRate());
        if (!m.validate())
            return null;

        sensors.add(m);
        return m;
    }

    /**
     * Stops the channel, if initialize opened one, and then the device; any exception is logged,
     * not thrown.
     */
    @Override
    public void resetAll() {
        try {
            super.resetAll();
            if (channel != null)
                channel.stop();
            stop();
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
    }

    /**
     * A null or empty buffer sets needsRequest so the poll thread sends again. A frame passes only
     * if its second-to-last byte equals the checksum of everything before it and its last byte is
     * 0. A failing frame returns without changing needsRequest or the start time. The code at
     * offset 1 picks the record layout, and byte 3 gives the record count.
     */
    @Override
    public void receive(byte[] buff) {
        try {
            if (buff == null || buff.length == 0) {
                needsRequest = true;
                return;
            }
            lastHex = "";
            for (int i = 0; i < buff.length; i++) {
                lastHex = lastHex + String.format("%02X", buff[i]);
            }
            int crc = ByteUtils.checksum(buff, 0, buff.length - 2);
            if (crc != buff[buff.length - 2] || buff[buff.length - 1] != 0) {
                return;
            }
            int code = ByteUtils.readUnsignedShort(buff,1,true);
            List<DeviceId> values = new ArrayList<DeviceId>();
            int size = buff[3];
            // Each 0x8010 record is 6 bytes from offset 4: nos, type, then four value bytes, so
            // record 2 starts at 16. Type 1 reads a float, 2 an int32 and 3 a bool from the first
            // value byte. Any other type leaves value 0 and typeStr "Unknown", and that 0 is still
            // stored in a matching sensor.
            if (code == 0x8010) {
                for (int i = 0; i < size; i++) {
                    int pos = 4 + 6 * i;
                    byte no = buff[pos];
                    byte type = buff[pos + 1];
                    Number value = 0d;
                    String str = "";
                    String typeStr = "Unknown";
                    if (type == 1) {
                        typeStr = "float";
                        // The number is printed to a string and parsed back, so str and value hold
                        // the same figure.
                        str = String.valueOf(ByteUtils.toFloat(java.util.Arrays.copyOfRange(buff, pos + 2, pos + 2 + 4)));
                        value = Float.valueOf(str);
                    }
                    if (type == 2) {
                        typeStr = "int32";
                        str = String.valueOf(ByteUtils.bytesToInt(java.util.Arrays.copyOfRange(buff, pos + 2, pos + 2 + 4)));
                        value = Integer.valueOf(str);
                    }
                    if (type == 3) {
                        typeStr = "bool";
                        str = (buff[pos + 2] != 0) ? "true" : "false";
                        value = buff[pos + 2] != 0 ? 1d : 0d;
                    }
                    Sensor found = null;
                    for (int j = 0; j < sensors.size(); j++) {
                        if (sensors.get(j).nos == no) {
                            found = (GlassHouseSensor) sensors.get(j);
                            break;
                        }
                    }
                    // Records whose nos matches no configured sensor are decoded but not stored.
                    if (found != null) {
                        found.setValue(value.doubleValue());
                    }
                    values.add(new DeviceId(String.valueOf(no), typeStr, str));
                }
                // Refreshing the start time holds off pollLoop's 20-second watchdog, and setting
                // needsRequest lets the next request go out.
                setStartTime(new Date().getTime());
                needsRequest = true;
            } else if (code == 0x8011) {
                // Each 0x8011 record is 10 bytes: nos, a 4-byte record id, type, then four value
                // bytes from pos+6. Record 1 starts at 14.
                for (int i = 0; i < size; i++) {
                    int pos = 4 + 10 * i;
                    byte no = buff[pos];
                    int recordId = ByteUtils.bytesToInt(java.util.Arrays.copyOfRange(buff, pos+1, pos+1+4));
                    byte type = buff[pos + 5];
                    Number value = 0d;
                    String str = "";
                    String typeStr = "Unknown";
                    if (type == 1) {
                        typeStr = "float";
                        str = String.valueOf(ByteUtils.toFloat(java.util.Arrays.copyOfRange(buff, pos + 6, pos + 6 + 4)));
                        value = Float.valueOf(str);
                    }
                    if (type == 2) {
                        typeStr = "int32";
                        str = String.valueOf(ByteUtils.bytesToInt(java.util.Arrays.copyOfRange(buff, pos + 6, pos + 6 + 4)));
                        value = Integer.valueOf(str);
                    }
                    if (type == 3) {
                        typeStr = "bool";
                        str = (buff[pos + 6] != 0) ? "true" : "false";
                        value = buff[pos + 6] != 0 ? 1d : 0d;
                    }
                    Sensor found = null;
                    for (int j = 0; j < sensors.size(); j++) {
                        if (sensors.get(j).nos == no) {
                            found = (GlassHouseSensor) sensors.get(j);
                            break;
                        }
                    }
                    if (found != null) {
                        found.setValue(value.doubleValue());
                    }
                    values.add(new DeviceId(String.valueOf(no), String.valueOf(recordId), typeStr,
                            str));
                }
                // Unlike 0x8010, this refreshes the start time but leaves needsRequest unchanged.
                setStartTime(new Date().getTime());
            } else if (code == 0x8020 || code == 0x8030) {
                // These 9-byte records hold a 2-byte number, unit, precision, type and a 4-byte
                // value. They are decoded into strings only, and no sensor value changes.
                for (int i = 0; i < size; i++) {
                    int pos = 4 + 9 * i;
                    int no = ByteUtils.readUnsignedShort(buff,pos,true);
                    byte unit = buff[pos + 2];
                    byte prec = buff[pos + 3];
                    byte type = buff[pos + 4];
                    String typeStr = "Unknown";
                    String str = "";
                    if (type == 1) {
                        typeStr = "float";
                        str = String.valueOf(ByteUtils.toFloat(java.util.Arrays.copyOfRange(buff, pos + 5, pos + 5 + 4)));
                    }
                    if (type == 2) {
                        typeStr = "int32";
                        str = String.valueOf(ByteUtils.bytesToInt(java.util.Arrays.copyOfRange(buff, pos + 5, pos + 5 + 4)));
                    }
                    if (type == 3) {
                        typeStr = "bool";
                        str = (buff[pos + 5] != 0) ? "true" : "false";
                    }
                    values.add(new DeviceId(String.valueOf(no), String.valueOf(unit), String.valueOf(prec), typeStr, str));
                }
            } else if (code == 0x8005) {
                // 0x8005 carries a single 4-byte integer at offset 4.
                int addr = ByteUtils.bytesToInt(java.util.Arrays.copyOfRange(buff, 4, 4 + 4));
                values.add(new DeviceId(String.valueOf(addr)));
            }
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
    }

    /**
     * super.start runs on every call, but no second poll thread is made while the first is alive.
     * The thread runs at maximum priority and is named after the device address.
     */
    @Override
    public void start(final double rate) {
        try {
            super.start(rate);

            if (calcThread != null && calcThread.isAlive()) {
                Logger.info("Calc thread already started");
                return;
            }

            calcThread = new Thread(new Runnable() {
                public void run() {
                    pollLoop(rate);
                }
            });
            calcThread.setPriority(Thread.MAX_PRIORITY);
            calcThread.setName("reqdataMEAS" + getAddress());
            calcThread.start();
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
    }
    /**
     * Loads the strings for the device name, parses the first as a DeviceConfig, and applies rate,
     * bus address and sensor entries before opening the channel. Returns false when fewer than two
     * strings load, the first is null, parsing fails or an exception is thrown; otherwise it
     * returns channel.start's result.
     */
    @Override
    public boolean initialize() {
        try {
            super.initialize();
            String[] loaded = loadResourceFor(getName());
            if (loaded.length >= 2 && loaded[0] != null) {
                DeviceConfig conf = DeviceConfig.parseConfig(loaded[0]);
                if (conf == null)
                    return false;
                setRate(conf.period);
                busAddress = conf.address;
                // getOrCreateSensor may return a sensor already in the list, and this entry's
                // fields then overwrite its settings.
                for (DeviceConfig.SensorEntry entry : conf.sensorArray) {
                    Sensor m = getOrCreateSensor(entry.template, -1);
                    // An entry whose template does not load is skipped.
                    if (m == null)
                        continue;
                    m.setCode(entry.code);
                    m.setCaption(entry.caption);
                    m.address = entry.address;
                    m.nis = entry.nis;
                    m.nos = entry.nos;
                    m.ncs = entry.ncs;
                    m.nisType = entry.nisType;
                }
                channel = new DataProcessor();
                // The callback is set before the channel starts, so that receive can take the
                // first reply.
                channel.callback = this;
                return channel.start((UsbSerialDriver) getConfig());
            }
            return false;
        } catch (Exception ex) {
            Logger.logThrowable(ex);
            return false;
        }
    }
}
