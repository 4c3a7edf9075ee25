/*
 * Drives a memory card through the inherited transceive call by building one fixed 11-byte command
 * frame per operation: reading main, protection and security memory, and writing main, protection
 * and security bytes. Each method checks its arguments and returns TraceLog.encodeCode with code 8
 * on bad input. A nonzero transceive status is passed straight back; otherwise the method checks
 * the reply length and, for writes, the single reply byte. writeWithProtection chains the other
 * methods in a fixed order: read security memory, present a code derived from it, update three
 * security bytes, then present 0xFF.
 */
package app.reader;

import brisato.hw.HardwareInterface;
import app.log.TraceLog;

public class Sle4442Card extends CardReader
{
	public Sle4442Card(HardwareInterface iface) throws CardException
	{
		super(iface);
	}
	/**
	 * Writes one byte at security address 0-3; byte 5 of the frame is 1 for writes and byte 2
	 * carries the expected reply length of 1. Success needs exactly one reply byte equal to 0x02.
	 * Any other byte gives code 8 and a reply of another length gives code 2, which is the reverse
	 * of the 0x02 test used by updateMainMemory, presentSecurityCode and writeProtectionMemory.
	 */
	public int updateSecurityMemory(byte ptrAddr, byte data)
	{
		int retSW;
		byte[] cmdDat,retDat;
		int[] datLen;
		byte deviceType;

		TraceLog.logInt((byte) 6, TraceLog.callerLine(), ptrAddr & 0xff); //trace
		// Masking with 0xff makes a negative byte such as (byte)0x80 count as 128, so it is
		// rejected instead of passing as less than 3.
		if ((ptrAddr & 0xff) > 3)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		// The inherited deviceAddress sets the device bit of frame byte 1: 0 gives 0x80, and any
		// other value gives 0x88.
		deviceType = (deviceAddress == 0) ? (byte)0x00 : (byte)0x08;

		cmdDat = new byte[11];
		retDat = new byte[1];
		datLen = new int[1];
		datLen[0] = 1;
		cmdDat[0] = 0x40;
		cmdDat[1] = (byte)(0x80|deviceType);
		cmdDat[2] = (byte) datLen[0];
		cmdDat[3] = 0;   
		cmdDat[4] = 0;
		cmdDat[5] = 1;
		cmdDat[6] = 0x03;
		cmdDat[7] = 0;
		cmdDat[8] = 0x33;
		cmdDat[9] = ptrAddr;
		cmdDat[10] = data;
		// datLen goes in as the expected reply size and is read back afterwards as the reply count
		// that the checks below depend on.
		retSW = transceive(cmdDat, 11, retDat, datLen);
		if (retSW != 0)
			return retSW;


		TraceLog.logInt((byte) 6, TraceLog.callerLine(), datLen[0]); //trace
		if(datLen[0] == 1)
		{
			TraceLog.logHexByte((byte) 6, TraceLog.callerLine(), retDat[0]);//trace - retDat[0]
			if (retDat[0] != 0x02)
			{
				retSW = TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
			}
		}
		else
		{
			retSW = TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 2);
		}

