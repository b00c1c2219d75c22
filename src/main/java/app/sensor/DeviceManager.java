/*
 * Tracks measurement devices of two kinds in one shared list: Bluetooth LE sensors found by a
 * timed scan, and USB devices found by three background searches. A scan result whose name has the
 * RL_ form becomes a BleDevice. connectDevice opens a GATT connection, and the GATT callback then
 * discovers services and initializes the device. Every characteristic read or write and descriptor
 * write goes through a pending queue that runs one operation at a time; the state is BUSY while
 * one is outstanding and READY when the queue empties. restartSearch starts the HID, MEAS and OSC
 * searches, which share a lock and match attached USB devices against the list. Registered
 * listeners receive the status, sensor-connected and sensor-disconnected events.
 */
package app.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import app.log.Logger;
import app.ble.state.ConnectionState;
import app.ble.state.DeviceType;
import app.ble.state.TransportType;
import app.ble.codec.ByteUtils;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class which manages bluetooth device scanning, connection/disconnection, send/receive,
 * and the discovery of attached USB devices.
 */
public class DeviceManager implements DeviceListener {

	/**
	 * Of these states, the shown code sets only OFF, READY, BUSY and DISCOVERY_RUN. connectDevice,
	 * startDevice and startDiscovery act only in READY, and queued GATT work starts at once only
	 * in READY.
	 */
	public enum ManagerState {

		READY, OFF, TURNING_ON, BUSY, CONNECTING, DISCONNECTING, DISCOVERY_RUN
	}

	private BluetoothAdapter bluetoothAdapter;

	private Context context;

	/**
	 * Starts at OFF and stays there until init finds an adapter; isOn and therefore canScan read
	 * it.
	 */
	private ManagerState state = ManagerState.OFF;

	/**
	 * The canScan value last sent by notifyStateChanged, so that a state change without a device
	 * reaches listeners only when this flips.
	 */
	private boolean lastNotifiedState = false;

	/**
	 * True from the start of a scan until stopScan; canScan answers false while it is set.
	 */
	private boolean scanning = false;

	// USB vendor/product id pairs of the measurement devices
	private final int[][] usbIds = {{0x483, 0x5740}, {0x10C4, 0xEA60}};

	/**
	 * Held by each of the three USB searches for its whole run, so two searches never reconcile
	 * the device list at once.
	 */
	private Lock lock = new ReentrantLock();

	/**
	 * Only this thread is waited on by shutdown; startHidThread replaces it on every call.
	 */
	Thread hidThread;

	/**
	 * startMeasCheck reuses a running measThread, but startOscThread always starts a new
	 * oscThread.
	 */
	private Thread measThread, oscThread;

	private UsbManager usbManager;

	private BroadcastReceiver usbReceiver;

	/**
	 * Filled from string resources by loadSensorUnits and read by formatValue by index.
	 */
	private static List<String> unitNames = new ArrayList<>(), endTitles = new ArrayList<>();

	private static List<Double> unitMultipliers = new ArrayList<>(), frequencies = new ArrayList<>();

	/**
	 * isReady needs this set and usbState not -1; while isReady holds, sensor connect and
	 * disconnect events go only to sensors whose device address equals this device's address.
	 */
	private BleDevice activeUsb;

	private int usbState = -1;

	/**
	 * Set by shutdown and cleared by resume. While set, several status notifications are skipped,
	 * and a USB search calls start on each device it has just created or reopened.
	 */
	private boolean stopped = false;

	// The USB search threads change it while the screens walk it (on the main and timer threads),
	// so every walk goes over the snapshot the list had when the walk began
	private List<Device> devices = new CopyOnWriteArrayList<>();

	/**
	 * When set, BLE devices leave the list on disconnect or on failed initialization, and
	 * unplugged HID devices are removed instead of stopped.
	 */
	private boolean removeOnDisconnect = false;

	private ArrayList<SensorListener> listeners = new ArrayList<>();

	private boolean autoConnect = true;

	/**
	 * FIFO of pending GATT operations; processQueue takes the head, and queueCharacteristicIo may
	 * insert at index 0.
	 */
	private ArrayList<SensorHolder> pendingQueue = new ArrayList<>();

	/**
	 * Typed Object because its class depends on the API level: a ScanCallback from 21 on, a
	 * LeScanCallback before. It is cast back when the scan starts or stops.
	 */
	private Object scanCallback = null;

	/**
	 * A single instance serves every GATT connection; each handler finds its BleDevice by the
	 * BluetoothDevice of the gatt.
	 */
	private final BluetoothGattCallback gattCallback = new MyBluetoothGattCallback();

	/**
	 * Only fills the unit tables here; Bluetooth stays OFF until init is called.
	 */
	public DeviceManager(Context context) {
		this.context = context;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		loadSensorUnits(context);
	}

	/**
	 * Linear search returning the first entry with the serial number, or null. The searches use it
	 * to tell whether a listed device's address is still among the attached ones.
	 */
	private <T extends DeviceInfo> T findById(List<T> haystack, String serial) {
		T result = null;
		for (T info : haystack) {
			if (info.getSerialNumber().equals(serial)) {
				result = info;
				break;
			}
		}
		return result;
	}

	/**
	 * USB devices are listed with their serial number as the address, so this finds a USB device
	 * of a type by serial number.
	 */
	private Device findByTypeAndAddress(DeviceType type, String address) {
		Device result = null;
		for (Device device : getDevices()) {
			if (device.getType().equals(type) && device.getAddress().equals(address)) {
				result = device;
				break;
			}
		}
		return result;
	}

