/*
 * Wraps an Android USB connection to a bulk-transfer device. It picks the device's interface by
 * smart-card class and endpoint number, and offers packetized write, read and descriptor queries.
 * An open runs through openDeviceWithInterface: permission check, openDevice, findInterface,
 * claimInterface and findEndpoints, and connected is set only at the end. write and read share one
 * ReentrantLock taken with tryLock, so an overlapping transfer gets a busy code instead of
 * waiting. Control requests pass down getSerialNumber, getStringDescriptor, getDescriptor and
 * controlTransfer, with lengths in one-element arrays that carry the byte count back. Two native
 * calls reset the device and clear endpoint halts, each keyed by the connection's file descriptor.
 */
package brisato.hw;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import app.log.DebugLogger;
import app.log.TraceLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//---------------------------------------

//Hardware Interface

//---------------------------------------
public class HardwareInterface
{

    /**
     * Loads the native library behind Reset and ClearHalt once, when the class is first
     * initialized and before any instance exists.
     */
    static
    {
        System.loadLibrary("AlUSB");
    }

    //Logging
    private DebugLogger logger;

    //Android and USB objects
    private Context context;
    private UsbManager usbManager;
    private UsbInterface m_usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointInterrupt;
    /**
     * Held as Object and cast back to UsbDevice in resetDevice; a non-null value is half of the
     * isOpen test.
     */
    private Object usbDevice;

    //Internal state variables
    private boolean connected;
    /**
     * Remembers whether endpoint number 4 or 2 chose the interface, so resetDevice reopens with
     * the same choice.
     */
    private boolean altSetting;
    /**
     * Guards write and read; both take it with tryLock and release it on every return path shown.
     */
    private Lock lock;

    private HardwareType hwType;

    /**
     * Both natives take the value from getFileDescriptor; the callers in this class ignore their
     * int results.
     */
    private static native int Reset(int m_conn);

    private static native int ClearHalt(int m_conn, int addr);


    /**
     * setContext must run before init, because createLogger builds a logger only when a context is
     * already set.
     */
    public HardwareInterface(HardwareType type, Context context)
    {
        setContext(context);
        init(type);
    }

    /**
     * Returns the first interface of class USB_CLASS_CSCID and subclass 0 that has an endpoint
     * with the wanted number; masking with 0x0F drops the direction bit, so addresses 0x82 and
     * 0x02 both give 2.
     */
    private UsbInterface findInterface(UsbDevice device, boolean isAltSetting)
    {
        //Devices with more than one interface use endpoint number 4

        final int kEndpointNumber = isAltSetting ? 4 : 2;

        int iCount = device.getInterfaceCount();
        TraceLog.logInt((byte) 0, TraceLog.callerLine(), iCount);

        UsbInterface usbInterface = null;
        for (int i = 0; i < iCount; i++)
        {
            usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID && usbInterface.getInterfaceSubclass() == 0)
            {
                for (int k = 0; k < usbInterface.getEndpointCount(); k++)
                {
                    UsbEndpoint ep = usbInterface.getEndpoint(k);
                    int addr = ep.getAddress() & 0x0F;
                    if (addr == kEndpointNumber)
                    {
                        //this usb interface is smart card (CCID) class
                        return usbInterface;
                    }
                }
            }
        }

