package app.reader;

import brisato.hw.HardwareInterface;

import android.hardware.usb.UsbConstants;

/**
 * Keeps the card's answer to reset and reads from it, per ISO/IEC 7816-3, the values that the
 * CCID SetParameters frame carries.
 */
public class UsbDescriptor {
	/** Protocol given by TD1: 0 for T=0, 1 for T=1. */
	public byte protocol;
	/** TC1, the extra guard time. */
	public byte guardTime;
	/** TC2, the waiting integer of T=0. */
	public byte waitingInteger;
	/** The first TB for T=1: block and character waiting integers. */
	public byte waitingIntegersT1;
	/** The first TA for T=1: the card's information field size. */
	public byte ifsc;

	private byte[] atr = new byte[0];

	public UsbDescriptor() {
		reset();
	}

	public void parse(byte[] bytes, int length) {
		reset();
		// copyOf pads with zeros when length exceeds bytes.length and throws on a negative length.
		atr = java.util.Arrays.copyOf(bytes, length);
		// Without T0 the defaults set by reset stay.
		if (length < 2) {
			return;
		}
		// T0 holds Y1 in its high nibble; each TDi holds Y(i+1) and a protocol number. The TA
		// and TB of group 3 or later that follow a TD for T=1 are that protocol's own.
		int y = atr[1] & 0xF0;
		boolean t1Group = false;
		boolean t1TaFound = false;
		boolean t1TbFound = false;
		int pos = 2;
		for (int i = 1; y != 0; i++) {
			// Each interface byte is taken only when present and within length; a cut-short answer
			// leaves the remaining defaults.
			if ((y & 0x10) != 0 && pos < length) {
				if (t1Group && i >= 3 && !t1TaFound) {
					ifsc = atr[pos];
					t1TaFound = true;
				}
				pos++;
			}
			if ((y & 0x20) != 0 && pos < length) {
				if (t1Group && i >= 3 && !t1TbFound) {
					waitingIntegersT1 = atr[pos];
					t1TbFound = true;
				}
				pos++;
			}
			if ((y & 0x40) != 0 && pos < length) {
				// TC1 and TC2 are taken whatever protocol their group names.
				if (i == 1) guardTime = atr[pos];
				if (i == 2) waitingInteger = atr[pos];
				pos++;
			}
			if ((y & 0x80) == 0 || pos >= length) {
				break;
			}
			int td = atr[pos++];
			// Only TD1 sets protocol; later TDs just mark their group. In T1_ATR, TD2 = 31 marks
			// group 3 as T=1, so TA3 FE becomes ifsc and TB3 45 waitingIntegersT1.
			if (i == 1) protocol = (byte) (td & 0x0F);
			t1Group = (td & 0x0F) == 1;
			y = td & 0xF0;
		}
	}

	/** The kept answer to reset as upper-case hex text, two digits a byte. */
	public String getHexDump() {
		StringBuilder text = new StringBuilder();
		for (byte b : atr) {
			text.append(String.format("%02X", b & 0xFF));
		}
		return text.toString();
	}

	public void reset() {
		atr = new byte[0];
		protocol = 0;
		guardTime = 0;
		// Defaults for bytes the answer omits: WI 10, BWI 4 with CWI 13, IFSC 32.
		waitingInteger = 10;
		waitingIntegersT1 = 0x4D;
		ifsc = 0x20;
	}

	/**
	 * Reads the 18-byte USB device descriptor and compares its idProduct with productId.
	 */
	public static boolean matchesDeviceCode(HardwareInterface hw, int productId) {
		byte[] descriptor = new byte[18];
		int[] length = { 18 };
		// Value 0x100 asks for the device descriptor. Fewer than 12 bytes means idProduct, at
		// bytes 10 and 11, never arrived.
		if (!hw.getDescriptor(descriptor, UsbConstants.USB_DIR_IN, 6, 0x100, 0, length) || length[0] < 12) {
			return false;
		}
		// Little-endian: bytes 0x20, 0x95 give 0x9520.
		return ((descriptor[10] & 0xFF) | ((descriptor[11] & 0xFF) << 8)) == productId;
	}
}