	/**
	 * Name is part of the key, so two BLE sensors with the same id but different names are kept as
	 * separate devices.
	 */
	private Device findByTypeAddressName(DeviceType type, String address, String name) {
		Device result = null;
		for (Device device : getDevices()) {
			if (device.getType().equals(type) && device.getAddress().equals(address) && device.getName().equals(name)) {
				result = device;
				break;
			}
		}
		return result;
	}

	/**
	 * Picks the device class from the product id and the concrete class of info. 0x0b3f with a
	 * UsbDeviceHandle gives HidDevice, 0x0c6c with a UsbSerialDriver gives OscilloscopeSensor, and
	 * 0xffff with a UsbDeviceHandle gives OscDevice. Any other product id gives MeasurementSensor
	 * when its vendor and product pair is in usbIds and info is a UsbSerialDriver; for example
	 * 0x10C4 and 0xEA60 take this path. A class mismatch returns null.
	 */
	private <T extends DeviceInfo> Device createDevice(T info) {
		Device device = null;
		switch (info.getProductId()) {
			case 0x0b3f:
				if (info.getClass() == UsbDeviceHandle.class) {
					device = HidDevice.create(context, info.getSerialNumber(), info.getName(), "",
							(UsbDeviceHandle) info, this);
				}
				break;
			case 0x0c6c:
				if (info.getClass() == UsbSerialDriver.class) {
					device = OscilloscopeSensor
							.create(context, info.getSerialNumber(), info.getName(), "",
									(UsbSerialDriver) info, this);
				}
				break;
			case 0xffff:
				if (info.getClass() == UsbDeviceHandle.class) {
					device = OscDevice
							.create(context, info.getSerialNumber(), info.getName(), "",
									(UsbDeviceHandle) info, this);
				}
				break;
			default: {
				for (int i = 0; i < usbIds.length; i++)
					if (info.getVendorId() == usbIds[i][0] && info.getProductId() == usbIds[i][1] &&
							info.getClass() == UsbSerialDriver.class) {
						device = MeasurementSensor
								.create(context, info.getSerialNumber(), info.getName(), "",
										info, this);
						break;
					}
			}

		}
		if (device == null)
			return null;
		// The device is listed before initialize runs. On failure it is reset but stays listed and
		// null is returned, so the caller skips starting it; a later search finds it by address
		// and tries to reopen it as not started.
		devices.add(device);
		if (!device.initialize()) {
			device.resetAll();
			return null;
		}
		return device;
	}

	/**
	 * Runs after services are discovered. A device that fails to initialize is reset and, with
	 * removeOnDisconnect, dropped from the list.
	 */
	private void initializeBleDevice(BluetoothDevice phy) {
		BleDevice ble = findBleDevice(phy);
		if (ble == null)
			return;
		if (!ble.initialize()) {
			ble.resetAll();
			if (removeOnDisconnect)
				devices.remove(ble);
		}
	}