        // When nothing matched, usbInterface still holds the last interface examined, so that one
        // is returned; null comes back only when the device reports no interfaces.
        return usbInterface;
    }


    /**
     * Builds the endpoint list, interface by interface, for the error thrown when no interface
     * fits; address 0x81 prints as ep-0x81.
     */
    private static String describeDevice(UsbDevice device)
    {
        int iCount = device.getInterfaceCount();
        UsbInterface usbInterface;

        String desc = "";
        if (iCount == 0)
        {
            desc = desc + "Usb getInterfaceCount() returns 0";
        }

        for (int index = 0; index < iCount; index++)
        {
            usbInterface = device.getInterface(index);
            desc = desc + "-----interface:" + index + "------";

            for (int k = 0; k < usbInterface.getEndpointCount(); k++)
            {
                UsbEndpoint ep = usbInterface.getEndpoint(k);
                desc = desc + "ep-0x" + Integer.toHexString(ep.getAddress() & 0xFF) + "\n";
            }
        }
        return desc;
    }

    /**
     * Passes the full address with its direction bit, so 0x81 and 0x01 name different endpoints.
     */
    private void clearEndpointHalt(int conn, UsbEndpoint ep)
    {
        int addr = ep.getAddress();
        ClearHalt(conn, addr);
    }

    /**
     * Starts from cleared state, then builds the logger, sets the type and creates the lock; a bad
     * type throws before the lock is made.
     */
    private void init(HardwareType hwType)
    {
        resetState();
        createLogger();
        setHwType(hwType);
        lock = new ReentrantLock();
    }

    /**
     * Sorts endpoints by type and direction into bulk OUT, bulk IN and interrupt IN; when several
     * fit one role, the later one wins. Both bulk endpoints are required, and a missing one throws
     * with the endpoint list. The interrupt endpoint is optional.
     */
    private void findEndpoints(UsbInterface usbInterface) throws HardwareException
    {
        String desc = "";
        int epnums = usbInterface.getEndpointCount();

        UsbEndpoint ep;
        for (int index = 0; index < epnums; index++)
        {
            ep = usbInterface.getEndpoint(index);
            desc = desc + "ep-0x" + Integer.toHexString(ep.getAddress() & 0xFF) + "\n";

            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
                {
                    endpointOut = ep;
                } else
                {
                    endpointIn = ep;
                }
            } else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
            {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    endpointInterrupt = ep;
                }
            }
        }

        if (endpointOut == null || endpointIn == null)
        {
            TraceLog.logString((byte) 0, TraceLog.callerLine(), " not all endpoints found\n" + desc);
            throw new HardwareException(" not all endpoints found" + desc);
        }
    }

    /**
     * length[0] is the requested count on entry and the transferred count on return, so asking for
     * 64 and receiving 18 leaves 18. Without a connection it returns false, and a negative result
     * clears halts and returns false.
     */
    private boolean controlTransfer(int requestType,
                                    int request,
                                    int value,
                                    int index,
                                    byte[] buffer,
                                    int[] length,
                                    int timeout)
    {
        int controlResult;

        if (connection == null)
            return false;

        try
        {
            controlResult = connection.controlTransfer(requestType, request, value, index, buffer, length[0], 1000);
            if (controlResult < 0)
            {
                TraceLog.logInt((byte) 0, TraceLog.callerLine(), controlResult);

                // The direction constants are passed as the addresses, 0x80 and 0x00.
                ClearHalt(connection.getFileDescriptor(), UsbConstants.USB_DIR_IN);
                ClearHalt(connection.getFileDescriptor(), UsbConstants.USB_DIR_OUT);
                return false;
            }

            if (controlResult < length[0])
            {
                TraceLog.logIntPair((byte) 0, TraceLog.callerLine(), controlResult, length[0]);
                length[0] = controlResult;
            } else
            {
                length[0] = controlResult;
            }
        } catch (Exception e)
        {
        }

        return true;
    }

    /**
     * Manager, device and interface choice are stored before any check so resetDevice can reuse
     * them; connected is set only after the endpoints are found, so isOpen stays false after any
     * failure here.
     */
    private boolean openDeviceWithInterface(UsbManager manager, UsbDevice device, boolean isAltSetting) throws HardwareException
    {
        if (device == null || manager == null)
        {
            throw new IllegalArgumentException("UsbDevice or Manager is null");
        }

        usbManager = manager;
        usbDevice = device;
        altSetting = isAltSetting;

        if (!usbManager.hasPermission(device))
        {
            throw new HardwareException("USB Device Permission denied");
        }

        connection = usbManager.openDevice(device);
        m_usbInterface = findInterface(device, isAltSetting);

        if (m_usbInterface == null)
        {
            String desc = HardwareInterface.describeDevice(device);
            throw new HardwareException("Fail to find correct USB interface\n" + desc);
        }

        // claimInterface throws IllegalArgumentException if openDevice gave no connection.
        if (!claimInterface(m_usbInterface))
        {
            throw new HardwareException("Fail to claim interface(" + m_usbInterface.getId() + "/" + device.getInterfaceCount() + ")");
        }

        try
        {
            findEndpoints(m_usbInterface);
        } catch (HardwareException e)
        {
            // Releases the claim and closes the connection before rethrowing, so a failed endpoint
            // search does not keep the interface claimed.
            connection.releaseInterface(m_usbInterface);
            connection.close();
            throw e;
        }
        connected = true;

        return true;
    }

    /**
     * wValue puts descriptor type 3 in the high byte and the string index in the low byte, so
     * index 3 gives 0x303. Masking keeps (byte) 0x85 at 0x85 instead of a negative value. At most
     * 64 bytes are requested, and the call succeeds only when the type byte buffer[1] is 3.
     */
    private boolean getStringDescriptor(byte[] buffer, byte index, int languageID)
    {
        int[] bufferLength = {64};
        //GET_DESCRIPTOR (6) request for a string descriptor (type 3)
        if (getDescriptor(buffer, UsbConstants.USB_DIR_IN, 6, 0x300 | (index & 0xFF), languageID & 0xFFFF, bufferLength))
        {
            TraceLog.logHexBytePair((byte) 0, TraceLog.callerLine(), buffer[0], buffer[1]);
            return buffer[1] == 3;
        }
        return false;
    }

    /**
     * Accepts each of the three constants; a null type throws NullPointerException from the switch
     * itself.
     */
    private void setHwType(HardwareType type)
    {
        switch (type)
        {
            case eEMPTY:
            case eUSB:
            case eRS232:
                hwType = type;
                break;
            default:
                throw new IllegalArgumentException("Hardware Interface HWType is invalid");
        }
    }

    /**
     * A forcing claim is tried first and its failure is only logged; the result of the second,
     * non-forcing claim decides. If that fails, the connection is closed and false returned.
     */
    private boolean claimInterface(UsbInterface usbInterface)
    {
        boolean claimInterfaceResult;

        if (connection == null)
        {
            TraceLog.logString((byte) 0, TraceLog.callerLine(), "null");
            throw new IllegalArgumentException("UsbDeviceConnection is null");
        }

        if (!connection.claimInterface(usbInterface, true))
        {
            TraceLog.logString((byte) 0, TraceLog.callerLine(), "false");
        }

        claimInterfaceResult = connection.claimInterface(usbInterface, false);
        if (!claimInterfaceResult)
        {
            TraceLog.logString((byte) 0, TraceLog.callerLine(), "false");
            connection.close();
            return false;
        }

        return true;
    }

    /**
     * Leaves logger null without a context; write and read then skip their per-byte logging.
     */
    private void createLogger()
    {
        if (context == null)
            return;

        logger = new DebugLogger(context);

    }

    /**
     * Clears the device, the connection and both bulk endpoints and drops connected. usbManager,
     * altSetting and m_usbInterface are left as they are, and resetDevice relies on usbManager
     * staying set.
     */
    private void resetState()
    {
        usbDevice = null;
        connection = null;
        endpointOut = null;
        endpointIn = null;
        connected = false;
    }

    /**
     * Sends the buffer in chunks of the OUT endpoint's max packet size, each zero padded. With a
     * max size of 64, 150 bytes go out as 64, 64 and 22. Returns 0 on success or an encoded code:
     * 9 not open, 3 busy, 1 transfer error. Without a context nothing is logged.
     */
    public int write(byte[] buffer, int length)
    {
        int endPointMaxSize;
        int dataLen;
        int offset = 0;
        int nextOffset;
        int transferred;
        byte[] pBuffToSend;

        if (!isOpen())
        {
            TraceLog.logString((byte) 0, TraceLog.callerLine(), "false");
            return TraceLog.encodeCode((byte) 0, TraceLog.callerLine(), 9);
        }

        // The packet buffer is sized once and reused; zeroing it each pass means bytes past
        // dataLen are 0, though only dataLen bytes go to bulkTransfer.
        endPointMaxSize = endpointOut.getMaxPacketSize();
        pBuffToSend = new byte[endPointMaxSize];

        if (!lock.tryLock())
        {   //If we can't get the lock, another transfer is already in progress.
            TraceLog.logString((byte) 0, TraceLog.callerLine(), "locked");
            return TraceLog.encodeCode((byte) 0, TraceLog.callerLine(), 3);
        }

        try
        {
            //Send the data in packets of at most endPointMaxSize bytes
            while (true)
            {
                nextOffset = offset + endPointMaxSize;
                // The final packet is the one whose end reaches length; a length of 0 still sends
                // one empty packet.
                if (nextOffset >= length)
                {
                    dataLen = length - offset;
                } else
                {
                    dataLen = endPointMaxSize;
                }

                for (int index = 0; index < endPointMaxSize; index++)
                    pBuffToSend[index] = 0;
                System.arraycopy(buffer, offset, pBuffToSend, 0, dataLen);

                for (int i = 0; i < dataLen; i++)
                {
                    String data = "pBuffToSend[" + i + "]=" + Integer.toHexString(pBuffToSend[i] & 0xFF);
                    if (logger != null)
                        logger.writeLine(data);
                }

                transferred = connection.bulkTransfer(endpointOut, pBuffToSend, dataLen, 5000);

                TraceLog.logInt((byte) 0, TraceLog.callerLine(), transferred);

                if (transferred < 0)
                {
                    // Unlocks first, then logs the failed packet and clears the OUT endpoint's
                    // halt before returning error code 1.
                    lock.unlock();

                    TraceLog.logIntPair((byte) 0, TraceLog.callerLine(), endpointOut.getAddress(), dataLen);
                    TraceLog.logHexArray((byte) 0, TraceLog.callerLine(), pBuffToSend, dataLen);

                    clearEndpointHalt(connection.getFileDescriptor(), endpointOut);
                    return TraceLog.encodeCode((byte) 0, TraceLog.callerLine(), 1);
                }

                if (nextOffset >= length)
                {
                    lock.unlock();
                    return 0;
                }

                offset = nextOffset;
            }
        } catch (RuntimeException e)
        {
            // A failed copy or log line still releases the lock.
            lock.unlock();
            throw e;
        }
    }

    /**
     * bufferLength[0] is the most to read on entry and the byte count on success; on failure it
     * stays as passed. Codes match write: 9 not open, 3 busy, and 1 for a failed transfer after
     * the IN endpoint's halt is cleared.
     */
    public int read(byte[] buffer, int[] bufferLength)
    {
        int iRet = 0;
        if (!isOpen())
        {
            return TraceLog.encodeCode((byte) 0, TraceLog.callerLine(), 9);
        }

        if (!lock.tryLock())
        {   //If we can't get the lock, another transfer is already in progress.
            return TraceLog.encodeCode((byte) 0, TraceLog.callerLine(), 3);
        }

        // One bulk transfer with a 5000 ms timeout, made while the lock is held.
        iRet = connection.bulkTransfer(endpointIn, buffer, bufferLength[0], 5000);

        TraceLog.logInt((byte) 0, TraceLog.callerLine(), iRet);

        if (iRet < 0)
        {
            TraceLog.logIntPair((byte) 0, TraceLog.callerLine(), endpointOut.getAddress(), bufferLength[0]);
            if (bufferLength[0] > 0)
                TraceLog.logHexArray((byte) 0, TraceLog.callerLine(), buffer, bufferLength[0]);
            clearEndpointHalt(connection.getFileDescriptor(), endpointIn);
            lock.unlock();
            return TraceLog.encodeCode((byte) 0, TraceLog.callerLine(), 1);
        }

        for (int i = 0; i < iRet; i++)
        {
            String data = "pBuffToRead[" + i + "]=" + Integer.toHexString(buffer[i] & 0xFF);
            if (logger != null)
                logger.log(data, new Object[0]);
        }

        //Return the exact length read.
        bufferLength[0] = iRet;
        lock.unlock();
        return 0;
    }

    //---------
    //Public methods
    //---------

    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Returns true at once when not connected. Otherwise it releases the interface and closes the
     * connection. Above SDK 21 a failed release is still reported as true and m_usbInterface is
     * cleared. At 21 or below the release's own result is returned and the field is kept. With no
     * interface to release the result is false, and resetState runs on every connected path.
     */
    public boolean close()
    {
        boolean result = false;

        if (!connected)
            return true;

        if (connection != null)
        {
            if (m_usbInterface != null)
            {
                result = connection.releaseInterface(m_usbInterface);
                if (Build.VERSION.SDK_INT > 21)
                {
                    if (!result)
                    {
                        result = true;
                    }
                    m_usbInterface = null;
                }
            }
            connection.close();
        }
        resetState();
        return result;
    }


    /**
     * Always uses endpoint number 2, the single-interface choice.
     */
    public boolean openDevice(UsbManager manager, UsbDevice device) throws HardwareException
    {
        return openDeviceWithInterface(manager, device, false);
    }


    /**
     * Data goes through a 512-byte buffer, so bufferLength[0] must not be over 512. A copy that
     * overruns pBuffer returns false.
     */
    public boolean getDescriptor(byte[] pBuffer,
                                 int type,
                                 int request,
                                 int value,
                                 int index,
                                 int[] bufferLength)
    {
        byte[] transferBuffer = new byte[512];

        if (pBuffer == null)
            throw new IllegalArgumentException("getDesc parameter is invalid");

        // controlTransfer rewrites bufferLength[0] to the count received, so only that many bytes
        // are copied; an 18-byte device descriptor copies 18.
        if (!controlTransfer(type, request, value, index, transferBuffer, bufferLength, 1000))
        {
            return false;
        }

        try
        {
            System.arraycopy(transferBuffer, 0, pBuffer, 0, bufferLength[0]);
        } catch (Exception e)
        {
            return false;
        }

        return true;
    }


    /**
     * Reads the device descriptor and its iSerialNumber index. It takes the first language ID from
     * string descriptor 0, then fetches the serial string in that language. The string's bytes
     * after its two-byte header go raw into ppBuffer, with their count in pBufferSize[0]. An index
     * of 0 gives size 0 and true, and any failed descriptor read returns false.
     */
    public boolean getSerialNumber(byte[] ppBuffer, byte[] pBufferSize)
    {
        boolean result;
        byte[] stringBuffer = new byte[255];
        byte[] deviceDescriptor = new byte[18];
        byte[] languageIDs = new byte[2];
        int languageID = 0;

        //GET_DESCRIPTOR (6) request for the 18-byte device descriptor (type 1)
        result = getDescriptor(deviceDescriptor, UsbConstants.USB_DIR_IN, 6, 0x100, 0, new int[]{18});
        if (result != true)
        {
            return false;
        }

        byte serialIndex = deviceDescriptor[0x10];    //iProduct=0x0F; iSerialNumber=0x10; nNumberOfConfiguration=0x11

        if (serialIndex == 0)
        {
            TraceLog.logHexByte((byte) 0, TraceLog.callerLine(), deviceDescriptor[0x10]);
            pBufferSize[0] = 0;
            result = true;
        } else
        {
            byte[] pBuffer = new byte[64];

            // String index 0 returns the list of language IDs; the first ID sits at bytes 2 and 3,
            // low byte first.
            result = getStringDescriptor(stringBuffer, (byte) 0, 0);
            TraceLog.logString((byte) 0, TraceLog.callerLine(), Boolean.toString(result) + "/" + Byte.toString(stringBuffer[0]));

            if (result || stringBuffer[0] != 0x04)
            {
                languageIDs[0] = stringBuffer[2];
                languageIDs[1] = stringBuffer[3];
                TraceLog.logHexBytePair((byte) 0, TraceLog.callerLine(), languageIDs[0], languageIDs[1]);
            }
            if (result)
            {
                // Low byte first: bytes 0x09 and 0x04 give 0x0409.
                languageID = (languageIDs[0] & 0xFF) | ((languageIDs[1] & 0xFF) << 8);
                result = getStringDescriptor(pBuffer, serialIndex, languageID);
                if (!result)
                {
                    return false;
                }
            } else
            {
                return false;
            }

            // The length byte less the two-byte header, capped so it fits both pBuffer after that
            // header and ppBuffer.
            int serialLength = (pBuffer[0] & 0xff) - 2;
            serialLength = Math.min(serialLength, pBuffer.length - 2);
            serialLength = Math.min(serialLength, ppBuffer.length);
            // A length byte of 26 gives 24, which passes both caps when ppBuffer holds at least 24
            // bytes.
            pBufferSize[0] = (byte) serialLength;
            System.arraycopy(pBuffer, 2, ppBuffer, 0, serialLength);
            result = true;
        }
        return result;
    }


    /**
     * Needs both a stored device and a completed open; a failed open can set usbDevice without
     * setting connected.
     */
    public boolean isOpen()
    {
        return usbDevice != null && connected;
    }


    /**
     * Exactly one interface selects endpoint number 2; any other count, zero included, selects 4.
     */
    public boolean openDeviceSelectInterface(UsbManager manager, UsbDevice device) throws HardwareException
    {
        boolean isAltSetting = device.getInterfaceCount() != 1;
        if (!isAltSetting)
        {
            return openDeviceWithInterface(manager, device, false);
        }
        return openDeviceWithInterface(manager, device, true);
    }


    public HardwareType getHwType()
    {
        return hwType;
    }


    public Object getLogger()
    {
        return logger;
    }


    /**
     * Null before any open and after close, since resetState clears it.
     */
    public Object getDevice()
    {
        return usbDevice;
    }

    /**
     * Needs an open connection. After the native reset it waits 300 ms, closes the old connection,
     * then reopens the same manager, device and interface choice.
     */
    public boolean resetDevice() throws HardwareException
    {
        Reset(connection.getFileDescriptor());
        try
        {
            // An interrupted sleep is only printed, and the reopen still goes ahead.
            Thread.sleep(300);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // The device is captured before close, because close's resetState nulls usbDevice;
        // usbManager and altSetting survive it.
        UsbDevice device = (UsbDevice) usbDevice;
        close();
        return openDeviceWithInterface(usbManager, device, altSetting);
    }
}
