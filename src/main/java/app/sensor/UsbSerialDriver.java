/*
 * Drives a USB serial device through the Android USB host API. open claims interfaces until it has
 * an interrupt-in, a bulk-in and a bulk-out endpoint, reads the serial number and product strings,
 * and then sets the line coding. read and write use the bulk endpoints with 2-second timeouts, so
 * open must succeed before either is called.
 */
package app.sensor;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class UsbSerialDriver
		implements DeviceInfo
{
	private String productName;
	private int productId;
	private int vendorId;
	private String serialNumber;
	UsbDevice device;
	private UsbEndpoint bulkOutEndpoint;
	private UsbEndpoint bulkInEndpoint;
	private UsbEndpoint interruptEndpoint;
	private UsbDeviceConnection connection;
	private UsbManager usbManager;

	public UsbSerialDriver(UsbDevice device, UsbManager usbManager) {
		this.device = device;
		this.usbManager = usbManager;
		productId = device.getProductId();
		vendorId = device.getVendorId();
	}

	public int read(byte[] buffer) {
		// Returns the byte count from bulkTransfer, or a negative value on failure or timeout.
		return connection.bulkTransfer(bulkInEndpoint, buffer, buffer.length, 2000);
	}

	@Override
	public String getName() {
		return productName;
	}

	public void setLineCoding(int baudRate, int dataBits, int stopBits, int parity) {
		// CDC SET_LINE_CODING uses request 0x20 and a class request to the interface (0x21). The
		// structure is the 4-byte little-endian rate, then stop bits, parity and data bits. For
		// example, 9600 is 0x2580, which gives 80 25 00 00.
		byte[] msg = {
				(byte) (baudRate & 0xff),
				(byte) ((baudRate >> 8) & 0xff),
				(byte) ((baudRate >> 16) & 0xff),
				(byte) ((baudRate >> 24) & 0xff),
				(byte) stopBits,
				(byte) parity,
				(byte) dataBits
		};
		connection.controlTransfer(0x21, 0x20, 0, 0, msg, msg.length, 0);

	}

	public boolean open(int baudRate) {
		int countInterfaces = device.getInterfaceCount();
		if (countInterfaces < 2)
		{
			Logger.info("Not enough interfaces");
			return false;
		}
		try {
			connection = usbManager.openDevice(device);
			bulkInEndpoint = null;
			bulkOutEndpoint = null;
			interruptEndpoint = null;
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface usbIface = device.getInterface(i);
				// Claims each interface with force. One refusal closes the connection and fails
				// open.
				if (!connection.claimInterface(usbIface, true)) {
					connection.close();
					return false;
				}
				for (int j = 0; j < usbIface.getEndpointCount(); j++) {
					UsbEndpoint epi = usbIface.getEndpoint(j);
					if (epi.getDirection() == UsbConstants.USB_DIR_IN) {
						if (epi.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
							interruptEndpoint = epi;
						} else if (epi.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							bulkInEndpoint = epi;
						}
					} else if (epi.getDirection() == UsbConstants.USB_DIR_OUT) {
						if (epi.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							bulkOutEndpoint = epi;
						}
					}
				}
				// Scanning stops at the first interface after which all three endpoints have been
				// found.
				if ((interruptEndpoint != null) && (bulkInEndpoint != null) && (bulkOutEndpoint != null)) {
					break;
				}
			}
			byte[] raw = connection.getRawDescriptors();
			int index_serial = raw[13];
			int index_product = raw[12];

			/* Read the serial number string descriptor.  */
			byte[] buffer = new byte[255];
			// GET_DESCRIPTOR (0x06) for a string descriptor puts type 3 in the high byte and the
			// string index in the low byte. The index comes from offset 16 of the device
			// descriptor, where the serial number index is stored.
			int idx = (0x03 << 8) | (raw[16] & 0x00FF);
			int ret = connection.controlTransfer(UsbConstants.USB_TYPE_STANDARD | 0x80, 0x06, idx, 0,
					buffer, 0xFF, 0);

			// The string text starts at byte 2 in UTF-16LE, so ret-2 bytes are decoded. A failed
			// or empty read falls back to sixteen zeros.
			if (ret < 0 || buffer[2] == (byte) 0xFF) {
				serialNumber = String.format(Locale.getDefault(), "%016d", 0);
			} else {
				try {
					serialNumber = new String(buffer, 2, ret - 2, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					serialNumber = String.format(Locale.getDefault(), "%016d", 0);
					Logger.logThrowable(e);
				}
			}
			buffer = new byte[255];
			// Offset 15 of the device descriptor holds the product string index.
			idx = (0x03 << 8) | (raw[15] & 0x00FF);
			ret = connection.controlTransfer(UsbConstants.USB_TYPE_STANDARD | 0x80, 0x06, idx, 0,
					buffer, 0xFF, 0);

			if (ret < 0 || buffer[2] == (byte) 0xFF) {
				productName = "";
			} else {
				try {
					productName = new String(buffer, 2, ret - 2, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					productName = "";
					Logger.logThrowable(e);
				}
			}
			// Sets 8 data bits, with stop-bit code 0 and parity code 0.
			setLineCoding(baudRate, 8, 0, 0);
			return true;
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
			return false;
		}
	}

	@Override
	public int getVendorId() {
		return vendorId;
	}

	public boolean write(byte[] buffer) {
		boolean success = false;
		// Makes up to three attempts, 20 ms apart. Any non-negative byte count counts as success.
		for(int attempts = 0; attempts < 3; attempts++)
		{
			int wroteCount = connection.bulkTransfer(bulkOutEndpoint, buffer, buffer.length, 2000);
			if (wroteCount > -1)
			{
				success = true;
				break;
			}

			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Logger.logThrowable(e);
			}
		}
		return success;
	}

	@Override
	public int getProductId() {
		return productId;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	public void close() {
		if(connection != null)
			connection.close();
	}
}