	// Clears the GATT cache through the hidden refresh() method
	private void refreshGatt(BluetoothGatt gatt) {
		try {
			// Class.getMethod throws NoSuchMethodException when the method is absent; the catch
			// logs that along with any invocation failure.
			Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null)
				refresh.invoke(gatt);
		} catch (Exception ex) {
			Logger.logThrowable(ex);
		}
	}

	/**
	 * Reads for a gatt whose device is not in the list are dropped.
	 */
	private void dispatchCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		BleDevice device = findBleDevice(gatt.getDevice());
		if (device == null)
			return;
		device.onValueRead(characteristic, characteristic.getValue());
	}

	/**
	 * Loads the tables used by formatValue. A frequency entry is skipped when it lies beyond the
	 * value array or does not parse, and a multiplier that does not parse is skipped. Either way
	 * the number lists can end up shorter than their title lists.
	 */
	private static void loadSensorUnits(Context context) {
		String[] endTitles = context.getResources().getStringArray(SensorResources.sensor_frequency_end_title);
		String[] val = context.getResources().getStringArray(SensorResources.sensor_frequency);
		for (int i = 0; i < endTitles.length; i++) {
			DeviceManager.endTitles.add(endTitles[i]);
		}
		// Bounded by the titles count; the j >= val.length test keeps a shorter value array from
		// throwing.
		for (int j = 0; j < endTitles.length; j++) {
			if (j >= val.length || val[j] == null)
				continue;
			try {
				DeviceManager.frequencies.add(Double.valueOf(val[j]));
			} catch (NumberFormatException ex) {
				Logger.logThrowable(ex);
			}
		}

		String[] unitNames = context.getResources().getStringArray(SensorResources.sensor_frequency_start_title);
		String[] unitValue = context.getResources().getStringArray(SensorResources.sensor_frequency_start_value);
		for (int j = 0; j < unitNames.length; j++) {
			DeviceManager.unitNames.add(unitNames[j]);
			try {
				DeviceManager.unitMultipliers.add(Double.valueOf(unitValue[j]));
			} catch (NumberFormatException ex) {
				Logger.logThrowable(ex);
			}
		}
	}

	/**
	 * Every state change goes through notifyStateChanged(null), which reaches listeners only when
	 * canScan changes as a result.
	 */
	private void setState(ManagerState state) {
		this.state = state;
		notifyStateChanged(null);
	}

	/**
	 * The first loop looks at started BLE devices whatever type is passed and sends a status event
	 * for each one not in NOT_CONNECTED. The second sends a disconnect for every sensor of the
	 * given type. Neither loop closes any connection.
	 */
	private void disconnectByType(DeviceType type) {
		for (Device device : devices) {
			if (device.isStarted() && device.getType() == DeviceType.BLE) {
				BleDevice bleDevice = (BleDevice) device;
				if (bleDevice.getState() == ConnectionState.NOT_CONNECTED)
					continue;
				notifyStatusChanged(canScan(), bleDevice);
			}
		}
		// These arguments return every non-excluded sensor of the four device types.
		for (Sensor sensor : findSensors(false, false, TransportType.ANY)) {
			if (sensor.getDeviceType() == type)
				notifySensorDisconnected(sensor);
		}
	}

	/**
	 * Null data means a read; otherwise the value is set and written. BUSY is set first, and the
	 * read or write callback later calls processQueue. If the call throws, for example because
	 * getGatt() is null, the error is logged and the next queued operation runs so that the queue
	 * does not stall.
	 */
	private void performCharacteristicIo(BleDevice device, BluetoothGattCharacteristic characteristic,
	                                     byte[] data) {
		try {
			setState(ManagerState.BUSY);
			if (data == null)
				device.getGatt().readCharacteristic(characteristic);
			else {
				characteristic.setValue(data);
				device.getGatt().writeCharacteristic(characteristic);
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
			processQueue();
		}
	}

	/**
	 * Frequencies are tried in resource order, and the first that value reaches divides it. That
	 * gives scale = value / freq and the title endTitles[freqIndex]. The unit is the first name
	 * whose multiplier is at least scale; otherwise it stays unitNames[0], so unitNames must not
	 * be empty. For example, with frequencies {1000, 1} and value 2500, the first entry matches
	 * and scale is 2.5. That prints "2.5 " followed by the chosen unit name and endTitles[0].
	 */
	public static String formatValue(double value) {
		int i;
		int freqIndex = -1;
		double smallScale = 0;
		String scaleUnit = unitNames.get(0);

		for (i = 0; i < frequencies.size(); i++) {
			double freq = frequencies.get(i);
			if (value >= freq) {
				smallScale = value / freq;
				freqIndex = i;
				break;
			}
		}
		// Reached when value is below every frequency or the list is empty. The reciprocal becomes
		// the scale and the last title is used; value 0.5 gives scale 2.
		if (freqIndex == -1) {
			smallScale = 1 / value;
			for (i = 0; i < unitMultipliers.size(); i++) {
				// The 1e-4 tolerance lets a scale equal to a multiplier, up to floating-point
				// error, match that multiplier.
				if (smallScale <= unitMultipliers.get(i) + 1e-4) {
					scaleUnit = unitNames.get(i);
					break;
				}
			}
			// Rounded to two places by ByteUtils and then printed without trailing zeros, so 2.50
			// appears as "2.5".
			return String.format(Locale.getDefault(), "%s %s%s",
					new DecimalFormat("0.##").format(ByteUtils.roundValue(smallScale, 2, false)), scaleUnit,
					endTitles.get(endTitles.size() - 1));
		}
		for (i = 0; i < unitMultipliers.size(); i++) {
			if (smallScale <= unitMultipliers.get(i) + 1e-4) {
				scaleUnit = unitNames.get(i);
				break;
			}
		}
		return String.format(Locale.getDefault(), "%s %s%s",
				new DecimalFormat("0.##").format(ByteUtils.roundValue(smallScale, 2, false)), scaleUnit,
				endTitles.get(freqIndex));
	}

	/**
	 * Called once the link is up; the result comes back through onServicesDiscovered.
	 */
	private void discoverServices(BluetoothDevice physical) {
		BleDevice device = findBleDevice(physical);
		if (device != null)
			device.getGatt().discoverServices();
	}

	/**
	 * Notifications from a device are passed on with the value the characteristic holds at
	 * dispatch time.
	 */
	private void dispatchCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		BleDevice device = findBleDevice(gatt.getDevice());
		if (device == null)
			return;
		device.onCharacteristicChanged(characteristic, characteristic.getValue());
	}

	private void handleScanResult(String deviceName, String address, String rssi, BluetoothDevice device) {
		// Only names of the form RL_<name>_<id> are taken. "RL_ABC_12" gives sensorName "ABC" and
		// idName "12"; "RL_ABC", with no second underscore, is passed over. The fixed offset 3
		// assumes the three-character "RL_" prefix. A device is added only once per id and name pair.
		int prefixEnd = deviceName.indexOf("_");
		// The text before the first underscore is the brand. A name with no underscore, or
		// starting with one, leaves it empty and is ignored; this includes the "Unknown" name the
		// scan callbacks use for unnamed devices.
		String branding = "";
		if (prefixEnd > 0) {
			branding = deviceName.substring(0, prefixEnd);
		}
		if (branding.equals("RL")) {
			int nameEnd = deviceName.indexOf("_", 3);
			if (nameEnd < 0)
				return;
			String sensorName = deviceName.substring(3, nameEnd);
			String alias = "";
			// The alias is taken at the index where sensorName appears in the names array. It
			// stays empty when the name is missing or the aliases array is shorter.
			String[] names = context.getResources().getStringArray(SensorResources.sensor_name);
			for (int i = 0; i < names.length; i++)
				if (sensorName.equals(names[i])) {
					String[] aliases = context.getResources().getStringArray(SensorResources.sensor_name_aliases);
					if (aliases.length > i)
						alias = aliases[i];
					break;
				}
			String idName = deviceName.substring(nameEnd + 1, deviceName.length());
			BleDevice bleDevice;
			if (findByTypeAddressName(DeviceType.BLE, idName, sensorName) != null)
				return;
			bleDevice = BleDevice.create(context, idName, sensorName, alias, device, rssi, this);
			if (bleDevice != null) {
				// Pointing the device's listener at this manager routes its queue requests and
				// sensor events back here.
				bleDevice.listener = this;
				devices.add(bleDevice);
				if (!stopped)
					notifyStatusChanged(canScan(), bleDevice);
			}
		}
	}

	/**
	 * Listeners are called in the order they were added. A null device means a general state
	 * change.
	 */
	private void notifyStatusChanged(boolean canScan, BleDevice bleDevice) {
		for (SensorListener listener : listeners) {
			listener.onStatusChanged(canScan, bleDevice);
		}
	}

	/**
	 * Removes every queued operation for the device; i-- undoes the shift after each removal. With
	 * [A, A, B], removing A takes index 0 twice and leaves [B]. A null device clears the whole
	 * queue.
	 */
	private void removeFromQueue(Device device) {
		if (device != null) {
			for (int i = 0; i < pendingQueue.size(); i++) {
				if (pendingQueue.get(i).target.equals(device)) {
					pendingQueue.remove(i);
					i--;
				}
			}
		} else
			pendingQueue.clear();
	}

	/**
	 * A call with a device always notifies. A call without one notifies only when canScan differs
	 * from the last value sent, so two setState calls in a row with canScan unchanged produce a
	 * single event at most.
	 */
	private void notifyStateChanged(BleDevice device) {
		boolean nextScan = canScan();
		if (device != null || nextScan != lastNotifiedState) {
			lastNotifiedState = nextScan;
			notifyStatusChanged(lastNotifiedState, device);
		}
	}

	/**
	 * Follows the same BUSY-then-callback pattern as performCharacteristicIo, and skips to the
	 * next operation if the write throws.
	 */
	private void writeDescriptor(BleDevice device, BluetoothGattDescriptor descriptor) {
		try {
			setState(ManagerState.BUSY);
			device.getGatt().writeDescriptor(descriptor);
		} catch (Exception ex) {
			Logger.logThrowable(ex);
			processQueue();
		}
	}

	/**
	 * Drops the device's queued operations so that processQueue does not address a closed
	 * connection. With removeOnDisconnect, the device is marked DELETED and announced, and when
	 * not stopped it is announced a second time.
	 */
	private void onDeviceDisconnected(BluetoothDevice device) {
		BleDevice dev = findBleDevice(device);
		if (dev == null) {
			notifyStatusChanged(canScan(), null);
			return;
		}
		removeFromQueue(dev);
		dev.setState(ConnectionState.NOT_CONNECTED);
		dev.resetAll();
		if (removeOnDisconnect) {
			devices.remove(dev);
			dev.setState(ConnectionState.DELETED);
			notifyStatusChanged(canScan(), dev);
		}
		if (!stopped)
			notifyStatusChanged(canScan(), dev);
	}

	/**
	 * With the manager OFF, the GATT connection is closed and cleared here. Otherwise disconnect()
	 * is requested, and the disconnect callback does the cleanup through onDeviceDisconnected.
	 */
	@Override
	public void onConnectionStateChanged(BleDevice dev) {
		if (getState() == ManagerState.OFF) {
			dev.setState(ConnectionState.NOT_CONNECTED);
			if (dev.getGatt() != null) {
				dev.getGatt().close();
				dev.setGatt(null);
			}
			if (!stopped)
				notifyStatusChanged(canScan(), dev);
		} else if (dev.getGatt() != null)
			dev.getGatt().disconnect();
	}

	private void notifySensorDisconnected(Sensor sensor) {
		if (!autoConnect)
			return;
		// activeUsb is read only when isReady() is true, and isReady requires it to be non-null,
		// so the short-circuit keeps this from dereferencing null.
		if (!isReady() || sensor.getDeviceAddress().equals(activeUsb.getAddress())) {
			for (SensorListener listener : listeners) {
				listener.onSensorDisconnected(sensor);
			}
		}
	}

	/**
	 * A null value queues a read. atFront lets an operation run ahead of everything already
	 * waiting. Outside READY the operation waits for the callback of the running operation to call
	 * processQueue.
	 */
	@Override
	public void queueCharacteristicIo(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] value,
	                                  boolean atFront) {
		if (atFront)
			pendingQueue.add(0, new CharacteristicWrite(device, characteristic, value));
		else
			pendingQueue.add(new CharacteristicWrite(device, characteristic, value));
		if (getState() == ManagerState.READY)
			processQueue();
	}

	@Override
	public void onSensorAdded(Sensor sensor) {
		notifySensorConnected(sensor);
	}

	@Override
	public void onSensorRemoved(Sensor sensor) {
		notifySensorDisconnected(sensor);
	}

	public void addListener(SensorListener listener) {
		listeners.add(listener);
	}

	@Override
	public void queueDescriptorWrite(BleDevice device, BluetoothGattDescriptor descriptor) {
		// Descriptor writes always go to the back of the queue.
		pendingQueue.add(new GattDescriptorWrapper(device, descriptor));
		if (getState() == ManagerState.READY)
			processQueue();
	}

	@Override
	public void onStatusChanged(Device device) {
		// Status changes of non-BLE devices are not forwarded to listeners.
		if (device.getType() == DeviceType.BLE) {
			notifyStatusChanged(canScan(), (BleDevice) device);
		}
	}

	private void onServicesFound(BluetoothDevice phy) {
		Logger.warn("before connect phys device");
		initializeBleDevice(phy);
	}

	/**
	 * Acts only in READY and on a listed BLE device; otherwise it returns silently.
	 */
	public void startDevice(UUID uuid) {
		if (getState() != ManagerState.READY)
			return;
		BleDevice dev = findBleByUuid(uuid);
		if (dev == null)
			return;
		dev.requestUpdateMode();
	}

	private void notifySensorConnected(Sensor sensor) {
		if (!isReady() || sensor.getDeviceAddress().equals(activeUsb.getAddress())) {
			for (SensorListener listener : listeners) {
				listener.onSensorConnected(sensor);
			}
		}
	}

	private BleDevice findBleDevice(BluetoothDevice physical) {
		BleDevice dev = null;
		for (Device device : getDevices()) {
			// BluetoothDevice.equals compares hardware addresses, so a new object for the same
			// peer still matches.
			if (device.getType() == DeviceType.BLE && device.getConfig().equals(physical)) {
				dev = (BleDevice) device;
				break;
			}
		}
		return dev;
	}

	/**
	 * Runs in two passes under the lock. First, each listed HID device whose address is no longer
	 * attached is reset, then removed with removeOnDisconnect or stopped otherwise. Second, each
	 * attached handle gets a new device, or, for a listed device that is not started, a new config
	 * and a claimed interface. A listed device that is already started is skipped.
	 */
	private void runHidSearch() {
		try {
			lock.lock();
			List<UsbDeviceHandle> devices = findHidDevices();
			for (int i = 0; i < this.devices.size(); i++) {
				Device d = this.devices.get(i);
				if (d.getType().equals(DeviceType.HID) && findById(devices, d.getAddress()) == null) {
					d.resetAll();
					if (removeOnDisconnect) {
						getDevices().remove(d);
						i--;
						continue;
					}
					d.stop();
				}
			}
			for (UsbDeviceHandle uh : devices) {
				Device dev = findByTypeAndAddress(DeviceType.HID, uh.getSerialNumber());
				boolean startReading = false, create = false;
				if (dev == null) {
					create = true;
					dev = createDevice(uh);
				} else if (!dev.isStarted()) {
					dev.setConfig(uh);
					startReading = uh.tryClaimInterface();
					if (startReading)
						dev.startReading();
				}
				if (dev == null || !startReading && !create)
					continue;
				// Each sensor's sample count is set to cover the longest span in milliseconds: an
				// interval of 2000 and a period of 0.01 s give d = 10 and 200 samples. An interval
				// of 0 leaves the counts unchanged.
				int interval = maxSampleInterval();
				if (interval != 0) {
					for (Sensor sensor : dev.getSensors()) {
						double d = 1e3 * sensor.getPeriod();
						sensor.setSampleCount((int) (interval / d));
					}
				}
				if (stopped) {
					// start receives the interval in seconds, so 2000 ms becomes 2.0.
					dev.start(interval / 1e3);
				}
				((HidDevice) dev).pushMuxes();
				dev.startReading();
			}
		} catch (Exception ex) {
			Logger.logThrowable(ex);
		}
		lock.unlock();
	}

	private boolean isOn() {
		return state != ManagerState.OFF;
	}

	/**
	 * Uses the same reconciliation as the HID search, except that missing MEAS devices are always
	 * removed whatever removeOnDisconnect says. Existing ports are reopened at 115200 baud, and
	 * sample counts are not adjusted.
	 */
	private void runMeasSearch() {
		try {
			lock.lock();
			List<UsbSerialDriver> devices = findMeasDevices();
			Logger.warn("Meas device count is %d", devices.size());
			for (int i = 0; i < this.devices.size(); i++) {
				Device d = this.devices.get(i);
				if (d.getType().equals(DeviceType.MEAS) && findById(devices, d.getAddress()) == null) {
					d.resetAll();
					getDevices().remove(d);
					i--;
					d.stop();
				}
			}
			for (UsbSerialDriver uh : devices) {
				Device dev = findByTypeAndAddress(DeviceType.MEAS, uh.getSerialNumber());
				boolean startReading = false, create = false;
				if (dev == null) {
					create = true;
					dev = createDevice(uh);
				} else if (!dev.isStarted()) {
					dev.setConfig(uh);
					startReading = uh.open(115200);
					if (startReading)
						dev.startReading();
				}
				if (dev == null || !startReading && !create)
					continue;
				int interval = maxSampleInterval();
				if (stopped)
					dev.start(interval / 1e3);
				dev.startReading();
			}
		} catch (Exception ex) {
			Logger.logThrowable(ex);
		}
		Logger.warn("exit from method");
		lock.unlock();
	}

	/**
	 * Reopens listed OSC devices at 57600 baud and skips any that fail to open. A listed device
	 * that is already started still reaches the final startReading call, and a reopened one has it
	 * called twice.
	 */
	private void runOscSearch() {
		try {
			lock.lock();
			List<UsbSerialDriver> devices = findOscDevices();
			Logger.warn("Osc device count is %d", devices.size());
			for (int i = 0; i < this.devices.size(); i++) {
				Device d = this.devices.get(i);
				if (d.getType().equals(DeviceType.OSC) && findById(devices, d.getAddress()) == null) {
					d.resetAll();
					getDevices().remove(d);
					i--;
					d.stop();
				}
			}
			for (UsbSerialDriver uh : devices) {
				Device dev = findByTypeAndAddress(DeviceType.OSC, uh.getSerialNumber());
				if (dev == null) {
					dev = createDevice(uh);
				} else if (!dev.isStarted()) {
					dev.setConfig(uh);
					if (!uh.open(57600))
						continue;
					dev.startReading();
				}
				if (dev == null)
					continue;
				dev.startReading();
			}
		} catch (Exception ex) {
			Logger.logThrowable(ex);
		}
		lock.unlock();
	}

	/**
	 * The scanner is stopped and READY restored only while DISCOVERY_RUN holds. The flag is always
	 * cleared and a change is reported. The 3-second timer, connectDevice and resetBle all call
	 * this.
	 */
	private void stopScan() {
		if (getState() == ManagerState.DISCOVERY_RUN) {
			if (Build.VERSION.SDK_INT >= 21)
				bluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) scanCallback);
			else
				bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
			setState(ManagerState.READY);
		}
		scanning = false;
		notifyStateChanged(null);
	}

	/**
	 * True only when Bluetooth is on, no scan is running and no BLE device reports itself busy.
	 */
	private boolean canScan() {
		boolean result = false;
		if (isOn()) {
			if (!scanning) {
				result = true;
				for (Device device : devices) {
					if (device.getType() == DeviceType.BLE) {
						BleDevice dev = (BleDevice) device;
						if (dev.isBusy()) {
							result = false;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Takes attached devices with vendor 0x16d0 that already have permission and product 0x0b3f or
	 * 0xffff. A handle held by a listed HID device for the same UsbDevice is reused, so an open
	 * connection is kept; otherwise a new handle is made.
	 */
	private List<UsbDeviceHandle> findHidDevices() {
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		List<UsbDeviceHandle> result = new ArrayList<>();
		for (UsbDevice device : devices.values()) {
			if (device.getVendorId() != 0x16d0 || !usbManager.hasPermission(device))
				continue;
			switch (device.getProductId()) {
				case 0x0b3f:
				case 0xffff: {
					boolean skipCreate = false;
					UsbDeviceHandle handle = null;
					for (Device dev : this.devices) {
						if (dev.getType() == DeviceType.HID && ((UsbDeviceHandle) dev.getConfig()).device
								.equals(device)) {
							handle = ((UsbDeviceHandle) dev.getConfig());
							skipCreate = true;
							break;
						}
					}
					if (!skipCreate)
						handle = new UsbDeviceHandle(usbManager, device);
					result.add(handle);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the longest sampleCount × period × 1000 over non-OSC sensors, truncated to int. For
	 * example, 100 samples at 0.05 s gives 5000. It is 0 when no such sensor exists.
	 */
	private int maxSampleInterval() {
		int max = 0;
		for (Device device : devices) {
			if (device.getType().equals(DeviceType.OSC))
				continue;
			for (Sensor sensor : device.getSensors()) {
				if (max < sensor.getSampleCount() * sensor.getPeriod() * 1e3)
					max = (int) (sensor.getSampleCount() * sensor.getPeriod() * 1e3);
			}
		}
		return max;
	}

	/**
	 * One attached device can match at most one usbIds pair. A new driver is opened at 115200 baud
	 * here, before createDevice ever sees it, while a listed device's driver is reused.
	 */
	private List<UsbSerialDriver> findMeasDevices() {
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		List<UsbSerialDriver> result = new ArrayList<>();
		for (UsbDevice device : devices.values()) {
			for (int i = 0; i < usbIds.length; i++) {
				if (usbIds[i][0] != device.getVendorId() || usbIds[i][1] != device.getProductId() ||
						!usbManager.hasPermission(device))
					continue;
				UsbSerialDriver usb = null;
				for (Device dev : this.devices) {
					if (dev.getType() == DeviceType.MEAS && ((UsbSerialDriver) dev.getConfig()).device
							.equals(device)) {
						usb = ((UsbSerialDriver) dev.getConfig());
						break;
					}
				}
				if (usb == null) {
					usb = new UsbSerialDriver(device, usbManager);
					usb.open(115200);
				}
				result.add(usb);
			}
		}
		return result;
	}

	/**
	 * Takes attached devices with vendor 0x16d0, product 0x0c6c and permission. A new driver is
	 * opened at 57600 baud, and a driver held by a listed OSC device is reused.
	 */
	private List<UsbSerialDriver> findOscDevices() {
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		List<UsbSerialDriver> result = new ArrayList<>();
		for (UsbDevice device : devices.values()) {
			if (device.getVendorId() != 0x16d0 || !usbManager.hasPermission(device))
				continue;
			switch (device.getProductId()) {
				case 0x0c6c: {
					UsbSerialDriver usb = null;
					for (Device dev : this.devices) {
						if (dev.getType() == DeviceType.OSC && ((UsbSerialDriver) dev.getConfig()).device
								.equals(device)) {
							usb = ((UsbSerialDriver) dev.getConfig());
							break;
						}
					}
					if (usb == null) {
						usb = new UsbSerialDriver(device, usbManager);
						usb.open(57600);
					}
					result.add(usb);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the shared list itself, so a removal made through it changes the manager's devices.
	 */
	private List<Device> getDevices() {
		return devices;
	}

	/**
	 * Runs one queued GATT operation per call and puts the manager in BUSY. The read, write and
	 * descriptor callbacks call back in when it ends, failed or not, to start the next one; an
	 * operation that cannot be started moves on at once. An empty queue returns the state to READY.
	 */
	private void processQueue() {
		if (pendingQueue.size() > 0) {
			SensorHolder wrap = pendingQueue.get(0);
			pendingQueue.remove(0);
			if (wrap instanceof CharacteristicWrite) {
				CharacteristicWrite ch = (CharacteristicWrite) wrap;
				performCharacteristicIo(ch.target, ch.characteristic, ch.payload);
			} else if (wrap instanceof GattDescriptorWrapper) {
				GattDescriptorWrapper wr = (GattDescriptorWrapper) wrap;
				writeDescriptor(wr.target, wr.descriptor);
			}
		} else {
			setState(ManagerState.READY);
			if (!stopped) {
				notifyStatusChanged(canScan(), null);
			}
		}
	}

	/**
	 * Returns while a previous MEAS search is still alive, so repeated triggers do not pile up
	 * threads.
	 */
	private void startMeasCheck() {
		try {
			if (measThread != null && measThread.isAlive())
				return;
			measThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runMeasSearch();
				}
			});
			measThread.setPriority(Thread.MAX_PRIORITY);
			measThread.setName("CheckForChangeMEAS" + measThread.getId());
			measThread.start();
		} catch (Exception ex) {
			Logger.logThrowable(ex);
		}
	}

	public List<Sensor> findSensors(boolean active, boolean visible, TransportType type) {
		List<Sensor> sensors = new ArrayList<>();
		for (Device d : getDevices()) {
			for (Sensor sensor : d.getSensors()) {
				// visible true keeps visible sensors only, and active true active ones; false applies
				// no filter. Excluded sensors are always skipped.
				if ((active && !sensor.isActive()) || (visible && !sensor.isVisible()) || sensor.isExcluded())
					continue;
				// A type other than HID, BLE or ANY applies no type filter. ANY keeps sensors of
				// MEAS, HID, OSC and BLE devices.
				if ((type == TransportType.HID && sensor.getDeviceType() != DeviceType.HID) ||
						(type == TransportType.BLE && sensor.getDeviceType() != DeviceType.BLE) ||
						(type == TransportType.ANY && sensor.getDeviceType() != DeviceType.MEAS && sensor
								.getDeviceType() != DeviceType.HID && sensor.getDeviceType() != DeviceType.OSC &&
								sensor.getDeviceType() != DeviceType.BLE))
					continue;
				sensors.add(sensor);
			}
		}
		return sensors;
	}

	/**
	 * Without a BluetoothManager the state stays OFF and no scan callback is built. With a null
	 * adapter the state is OFF; startDiscovery then returns early because the state is not READY.
	 */
	public void init() {
		BluetoothManager man = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (man == null) {
			Logger.info("Device is not supported");
			return;
		}
		bluetoothAdapter = man.getAdapter();
		setState(bluetoothAdapter == null ? ManagerState.OFF : ManagerState.READY);
		// Must match the API level check used when starting and stopping the scan
		if (Build.VERSION.SDK_INT >= 21)
			scanCallback = new ScanCallback() {
				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					// The batch and failure overrides only call the base class, so batched results
					// and scan failures are not acted on.
					super.onBatchScanResults(results);
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
				}

				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					BluetoothDevice bluetoothDevice = result.getDevice();
					String devName = bluetoothDevice.getName();
					if (devName == null || devName.length() <= 0) {
						devName = "Unknown";
					}
					handleScanResult(devName, bluetoothDevice.getAddress(), String.valueOf(result.getRssi()),
							bluetoothDevice);
				}
			};
		else
			scanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
					String devName = device.getName();
					if (devName == null || devName.length() <= 0) {
						devName = "Unknown";
					}
					handleScanResult(devName, device.getAddress(), String.valueOf(rssi), device);
				}
			};
	}

	/**
	 * A second call returns at once. It loops without sleeping until the HID search thread has
	 * ended, then calls start(time) on every started device.
	 */
	public void shutdown(double time) {
		if (stopped)
			return;
		stopped = true;
		do {
			if (hidThread == null)
				break;
			if (hidThread.isAlive())
				continue;
			break;
		} while (true);
		for (Device device : devices) {
			if (device.isStarted())
				device.start(time);
		}
	}

	/**
	 * Always starts a new thread, even while one is running; the shared lock makes the two
	 * searches run one after the other.
	 */
	public void startHidThread() {
		try {
			hidThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runHidSearch();
				}
			});
			hidThread.setPriority(Thread.MAX_PRIORITY);
			hidThread.setName("StartHidSearchId = " + hidThread.getId());
			hidThread.start();
		} catch (Exception ex) {
			Logger.logThrowable(ex);
		}
	}

	/**
	 * Also run by the USB detach receiver, so an unplugged device is reset and dropped or stopped
	 * by its search.
	 */
	public void restartSearch() {
		startHidThread();
		startMeasCheck();
		startOscThread();
	}

	/**
	 * Clears stopped before calling stopRecording on started devices, so later status
	 * notifications are sent again.
	 */
	public void resume() {
		stopped = false;
		for (Device device : devices) {
			if (device.isStarted())
				device.stopRecording();
		}
	}

	/**
	 * connectGatt is called with autoConnect false, so it connects directly rather than waiting
	 * for the peer to appear. The state stays BUSY until service discovery succeeds or the link
	 * drops. The cache refresh runs before discovery so that services are read fresh.
	 */
	public void connectDevice(UUID uuid) {
		if (getState() != ManagerState.READY)
			return;
		BleDevice dev = findBleByUuid(uuid);
		if (dev == null)
			return;
		if (getState() == ManagerState.DISCOVERY_RUN)
			stopScan();
		dev.setState(ConnectionState.CONNECTING);
		setState(ManagerState.BUSY);
		dev.setGatt(dev.getConfig().connectGatt(context, false, gattCallback));
		if (dev.getGatt() == null)
			Logger.info("bluetoothGatt is null");
		else
			refreshGatt(dev.getGatt());
		notifyStateChanged(dev);
	}

	public Device findDeviceByUuid(UUID uuid) {
		Device result = null;
		for (Device device : getDevices()) {
			if (device.getUuid().equals(uuid)) {
				result = device;
				break;
			}
		}
		return result;
	}

	/**
	 * BLE devices that are not connected are removed, so the scan rebuilds them from fresh
	 * results, and started BLE devices are announced again. The stop is posted 3000 ms ahead on a
	 * Handler bound to the calling thread's Looper, and only then is the scan started.
	 */
	public void startDiscovery() {
		if (getState() != ManagerState.READY) {
			Logger.warn("BleManagerState is not READY");
			return;
		}
		setState(ManagerState.DISCOVERY_RUN);
		for (int i = 0; i < devices.size(); i++) {
			Device dev = devices.get(i);
			if (dev.getType() == DeviceType.BLE && ((BleDevice) dev).getState() == ConnectionState.NOT_CONNECTED) {
				devices.remove(dev);
				i--;
			}
		}
		for (Device device : devices) {
			if (device.getType() == DeviceType.BLE && device.isStarted()) {
				notifyStatusChanged(canScan(), (BleDevice) device);
			}
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScan();
			}
		}, 3 * 1000);
		if (Build.VERSION.SDK_INT >= 21)
			bluetoothAdapter.getBluetoothLeScanner().startScan((ScanCallback) scanCallback);
		else
			bluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
		scanning = true;
		notifyStateChanged(null);
	}

	/**
	 * Only unregisters if registerUsbReceiver has run.
	 */
	public void unregisterUsbReceiver() {
		if (usbReceiver != null)
			context.unregisterReceiver(usbReceiver);
	}

	public ManagerState getState() {
		return state;
	}

	public void startOscThread() {
		try {
			oscThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runOscSearch();
				}
			});
			oscThread.setPriority(Thread.MAX_PRIORITY);
			oscThread.setName("StartOscSearchId = " + oscThread.getId());
			oscThread.start();
		} catch (Exception ex) {
			Logger.logThrowable(ex);
		}
	}

	public BleDevice findBleByUuid(UUID uuid) {
		BleDevice dev = null;
		for (Device device : getDevices()) {
			if (device.getType() == DeviceType.BLE && device.getUuid().equals(uuid)) {
				dev = (BleDevice) device;
				break;
			}
		}
		return dev;
	}

	public void disconnectDevice(UUID uuid) {
		Device dev = findDeviceByUuid(uuid);
		if (dev == null)
			return;
		// Works for any device type; it resets the device but does not remove it from the list.
		dev.resetAll();
	}

	public boolean isReady() {
		return activeUsb != null && usbState != -1;
	}

	public int countActiveSensors() {
		int result = 0;
		for (Device device : getDevices()) {
			// Sums each device's own count of active sensors.
			result += device.countActive();
		}
		return result;
	}

	public boolean hasConnectedBle() {
		boolean result = false;
		for (Device device : devices) {
			if (device.getType() == DeviceType.BLE) {
				BleDevice dev = (BleDevice) device;
				if (dev.getState() == ConnectionState.CONNECTED) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public void setRemoveOnDisconnect(boolean removeOnDisconnect) {
		this.removeOnDisconnect = removeOnDisconnect;
	}

	public void registerUsbReceiver() {
		// Reacts only to detach. Newly attached devices are picked up by the next restartSearch.
		usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					Logger.warn("usb device detached");
					restartSearch();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(usbReceiver, filter);
	}

	/**
	 * Stops any scan, reports BLE sensors as disconnected, and sends one general status event;
	 * existing GATT links are not closed here.
	 */
	public void resetBle() {
		stopScan();
		disconnectByType(DeviceType.BLE);
		notifyStatusChanged(canScan(), null);
	}

	/**
	 * Routes GATT events into the manager. The read, write and descriptor-write callbacks each
	 * call processQueue, which keeps the one-at-a-time queue moving.
	 */
	private class MyBluetoothGattCallback extends BluetoothGattCallback {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			dispatchCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Logger.warn("characteristic read successful");
				dispatchCharacteristicRead(gatt, characteristic);
			} else
				Logger.info("characteristic read error");
			// Runs on failure too, so a failed read does not hold up the queue.
			processQueue();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
		                                  int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				Logger.warn("characteristic write successful");
			else
				Logger.info("characteristic write error");
			processQueue();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Logger.warn("status = %d", status);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Logger.warn("connected");
				discoverServices(gatt.getDevice());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Logger.warn("disconnected");
				onDeviceDisconnected(gatt.getDevice());
				gatt.close();
				// Leaves BUSY only when no BLE device is still connecting or disconnecting; the
				// status argument is only logged.
				if (state == ManagerState.BUSY) {
					boolean notify = true;
					for (Device dev : devices) {
						if (dev.getType() == DeviceType.BLE) {
							BleDevice phy = (BleDevice) dev;
							if (phy.getState() == ConnectionState.DISCONNECTING ||
									phy.getState() == ConnectionState.CONNECTING) {
								notify = false;
								break;
							}
						}
					}
					if (notify)
						setState(ManagerState.READY);
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Logger.warn("status = %d", status);
			// The status is only logged, so the queue moves on whether or not the write succeeded.
			processQueue();
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				Logger.warn("rssi = %d", rssi);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Logger.warn("status = %d", status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// onServicesFound() then initializes the device. If that fails, the device is
				// reset and removed when removeOnDisconnect is set.
				setState(ManagerState.READY);
				onServicesFound(gatt.getDevice());
			}
		}

	}

}
