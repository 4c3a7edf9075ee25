package app.reader;

import brisato.hw.HardwareInterface;

import android.hardware.usb.UsbConstants;

/**
 * Reads the reader's configuration descriptor and takes dwMaxCCIDMessageLength from its CCID
 * class descriptor.
 */
public class CardHeaderReader {
	private static final int CCID_DESCRIPTOR_TYPE = 0x21;
	private static final int MAX_MESSAGE_LENGTH_OFFSET = 44;

	private final HardwareInterface hw;

	public CardHeaderReader(HardwareInterface hw) {
		this.hw = hw;
	}

	/**
	 * Returns 0 when the descriptor can't be read or holds no CCID class descriptor.
	 */
	public int getHeaderValue() {
		byte[] buf = new byte[255];
		int[] len = { buf.length };
		// Request 6 is GET_DESCRIPTOR; value 0x200 asks for the configuration descriptor, index 0.
		if (!hw.getDescriptor(buf, UsbConstants.USB_DIR_IN, 6, 0x200, 0, len)) {
			return 0;
		}
		// Steps by each descriptor's length byte; a zero length ends the walk, which would
		// otherwise never advance.
		for (int pos = 0; pos + 1 < len[0] && buf[pos] != 0; pos += buf[pos] & 0xFF) {
			// The field's four bytes end 48 bytes past the descriptor start; a CCID descriptor cut
			// short is skipped.
			int end = pos + MAX_MESSAGE_LENGTH_OFFSET + 4;
			if ((buf[pos + 1] & 0xFF) == CCID_DESCRIPTOR_TYPE && end <= len[0]) {
				return java.nio.ByteBuffer.wrap(buf, end - 4, 4)
						.order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
		return 0;
	}
}
