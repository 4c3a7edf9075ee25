/*
 * Builds fixed 10-byte command headers for a card reader, writes them through a HardwareInterface
 * or a UsbCardChannel, and turns the replies into integer return codes, filled output arrays and a
 * stored status word. The protected entry points pick a message type and arguments, then hand off
 * to a few shared senders. Most of these senders take the lock with tryLock, stamp the next
 * sequence number, write, read, and check the reply type, status byte and length before copying
 * any payload. setMaxMessageLength should run before any exchange, because reply buffers and the
 * chunk size come from it and both start at 0. The static matchDescriptor accepts a device only
 * when three descriptor reads (its own, checkClock and checkRate) all match stored byte tables.
 */
package app.reader;

import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;

import android.hardware.usb.UsbConstants;

import app.log.DebugLogger;
import app.log.TraceLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CcidReader {
	/**
	 * Error word of the last failed command: status byte shifted left by 8 plus error byte. Locked
	 * commands reset it to 0 once they hold the lock, so after a success it reads 0, and a
	 * busy-lock return leaves it untouched.
	 */
	private int status;
	/**
	 * Sequence number of this reader's messages, counted under its lock. It wraps as a byte after
	 * 255.
	 */
	private byte sequence = 0;
	/**
	 * Largest whole message, 10-byte header included; sizes every reply buffer and caps expected
	 * read lengths.
	 */
	private int maxMessageLength;
	/**
	 * Always maxMessageLength minus the 10 header bytes; transmitChained uses it as the payload
	 * size of each chunk.
	 */
	private int maxDataLength;
	/**
	 * Taken with tryLock, so a second concurrent call fails at once with code 3 instead of
	 * waiting; every locked method unlocks by hand on each return path, as there is no finally
	 * block.
	 */
	private Lock lock;
	// sequence number for commands sent over a UsbCardChannel
	private byte commandSequence=0;
	
	// RDR_to_PC status codes, used internally for message building/calculating
	private static final int INTERNAL_RDR_TO_PC_STATUS_NOERROR = 0x00;	

	/**
	 * Creates a separate lock for each reader instance, so commands on one reader never block
	 * another.
	 */
	public CcidReader(DebugLogger log) {

		// Starts this reader's sequence number at 0.
		sequence = 0;
		lock = new ReentrantLock();

	}

	/**
	 * Sends a header-only command over a UsbCardChannel and reads a 10-byte status reply. It
	 * returns 0 on success, 2 when the reply's status byte reports an error, and 1 on any write,
	 * read, type or exception failure. It uses its own commandSequence counter and neither the
	 * lock nor the status field.
	 */
	private int exchangeWithTransport(UsbCardChannel uc, byte cmd, byte[] args,
			byte[] slotStatus, byte[] slotError) {
		int ret = 1;
		byte[] tmpTxBuf = new byte[10];
		byte[] tmpRxBuf = new byte[10];
		int[] rxLen = new int[1];

		try {
			tmpTxBuf[0] = cmd;
			// Bytes 1 to 5 stay zero, so the header announces no payload and slot 0.
			tmpTxBuf[1] = 0;
			tmpTxBuf[2] = 0;
			tmpTxBuf[3] = 0;
			tmpTxBuf[4] = 0;
			tmpTxBuf[5] = 0;
			/*********************** Here we send out the number of the transaction */
			tmpTxBuf[6] = commandSequence;
			commandSequence ++;
			/************************************************************************/
			tmpTxBuf[7] = args[0];
			tmpTxBuf[8] = args[1];
			tmpTxBuf[9] = args[2];

			rxLen[0] = 10;
			
			// Each failed step returns 1 before the reply is examined.
			if(!uc.bulkWrite(tmpTxBuf, 10)) return 1;
			if(!uc.readStatus(tmpRxBuf, rxLen)) return 1;

			// Only a reply of type 129 is parsed. The upper nibble of status byte 7 decides the
			// result: 0x01 gives 0x00 and returns 0 with byte 9 in slotError[0], while 0x41 gives
			// 0x40 and returns 2. Either way the raw status byte reaches the caller.
			if ((tmpRxBuf[0] & 0xff) == 129) {
				int status = tmpRxBuf[7] & 0xff;

				slotStatus[0] = tmpRxBuf[7];
				if ((status & 0xf0) == 0x00) {
					slotError[0] = tmpRxBuf[9];
					ret = 0;
				} else {
					ret = 2;
				}

			} else {

				ret = 1;
			}
		} catch (Exception e) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Writes one header plus payload without taking the lock; its caller transmitChained already
	 * holds it. Only bLevelParameterLow reaches the header, at byte 8. The result is the write
	 * code from hwi.write, with no reply read here.
	 */
	private int sendXfrBlock(HardwareInterface hwi,
	/* Slot */byte bSlot,
	/* Block index. */byte bBlockIndex,
	/* Level parameter */byte bLevelParameterLow,
	/* Level parameter */byte bLevelParameterHigh,
	/* Data. */byte[] pData,
	/* Data length. */int iDataLen) {
		// 10-byte header followed by the payload
		byte[] tmpTxBuf = new byte[iDataLen + 10];

		TraceLog.logHexBytePair((byte) 2,
				TraceLog.callerLine(), bLevelParameterLow, (byte) 0);
		TraceLog.logInt((byte) 2,
				TraceLog.callerLine(), iDataLen);

		status = 0;

		tmpTxBuf[0] = 111;
		// The payload length is split little-endian over bytes 1 and 2: 300 gives 300 % 256 = 44
		// and 300 / 256 = 1.
		tmpTxBuf[1] = ((byte) (iDataLen % 256));
		tmpTxBuf[2] = ((byte) (iDataLen / 256));
		tmpTxBuf[3] = 0;
		tmpTxBuf[4] = 0;
		tmpTxBuf[5] = bSlot;
		tmpTxBuf[6] = sequence++;


		tmpTxBuf[7] = 0x00;
		tmpTxBuf[8] = bLevelParameterLow;
		tmpTxBuf[9] = 0;

		for (int i = 0; i < iDataLen; i++) {
			tmpTxBuf[(10 + i)] = pData[i];
		}

		return hwi.write(tmpTxBuf, iDataLen + 10);
	}

	/**
	 * Shared sender for transmitWithFlag and transmitExtended. It writes bMessage with bFlag[0] at
	 * byte 7, expects a reply of type 130, and on success copies the payload to pReturnData and
	 * reply byte 9 back into bFlag[0].
	 */
	private int executeBlockCommand(HardwareInterface hwi,
	/* Message */byte bMessage,
	/* Slot */byte bSlot,
	/* Data. */byte[] pData,
	/* Data length */int iDataLen,
	/* Return data. */byte[] pReturnData,
	/* Return data length */int[] pReturnDataLen,
	/* Flag to send. */byte[] bFlag) {
		int ret = 1;

		byte[] tmpTxBuf = new byte[iDataLen + 10];
		byte[] tmpRxBuf = new byte[maxMessageLength];
		int[] rxLen = new int[1];

		byte messageType = 0;

		// Returning here skips the unlock, which is correct because the lock was never taken.
		if (!lock.tryLock()) {

			return TraceLog.encodeCode((byte) 2,
					TraceLog.callerLine(),
					3);
		}

		status = 0;

		try {
			tmpTxBuf[0] = bMessage;

			// Only the low byte of iDataLen goes into the header; bytes 2 to 4 are set to zero.
			tmpTxBuf[1] = ((byte) iDataLen);

			tmpTxBuf[2] = 0;
			tmpTxBuf[3] = 0;
			tmpTxBuf[4] = 0;
			tmpTxBuf[5] = bSlot;
			tmpTxBuf[6] = sequence++;

			tmpTxBuf[7] = bFlag[0];

			tmpTxBuf[8] = 0;
			tmpTxBuf[9] = 0;

			rxLen[0] = maxMessageLength;

			for (int i = 0; i < iDataLen; i++) {
				tmpTxBuf[(10 + i)] = pData[i];
			}

			// Each early return releases the lock itself, because the final unlock at the bottom
			// is never reached.
			if ((ret = hwi.write(tmpTxBuf, iDataLen + 10)) != 0) {

				lock.unlock();
				return ret;
			}

			if ((ret = hwi.read(tmpRxBuf, rxLen)) != 0) {
				lock.unlock();
				return ret;
			}

			messageType = tmpRxBuf[0];

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), messageType);

			// This sender expects reply type 130; any other reply is reported as code 1.
			if ((messageType & 0xff) != 130) {
				ret = TraceLog.encodeCode(
						(byte) 2,
						TraceLog.callerLine(),
						1);
				lock.unlock();
				return ret;
			}

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), tmpRxBuf[7]);

			int status = tmpRxBuf[7] & 0xff;
			// Here the top two status bits are tested before the low two bits, so status 0x42
			// gives code 2, not 5.
			if ((status & 0xC0) != INTERNAL_RDR_TO_PC_STATUS_NOERROR) {
				ret = TraceLog.encodeCode(
						(byte) 2,
						TraceLog.callerLine(),
						2);

				// Stores the status byte and error byte together: status 0x41 with error 0xFE
				// gives 0x41FE.
				this.status = ((status << 8) + (tmpRxBuf[8] & 0xff));

				TraceLog.logString((byte) 2,
						TraceLog.callerLine(), Integer.toHexString(this.status));
			} else {
				// With the top bits clear, the low two bits select the outcome: 1 gives code 17, 2
				// gives code 5, and 0 or 3 go on to copy the payload.
				switch (status & 0x3) {
				case 1:
					ret = TraceLog.encodeCode(
							(byte) 2,
							TraceLog.callerLine(),
							17);

					this.status = ((status << 8) + (tmpRxBuf[8] & 0xff));

					TraceLog.logString((byte) 2,
							TraceLog.callerLine(),
							Integer.toHexString(this.status));
					break;
				case 2:

					ret = TraceLog.encodeCode(
							(byte) 2,
							TraceLog.callerLine(),
							5);

					this.status = ((status << 8) + (tmpRxBuf[8] & 0xff));

					TraceLog.logString((byte) 2,
							TraceLog.callerLine(),
							Integer.toHexString(this.status));
					break;
				case 0:
				case 3:

					// The reply must hold at least the 10-byte header, and its payload must fit
					// pReturnData. A reply of exactly 10 bytes never reads pReturnData.length,
					// which lets transmitExtended pass a zero-data exchange. A reply of 14 bytes
					// needs room for 4.
					if (rxLen[0] < 10 || (rxLen[0] > 10
							&& rxLen[0] - 10 > pReturnData.length)) {
						ret = TraceLog.encodeCode(
								(byte) 2,
								TraceLog.callerLine(),
								1);
						break;
					}

					pReturnDataLen[0] = (rxLen[0] - 10);
					// Reply byte 9 goes back to the caller through bFlag, beside the copied data.
					bFlag[0] = tmpRxBuf[9];
					for (int m = 0; m < rxLen[0] - 10; m++) {
						pReturnData[m] = tmpRxBuf[(m + 10)];
					}

					ret = 0;
					lock.unlock();
					return ret;
				}

			}

		} catch (Exception e) {
			ret = TraceLog.encodeCode(
					(byte) 2,
					TraceLog.callerLine(),
					1);
		}

		lock.unlock();

		return ret;
	}

	/**
	 * Sends a header-only command whose three argument bytes come from pIccCmd. It collects the
	 * reply through readResponse, which also waits out busy replies, and copies the reply payload
	 * into pData with its length in pDataLen.
	 */
	private int sendIccCommandWithReply(HardwareInterface hwi, byte bMessage,
			/* Slot */byte bSlot,
			/* TxBuf */byte[] pIccCmd,
			/* RxBuf */byte[] pParam,
			/* Response data length */int iParamLen,
			/* Response data */byte[] pData, int[] pDataLen) {
		int ret = 1;

		byte[] tmpTxBuf = new byte[10];
		byte[] tmpRxBuf = new byte[maxMessageLength];
		int[] rxLen = new int[1];

		byte messageType = 0;

		if (!lock.tryLock()) {

			return TraceLog.encodeCode((byte) 2,
					TraceLog.callerLine(),
					3);
		}

		status = 0;

		try {

			tmpTxBuf[0] = bMessage;

			tmpTxBuf[1] = 0;
			tmpTxBuf[2] = 0;
			tmpTxBuf[3] = 0;
			tmpTxBuf[4] = 0;
			tmpTxBuf[5] = bSlot;
			tmpTxBuf[6] = sequence++;

			tmpTxBuf[7] = pIccCmd[0];
			tmpTxBuf[8] = pIccCmd[1];
			tmpTxBuf[9] = pIccCmd[2];

			rxLen[0] = maxMessageLength;

			if ((ret = hwi.write(tmpTxBuf, 10)) != 0) {
				lock.unlock();
				return ret;
			}

			// readResponse has already required reply type 128, so no type check follows here.
			if ((ret = readResponse(hwi, tmpRxBuf, rxLen)) != 0) {
				lock.unlock();
				return ret;
			}

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), tmpRxBuf[7]);

			int status = tmpRxBuf[7] & 0xff;
			// The low two bits are tested first, so status 0x42 yields code 5 even though bit 0x40
			// is set. Only case 0 or 3 with the top bits clear copies data.
			switch (status & 0x3) {
			case 2:

				ret = TraceLog.encodeCode(
						(byte) 2,
						TraceLog.callerLine(),
						5);

				this.status = ((status << 8) + (tmpRxBuf[8] & 0xff));

				TraceLog.logString((byte) 2,
						TraceLog.callerLine(),
						Integer.toHexString(this.status));
				break;
			case 0:
			case 3:

				if ((status & 0xC0) == INTERNAL_RDR_TO_PC_STATUS_NOERROR) {

					if (rxLen[0] < 10 || (rxLen[0] > 10
							&& rxLen[0] - 10 > pData.length)) {
						ret = TraceLog.encodeCode(
								(byte) 2,
								TraceLog.callerLine(),
								1);
						break;
					}

					pDataLen[0] = (rxLen[0] - 10);

					for (int i = 0; i < rxLen[0] - 10; i++) {
						pData[i] = tmpRxBuf[(i + 10)];
					}

					ret = 0;
					lock.unlock();
					return ret;
				}

				ret = TraceLog.encodeCode(
						(byte) 2,
						TraceLog.callerLine(),
						2);

				this.status = ((status << 8) + (tmpRxBuf[8] & 0xff));

				TraceLog.logString((byte) 2,
						TraceLog.callerLine(),
						Integer.toHexString(this.status));

				break;
			case 1:
				ret = TraceLog.encodeCode(
						(byte) 2,
						TraceLog.callerLine(),
						17);

				this.status = ((status << 8) + (tmpRxBuf[8] & 0xff));

				TraceLog.logString((byte) 2,
						TraceLog.callerLine(),
						Integer.toHexString(this.status));
				break;
			}

		} catch (Exception e) {
			ret = TraceLog.encodeCode(
					(byte) 2,
					TraceLog.callerLine(),
					1);
		}

		lock.unlock();

		return ret;
	}

	/**
	 * Sends a header-only command and expects a 10-byte reply of type 129. The raw status byte
	 * always goes to pIccResponse[0], and only a success writes reply byte 9 into pParam[0].
	 */
	private int sendSlotStatusCommand(HardwareInterface hwi, byte bMessage,
	/* Slot */byte bSlot,
	/* TxBuf */byte[] pIccCmd,
	/* RxBuf */byte[] pIccResponse,
	/* RxBuf */byte[] pParam) {
		int ret = 1;
		byte[] tmpTxBuf = new byte[10];
		byte[] tmpRxBuf = new byte[10];
		int[] rxLen = new int[1];
		byte messageType = 0;

		if (!lock.tryLock()) {

			return TraceLog.encodeCode((byte) 2,
					TraceLog.callerLine(), 3);
		}

		status = 0;

		try {
			tmpTxBuf[0] = bMessage;

			tmpTxBuf[1] = 0;
			tmpTxBuf[2] = 0;
			tmpTxBuf[3] = 0;
			tmpTxBuf[4] = 0;
			tmpTxBuf[5] = bSlot;
			tmpTxBuf[6] = sequence++;

			tmpTxBuf[7] = pIccCmd[0];
			tmpTxBuf[8] = pIccCmd[1];
			tmpTxBuf[9] = pIccCmd[2];

			// The read length is fixed at the header size, because this reply carries no payload.
			rxLen[0] = 10;

			if ((ret = hwi.write(tmpTxBuf, 10)) != 0) {
				lock.unlock();
				return ret;
			}

			if ((ret = hwi.read(tmpRxBuf, rxLen)) != 0) {
				lock.unlock();
				return ret;
			}
			messageType = tmpRxBuf[0];

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), messageType);

			if ((messageType & 0xff) != 129) {
				ret = TraceLog.encodeCode(
						(byte) 2,
						TraceLog.callerLine(),
						1);
				lock.unlock();
				return ret;
			}

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), tmpRxBuf[7]);

			// The status byte is handed back before the check, so a caller also receives it on
			// failure.
			pIccResponse[0] = tmpRxBuf[7];

			if ((pIccResponse[0] & 0xC0) == INTERNAL_RDR_TO_PC_STATUS_NOERROR) {
				pParam[0] = tmpRxBuf[9];
				ret = 0;
				lock.unlock();
				return ret;
			}

			ret = TraceLog.encodeCode(
					(byte) 2,
					TraceLog.callerLine(),
					2);

			// The status byte is masked first, as in the other status calculations.
			this.status = (((pIccResponse[0] & 0xff) << 8) + (tmpRxBuf[8] & 0xff));

			TraceLog.logString((byte) 2,
					TraceLog.callerLine(), Integer.toHexString(this.status));

		} catch (Exception e) {
			ret = TraceLog.encodeCode(
					(byte) 2,
					TraceLog.callerLine(),
					1);
		}

		lock.unlock();

		return ret;
	}

	/**
	 * Reads replies until one is final. A reply of type 128 whose byte 7 equals 128 causes an 80
	 * ms sleep and another read. Type 128 with any other byte 7 returns 0 and leaves the reply in
	 * pResponse. There is no retry limit. A read error code passes through unchanged, while an
	 * exception, an oversized length or another type gives code 1.
	 */
	private int readResponse(HardwareInterface hwi, byte[] pResponse,
			int[] pReadLen) {
		int ret = 1;

		while (true) {
			try {
				if ((ret = hwi.read(pResponse, pReadLen)) != 0) {
					return ret;
				}
			} catch (Exception e) {
				break;
			}

			TraceLog.logInt((byte) 2,
					TraceLog.callerLine(), pReadLen[0]);

			// A length above maxMessageLength is treated as an error and breaks out of the loop.
			if (pReadLen[0] > maxMessageLength)
				break;

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), pResponse[0]);

			if ((pResponse[0] & 0xff) != 128) {
				break;
			}

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), pResponse[7]);

			// reader still busy: wait and read again
			if ((pResponse[7] & 0xff) != 128) {
				return 0;
			}
			
			try {
				Thread.sleep(80L);
			} catch (InterruptedException e) {
			}

			// Before each retry pReadLen is set back to the full buffer size that both callers
			// used for the first read.
			pReadLen[0] = maxMessageLength;
		}

		ret = TraceLog.encodeCode(
				(byte) 2,
				TraceLog.callerLine(),
				1);

		return ret;
	}

	/**
	 * Checks a device by reading a descriptor into a 255-byte buffer and comparing it byte by byte
	 * with the stored table. Only eUSB hardware is queried; any other type is logged and rejected.
	 * The first mismatch logs its index and the byte found.
	 */
	protected static boolean matchDescriptor(HardwareInterface hwi) {
		byte[] desc = { 9, 2, 93, 0, 1, 1, 0, -128, 25, 9, 4, 0, 0, 3, 11, 0, 0,
				0, 54, 33, 0, 1, 0, 3, 3, 0, 0, 0, 116, 14, 0, 0, 116, 14, 0,
				0, 1, -38, 38, 0, 0, 72, -37, 4, 0, 53, -2, 0, 0, 0, 7, 0, 0, 0, 0,
				0, 0, 0, -66, 4, 4, 0, 16, 1, 0, 0, -1, -1, 0, 0, 0, 1, 7, 5,
				-127, 3, 4, 0, 32, 7, 5, 2, 2, 16, 0, 0, 7, 5, -125, 2, 16, 0, 0 };
		
		
		byte[] buf = new byte[255];
		int[] size = new int[1];
		size[0] = desc.length;

		boolean ret = true;
		boolean descMatch = false;
		HardwareType type = hwi.getHwType();

		switch (type) {

		case eUSB:
			descMatch = hwi
					.getDescriptor(buf, UsbConstants.USB_DIR_IN, 6, 512, 0, size);
			break;

		default:
			TraceLog.logString((byte) 19,
					TraceLog.callerLine(), type.toString());
			descMatch = false;
		}

		if (descMatch) {
			for (int i = 0; i < desc.length; i++) {
				if (buf[i] != desc[i]) {

					TraceLog.logStringPair((byte) 19,
							TraceLog.callerLine(), Integer.toString(i),
							Integer.toHexString(buf[i] & 0xff));

					descMatch = false;
					break;
				}
			}
		}
		ret = descMatch;
		// The && chain short-circuits, so checkClock and checkRate run only while every earlier
		// check has passed.
		ret = ret && checkClock(hwi);
        ret = ret && checkRate(hwi);
		return ret;
	}

	/**
	 * Reads another descriptor on eUSB hardware and requires its first four bytes to equal clk; a
	 * failed read or any other hardware type returns false.
	 */
	private static boolean checkClock(HardwareInterface hwi) {
		byte[] clk = { 116, 14, 0, 0 };
		byte[] buf = new byte[255];
		int[] size = new int[1];
		size[0] = clk.length;

		boolean match = false;
		HardwareType type = hwi.getHwType();

		switch (type) {

		case eUSB:
			match = hwi.getDescriptor(buf, 161,
					2, 0, 0, size);
			break;

		default:
			TraceLog.logString((byte) 19,
					TraceLog.callerLine(), type.toString());
			match = false;
		}
		if (match) {
			for (int i = 0; i < 4; i++) {
				if (buf[i] != clk[i]) {
					TraceLog.logStringPair((byte) 19,
							TraceLog.callerLine(), Integer.toString(i),
							Integer.toHexString(buf[i] & 0xff));
					match = false;
					break;
				}
			}
		}

		return match;

	}
	
    /**
     * Same pattern as checkClock with a longer table: the read must succeed and every byte up to
     * desc.length must match.
     */
    private static boolean checkRate(HardwareInterface hwi)
    {
        byte[] desc = { 15, 7, 0, 0, -59, 7, 0, 0, 105, 9, 0, 0, -73, 9, 0, 0, -13, 12,
                0, 0, 29, 14, 0, 0, -118, 15, 0, 0, -46, 18, 0, 0, 109, 19, 0, 0, -25,
                25, 0, 0, 59, 28, 0, 0, 21, 31, 0, 0, -93, 37, 0, 0, -38, 38, 0, 0, -50,
                51, 0, 0, 117, 56, 0, 0, 42, 62, 0, 0, 71, 75, 0, 0, -76, 77, 0, 0, -80,
                84, 0, 0, 63, 93, 0, 0, -101, 103, 0, 0, -22, 112, 0, 0, -113, 116, 0, 0,
                84, 124, 0, 0, 37, -115, 0, 0, -114, -106, 0, 0, 105, -101, 0, 0, 95, -87,
                0, 0, 49, -68, 0, 0, 67, -62, 0, 0, 55, -49, 0, 0, -43, -31, 0, 0, 29, -23,
                0, 0, -88, -8, 0, 0, 4, 3, 1, 0, 74, 26, 1, 0, 27, 45, 1, 0, -46, 54, 1,
                0, -65, 82, 1, 0, 98, 120, 1, 0, -122, -124, 1, 0, 109, -98, 1, 0, -87, -61,
                1, 0, 59, -46, 1, 0, 8, 6, 2, 0, -109, 52, 2, 0, 55, 90, 2, 0, -92, 109, 2,
                0, 13, 9, 3, 0, -38, 60, 3, 0, 82, -121, 3, 0, 72, -37, 4, 0 };
        byte[] buf = new byte[255];
        int[] size = new int[1];
        size[0] = desc.length;

        boolean ret = true;
        boolean descMatch = false;
        HardwareType type = hwi.getHwType();

        switch (type)
        {
            case eUSB:
                descMatch = hwi.getDescriptor( buf, 161, 3, 0, 0, size );

                break;

            default:
                TraceLog.logString((byte) 19, TraceLog.callerLine(), type.toString());
                descMatch = false;
        }

        if (descMatch)
        {
            for (int i = 0; i < desc.length; ++i)
            {
                if (buf[i] != desc[i])
                {
                	 TraceLog.logStringPair((byte) 19, TraceLog.callerLine(),
                             Integer.toString(i), Integer.toHexString(buf[i] & 0xff));
                    descMatch = false;
                    break;
                }
            }
        }

        ret = descMatch;

        return ret;
    }

	/**
	 * Returns the error word from the last command that recorded one, or 0 after a success.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Calls exchangeWithTransport with message 99 and three zero arguments; the slot status and
	 * error bytes are collected but not returned.
	 */
	protected int powerOffTransport(UsbCardChannel uc) {

		byte[] slotStatus = new byte[1];
		byte[] slotError = new byte[2];

		byte[] args = new byte[3];
		args[0] = 0;
		args[1] = 0;
		args[2] = 0;

		return exchangeWithTransport(uc, (byte) 99, args, slotStatus,
				slotError);
	}

	/**
	 * Same exchange with message 101; the caller's arrays receive the status byte and reply byte
	 * 9.
	 */
	protected int getSlotStatusTransport(UsbCardChannel uc, byte[] slotStatus,
			byte[] slotError) {

		byte[] args = new byte[3];
		args[0] = 0;
		args[1] = 0;
		args[2] = 0;

		return exchangeWithTransport(uc, (byte) 101, args, slotStatus,
				slotError);
	}

	/**
	 * Sends message 99 through sendSlotStatusCommand and returns only the code; the status and
	 * error arrays stay local.
	 */
	protected int powerOff(HardwareInterface hwi, byte bSlot) {
		byte[] slotStatus = new byte[1];
		byte[] slotError = new byte[2];

		byte[] args = new byte[3];
		args[0] = 0;
		args[1] = 0;
		args[2] = 0;

		return sendSlotStatusCommand(hwi, (byte) 99, bSlot, args, slotStatus,
				slotError);
	}

	/**
	 * The voltage goes into the first argument byte of message 98. The reply payload lands in pAtr
	 * and its length in retAtrLen[0].
	 */
	protected int powerOn(HardwareInterface hwi, byte bSlot,
	/* Voltage. */byte bVoltage,
	/* Answer to reset. */byte[] pAtr,
	/* Answer to reset Length */int[] retAtrLen) {
		byte[] args = new byte[3];
		args[0] = 0;
		args[1] = 0;
		args[2] = 0;

		args[0] = bVoltage;

		return sendIccCommandWithReply(hwi, (byte) 98, bSlot, args, null, 0,
				pAtr, retAtrLen);
	}

	/**
	 * Sends message 107 with a two-byte length and payload, and reads one reply of type 131. On
	 * success it copies the payload and sets retRxDataLen[0] to the reply length minus the 10
	 * header bytes.
	 */
	protected int transmitData(HardwareInterface hwi, byte bSlot,
	/* Data to send. */byte[] pTxData,
	/* Data length. */int iTxDataLen,
	/* Data received. */byte[] pRxData,
	/* Data received length. */int[] retRxDataLen) {
		byte[] tmpTxBuf = new byte[iTxDataLen + 10];
		byte[] tmpRxBuf = new byte[maxMessageLength];
		int[] rxLen = new int[1];

		int ret = 1;

		if (!lock.tryLock()) {
			return TraceLog.encodeCode((byte) 2,
					TraceLog.callerLine(),
					3);
		}

		status = 0;

		try {

			tmpTxBuf[0] = 107;
			tmpTxBuf[1] = ((byte) (iTxDataLen % 256));
			tmpTxBuf[2] = ((byte) (iTxDataLen / 256));
			tmpTxBuf[3] = 0;
			tmpTxBuf[4] = 0;
			tmpTxBuf[5] = bSlot;
			tmpTxBuf[6] = sequence++;
			tmpTxBuf[7] = 0x00;
			tmpTxBuf[8] = 0x00;
			tmpTxBuf[9] = 0x00;

			for (int i = 0; i < iTxDataLen; i++) {
				tmpTxBuf[(10 + i)] = pTxData[i];
			}

			// A nonzero retRxDataLen[0] is read as the expected payload size. For example, 256
			// asks for 266 bytes, but with maxMessageLength 200 the request drops to 200. Zero
			// asks for the full maximum.
			if (retRxDataLen[0] == 0) {
				rxLen[0] = maxMessageLength;
			} else {
				rxLen[0] = retRxDataLen[0] + 10;
				if (maxMessageLength < rxLen[0])
					rxLen[0] = maxMessageLength;
			}

			if ((ret = hwi.write(tmpTxBuf, iTxDataLen + 10)) != 0) {
				lock.unlock();
				return ret;
			}

			if ((ret = hwi.read(tmpRxBuf, rxLen)) != 0) {
				lock.unlock();
				return ret;
			}

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), tmpRxBuf[0]);

			if ((tmpRxBuf[0] & 0xff) != 131) {
				ret = TraceLog.encodeCode(
						(byte) 2,
						TraceLog.callerLine(),
						1);
				lock.unlock();
				return ret;
			}

			TraceLog.logHexByte((byte) 2,
					TraceLog.callerLine(), tmpRxBuf[7]);

			if ((tmpRxBuf[7] & 0xC0) != INTERNAL_RDR_TO_PC_STATUS_NOERROR) {
				ret = TraceLog.encodeCode(
						(byte) 2,
						TraceLog.callerLine(),
						2);

				this.status = (((tmpRxBuf[7] & 0xff) << 8) + (tmpRxBuf[8] &0xff));

				TraceLog.logString((byte) 2,
						TraceLog.callerLine(), Integer.toHexString(this.status));
				lock.unlock();
				return ret;
			}

			// Data is copied only into a non-null buffer large enough for it, but retRxDataLen[0]
			// is set in every case, so a caller can see the length of data it did not receive.
			if (pRxData != null && pRxData.length >= rxLen[0] - 10) {
				for (int i = 0; i < rxLen[0] - 10; i++) {
					pRxData[i] = tmpRxBuf[(i + 10)];
				}
			}
			retRxDataLen[0] = (rxLen[0] - 10);

			ret = 0;
			lock.unlock();
			return ret;

		} catch (Exception e) {
		}
		lock.unlock();
		return ret;
	}

	/**
	 * Sends pTxData in chunks of at most maxDataLength, chaining through the level parameter.
	 * While reply byte 9 is neither 0 nor 2, it keeps sending empty blocks with parameter 16 to
	 * draw further response parts. Each reply payload is appended to pRxData, and retRxDataLen[0]
	 * tracks the running total.
	 */
	protected int transmitChained(HardwareInterface hwi, byte bSlot,
	/* Data to send. */byte[] pTxData,
	/* Data length. */int iTxDataLen,
	/* Data received. */byte[] pRxData,
	/* Data received length. */int[] retRxDataLen,
	/* Chain parameter 0 - start and end, 1 - start, 2 - end, 3 - next */int iChainParam) {
		boolean blSendCmdState = true;
		boolean blFirstCmd = true;
		byte[] pu8tmpCmdBuf = new byte[maxDataLength];
		byte[] pu8tmpRspBuf = new byte[maxMessageLength];
		int[] pu32tmpRspLen = new int[1];
		byte[] pu8ChainParam = new byte[1];
		int iCurrentTxDataLen = 0;
		int iCmdOffset = 0;
		int iTemp = 0;

		retRxDataLen[0] = 0;

		if (!lock.tryLock()) {
			return TraceLog.encodeCode((byte) 2,
					TraceLog.callerLine(),
					3);
		}

		int ret = 1;

		try {
			do {
				TraceLog.logInt((byte) 2,
						TraceLog.callerLine(), maxMessageLength);

				if (blSendCmdState) {
					TraceLog.logStringPair((byte) 2,
							TraceLog.callerLine(), Boolean.toString(blFirstCmd),
							Integer.toString(iTxDataLen));

					// With maxDataLength 262 and 600 bytes to send, the chunks are 262 with
					// parameter 1, 262 with 3, and 76 with 2. A send of 262 bytes or fewer is a
					// single chunk with parameter 0.
					if (blFirstCmd) {
						iCurrentTxDataLen = (iTxDataLen > maxDataLength) ? maxDataLength
								: iTxDataLen;

						iChainParam = (iTxDataLen > maxDataLength) ? 1 : 0;
						blFirstCmd = false;
					} else {
						iCurrentTxDataLen = (iTxDataLen > maxDataLength) ? maxDataLength
								: iTxDataLen;

						iChainParam = (iTxDataLen > maxDataLength) ? 3 : 2;
					}
					iTxDataLen -= iCurrentTxDataLen;

					if (iTxDataLen == 0) {
						blSendCmdState = false;
					}

					System.arraycopy(pTxData, iCmdOffset, pu8tmpCmdBuf, 0,
							iCurrentTxDataLen);
				} else {
					// Once all data has been sent, later rounds carry no payload and parameter 16.
					iChainParam = 16;
					iCurrentTxDataLen = 0;
				}

				ret = sendXfrBlock(hwi, bSlot, (byte) 0, (byte) iChainParam,
						(byte) 0, pu8tmpCmdBuf, iCurrentTxDataLen);

				if (ret != 0) {
					lock.unlock();
					return ret;
				}

				iCmdOffset += iCurrentTxDataLen;

				pu32tmpRspLen[0] = maxMessageLength;

				ret = readResponse(hwi, pu8tmpRspBuf, pu32tmpRspLen);
				if (ret == 0) {
					TraceLog.logIntPair((byte) 2,
							TraceLog.callerLine(), pu32tmpRspLen[0],
							pu8tmpRspBuf[7]);

					int status = pu8tmpRspBuf[7] & 0xff;
					switch (status & 0x3) {
					case 2:

						ret = TraceLog.encodeCode(
								(byte) 2,
								TraceLog.callerLine(),
								5);
						this.status = ((status << 8) + (pu8tmpRspBuf[8] &0xff));

						TraceLog.logString((byte) 2,
								TraceLog.callerLine(),
								Integer.toHexString(this.status));
						break;
					case 1:
						ret = TraceLog.encodeCode(
								(byte) 2,
								TraceLog.callerLine(),
								17);
						this.status = ((status << 8) + (pu8tmpRspBuf[8] &0xff));

						TraceLog.logString((byte) 2,
								TraceLog.callerLine(),
								Integer.toHexString(this.status));
						break;
					case 0:
					case 3:

						if ((status & 0xC0) != INTERNAL_RDR_TO_PC_STATUS_NOERROR) {
							ret = TraceLog.encodeCode(
									(byte) 2,
									TraceLog.callerLine(),
									2);

							this.status = ((status << 8) + (pu8tmpRspBuf[8] &0xff));

							TraceLog.logString(
									(byte) 2,
									TraceLog.callerLine(),
									Integer.toHexString(this.status));

						} else {
							pu8ChainParam[0] = pu8tmpRspBuf[9];
						}
						break;
					}
				}

				if (ret != 0) {
					break;
				}

				TraceLog.logInt((byte) 2,
						TraceLog.callerLine(), pu32tmpRspLen[0]);

				// Checks that the reply has a header and that its payload fits both the reply
				// buffer and the space left in pRxData before appending.
				iTemp = pu32tmpRspLen[0] - 10;

				if (iTemp < 0 || iTemp > pu8tmpRspBuf.length - 10
						|| iTemp > pRxData.length - retRxDataLen[0]) {
					ret = TraceLog.encodeCode(
							(byte) 2,
							TraceLog.callerLine(),
							1);
					break;
				}

				System.arraycopy(pu8tmpRspBuf, 10, pRxData, retRxDataLen[0], iTemp);

				retRxDataLen[0] += iTemp;

			} while ((pu8ChainParam[0] != 0) && (pu8ChainParam[0] != 2));
		} catch (Exception e) {
			// A failed copy or write still releases the lock below.
			ret = TraceLog.encodeCode(
					(byte) 2,
					TraceLog.callerLine(),
					1);
		}

		lock.unlock();

		return ret;
	}

	/**
	 * Passes message 97 to executeBlockCommand; the caller's bFlag[0] goes out at header byte 7
	 * and comes back holding reply byte 9.
	 */
	protected int transmitWithFlag(HardwareInterface hwi, byte bSlot,
	/* Data to send. */byte[] pTxData,
	/* Data length. */int iTxDataLen,
	/* Data received. */byte[] pRxData,
	/* Data received length. */int[] retRxDataLen,
	/* Flag to send. */byte[] bFlag) {
		return executeBlockCommand(hwi, (byte) 97, bSlot, pTxData,
				iTxDataLen, pRxData, retRxDataLen, bFlag);
	}

	/**
	 * Sends message 101 with three zero argument bytes through sendSlotStatusCommand.
	 */
	protected int getSlotStatus(HardwareInterface hwi, byte bSlot,
			byte[] slotStatus, byte[] slotError) {
		return sendSlotStatusCommand(hwi, (byte) 101, bSlot, new byte[3],
				slotStatus, slotError);
	}

	/**
	 * Sends message 108 with no payload and bFlag[0] cleared to 0 first; only the reply data and
	 * its flag come back.
	 */
	protected int transmitExtended(HardwareInterface hwi, byte bSlot,
	/* Data received. */byte[] pRxData,
	/* Data received length. */int[] retRxDataLen,
	/* Flag to send. */byte[] bFlag) {
		bFlag[0] = 0;
		return executeBlockCommand(hwi, (byte) 108, bSlot, null, 0,
				pRxData, retRxDataLen, bFlag);
	}

	/**
	 * A limit of 0 falls back to 272, which gives a data size of 262; a limit of 64 gives 54. The
	 * data size is always 10 less than the message size.
	 */
	protected void setMaxMessageLength(int iMaxDataLength) {
		if (iMaxDataLength == 0) {
			iMaxDataLength = 272;
		}

		maxMessageLength = iMaxDataLength;
		maxDataLength = (iMaxDataLength - 10);
	}

}