		return retSW;
	}

	/**
	 * Reads dataLen bytes starting at mainPtrAddr directly into dataBuf and stores the received
	 * count in arrLen[0], which is written only when transceive returns 0.
	 */
	public int readMainMemory(byte mainPtrAddr, byte dataLen, byte[] dataBuf, int[] arrLen)
	{
		int retSW;
		int dataLength;
		byte[] cmdDat;
		byte deviceType;
		int[] datLen;
		// Counts the bytes from the start address to the end of a 256-byte space: address 0xF0
		// gives 255-240+1 = 16, so a request of 0x20 is rejected while 0x10 passes.
		int availableDataLen = 255 - (mainPtrAddr & 0xff) + 1;

		TraceLog.logIntPair((byte) 6, TraceLog.callerLine(), dataLen & 0xff, availableDataLen); //trace
		if ((dataLen & 0xff) > availableDataLen
				|| arrLen == null || dataBuf == null)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		cmdDat = new byte[11];

		dataLength = (dataLen & 0xff);

		// dataBuf must hold the whole request; a dataLen of 0 passes this check and the range
		// check, so a zero-length read is sent.
		if (dataBuf.length < dataLength)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		datLen = new int[1];
		deviceType = (deviceAddress == 0) ? (byte) 0x00 : (byte) 0x08;

		cmdDat[0] = 0x40;
		cmdDat[1] = (byte)(0x80|deviceType);
		// The requested count goes into byte 2 unmasked, so (byte)200 is sent as 0xC8.
		cmdDat[2] = dataLen;
		cmdDat[3] = 0;   
		cmdDat[4] = 0;
		cmdDat[5] = 0;
		cmdDat[6] = 0x03;
		cmdDat[7] = 0;
		cmdDat[8] = 0x30;
		cmdDat[9] = mainPtrAddr;
		cmdDat[10] = 0;

		retSW = transceive(cmdDat, 11, dataBuf, datLen);
		if (retSW != 0)
		{
			return retSW;
		}
		arrLen[0] = datLen[0];
		TraceLog.logInt((byte) 6, TraceLog.callerLine(), arrLen[0]); //trace
		return retSW;
	}

	/**
	 * Reads 1-4 bytes, always from the start of the area because byte 9 is fixed at 0; dataLen 0
	 * and anything above 4 both give code 8.
	 */
	public int readProtectionMemory(byte dataLen, byte[] dataBuf, int[] arrLen)
	{

		int retSW;
		int dataLength;
		byte deviceType;
		byte[] cmdDat;
		int[] datLen;

		dataLength = dataLen&0xff;

		if (dataLength > 4)//szLength 1-4
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}
		if (dataLen == 0 || arrLen == null || dataBuf == null)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		deviceType = (deviceAddress == 0) ? (byte)0x00 : (byte)0x08;

		cmdDat = new byte[11];
		if (dataBuf.length < dataLength)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		datLen = new int[1];
		cmdDat[0] = 0x40;
		cmdDat[1] = (byte)(0x80|deviceType);
		cmdDat[2] = dataLen;
		cmdDat[3] = 0;   
		cmdDat[4] = 0;
		cmdDat[5] = 0;
		cmdDat[6] = 0x03;
		cmdDat[7] = 0;
		cmdDat[8] = 0x34;
		cmdDat[9] = 0;
		cmdDat[10] = 0;
		retSW = transceive(cmdDat, 11, dataBuf, datLen);
		if(retSW==0)
			arrLen[0] = datLen[0];
		return retSW;

	}
	/**
	 * Only the first three bytes of dataBuf are written, to security addresses 1, 2 and 3. dataBuf
	 * is first copied into a zeroed 300-byte buffer, so a dataLen below 3 writes zeros for the
	 * missing bytes, and a dataLen above 300 or beyond dataBuf makes arraycopy throw.
	 */
	public int writeWithProtection(int dataLen, byte[] dataBuf)
	{
		byte[] cmdData=new byte[300];
		byte status=0;
		int[] datLen=new int[1];
		byte[]retData=new byte[300];
		int retSW;

		System.arraycopy(dataBuf, 0, cmdData, 0, dataLen);
		// Reads four security bytes, of which only retData[0] is used. Its low three bits must not
		// all be clear; if they are, code 18 is returned before anything is written.
		retSW=readSecurityMemory((byte)4, retData, datLen);
		if (0!= retSW)	
			return retSW;

		TraceLog.logHexByte((byte) 6, TraceLog.callerLine(), retData[0]);  //trace

		/*Clear the lowest set bit of the first security byte*/
		if((retData[0]&0x07)==0)
			return TraceLog.encodeCode((byte)6, TraceLog.callerLine(), 18);

		// Exactly one bit is cleared, the lowest set bit among bits 0-2: 0x07 becomes 0x06, 0x06
		// becomes 0x04, and 0x04 becomes 0x00.
		if ((retData[0]&0x01) == 0x01){
			status=(byte)(retData[0]&0xfe);
		}else if((retData[0]&  0x02)== 0x02){
			status=(byte)(retData[0]&0xfd);
		}else if((retData[0]&  0x04)== 0x04){
			status=(byte)(retData[0]&0xfb);
		}

		// The reduced byte is presented at security address 0 before the three updates. Any
		// failing step ends the sequence at once, so writes already made before a failure stay in
		// place.
		retSW=presentSecurityCode((byte)0, status);
		if (0!= retSW)	return retSW;

		retSW=updateSecurityMemory((byte)1, cmdData[0]);
		if (0!= retSW)	return retSW;

		retSW=updateSecurityMemory((byte)2, cmdData[1]);
		if (0!= retSW)	return retSW;

		retSW=updateSecurityMemory((byte)3, cmdData[2]);
		if (0!= retSW)	return retSW;

		retSW=presentSecurityCode((byte)0,(byte)0xff);
		if (0!= retSW)	return retSW;

		return retSW;

	}
	/**
	 * Writes one byte at mainPtrAddr with no range check, so every byte value is sent. A reply
	 * byte of 0x02 gives code 8, any other single byte returns 0, and a reply length other than 1
	 * gives code 2.
	 */
	public int updateMainMemory(byte mainPtrAddr, byte data)
	{
		int retSW;
		int datLen[]={1};
		byte cmdDat[] ;
		byte retDat[];
		byte deviceType;

		cmdDat = new byte[11];
		retDat = new byte[1];

		deviceType = (deviceAddress == 0) ? (byte)0x00 : (byte)0x08;

		cmdDat[0] = 0x40;
		cmdDat[1] = (byte)(0x80|deviceType);
		cmdDat[2] = (byte) datLen[0];
		cmdDat[3] = 0;   
		cmdDat[4] = 0;
		cmdDat[5] = 1;
		cmdDat[6] = 0x03;
		cmdDat[7] = 0;
		cmdDat[8] = 0x38;
		cmdDat[9] = mainPtrAddr;
		cmdDat[10] = data;
		retSW = transceive(cmdDat, 11, retDat, datLen);
		if (retSW != 0)
			return retSW;


		TraceLog.logInt((byte) 6, TraceLog.callerLine(), datLen[0]); //trace
		if(datLen[0] == 1)
		{
			TraceLog.logHexByte((byte) 6, TraceLog.callerLine(), retDat[0]); //trace retDat[0]
			if (retDat[0] == 0x02)
			{
				retSW = TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
			}
		}
		else
		{
			retSW = TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 2);
		}

		return retSW;
	}
	/**
	 * secPtrAddr is used as a byte count, not a position: it must be 1-4 and goes into byte 2 as
	 * the length. Byte 9 stays 0, so the read starts at the first security byte;
	 * writeWithProtection passes 4 to get all four.
	 */
	public int readSecurityMemory(byte secPtrAddr, byte[] dataBuf, int[] arrLen)
	{
		int retSW;
		int bufSize;
		byte[] cmdDat;
		byte deviceType;
		int[] datLen;

		bufSize = (secPtrAddr & 0xff);

		if (bufSize > 4)//bufSize 1-4
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		if (secPtrAddr == 0
				|| arrLen == null
				|| dataBuf == null)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		deviceType = (deviceAddress == 0) ? (byte)0x00 : (byte)0x08;

		cmdDat = new byte[11];

		if (dataBuf.length < bufSize)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		datLen = new int[1];

		cmdDat[0] = 0x40;
		cmdDat[1] = (byte)(0x80|deviceType);
		cmdDat[2] = secPtrAddr;
		cmdDat[3] = 0;   
		cmdDat[4] = 0;
		cmdDat[5] = 0;
		cmdDat[6] = 0x03;
		cmdDat[7] = 0;
		cmdDat[8] = 0x31;
		cmdDat[9] = 0;
		cmdDat[10] = 0;


		retSW = transceive(cmdDat, 11, dataBuf, datLen);

		// arrLen is left untouched when the exchange fails.
		if (retSW == 0)
			arrLen[0] = datLen[0];


		return retSW;
	}
	/**
	 * Sends one byte for security address 0-3 with opcode byte 0x39. A reply of 0x02 gives code 8,
	 * and a wrong reply length returns the raw value 2 without passing it through
	 * TraceLog.encodeCode.
	 */
	public int presentSecurityCode(byte secPtrAddr, byte data)
	{
		int retSW;
		byte[] cmdDat,retDat;
		int[] datLen;
		byte deviceType;

		TraceLog.logInt((byte) 6, TraceLog.callerLine(), secPtrAddr&0xff); //trace
		if ((secPtrAddr & 0xff) > 3)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}

		deviceType = (deviceAddress == 0) ? (byte)0x00 : (byte)0x08;

		cmdDat = new byte[11];
		retDat = new byte[1];
		datLen = new int[1];
		datLen[0] = 1;

		cmdDat[0] = 0x40;
		cmdDat[1] = (byte)(0x80|deviceType);
		cmdDat[2] = (byte) datLen[0];
		cmdDat[3] = 0;   
		cmdDat[4] = 0;
		cmdDat[5] = 1;
		cmdDat[6] = 0x03;
		cmdDat[7] = 0;
		cmdDat[8] = 0x39;
		cmdDat[9] = secPtrAddr;
		cmdDat[10] = data;
		retSW = transceive(cmdDat, 11, retDat, datLen);
		if (retSW != 0) return retSW;


		TraceLog.logInt((byte) 6, TraceLog.callerLine(), datLen[0]); //trace
		if(datLen[0] == 1)
		{
			TraceLog.logHexByte((byte) 6, TraceLog.callerLine(), retDat[0]); //trace - retDat[0]
			if (retDat[0] == 0x02)
			{
				retSW = TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
			}
		}
		else
		{
			retSW = 2;
		}

		return retSW;
	}
	/**
	 * Ignores the status of the base open and returns only the firmware-load status for selector
	 * 4.
	 */
	@Override
	public int open()
	{
		super.open();
		int retSW = loadFirmware((byte) 4);
		return retSW;
	}
	/**
	 * Writes one byte at protection address 0-31; 0x20 and above, including negative bytes, are
	 * rejected. Reply checks match updateMainMemory.
	 */
	public int writeProtectionMemory(byte  dataAddr, byte  data)
	{
		int retSW;
		int[] datLen=new int[1];
		byte cmdDat[] ;
		byte retDat[] ;
		byte deviceType;

		TraceLog.logInt((byte) 6, TraceLog.callerLine(), dataAddr&0xff); //trace
		if((dataAddr&0xff)>0x1f)
		{
			return TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
		}
		cmdDat = new byte[11];
		retDat = new byte[1];

		datLen[0]=1;

		deviceType = (deviceAddress == 0) ? (byte)0x00 : (byte)0x08;

		cmdDat[0] = 0x40;
		cmdDat[1] = (byte)(0x80|deviceType);
		cmdDat[2] = (byte)datLen[0];
		cmdDat[3] = 0;   
		cmdDat[4] = 0;
		cmdDat[5] = 1;
		cmdDat[6] = 0x03;
		cmdDat[7] = 0;
		cmdDat[8] = 0x3C;
		cmdDat[9] = dataAddr;
		cmdDat[10] = data;
		retSW = transceive(cmdDat, 11, retDat, datLen);
		if (retSW != 0)
			return retSW;



		TraceLog.logInt((byte) 6, TraceLog.callerLine(), datLen[0]); //trace
		if(datLen[0] == 1)
		{
			TraceLog.logHexByte((byte) 6, TraceLog.callerLine(), retDat[0]);  //trace retDat[0]
			if (retDat[0] == 0x02)
			{
				retSW = TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 8);
			}
		}
		else
		{
			retSW = TraceLog.encodeCode((byte) 6, TraceLog.callerLine(), 2);
		}

		return retSW;
	}
}
