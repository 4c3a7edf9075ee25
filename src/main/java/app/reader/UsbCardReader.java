/*
 * Pairs a USB channel, opened in the constructor, with a CcidReader that carries out transport
 * requests over that channel. getStatus and readCardStatus act only when both the connection and
 * the protocol are present and return 255 otherwise; close needs only the connection. The static
 * checkDescriptor accepts a HardwareInterface only when three control-transfer replies match
 * built-in tables byte for byte: the configuration descriptor and then two class requests.
 */
package app.reader;

import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;
import app.log.TraceLog;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbCardReader {
    private CcidReader cardProtocol;
    private UsbCardChannel connection;

    public UsbCardReader(UsbManager usbManager, UsbDevice usbDevice, CcidReader hwProtocol) {
        cardProtocol = hwProtocol;
        connection = new UsbCardChannel();
        connection.open(usbManager, usbDevice);
    }

    /**
     * Logs the hardware type and returns false for anything other than eUSB. The three checks are
     * joined with short-circuit &&, so checkClock and checkRate are never queried once an earlier
     * check has failed.
     */
    protected static boolean checkDescriptor(HardwareInterface hwi) {
        int retSW = 0;
        // expected configuration descriptor
        byte[] desc = new byte[]{9, 2, 93, 0, 1, 1, 0, -128, 25, 9, 4, 0, 0, 3, 11, 0, 0, 0, 54, 33, 0, 1, 0, 3, 3, 0, 0, 0, 116,
                14, 0, 0, 116, 14, 0, 0, 1, -38, 38, 0, 0, 72, -37, 4, 0, 53, -2, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, -66,
                4, 4, 0, 16, 1, 0, 0, -1, -1, 0, 0, 0, 1, 7, 5, -127, 3, 4, 0, 32, 7, 5, 2, 2, 16, 0, 0, 7, 5, -125, 2,
                16, 0, 0};
        byte[] retData = new byte[0xff];
        // The expected length is passed as the requested transfer size. Replies land in a 255-byte
        // buffer, and only the first desc.length bytes are compared.
        int[] dataLen = new int[]{desc.length};
        HardwareType hwType = hwi.getHwType();

        switch (hwType) {
            case eUSB:
                // Standard GET_DESCRIPTOR request (0x06) with value 0x200: descriptor type 2 in
                // the high byte and index 0 in the low byte, which is the first configuration
                // descriptor.
                if (hwi.getDescriptor(retData, UsbConstants.USB_DIR_IN, 0x06, 0x200, 0, dataLen) == true)
                    retSW = 1;
                break;
            default:
                TraceLog.logString((byte) 21, TraceLog.callerLine(), hwType.toString());
                break;
        }

        if (retSW == 1) {
            retSW = 1;
            for (int i = 0; i < desc.length; i++) {
                // Logs the first differing position and the received byte in hex, then stops
                // comparing.
                if (retData[i] != desc[i]) {
                    retSW = 0;
                    TraceLog.logStringPair((byte) 21, TraceLog.callerLine(), Integer.toString(i), Integer.toHexString(retData[i]&0xff)); //trace
                    break;
                }
            }
        }
        return ((retSW == 1) && (checkClock(hwi)) && checkRate(hwi));
    }

    /**
     * Issues request 0x02 with request type 0xa1 and expects the first four reply bytes to match
     * clk; a failed transfer or any mismatch returns false.
     */
    private static boolean checkClock(HardwareInterface hwi) {
        byte[] clk = new byte[]{0x74, 0x0E, 0x0, 0x0};
        byte[] retData = new byte[0xff];
        int[] dataLen = new int[]{clk.length};
        int retSW = 0;
        HardwareType hwType = hwi.getHwType();
        switch (hwType) {
            case eUSB:
                if (hwi.getDescriptor(retData, 0xa1, 0x02, 0, 0, dataLen) == true)
                    retSW = 1;
                break;
            default:
                TraceLog.logString((byte) 21, TraceLog.callerLine(), hwType.toString());
                break;
        }
        if (retSW == 1) {
            for (int i = 0; i < clk.length; i++) {
                if (retData[i] != clk[i]) {
                    TraceLog.logStringPair((byte) 21, TraceLog.callerLine(), Integer.toString(i), Integer.toHexString(retData[i]&0xff)); //trace
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Follows the same pattern as checkClock with request 0x03 and the longer rate table, which
     * has to fit within the 255-byte reply buffer.
     */
    private static boolean checkRate(HardwareInterface hwi) {
        byte[] rate = new byte[]{0x0F, 0X07, 0X00, 0X00, (byte)0xC5, 0X07, 0X00, 0X00, (byte)0x69, 0X09, 0X00, 0X00, (byte)0xB7, 0X09, 0X00, 0X00,
                (byte)0xF3, 0X0C, 0X00, 0X00, 0X1D, 0X0E, 0X00, 0X00, (byte)0x8A, 0X0F, 0X00, 0X00, (byte)0xD2, 0X12, 0X00, 0X00,
                0X6d, 0X13, 0X00, 0X00, (byte)0xe7, 0X19, 0X00, 0X00, 0X3B, 0X1C, 0X00, 0X00, 0X15, 0X1F, 0X00, 0X00,
                (byte)0xa3, 0X25, 0X00, 0X00, (byte)0xda, 0X26, 0X00, 0X00, (byte)0xce, 0X33, 0X00, 0X00, 0X75, 0X38, 0X00, 0X00,
                0X2a, 0X3E, 0X00, 0X00, 0X47, 0X4B, 0X00, 0X00, (byte)0xb4, 0X4D, 0X00, 0X00, (byte)0xb0, 0X54, 0X00, 0X00,
                0X3f, 0X5D, 0X00, 0X00, (byte)0x9b, 0X67, 0X00, 0X00, (byte)0xea, 0X70, 0X00, 0X00, (byte)0x8f, 0X74, 0X00, 0X00,
                0X54, 0X7C, 0X00, 0X00, 0X25, (byte)0x8D, 0X00, 0X00, (byte)0x8e, (byte)0x96, 0X00, 0X00, 0X69, (byte)0x9B, 0X00, 0X00,
                0X5f, (byte)0xA9, 0X00, 0X00, 0X31, (byte)0xbc, 0X00, 0X00, 0X43, (byte)0xc2, 0X00, 0X00, 0X37, (byte)0xcf, 0X00, 0X00,
                (byte)0xD5, (byte)0xe1, 0X00, 0X00, 0X1d, (byte)0xe9, 0X00, 0X00, (byte)0xa8, (byte)0xf8, 0X00, 0X00, 0X04, 0X03, 0X01, 0X00,
                0X4a, 0X1a, 0X01, 0X00, 0X1b, 0X2d, 0X01, 0X00, (byte)0xd2, 0X36, 0X01, 0X00, (byte)0xbf, 0X52, 0X01, 0X00, 0X62, 0X78, 0X01, 0X00,
                (byte)0x86, (byte)0x84, 0X01, 0X00, 0X6d, (byte)0x9e, 0X01, 0X00, (byte)0xa9, (byte)0xc3, 0X01, 0X00, 0X3b, (byte)0xd2, 0X01, 0X00,
                0X08, 0X06, 0X02, 0X00, (byte)0x93, 0X34, 0X02, 0X00, 0X37, 0X5A, 0X02, 0X00, (byte)0xa4, 0X6D, 0X02, 0X00, 0X0d, 0X09, 0X03, 0X00,
                (byte)0xda, 0X3C, 0X03, 0X00, 0X52, (byte)0x87, 0X03, 0X00, 0X48, (byte)0xDB, 0X04, 0X00
        };
        byte[] retData = new byte[0xff];
        int[] dataLen = new int[]{rate.length};
        int retSW = 0;
        HardwareType hwType = hwi.getHwType();
        switch (hwType) {
            case eUSB:
                if (hwi.getDescriptor(retData, 0xa1, 0x03, 0, 0, dataLen) == true)
                    retSW = 1;
                break;
            default:
                TraceLog.logString((byte) 21, TraceLog.callerLine(), hwType.toString());
                break;
        }
        if (retSW == 1) {
            for (int i = 0; i < rate.length; i++) {
                if (retData[i] != rate[i]) {
                    TraceLog.logStringPair((byte) 21, TraceLog.callerLine(), Integer.toString(i), Integer.toHexString(retData[i]&0xff)); //trace
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns whatever powerOffTransport reports for the channel, or 255 when either object is
     * missing.
     */
    public int getStatus() {

        int retSW = 255;

        if ((connection != null) && (cardProtocol != null)) {
            retSW = cardProtocol.powerOffTransport(connection);
        }
        return retSW;
    }

    /**
     * retStatus needs at least one element when both objects exist. card[0] is sign-extended when
     * stored, so 0x80 becomes -128. status[1] is also sign-extended before the shift, so the OR
     * adds 0 for 0x00-0x7F and sets every bit (-1) for 0x80-0xFF.
     */
    public int readCardStatus(int retStatus[]) {
        int retSW;
        byte[] card;
        byte[] status;

        card = new byte[2];
        status = new byte[2];

        retSW = 255;

        if ((connection != null) && (cardProtocol != null)) {
            retSW = cardProtocol.getSlotStatusTransport(connection, card, status);
            retStatus[0] = card[0];
            retStatus[0] |= status[1]>>8;
        }
        return retSW;
    }

    /**
     * Closes only the channel; cardProtocol keeps its reference.
     */
    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

}
