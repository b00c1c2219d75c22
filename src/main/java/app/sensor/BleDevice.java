/*
 * Drives one Bluetooth LE sensor box over GATT. It finds the characteristics, reads the channel
 * list and status to build AutoModeSensor entries, streams live samples, downloads stored batches
 * block by block and uploads firmware in 18-byte chunks. Writes that expect a reply wait in
 * writeQueue, and each reply on the command or download command characteristic is matched against
 * the head entry before the next write goes out. Notifications are routed by characteristic in
 * onCharacteristicChanged, and read replies by UUID in onValueRead. Connection, download and
 * firmware progress live in shared fields that a watchdog thread also reads and changes.
 */
package app.sensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.res.AssetManager;

import app.ble.codec.ByteUtils;
import app.ble.state.ConnectionState;
import app.ble.state.DeviceType;
import app.ble.state.InitState;
import app.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BleDevice extends Device
{
    /**
     * Set through setGatt; initialize and setNotify dereference it, so it must be set before
     * either runs.
     */
    private BluetoothGatt gatt = null;
    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    /**
     * Layout of each data packet: a sensor appears once per sample it contributes. start builds it
     * in channel-index order for live recording, and startBatch builds it in reading order for a
     * download. Both packet parsers walk this list to split the payload, so it must match what the
     * device was told.
     */
    private List<Sensor> scheduledChannels = new ArrayList<>();
    /**
     * Writes waiting for a reply; the head is the one that matchesPendingWrite compares against.
     * The synchronized methods guard it with this object's monitor.
     */
    private ArrayList<CharacteristicWrite> writeQueue = new ArrayList();
    /**
     * Candidate sampling periods in seconds; addIntervals copies them into intervals, which the
     * 0x8F reply on the download command characteristic then trims.
     */
    private static final double[] samplingPeriods = new double[] { 1e-3, 2e-3, 5e-3, 10e-3, 20e-3, 25e-3, 50e-3, 100e-3, 200e-3, 250e-3, 500e-3, 1.0, 60.0, 600.0, 900.0, 1800.0, 3600.0 };
    /**
     * Parallel lists: entry i of intervalLabels is the formatted text for entry i of intervals, so
     * they are always added and removed together.
     */
    private List<Double> intervals = new ArrayList<>();
    private List<String> intervalLabels = new ArrayList<>();

    private BluetoothGattCharacteristic batteryCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private BluetoothGattCharacteristic dataCharacteristic = null;
    private BluetoothGattCharacteristic commandCharacteristic = null;
    private BluetoothGattCharacteristic periodCharacteristic = null;
    private BluetoothGattCharacteristic channelListCharacteristic = null;
    private BluetoothGattCharacteristic statusCharacteristic = null;
    private BluetoothGattCharacteristic downloadNotifyCharacteristic = null;
    private BluetoothGattCharacteristic downloadCommandCharacteristic = null;

    /**
     * Set from the 0x80 reply; it bounds the batch search in advanceDownload and the number of
     * null buffer slots each sensor receives.
     */
    private int channelCount = 0;
    /**
     * Block numbers of the current batch not yet received; startBatch fills it with 0 to
     * blockCount - 1 and each download packet removes its block.
     */
    private List<Integer> pendingIndices = new ArrayList<>();
    /**
     * Index of the batch being downloaded, or -1 when none is.
     */
    private int currentIndex = -1;
    /**
     * Full block number of the last download packet, rebuilt from the single low byte each packet
     * carries.
     */
    private int currentBlock = -1;
    /**
     * False while the device streams the batch after the first request. It becomes true once
     * advanceDownload starts asking for missing blocks one at a time, and from then on each packet
     * triggers the next request.
     */
    private boolean pageRequested = false;
    private int currentBlockCount = 0;
    /**
     * Blocks requested so far; startBatch resets it unless autoAdvance is set, so in that mode it
     * sums every batch.
     */
    private int pendingTotal = 0;
    private boolean hasSecondaryService = false;
    private InitState downloadState = InitState.DISABLED;
    /**
     * When true, finishing a batch starts the next unfinished one.
     */
    private boolean autoAdvance = false;
    private String hardwareRevision;
    private String softwareRevision;
    /**
     * Asset chosen by findFirmwareFile, empty when no newer image exists; isUpdatable and
     * requestUpdateMode depend on it.
     */
    private String firmwareFile = "";
    private String batteryLevel;
    /**
     * One Message per 0x82 reply, in arrival order; startBatch, isBatchDone and the 0x8D reply
     * index it by position.
     */
    private List<Message> batches = new ArrayList<>();
    private ReadingHolder readingHolder = new ReadingHolder();
    /**
     * Loop condition of the watchdog thread; clearing it from any thread ends that loop after its
     * current sleep.
     */
    private volatile boolean watchdogActive = false;
    private String signalStrength;

    Thread watchdog = null;

    /**
     * Long.MAX_VALUE marks that nothing has arrived yet; the next data packet or firmware chunk
     * stores the time and restarts packetCount.
     */
    long firstPacketTime = Long.MAX_VALUE;
    int packetCount = 0;
    /**
     * Time of the last download packet. The notification thread writes it and the watchdog thread
     * reads it, hence volatile.
     */
    volatile long lastResponseTime = Long.MAX_VALUE;
    /**
     * Firmware image padded to whole 18-byte chunks; firmwareOffset is the start of the chunk to
     * send next.
     */
    byte[] firmwareData = new byte[0];
    int firmwareOffset = 0;

    /**
     * Only the create factories call this. The interval lists are filled here, so a new device
     * offers every period until the 0x8F reply trims them.
     */
    private BleDevice(Context context, String id, String name, String pinId, BluetoothDevice config)
    {
        super(context, DeviceType.BLE, id, name, pinId, config);
        addIntervals();
    }

    /**
     * Moves a batch download one step. While connected, it finishes the current batch when no
     * blocks are pending, and otherwise requests the lowest pending block. When not connected it
     * drops the download state. Callers are the end-marker packet, every packet once pageRequested
     * is set, startBatch for an empty batch, and the watchdog thread.
     */
    private void advanceDownload()
    {
        if (connectionState == ConnectionState.CONNECTED)
        {
            if (pendingIndices.size() == 0)
            {
                // Finishing a batch undoes what startBatch did. It marks the batch done, stops the
                // watchdog, restores the Mode and PeriodMult saved in pendingConfig, and turns off
                // download notifications.
                batches.get(currentIndex).done = true;
                watchdogActive = false;
                // Restore the configuration that was replaced for the download
                for(int i = 0; i < batches.get(currentIndex).readings.size(); i++)
                {
                    // Only readings with a channel and a positive value took part in startBatch,
                    // so only those have a saved configuration to restore.
                    if(batches.get(currentIndex).readings.get(i).getChannel()  != null && batches.get(currentIndex).readings.get(i).getValue() > 0)
                    {
                        Sensor sensor = batches.get(currentIndex).readings.get(i).getChannel();
                        if(sensor.pendingConfig.size() > 0)
                        {
                            if(sensor.pendingConfig.containsKey("Mode"))
                                sensor.setMode(sensor.pendingConfig.get("Mode"));
                            if(sensor.pendingConfig.containsKey("PeriodMult"))
                                sensor.setPeriodMult(sensor.pendingConfig.get("PeriodMult"));

                            sensor.pendingConfig.clear();
                        }
                    }
                }
                setNotify(downloadNotifyCharacteristic, false);
                // The first index after currentIndex and below channelCount that isBatchDone
                // reports as unfinished is started, and this call returns, leaving downloadState
                // to that batch.
                if (autoAdvance)
                {
                    boolean more = false;
                    for (int i=currentIndex + 1; i < channelCount; i++)
                    {
                        if (!isBatchDone(i))
                        {
                            startBatch(i);
                            more = true;
                            break;
                        }
                    }
                    if (!more)
                    {
                        currentIndex = -1;
                        autoAdvance = false;
                    }
                    else
                        return;
                }
                // INIT tells isBusy that no download is running any more.
                downloadState = InitState.INIT;
            }
            else
            {
                // From here on every incoming packet calls back into this method, so blocks are
                // fetched one request at a time. Example: with blocks 3 and 7 missing, this asks
                // for 3; the packet for 3 removes it and triggers the request for 7.
                pageRequested = true;
                currentBlock = pendingIndices.get(0);
                // Four-byte request: 7, the batch index, then the block number that
                // ByteUtils.writeShort puts at offset 2.
                byte[] command = new byte[4];
                command[0] = 7;
                command[1] = (byte)currentIndex;
                ByteUtils.writeShort(command, 2, currentBlock);
                queueWrite(downloadCommandCharacteristic, command);
            }
        }
        else
        {
            // Without a connection no request can go out, so the download is abandoned and the
            // watchdog loop is told to exit.
            currentIndex = -1;
            autoAdvance = false;
            watchdogActive = false;
        }
    }

    /**
     * Rebuilds both lists from samplingPeriods, which undoes any trimming by the 0x8F reply.
     */
    private void addIntervals()
    {
        intervals.clear();
        intervalLabels.clear();
        for (double p : samplingPeriods)
        {
            intervals.add(p);
            intervalLabels.add(DeviceManager.formatValue(p));
        }
    }

    /**
     * True when any BLE sensor's rate times its samples per period is under 0.1; the 0.09999 bound
     * lets exactly 0.1 count as slow despite rounding. Example: rate 0.05 with 1 sample gives
     * 0.05, fast; rate 0.1 with 1 sample gives 0.1, slow.
     */
    private boolean hasFastChannel()
    {
        for (Sensor s : sensors)
        {
            if (s.getDeviceType() != DeviceType.BLE)
                continue;
            if (s.getRate() * s.getSamplesPerPeriod() < 0.09999)
                return true;
        }
        return false;
    }

    private void readPeriod()
    {
        // The reply arrives in onValueRead, which sets the rate, links the sensors, starts reading
        // and marks the device CONNECTED, so connecting ends with this read.
        readOrWriteCharacteristic(periodCharacteristic, null);
    }

    /**
     * Sends the chunk at firmwareOffset as 20 bytes: two header bytes, then 18 image bytes. It
     * uses readOrWriteCharacteristic, so chunks bypass writeQueue, and the next chunk is sent from
     * the reply handler. Once fewer than 18 bytes remain nothing is sent. Example: a 54-byte image
     * sends chunks at 0, 18 and 36, and at 54 the check fails. The timing fields change on every
     * call, whether a chunk goes out or not.
     */
    private void sendFirmwareChunk()
    {
        if (firstPacketTime == Long.MAX_VALUE)
        {
            firstPacketTime = new Date().getTime();
            packetCount = 0;
        }
        else
        {
            packetCount++;
        }
        if (firmwareData.length >= firmwareOffset + 18)
        {
            byte[] command = new byte[20];
            command[0] = (byte)0x0E;
            command[1] = (byte)0xDD;
            System.arraycopy(firmwareData, firmwareOffset, command, 2, 18);
            readOrWriteCharacteristic(commandCharacteristic, command);
        }
    }

    private void ignoreBytes(byte[] data)
    {
    }

    private void handleRate(int rate)
    {
    }

    private void handleSlotCount(int count)
    {
    }

    private void setChannelCount(int count)
    {
        if (channelCount != count)
        {
            channelCount = count;
        }
    }

    /**
     * Appends count empty slots to each sensor's buffers, one per batch. startBatch later replaces
     * slot index with a real array through set, which requires that slot to exist already.
     */
    private void addNullSamples(int count)
    {
        for (Sensor s : sensors)
        {
            for (int i = 0; i < count; i++)
                s.buffers.add(null);
        }
    }

    private void resetDownloadCommand()
    {
        // This write is queued, so any write queued after it waits until a reply matches it.
        queueWrite(downloadCommandCharacteristic, new byte[] { 0, 0 });
    }

    /**
     * Compares data[start, end) with the same indices of the head write's payload. On a match the
     * head is removed and the next queued write is sent. On a mismatch the head is handed to the
     * listener again at the front of its queue and stays in writeQueue. Example: for a reply 8A 21
     * checked over [1, 2), only byte 1 must equal the head's byte 1, here 0x21. An empty queue
     * returns false and resends nothing.
     */
    private synchronized boolean matchesPendingWrite(byte[] data, int start, int end)
    {
        if(writeQueue.size() == 0)
            return false;

        boolean equal = true;
        for (int i = start; i < end; i++)
        {
            if (data[i] != writeQueue.get(0).payload[i])
            {
                equal = false;
                break;
            }
        }
        if (equal)
        {
            removeFirstWrite();
            return true;
        }
        else
        {
            notifyWrite(writeQueue.get(0).characteristic, writeQueue.get(0).payload, true);
            return false;
        }
    }

    /**
     * Sends the new head at once, which keeps a single queued write outstanding.
     */
    private synchronized void removeFirstWrite()
    {
        if (writeQueue.size() > 0)
        {
            writeQueue.remove(0);
            if (writeQueue.size() > 0)
                readOrWriteCharacteristic(writeQueue.get(0).characteristic, writeQueue.get(0).payload);
        }
    }

    /**
     * Reads one unsigned byte from each two-byte entry, the first of the pair, and stores it as
     * the timestamp of the reading at the same position, with the value reset to 0. The readings
     * come from parseSlotIds. An entry without a matching reading throws, and the catch ends the
     * loop while keeping the earlier entries.
     */
    private void parseSlotValues(byte[] data)
    {
        try
        {
            for (int i = 0; i < data.length / 2; i++)
            {
                int val = ByteUtils.readUnsignedByte(data, i * 2);
                readingHolder.getReadings().get(i).setValue(0);
                readingHolder.getReadings().get(i).setTimestamp(val);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the reading list from two-byte codes. Each code is formatted as four uppercase hex
     * digits, so 0x1A2B becomes "1A2B", and matched against sensor labels. Unmatched codes and
     * 0xFFFF add nothing, so positions can shift against the raw entries.
     */
    private void parseSlotIds(byte[] data)
    {
        try
        {
            readingHolder.getReadings().clear();
            for (int i = 0; i < data.length / 2; i++)
            {
                int val = ByteUtils.readUnsignedShort(data, i * 2, true);
                if (val == 0xFFFF)
                    continue;

                String code = String.format("%04X", val);

                for (Sensor s : sensors)
                {
                    if (s.label.equals(code))
                    {
                        readingHolder.getReadings().add(new Reading((AutoModeSensor) s, 0, -1));
                        break;
                    }
                }
            }
            // When fewer than nine readings matched, placeholders with no channel are appended
            // until the list holds ten; a list of nine or more is left as it is.
            if (readingHolder.getReadings().size() < 9)
            {
                for (int i = readingHolder.getReadings().size(); i < 10; i++)
                    readingHolder.getReadings().add(new Reading(null, 0, -1));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every sensor whose code matches is checked, not just the first. Only BLE sensors whose mode
     * differs are reopened, so asking for the current mode does nothing.
     */
    public void setModeByCode(int mode, String code)
    {
        try
        {

            for (Sensor s : getSensors())
            {
                if (s.getCode().equals(code))
                {
                    if(s.getMode() != mode && s.getDeviceType() == DeviceType.BLE)
                        ((AutoModeSensor) s).reopen(mode);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each two-byte entry holds a channel code. j counts every entry, including skipped 0xFFFF
     * ones, and becomes the new sensor's index, which findSensorByIndex and the per-channel
     * command bytes rely on. Codes with fewer than two resource strings are skipped. Codes already
     * present add nothing, so reading the list again creates no duplicates.
     */
    private void parseChannelList(byte[] data)
    {
        try
        {
            int index = 0;
            for (int j = 0; j < data.length / 2; j++)
            {
                int val = ByteUtils.readUnsignedShort(data, index, true);
                index += 2;
                if (val == 0x0000FFFF)
                    continue;
                String code = String.format("%04X", val);
                String[] loaded = loadResourceFor(code);
                if (loaded.length < 2)
                    continue;
                AutoModeSensor sensor = (AutoModeSensor) findSensorByCode(code);
                if (sensor == null)
                {
                    sensors.add(AutoModeSensor.create(j, this, code, loaded[0], loaded[1], getRate()));
                }
            }
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    /**
     * Two bytes per channel: a busy byte, then a byte whose top bit is the ok flag and whose low
     * seven bits are a slot count. Example: 0x83 gives ok true and a count of 3. Each known sensor
     * is updated from this, dropped if adjustSamplingMode reports it disabled, and given per-slot
     * queries in writeQueue.
     */
    private void parseStatus(byte[] data)
    {
        try
        {
            Boolean activityFound = false;
            int dataIndex = 0;
            for (int i = 0; i < data.length / 2; i++)
            {
                int busy = ByteUtils.readUnsignedByte(data, dataIndex);
                dataIndex++;
                if (busy != 0)
                    activityFound = true;
                int count = ByteUtils.readUnsignedByte(data, dataIndex);
                dataIndex++;
                boolean ok = (count & 0x80) == 0x80;
                count = count & 0x7F;

                AutoModeSensor sensor = (AutoModeSensor)findSensorByIndex(i);
                if (sensor == null)
                {
                    continue;
                }

                Boolean enabled = sensor.adjustSamplingMode(0, count, ok);

                if (!enabled)
                {
                    getSensors().remove(sensor);
                }
                for (int j = 0; j < sensor.getSlotCount() && j < count; j++)
                {
                    byte[] command = new byte[2];
                    command[0] = (byte)0x0A;
                    // Channel index in the high nibble, slot in the low nibble: index 2, slot 1
                    // gives 0x21. The 0x8A and 0x8B reply handlers split this byte back the same
                    // way.
                    command[1] = (byte)((sensor.getIndex() << 4) | j);
                    queueWrite(commandCharacteristic, command);

                    //Читаем текущее состояние
                    if (!Double.isNaN(sensor.readValue(Sensor.ValueType.E, j)))
                    {
                        command = new byte[2];
                        command[0] = 0x0B;
                        command[1] = (byte)((sensor.getIndex() << 4) | j);
                        queueWrite(commandCharacteristic, command);
                    }
                }
            }
            // At least one channel reported busy, so the current modes are sent back to the
            // device.
            if (activityFound)
            {
                writeModes();
            }
            if (hasSecondaryService)
            {
                resetDownloadCommand();
            }

            // After the per-slot queries, the battery is read and the period chosen: 0.05 when any
            // channel is fast, which is also applied to every sensor, and 0.1 otherwise.
            readOrWriteCharacteristic(batteryCharacteristic, null);
            if (hasFastChannel())
            {
                setRate(0.05);
                for (Sensor s : sensors)
                    s.setRate(getRate());
            }
            else
            {
                setRate(0.1);
            }
            writePeriod(getRate());
            // If nothing was queued during connection, no reply will trigger readPeriod, so it is
            // read here to finish connecting.
            if (connectionState == ConnectionState.CONNECTING && writeQueue.size() == 0)
            {
                readPeriod();
            }
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    public boolean isBusy()
    {
        // True during any connection transition, while WORKING, and while a download is running or
        // being set up.
        return connectionState == ConnectionState.CONNECTING ||
                connectionState == ConnectionState.DISCONNECTING ||
                connectionState == ConnectionState.WORKING ||
                downloadState == InitState.DOWNLOADING ||
                downloadState == InitState.INITIALIZATION;
    }

    public ConnectionState getState()
    {
        return connectionState;
    }

    public BluetoothGatt getGatt()
    {
        return gatt;
    }

    public boolean isUpdatable()
    {
        // firmwareFile is filled only when onValueRead finds a newer image for the reported
        // software revision.
        return connectionState == ConnectionState.CONNECTED && !firmwareFile.isEmpty();
    }

    /**
     * Loads the firmware image that findFirmwareFile chose, padded with 0xFF to whole 18-byte
     * chunks, and sends its first chunk; the 0x8E and 0x91 replies carry the upload on.
     */
    public void requestUpdateMode()
    {
        try (InputStream in = context.getAssets().open("firmware/" + firmwareFile))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            // Example: a 40-byte image gets 14 bytes of 0xFF, making 54 bytes, which is three
            // chunks.
            while (out.size() % 18 != 0)
                out.write(0xFF);
            firmwareData = out.toByteArray();
            firmwareOffset = 0;
            // Resetting the sentinel restarts packet timing for this upload.
            firstPacketTime = Long.MAX_VALUE;
            // WORKING makes isBusy true, and start and stopRecording then wait up to 2 s for the
            // upload to return to CONNECTED.
            setState(ConnectionState.WORKING);
            sendFirmwareChunk();
        }
        catch (IOException e)
        {
            Logger.logThrowable(e);
        }
    }

    public void writeNotifyCommand()
    {
        try
        {
            // The single byte 1 is written outside writeQueue, and nothing is written when there
            // is no listener.
            byte[] command = new byte[] { 1 };
            if (listener != null)
                readOrWriteCharacteristic(notifyCharacteristic, command);
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    public void sendCommand(byte[] data, byte argument)
    {
        // Frames the payload as 0x12, the argument, then data. Example: data {5, 6} with argument
        // 2 becomes {0x12, 2, 5, 6}. It waits its turn in writeQueue.
        byte[] command = new byte[data.length + 2];
        command[0] = (byte)0x12;
        command[1] = argument;
        System.arraycopy(data, 0, command, 2, data.length);
        queueWrite(commandCharacteristic, command);
    }

    /**
     * Returns the first asset, in listing order, whose name, hardware revision and software
     * version prefix match the device and whose last version number is higher. Example: software
     * 1.4.3 with hardware H2 on a device named Abc matches Bluetooth_Abc_H2_1.4.7.bin (prefix 1.4,
     * 3 < 7) but not Bluetooth_Abc_H2_1.5.9.bin. An empty result means no update.
     */
    String findFirmwareFile()
    {
        AssetManager assetManager = context.getAssets();
        try
        {
            String[] files = assetManager.list("firmware");
            if (files == null)
                return "";
            for (String s : files)
            {
                // Bluetooth_<name>_<hardware>_<software>.<ext>
                if (!s.startsWith("Bluetooth_" + getName()))
                    continue;
                // The segments after the first underscore are name, hardware and version; the
                // version ends at the last dot, which drops the extension.
                int start = s.indexOf("_");
                int nameEnd = s.indexOf("_", start + 1);
                int hardwareEnd = s.indexOf("_", nameEnd + 1);
                String name = s.substring(start + 1, nameEnd);
                String hw = s.substring(nameEnd + 1, hardwareEnd);
                String sw = s.substring(hardwareEnd + 1, s.lastIndexOf("."));
                // startsWith alone would also accept a longer name such as Abc2, so the parsed
                // name is compared exactly.
                if (getName().equals(name) &&
                        hardwareRevision.equals(hw) &&
                        softwareRevision.substring(0, softwareRevision.lastIndexOf(".")).equals(sw.substring(0, sw.lastIndexOf("."))) &&
                        Integer.valueOf(softwareRevision.substring(softwareRevision.lastIndexOf(".") + 1)) <
                                Integer.valueOf(sw.substring(sw.lastIndexOf(".") + 1)))
                    return s;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public void writeModes()
    {
        try
        {
            // Byte 0 is 3 and byte 1 stays 0. Bytes 2 to 10 carry the modes of channel indices 0
            // to 8, and absent channels stay 0.
            byte[] command = new byte[11];
            command[0] = 3;
            for (int i = 2; i < 11; i++)
            {
                Sensor sensor = findSensorByIndex(i - 2);
                if (sensor == null)
                    continue;
                command[i] = (byte)sensor.getMode();
            }
            queueWrite(commandCharacteristic, command);
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    public String getBatteryText()
    {
        // Empty when there is no battery level. Otherwise it is the value with a percent sign.
        return batteryLevel == null || batteryLevel.isEmpty() ? "" : batteryLevel + "%";
    }

    public String getSignalText()
    {
        return signalStrength == null || signalStrength.isEmpty() ? "" : signalStrength + context.getString(StringIds.all_dB);
    }

    public InitState getDownloadState()
    {
        return downloadState;
    }

    /**
     * Prepares and requests one stored batch. It fills scheduledChannels, gives the active sensors
     * a buffer slot, temporarily replaces their Mode and PeriodMult, marks every block pending,
     * enables download notifications and starts the watchdog. Out-of-range indices are ignored.
     * advanceDownload undoes the configuration change when the batch ends.
     */
    public void startBatch(int index)
    {
        if (index < 0 || index >= batches.size())
            return;
        Message batch = batches.get(index);
        currentBlockCount = batch.blockCount;
        if (!autoAdvance)
            pendingTotal = 0;
        pageRequested = false;
        scheduledChannels.clear();
        for(int i = 0; i < batch.readings.size(); i++)
        {
            if(batch.readings.get(i).getChannel()  != null && batch.readings.get(i).getValue() > 0)
            {
                Sensor sensor = batch.readings.get(i).getChannel();

                // Each sensor is repeated value times, and that count must match the device's
                // packet layout, because the download parser walks scheduledChannels entry by
                // entry.
                for(int j = 0; j < batch.readings.get(i).getValue(); j++)
                    scheduledChannels.add(sensor);

                // The buffer is sized for every sample of the batch. For example, 50 blocks, 1 sample
                // per period and value 3 give 150 doubles. The slot at index must already exist,
                // which the null buffers added after the 0x80 reply provide.
                sensor.buffers.set(index, new double[batch.blockCount * sensor.getSamplesPerPeriod() * batch.readings.get(i).getValue()]);
                batch.readings.get(i).setChannelIndex(sensor.getChannelIndex());

                sensor.pendingConfig.put("Mode", sensor.getMode());
                // The reading's timestamp becomes the mode and its value the period multiplier for
                // the download; the old values are saved to pendingConfig first so they can be
                // restored.
                sensor.setMode(batch.readings.get(i).getTimestamp());

                sensor.pendingConfig.put("PeriodMult", sensor.getPeriodMult());
                sensor.setPeriodMult(batch.readings.get(i).getValue());
            }
        }


        // Example: blockCount 3 makes pendingIndices {0, 1, 2} and adds 3 to pendingTotal.
        currentIndex = index;
        pendingIndices.clear();
        for (int i = 0; i < batch.blockCount; i++)
            pendingIndices.add(i);
        pendingTotal += pendingIndices.size();
        downloadState = InitState.DOWNLOADING;
        // A batch with no blocks is finished right away without sending a request.
        if(currentBlockCount == 0)
        {
            advanceDownload();
            return;
        }
        else
        {
            // Starting the clock here gives the device the full timeout before its first packet.
            lastResponseTime = new Date().getTime();
            currentBlock = 0;
            setNotify(downloadNotifyCharacteristic, true);
            // Six-byte request: 8, the batch index, the short 100 that ByteUtils.writeShort puts
            // at offset 2, then two zero bytes.
            byte[] command = new byte[6];
            command[0] = 8;
            command[1] = (byte)index;
            ByteUtils.writeShort(command, 2, 100);
            command[4] = 0;
            command[5] = 0;
            queueWrite(downloadCommandCharacteristic, command);

            // Spins until the previous watchdog exits, which can take up to one 2 s sleep. When that
            // watchdog is the caller (its timeout finished a batch in autoAdvance mode), it exits
            // once this returns.
            if (watchdog != null)
            {
                watchdogActive = false;
                while (watchdog.isAlive() && watchdog != Thread.currentThread()) {}
            }
            watchdogActive = true;
            // Ends the download when no data arrives for more than the timeout
            watchdog = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while (watchdogActive)
                    {
                        // A lost connection hands over to advanceDownload, whose disconnected
                        // branch clears the download state.
                        if(connectionState != ConnectionState.CONNECTED)
                        {
                            watchdogActive = false;
                            advanceDownload();
                            return;
                        }
                        long tEnd = new Date().getTime();
                        long timeout = 5000;
                        // Polls every 2 s. When more than 5000 ms have passed since the last
                        // download packet, it calls advanceDownload once and exits. That call
                        // either finishes the batch, if no blocks are pending, or requests the
                        // first missing block. Example: last packet at 10 000 ms and a check at 15
                        // 001 ms gives 5001 > 5000.
                        if ((tEnd - lastResponseTime) <= timeout)
                        {
                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            watchdogActive = false;
                            advanceDownload();
                            break;
                        }
                    }
                }
            });
            watchdog.start();
        }
    }

    public void setGatt(BluetoothGatt gatt)
    {
        this.gatt = gatt;
    }

    /**
     * Only one queued write is outstanding at a time. A write goes out at once only if the queue
     * was empty, and the rest are sent by removeFirstWrite as each reply is matched. Calls to
     * readOrWriteCharacteristic bypass this queue.
     */
    public synchronized void queueWrite(BluetoothGattCharacteristic characteristic, byte[] data)
    {
        writeQueue.add(new CharacteristicWrite(this, characteristic, data));

        if (writeQueue.size() == 1)
        {
            readOrWriteCharacteristic(characteristic, data);
        }
    }

    @Override
    public void resetAll()
    {
        try
        {
            super.resetAll();
            downloadState = InitState.DISABLED;
            setBatteryLevel("");
            if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING)
            {
                setState(ConnectionState.DISCONNECTING);
                if (listener != null)
                    listener.onConnectionStateChanged(this);
            }

            stop();

            writeQueue.clear();
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    /**
     * Listeners hear only real changes, and setting the same state again is silent. The 0x8C/0x8D
     * command reply assigns the field directly and so does not reach the listener.
     */
    void setState(ConnectionState state)
    {
        if (connectionState == state)
            return;
        connectionState = state;
        if (listener != null)
            listener.onStatusChanged(this);
    }


    /**
     * Dispatches read replies by characteristic UUID in uppercase, because UUID.toString gives
     * lowercase letters. The period reply is the last step of connecting, and the software
     * revision reply triggers the firmware search.
     */
    public void onValueRead(BluetoothGattCharacteristic characteristic, byte[] data)
    {
        try
        {
            switch (characteristic.getUuid().toString().toUpperCase())
            {
                case "00002A27-0000-1000-8000-00805F9B34FB":
                    hardwareRevision = new String(data);
                    break;
                case "00002A28-0000-1000-8000-00805F9B34FB":
                    // findFirmwareFile also reads hardwareRevision, so it relies on that reply
                    // having been handled already.
                    softwareRevision = new String(data);
                    firmwareFile = findFirmwareFile();
                    break;
                case "BA9B0013-F83F-4083-9B8D-F5A41A959C4F":
                    // Unsigned short divided by 1000, the inverse of writePeriod's scaling: 100
                    // gives a rate of 0.1. Sensors are linked and reading started before CONNECTED
                    // is announced.
                    int period = ByteUtils.readUnsignedShort(data, 0, true);
                    setRate(period / 1000.0);
                    linkSensors();
                    startReading();
                    setState(ConnectionState.CONNECTED);
                    break;
                case "BA9B0034-F83F-4083-9B8D-F5A41A959C4F":
                    parseSlotIds(data);
                    break;
                case "BA9B0035-F83F-4083-9B8D-F5A41A959C4F":
                    parseSlotValues(data);
                    break;
                case "BA9B0032-F83F-4083-9B8D-F5A41A959C4F":
                    skipDownloadAck(data);
                    break;
                case "BA9B0033-F83F-4083-9B8D-F5A41A959C4F":
                    ByteUtils.readUnsignedShort(data, 0, true);
                    break;
                case "BA9B0014-F83F-4083-9B8D-F5A41A959C4F":
                    parseChannelList(data);
                    break;
                case "BA9B0015-F83F-4083-9B8D-F5A41A959C4F":
                    parseStatus(data);
                    break;
                case "BA9B0012-F83F-4083-9B8D-F5A41A959C4F":
                    ignoreBytes(data);
                    break;
                case "BA9B0002-F83F-4083-9B8D-F5A41A959C4F":
                    setBatteryLevel(String.valueOf(ByteUtils.readUnsignedByte(data, 0)));
                    listener.onStatusChanged(this);
                    break;
            }
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    private void skipDownloadAck(byte[] data)
    {
    }

    public void writePeriod(double v)
    {
        // Multiplies by 1000 and truncates toward zero: 0.05 becomes 50. It is sent directly,
        // outside writeQueue.
        byte[] b = new byte[4];
        int val = (int)(v * 1000.0);
        ByteUtils.writeBytes(b, 4, 0, val);
        readOrWriteCharacteristic(periodCharacteristic, b);
    }

    /**
     * Only the local Android switch; initialize queues the descriptor writes separately. Nothing
     * happens unless the state is CONNECTING or CONNECTED.
     */
    private void setNotify(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if (connectionState != ConnectionState.CONNECTING &&
                connectionState != ConnectionState.CONNECTED)
            return;

        gatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * atFront asks the listener to put this IO ahead of other queued IO; matchesPendingWrite uses
     * it to resend a write whose reply did not match.
     */
    void notifyWrite(BluetoothGattCharacteristic characteristic, byte[] data, boolean atFront)
    {
        if (listener != null)
            listener.queueCharacteristicIo(this, characteristic, data, atFront);
    }

    /**
     * Routes each notification by characteristic: battery, command replies (firmware upload and
     * queued writes), download command replies (batch setup and metadata), live data packets and
     * download data packets. An exception anywhere, for example from a packet shorter than
     * expected, is logged, and handling of that packet stops.
     */
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] data)
    {
        try
        {
            if (characteristic.equals(batteryCharacteristic))
            {
                int level = ByteUtils.readUnsignedByte(data, 0);
                if (!this.batteryLevel.equals(String.valueOf(level)))
                {
                    setBatteryLevel(String.valueOf(level));
                    listener.onStatusChanged(this);
                }
            }

            if(characteristic.equals(commandCharacteristic))
            {
                if(data == null || data.length == 0)
                    return;

                // Replies 0x8E and 0x91 drive the upload. 0xDD in byte 1 advances to the next
                // chunk, and 0xFC restarts from offset 0. Any other code keeps the offset, so the
                // same chunk is sent again.
                if(data[0] == (byte)0x8E)
                {
                    if(data[1] == (byte)0xDD)
                    {
                        // Acknowledged chunk: move on 18 bytes. Past the end, the closing command
                        // is sent and the sensor is connected again.
                        this.firmwareOffset += 18;
                        if (firmwareOffset >= firmwareData.length)
                        {
                            byte[] command = new byte[] { (byte)0x0F, (byte)0xDD, (byte)'G', (byte)'O', (byte)'R', (byte)'P' };
                            readOrWriteCharacteristic(commandCharacteristic, command);
                            setState(ConnectionState.CONNECTED);
                            // Pinning the offset at the end makes the sendFirmwareChunk call below
                            // send nothing.
                            this.firmwareOffset = firmwareData.length;
                        }
                    }
                    else if (data[1] == (byte)0xFF)
                    {
                        context.getResources().getString(StringIds.firmware_update_no_power);
                    }
                    else if (data[1] == (byte)0xFC)
                    {
                        firstPacketTime = Long.MAX_VALUE;
                        firmwareOffset = 0;
                    }
                    else
                    {
                        Logger.info("unrecognized error");
                    }

                    if (firmwareOffset >= 0)
                        sendFirmwareChunk();
                }
                else if(data[0] == (byte)0x91)
                {
                    // Same as 0x8E, except that reaching the end only restores CONNECTED and sends
                    // no closing command.
                    if (data[1] == (byte)0xDD)
                    {
                        this.firmwareOffset += 18;
                        if (firmwareOffset >= firmwareData.length)
                        {
                            setState(ConnectionState.CONNECTED);
                            return;
                        }
                    }
                    else if (data[1] == (byte)0xFF)
                    {
                        Logger.warn("No power");
                    }
                    else if (data[1] == (byte)0xFC)
                    {
                        firstPacketTime = Long.MAX_VALUE;
                        firmwareOffset = 0;
                    }
                    else
                    {
                        Logger.info("unrecognized error");
                    }

                    if (firmwareOffset >= 0)
                        sendFirmwareChunk();
                }
                else if (data[0] == (byte)0x8F)
                {
                    Logger.info("Can not start firmware update");
                }
                else if (data[0] == (byte) 0x81)
                {
                    // Compared from byte 2; once the reply matches and recording is on, data
                    // notifications are switched on.
                    if (matchesPendingWrite(data, 2, data.length))
                    {
                        if (isRecording())
                            setNotify(dataCharacteristic, true);
                    }
                }
                else if (data[0] == (byte) 0x83)
                {
                    matchesPendingWrite(data, 1, data.length);
                }
                else if (data[0] == (byte) 0x8A)
                {
                    // Only byte 1 is compared. Four 4-byte floats from bytes 2 to 17 are then
                    // stored for the channel and slot packed into that byte.
                    if (matchesPendingWrite(data, 1, 2))
                    {
                        int channel = (data[1] & 0xFF) >> 4;
                        int slot = data[1] & 0x0F;
                        AutoModeSensor s = (AutoModeSensor)findSensorByIndex(channel);
                        if (s != null)
                        {
                            double[] values = new double[4];
                            for (int i = 0; i < 4; i++)
                            {
                                byte[] b = new byte[4];
                                System.arraycopy(data, 2 + i * 4, b, 0, 4);
                                values[i] = ByteUtils.toFloat(b);
                            }
                            s.storeValues(slot, values);
                        }
                    }
                }
                else if (data[0] == (byte) 0x8B)
                {
                    if (matchesPendingWrite(data, 1, 2))
                    {
                        int channel = (data[1] & 0xFF) >> 4;
                        int slot = data[1] & 0x0F;
                        AutoModeSensor s = (AutoModeSensor) findSensorByIndex(channel);
                        if (s != null)
                        {
                            // Eight values: the first four are NaN and the last four are decoded
                            // from bytes 2 to 17.
                            double[] values = new double[8];
                            values[0] = Double.NaN;
                            values[1] = Double.NaN;
                            values[2] = Double.NaN;
                            values[3] = Double.NaN;
                            for (int i = 4; i < 8; i++)
                            {
                                byte[] b = new byte[4];
                                System.arraycopy(data, 2 + (i - 4) * 4, b, 0, 4);
                                values[i] = ByteUtils.toFloat(b);
                            }
                            s.storeValues(slot, values);
                        }
                    }
                }
                else if (data[0] == (byte) 0x8C || data[0] == (byte) 0x8D)
                {
                    matchesPendingWrite(data, 1, data.length);
                    // When this reply empties the queue, the state becomes CONNECTED by direct
                    // assignment, so setState's listener call does not happen.
                    if (writeQueue.size() == 0)
                    {
                        connectionState = ConnectionState.CONNECTED;
                    }
                }
                else if (data[0] == (byte) 0x92)
                {
                    matchesPendingWrite(data, 1, data.length);
                }
                else if (data[0] == (byte)0x13)
                {
                    // Live values: byte i, from i = 2 on, belongs to channel index i - 2, and 0xFF
                    // means that channel has no value.
                    for (int i = 2; i < data.length; i++)
                    {
                        if (data[i] != (byte)0xFF)
                        {
                            AutoModeSensor s = (AutoModeSensor) findSensorByIndex(i - 2);
                            if (s != null)
                            {
                                double sample = s.decodeValue(data[i]);
                                s.applyValue(sample);
                            }
                        }
                    }
                }
                // While connecting, an empty write queue is the signal to read the period, which
                // completes the connection.
                if (connectionState == ConnectionState.CONNECTING && writeQueue.size() == 0)
                {
                    readPeriod();
                }
            }

            if (characteristic.equals(downloadCommandCharacteristic))
            {
                if (data[0] == (byte)0x8D)
                {
                    if (matchesPendingWrite(data, 1, 2))
                    {
                        // A byte 1 of 128, which is -128 as a Java byte, fills the global reading
                        // list, and any other byte 1 names a batch index. For channel indices 0 to
                        // 8, bytes 2 to 10 give the rate arguments and bytes 11 to 19 the matching
                        // samples arguments.
                        if(data[1] == (byte)128)
                        {
                            AutoModeSensor sensor;
                            for (int i = 2; i < 11; i++)
                            {
                                sensor = (AutoModeSensor)findSensorByIndex(i - 2);
                                byte rate = data[i];
                                byte samples = data[i + 9];
                                readingHolder.getReadings().add(new Reading(sensor, rate, samples));
                            }
                        }
                        else
                        {
                            Message activeBatch = batches.get(data[1]);
                            for (int i = 2; i < 11; i++)
                            {
                                AutoModeSensor sensor = (AutoModeSensor) findSensorByIndex(i - 2);
                                byte rate = data[i];
                                byte samples = data[i + 9];
                                activeBatch.addReading(sensor, rate, samples);
                            }
                        }
                    }
                }
                else if (data[0] == (byte)0x82)
                {
                    if (matchesPendingWrite(data, 1, 2))
                    {
                        // Batch header: the index, an 8-byte time in seconds (times 1000 for
                        // Date), then two 4-byte ints passed to Message as samples and counter.
                        int index = data[1];
                        long time = ByteUtils.bytesToLong(Arrays.copyOfRange(data, 2, 10));
                        int samples = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 10, 14));
                        int counter = ByteUtils.bytesToInt(Arrays.copyOfRange(data, 14, 18));
                        Message batch = new Message(index, samples, counter, new Date(time * 1000));
                        batches.add(batch);
                    }
                }
                else if (data[0] == (byte)0x80)
                {
                    if (matchesPendingWrite(data, 1, 2))
                    {
                        // Byte 2 is the channel count, which also sets how many null buffer slots
                        // each sensor gets. The download state leaves DISABLED only the first
                        // time.
                        setChannelCount(ByteUtils.readUnsignedByte(data, 2));
                        handleSlotCount(ByteUtils.readUnsignedByte(data, 3));
                        handleRate(ByteUtils.readUnsignedByte(data, 4));
                        if (downloadState == InitState.DISABLED)
                            downloadState = InitState.NOT_INIT;
                        addNullSamples(channelCount);
                    }
                }
                else if (data[0] == (byte)0x81)
                {
                    matchesPendingWrite(data, 1, data.length);
                }
                else if (data[0] == (byte)0x8E)
                {
                    matchesPendingWrite(data, 1, data.length);
                }
                else if (data[0] == (byte)0x8A)
                {
                    matchesPendingWrite(data, 1, data.length);
                }
                else if (data[0] == (byte)0x8B)
                {
                    if (matchesPendingWrite(data, 1, data.length))
                    {
                        // A matched reply marks downloads as ready (INIT).
                        downloadState = InitState.INIT;
                    }
                }
                else if (data[0] == (byte) 0x88)
                {
                    matchesPendingWrite(data, 1, data.length);
                }
                else if (data[0] == (byte) 0x87)
                {
                    matchesPendingWrite(data, 1, data.length);
                }
                else if (data[0] == (byte) 0x8F)
                {
                    if (matchesPendingWrite(data, 1, 1))
                    {
                        // Drop the intervals shorter than the device's minimum period
                        int usec = ByteUtils.readInt(data, 2, true);
                        // Example: a reply value of 5 removes 0.001 (1 < 5) and 0.002 (2 < 5) but
                        // keeps 0.005, since 5.0001 is not below 5. i-- re-checks the index that
                        // the removal shifted into.
                        for (int i = 0; i < intervals.size(); i++)
                        {
                            if (intervals.get(i) * 1000.0 + 0.0001 < usec)
                            {
                                intervals.remove(i);
                                intervalLabels.remove(i);
                                i--;
                            }
                        }
                    }
                }
                else
                {
                    Logger.info("Unrecognized error");
                    // An unknown first byte still removes the head write, so the queue does not
                    // stall on it.
                    removeFirstWrite();
                }
                if (connectionState == ConnectionState.CONNECTING && writeQueue.size() == 0)
                {
                    readPeriod();
                }
            }

            if (characteristic.equals(dataCharacteristic))
            {
                // Packets arriving after stopRecording cleared the flag are ignored.
                if(!isRecording())
                    return;

                long t = new Date().getTime();
                if (firstPacketTime == Long.MAX_VALUE)
                {
                    firstPacketTime = t;
                    packetCount = 0;
                }
                else
                {
                    packetCount++;
                }
                setStartTime(new Date().getTime());

                // Byte 0 is the packet counter; packed channels hold 12-bit samples, two in three bytes
                int counter = ByteUtils.unsigned(data[0]);
                int startIndex = 1;
                boolean nibble = true;
                // Two packed samples fill three bytes. Example: bytes AB CD EF give a first sample
                // {AB, 0D} and a second {FC, 0E}, taking C from the high nibble of CD and F from
                // the low nibble of EF. Unpacked channels take two bytes as they are.
                for (int i = 0; i < scheduledChannels.size(); i++)
                {
                    AutoModeSensor s = (AutoModeSensor)scheduledChannels.get(i);
                    byte[] sample = new byte[2];
                    if (s.packed)
                    {
                        if(!nibble)
                        {
                            sample[0] = (byte) ((data[startIndex] & 0xF0) >> 4 | (data[startIndex + 1] & 0x0F) << 4);
                            sample[1] = (byte) ((data[startIndex + 1] & 0xF0) >> 4);
                            startIndex += 2;
                        }
                        else
                        {
                            sample[0] = data[startIndex];
                            startIndex++;
                            sample[1] = (byte) (data[startIndex] & 0x0F);
                        }
                        nibble = !nibble;
                    }
                    else
                    {
                        System.arraycopy(data, startIndex, sample, 0, 2);
                        startIndex += 2;
                    }
                    // The per-sensor counter detects gaps, and a repeated counter on the first
                    // entry marks a duplicate packet, which is dropped whole. Example: last 250,
                    // now 2 wraps, so diff = 2 + 256 - 250 = 8 and 7 packets were lost. For a
                    // sensor filling 3 entries, missed = 3 * 7 + 1 = 22, and storeSamples is told
                    // of 21 missing samples.
                    int missed = 1;
                    if (s.lastCounter == -1)
                    {
                        s.lastCounter = counter;
                    }
                    else if (s.lastCounter == counter)
                    {
                        if (i == 0)
                            return;
                    }
                    else if (s.lastCounter + 1 == counter || (counter == 0 && s.lastCounter == 255))
                    {
                    }
                    else
                    {
                        int diff = counter > s.lastCounter ? counter - s.lastCounter : counter + 256 - s.lastCounter;
                        s.dropCount += diff - 1;
                        missed = countRun(i) * (diff - 1) + 1;
                    }

                    // Later entries of the same sensor in this packet see lastCounter equal to
                    // counter and keep missed at 1, so each gap is reported once per sensor.
                    s.lastCounter = counter;
                    s.storeSamples(sample, missed - 1);
                }
            }

            if(characteristic.equals(downloadNotifyCharacteristic))
            {
                lastResponseTime = new Date().getTime();
                // A lone 0xFF byte ends the device's stream, and advanceDownload then finishes the
                // batch or starts fetching missing blocks.
                if(data.length == 1 && data[0] == (byte)0xFF)
                {
                    advanceDownload();
                    return;
                }

                // Only the low byte of the block number is sent
                int cur = ByteUtils.unsigned(data[0]);
                // Example: after block 255, a byte of 0 is below 255, so the block becomes 256.
                // With currentBlock 300 (low byte 44), a byte of 50 gives 306.
                if(cur < currentBlock % 256)
                    currentBlock = (currentBlock / 256 + 1) * 256 + cur;
                else
                    currentBlock = currentBlock / 256 * 256 + cur;
                int startIndex = 1;
                boolean nibble = true;
                int repeat = 0;
                AutoModeSensor previous = null;
                for (int i = 0; i < scheduledChannels.size(); i++)
                {
                    AutoModeSensor s = (AutoModeSensor) scheduledChannels.get(i);
                    byte[] sample = new byte[2];
                    if (s.packed)
                    {
                        if (!nibble)
                        {
                            sample[0] = (byte) ((data[startIndex] & 0xF0) >> 4 | (data[startIndex + 1] & 0x0F) << 4);
                            sample[1] = (byte) ((data[startIndex + 1] & 0xF0) >> 4);
                            startIndex += 2;
                        }
                        else
                        {
                            sample[0] = data[startIndex];
                            startIndex++;
                            sample[1] = (byte) (data[startIndex] & 0x0F);
                        }
                        nibble = !nibble;
                    }
                    else
                    {
                        System.arraycopy(data, startIndex, sample, 0, 2);
                        startIndex += 2;
                    }
                    // repeat counts consecutive entries of the same sensor so each gets its own
                    // position. Example: block 4, PeriodMult 3 and the third entry give 4 * 3 + 2
                    // = 14 in the buffer of batch currentIndex.
                    if(previous == s)
                        repeat++;
                    else
                        repeat = 0;
                    s.storeSamples(sample, currentBlock * s.getPeriodMult() + repeat, currentIndex);
                    previous = s;
                }
                // The Integer cast removes by value, not by position, and a repeated or unknown
                // block leaves the list unchanged.
                pendingIndices.remove((Integer) currentBlock);
                if (pageRequested)
                {
                    advanceDownload();
                }
            }
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    /**
     * Length of the run of identical entries starting at i, or 0 when i continues a run. Example:
     * for [A, A, B], i = 0 gives 2, i = 1 gives 0 and i = 2 gives 1.
     */
    private int countRun(int i)
    {
        if (i > 0 && scheduledChannels.get(i - 1) == scheduledChannels.get(i))
            return 0; // already counted
        for (int j = i + 1; j < scheduledChannels.size(); j++)
        {
            if (scheduledChannels.get(j) != scheduledChannels.get(i))
                return j - i;
        }
        return scheduledChannels.size() - i;
    }

    public boolean isBatchDone(int id)
    {
        // Indices past the known batches count as not done.
        if (id < batches.size())
            return batches.get(id).done;
        return false;
    }

    @Override
    public boolean initialize()
    {
        super.initialize();
        setChannelCount(0);
        handleRate(100);
        batches.clear();
        readingHolder.getReadings().clear();
        writeQueue.clear();

        try
        {
            BluetoothGattService service = gatt.getService(UUID.fromString("BA9B0001-F83F-4083-9B8D-F5A41A959C4F"));
            if (service != null)
                batteryCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0002-F83F-4083-9B8D-F5A41A959C4F"));
            service = gatt.getService(UUID.fromString("BA9B0003-F83F-4083-9B8D-F5A41A959C4F"));
            if (service != null)
                notifyCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0004-F83F-4083-9B8D-F5A41A959C4F"));
            service = gatt.getService(UUID.fromString("BA9B0010-F83F-4083-9B8D-F5A41A959C4F"));
            if (service != null)
            {
                dataCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0011-F83F-4083-9B8D-F5A41A959C4F"));
                commandCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0012-F83F-4083-9B8D-F5A41A959C4F"));
                periodCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0013-F83F-4083-9B8D-F5A41A959C4F"));
                channelListCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0014-F83F-4083-9B8D-F5A41A959C4F"));
                statusCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0015-F83F-4083-9B8D-F5A41A959C4F"));
            }
            service = gatt.getService(UUID.fromString("BA9B0030-F83F-4083-9B8D-F5A41A959C4F"));
            if (service != null)
            {
                hasSecondaryService = true;
                service.getCharacteristic(UUID.fromString("BA9B0034-F83F-4083-9B8D-F5A41A959C4F"));
                downloadCommandCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0032-F83F-4083-9B8D-F5A41A959C4F"));
                downloadNotifyCharacteristic = service.getCharacteristic(UUID.fromString("BA9B0031-F83F-4083-9B8D-F5A41A959C4F"));
                service.getCharacteristic(UUID.fromString("BA9B0035-F83F-4083-9B8D-F5A41A959C4F"));
                service.getCharacteristic(UUID.fromString("BA9B0033-F83F-4083-9B8D-F5A41A959C4F"));
            }
            // Standard Device Information service; onValueRead handles its two revision replies.
            service = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            readOrWriteCharacteristic(service.getCharacteristic(UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB")), null);
            readOrWriteCharacteristic(service.getCharacteristic(UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB")), null);

            BluetoothGattDescriptor d;
            // Client Characteristic Configuration descriptor. Each notification is enabled on the
            // device through a queued descriptor write and locally through setNotify.
            UUID notificationUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            d = dataCharacteristic.getDescriptor(notificationUuid);
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            listener.queueDescriptorWrite(this, d);
            d = commandCharacteristic.getDescriptor(notificationUuid);
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            listener.queueDescriptorWrite(this, d);
            setNotify(commandCharacteristic, true);
            if (hasSecondaryService)
            {
                d = downloadCommandCharacteristic.getDescriptor(notificationUuid);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                listener.queueDescriptorWrite(this, d);
                d =  downloadNotifyCharacteristic.getDescriptor(notificationUuid);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                listener.queueDescriptorWrite(this, d);
                setNotify(downloadCommandCharacteristic, true);
            }

            // The channel list is requested before the status because parseStatus finds sensors by
            // index, and parseChannelList is what creates them.
            readOrWriteCharacteristic(channelListCharacteristic, null);
            readOrWriteCharacteristic(statusCharacteristic, null);
            return true;
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
            return false;
        }
    }

    @Override
    public void start(double period)
    {
        try
        {
            super.start(period);
            if (connectionState != ConnectionState.CONNECTED)
            {
                int iteration = 0;
                while (connectionState == ConnectionState.WORKING && ++iteration <= 10)
                    Thread.sleep(200);
                if (connectionState != ConnectionState.CONNECTED)
                    return;
            }
            scheduledChannels.clear();
            for (Sensor s : getSensors())
            {
                s.setPeriod(period);
            }
            byte[] command = new byte[11];
            command[0] = 1;
            command[1] = 0;
            for (int i = 2; i < 11; i++)
            {
                Sensor sensor = findSensorByIndex(i - 2);
                if (sensor == null || !sensor.isEnabled() || !sensor.isReadable())
                {
                    command[i] = 0;
                    continue;
                }
                command[i] = (byte)sensor.getPeriodMult();
                for(int j = 0; j < command[i]; j++)
                    scheduledChannels.add(sensor);
            }
            queueWrite(commandCharacteristic, command);
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    @Override
    public void stopRecording()
    {
        try
        {
            if (isRecording())
            {
                setRecording(false);
                if (connectionState != ConnectionState.CONNECTED)
                {
                    int iteration = 0;
                    while (connectionState == ConnectionState.WORKING && ++iteration <= 10)
                        Thread.sleep(200);
                    if (connectionState != ConnectionState.CONNECTED)
                        return;
                }
                byte[] command = new byte[11];
                command[0] = 1;
                queueWrite(commandCharacteristic, command);
                setNotify(dataCharacteristic, false);
                for (Sensor s : getSensors())
                    s.clearPending();
            }
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    /**
     * Sends through the back of the listener's IO queue, outside writeQueue, so no reply is
     * awaited here; callers pass null where they request a read.
     */
    void readOrWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data)
    {
        if(listener != null)
            listener.queueCharacteristicIo(this, characteristic, data, false);
    }

    @Override
    public BluetoothDevice getConfig()
    {
        return (BluetoothDevice)super.getConfig();
    }

    /**
     * Builds through the other factory, then adds the default rate 0.1, the scanned signal
     * strength and the BluetoothDevice config; returns null when id is empty.
     */
    static BleDevice create(Context context, String id, String name, String pinId, BluetoothDevice config, String signalStrength, DeviceListener listener)
    {
        BleDevice d = create(context, id, name, pinId, listener);
        if (d == null)
            return null;
        d.setRate(0.1);
        d.signalStrength = signalStrength;
        d.setConfig(config);
        return d;
    }

    public static BleDevice create(Context context, String id, String name, String pinId, DeviceListener listener)
    {
        if (id.isEmpty())
            return null;
        // The constructor receives a null config; the other overload sets it afterwards.
        BleDevice d = new BleDevice(context, id, name, pinId, null);
        d.listener = listener;
        return d;
    }

    private void setBatteryLevel(String batteryLevel)
    {
        this.batteryLevel = batteryLevel;
    }
}
