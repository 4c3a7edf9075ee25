/*
 * Wraps a second card type's commands as variable-length frames sent through the inherited
 * transceive, each starting 0x40, 0x83 and followed by a fixed byte pattern and the caller's
 * arguments. Methods range-check their byte arguments after masking with 0xff and return
 * TraceLog.encodeCode(7, ...) with code 8 on a bad value; otherwise they return the transceive
 * status unchanged. Callers pass a reply buffer and a one-element datLen array that each method
 * presets before the exchange. open opens the base reader and then loads firmware with selector 8.
 */
package app.reader;

import brisato.hw.HardwareInterface;
import app.log.TraceLog;

public class Sle6636Card extends CardReader
{
	public Sle6636Card(HardwareInterface iface) throws CardException
	{
		super(iface);
	}

	/**
	 * Sends a fixed 8-byte frame carrying command, adAddr and dataLen without checking them.
	 */
	public int sendCommand(
			byte command,
			byte adAddr,
			byte dataLen, 
			byte type,
			byte[] retDatBuf,
			int[] datLen)
	{
		byte[] SLE6636Command;
		int retSW;

		SLE6636Command = new byte[]{0x40, (byte) 0x83, 0x04, 0x00, 0x06, command, adAddr,
				dataLen };
		// Clearing datLen before the exchange leaves the reply size for transceive to fill in.
		datLen[0] = 0;
		retSW = transceive(SLE6636Command, 8, retDatBuf, datLen);
		return retSW;
	}

	public int writeData(
			byte address,
			byte command,
			byte dataLen,
			byte[] dataBuf,
			byte type,
			byte[] retDatBuf,
			int[] datLen)
	{
		int retSW;
		int cmdLength;
		byte[] tempDatList;

		TraceLog.logIntTriple((byte) 7, TraceLog.callerLine(), address & 0xff, command & 0xff, dataLen & 0xff);         //trace

		if ((address&0xff)>2||(address&0xff)<0 )
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}

