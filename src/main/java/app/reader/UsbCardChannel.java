package app.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * A direct USB channel to the reader's CCID interface: its bulk OUT and bulk IN endpoints.
 */
public class UsbCardChannel {
	/**
	 * Milliseconds for each bulk transfer.
	 */
	private static final int TIMEOUT = 5000;

	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointOut;
	private UsbEndpoint endpointIn;

	/**
	 * Opens the device and claims its first smart card class interface. On failure the channel
	 * stays closed and every transfer reports false.
	 */
	public void open(UsbManager manager, UsbDevice device) {
		connection = manager.openDevice(device);
		if (connection == null) {
			return;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface candidate = device.getInterface(i);
			// USB_CLASS_CSCID is the smart card class.
			if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
				continue;
			}
			for (int k = 0; k < candidate.getEndpointCount(); k++) {
				UsbEndpoint ep = candidate.getEndpoint(k);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						endpointOut = ep;
					} else {
						endpointIn = ep;
					}
				}
			}
			// Forcing the claim detaches any kernel driver. The first smart card interface with
			// both bulk endpoints that can be claimed is kept.
			if (endpointOut != null && endpointIn != null && connection.claimInterface(candidate, true)) {
				usbInterface = candidate;
				return;
			}
		}
		// No usable interface: releases the connection opened above and leaves every field null.
		close();
	}

	public boolean bulkWrite(byte[] buffer, int length) {
		// A short write counts as a failure.
		return usbInterface != null
				&& connection.bulkTransfer(endpointOut, buffer, length, TIMEOUT) == length;
	}

	/**
	 * Reads at most length[0] bytes into buffer and sets length[0] to the count received.
	 */
	public boolean readStatus(byte[] buffer, int[] length) {
		if (usbInterface == null) {
			return false;
		}
		// length[0] must not exceed buffer.length. A negative result means an error or a timeout.
		int received = connection.bulkTransfer(endpointIn, buffer, length[0], TIMEOUT);
		if (received < 0) {
			return false;
		}
		// A zero-byte read is a success with length[0] set to 0.
		length[0] = received;
		return true;
	}

	public void close() {
		if (connection != null) {
			if (usbInterface != null) {
				// The interface is released before its connection is closed.
				connection.releaseInterface(usbInterface);
			}
			connection.close();
		}
		connection = null;
		usbInterface = null;
		endpointOut = null;
		endpointIn = null;
	}
}