		if ((command&0xff)<0 || (command&0xff)>255)//command 0-255
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}

		if ((dataLen&0xff)<0 || (dataLen&0xff)>7)//dataLen 0-7
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}

		// The frame is the 7-byte header plus the payload, so dataLen 5 gives 12 bytes and the 0-7
		// limit keeps frames at 7-14 bytes. dataBuf must hold at least dataLen bytes or arraycopy
		// throws.
		cmdLength=dataLen+7;
		tempDatList = new byte[cmdLength];
		tempDatList[0] = 0x40;
		tempDatList[1] = (byte) 0x83;
		tempDatList[2] = 0x09;
		tempDatList[3] = 0x00;
		tempDatList[4] = 0x05;
		tempDatList[5] = address;
		tempDatList[6] = command;
		System.arraycopy(dataBuf, 0, tempDatList, 7, dataLen);
		// Transmit command to device
		datLen[0] = 0;
		retSW = transceive(tempDatList, cmdLength, retDatBuf, datLen);
		if (retSW != 0)
			return retSW;
		return retSW;
	}
	/**
	 * Reads from address 0-47; the command argument carries the read length and must be 1-48.
	 */
	public int readData(
			byte address,
			byte command,
			byte dataLen,
			byte[] retDatBuf,
			int[] datLen)
	{
		int retSW;
		byte[] tempDatList;

		TraceLog.logIntPair((byte) 7, TraceLog.callerLine(), address & 0xff, command & 0xff);         //trace

		if ((address&0xff)>47 ||(address&0xff)<0 )
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}

		if ((command&0xff)<=0 || (command&0xff)>48)//dataLen 1-48
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}

		tempDatList = new byte[]{0x40, (byte) 0x83, 0x03, 0x00, 0x00, address, command};

		// Unlike the other methods, datLen is preset from dataLen before the exchange instead of
		// being cleared.
		datLen[0] = dataLen&0xff;
		retSW = transceive(tempDatList, 7, retDatBuf, datLen);

		return retSW;
	}

	/**
	 * bufferLen must be 0-31 and becomes the sixth frame byte.
	 */
	public int readBuffer(
			byte  bufferLen,
			byte  type,
			byte[] retDatBuf,
			int[] datLen)
	{
		int retSW;
		byte[] tempDatList;

		TraceLog.logInt((byte) 7, TraceLog.callerLine(), bufferLen&0xff); //trace log
		if ((bufferLen&0xff)<0||(bufferLen&0xff)>31) //buffer 0-31
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}
		tempDatList = new byte[]{0x40, (byte) 0x83, 0x02, 0x00, 0x04,bufferLen};
		datLen[0] = 0;
		retSW = transceive(tempDatList, 6, retDatBuf, datLen);

		return retSW;
	}
	public int readStatus(
			byte  pointerAdd,
			byte[] retDatBuf,
			int[] datLen)
	{
		int retSW;
		byte[] tempDatList;

		// Only 8 is accepted, and pointerAdd never enters the frame, so the same 7 bytes are
		// always sent.
		if ((pointerAdd&0xff)!=8)//pointerAdd =8
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}

		tempDatList = new byte[]{0x40, (byte) 0x83, 0x03, 0x00, 0x02, 0x00, 0x05};
		datLen[0] = 0;
		retSW = transceive(tempDatList, 7, retDatBuf, datLen);

		return retSW;
	}

	/**
	 * Here command is the payload length (1-48), and dataLen, limited to 0-47, is sent as byte 5.
	 */
	public int writeAddressedData(
			int dataAddress,
			byte dataLen, 
			byte  command,
			byte[] dataBuf, 
			byte  type,
			byte[] retDatBuf,
			int[] datLen)
	{
		byte[] SLE6636Command;
		int retSW, cmdLength;

		TraceLog.logIntPair((byte) 7, TraceLog.callerLine(), dataLen & 0xff, command & 0xff); //trace log
		// Check the address range (0-47) and the length range (1-48).
		if (((dataLen&0xff) < 0) || ((dataLen&0xff) > 47))
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}
		if (((command&0xff) <= 0) 
				|| ((command&0xff) > 48))
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}

		// The frame is command+7 bytes, so command 10 gives 17; dataBuf needs at least command
		// bytes.
		cmdLength=command+7;
		SLE6636Command = new byte[cmdLength];

		// Prepare command buffer.
		SLE6636Command[0] = 0x40;
		SLE6636Command[1] = (byte) 0x83;
		// dataAddress is split low byte first into bytes 2 and 3, and higher bits are dropped:
		// 0x0123 becomes 0x23, 0x01.
		SLE6636Command[2] = (byte)dataAddress;
		SLE6636Command[3] = (byte)(dataAddress >> 8);
		SLE6636Command[4] = 0x01;
		SLE6636Command[5] = dataLen;
		SLE6636Command[6] = command;
		System.arraycopy(dataBuf, 0, SLE6636Command, 7, command);

		// datLen is preset from type instead of being cleared.
		datLen[0] = type&0xff;
		retSW = transceive(SLE6636Command, cmdLength, retDatBuf, datLen);

		return retSW;
	}
	public int readRegister(
			byte address, 
			byte data, 
			byte dataLen, 
			byte[] retDatBuf, 
			int[] datLen)
	{
		byte[] SLE6636Command;
		int retSW;

		TraceLog.logInt((byte) 7, TraceLog.callerLine(), address & 0xff); //trace
		// Only addresses 0-4 are accepted; data is sent unchecked as the last frame byte.
		if (((address&0xff) < 0) || ((address&0xff) > 4))//address 0-4
		{
			return TraceLog.encodeCode((byte) 7, TraceLog.callerLine(), 8);
		}

		SLE6636Command = new byte[]{0x40, (byte) 0x83, 0x03, 0x00, 0x03, address, data};
		datLen[0] = 0;
		retSW = transceive(SLE6636Command, 7, retDatBuf, datLen);

		return retSW;
	}
	/**
	 * Ignores the status of the base open and returns only the firmware-load status for selector
	 * 8.
	 */
	@Override
	public int open()
	{
		super.open();
		int retSW  = loadFirmware((byte) 8);
		return retSW;
	}
}
