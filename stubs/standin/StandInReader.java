/*
 * STAND-IN, not part of the library: a plain simulation of the USB CCID smart-card reader that
 * the library drives, for Robolectric, where no reader hardware exists. It holds the reader's
 * descriptors, a serial number, a 2048-byte firmware block store, a card mode and an inserted
 * card, and answers control requests and CCID messages from that state.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInReader {
    /** Most data bytes in one CCID message: dwMaxCCIDMessageLength (272) less the header. */
    private static final int MAX_DATA = 262;
    private static final byte[] EMPTY = new byte[0];
    /** Configuration, CCID interface, CCID class and endpoint descriptors. */
    private static final byte[] CONFIGURATION = {
            9, 2, 93, 0, 1, 1, 0, -128, 25,
            9, 4, 0, 0, 3, 11, 0, 0, 0,
            54, 33, 0, 1, 0, 3, 3, 0, 0, 0, 116, 14, 0, 0, 116, 14, 0, 0, 1, -38, 38, 0, 0, 72, -37,
            4, 0, 53, -2, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, -66, 4, 4, 0, 16, 1, 0, 0, -1, -1, 0, 0, 0, 1,
            7, 5, -127, 3, 4, 0, 32,
            7, 5, 2, 2, 16, 0, 0,
            7, 5, -125, 2, 16, 0, 0};
    private static final int CLOCK_KHZ = 3700;
    /** Data rates in bit/s that the reader supports (bNumDataRatesSupported is 53). */
    private static final int[] RATES = {
            1807, 1989, 2409, 2487, 3315, 3613, 3978, 4818, 4973, 6631, 7227, 7957, 9635, 9946,
            13262, 14453, 15914, 19271, 19892, 21680, 23871, 26523, 28906, 29839, 31828, 36133,
            38542, 39785, 43359, 48177, 49731, 53047, 57813, 59677, 63656, 66308, 72266, 77083,
            79570, 86719, 96354, 99462, 106093, 115625, 119355, 132616, 144531, 154167, 159140,
            198925, 212186, 231250, 318280};
    public static final String SERIAL = "CCID-00012345";

    public final UsbDevice device;
    private final UsbInterface answering;
    /** Reader firmware version, answered in the last two bytes of the version command's reply. */
    public int version = 0x0102;
    /** Length of that reply: 8 bytes, or 6 as some readers answer. */
    public int versionLength = 8;
    /** Card mode set by the mode command (0x50). */
    public byte mode;
    public final byte[] firmware = new byte[2048];
    /** Protocol number and data of the last SetParameters. */
    public byte protocol;
    public byte[] parameters = {0x11, 0, 0, 10, 0};
    public StandInCard card;
    private boolean powered;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] response = EMPTY;

    private StandInReader(UsbDevice device, UsbInterface answering) {
        this.device = device;
        this.answering = answering;
    }

    /** A 0x058F/0x9520 reader, plugged in with permission granted. */
    public static StandInReader plugIn(Context context) {
        return plugIn(context, 0x058F, 0x9520);
    }

    /**
     * Builds the UsbDevice (one CCID interface: interrupt IN 0x81, bulk OUT 0x02 and bulk IN
     * 0x83 of 16-byte packets) and adds it to Robolectric's UsbManager with permission.
     */
    public static StandInReader plugIn(Context context, int vendorId, int productId) {
        return plugIn(context, vendorId, productId, ccid(0, 0x81, 0x02, 0x83));
    }

    /**
     * A 0x058F/0x9520 reader with two CCID interfaces. It answers on the second one (interrupt IN
     * 0x86, bulk OUT 0x04, bulk IN 0x85), and the first one (0x81, 0x02, 0x83) stays silent.
     */
    public static StandInReader plugInTwoInterfaces(Context context) {
        return plugIn(context, 0x058F, 0x9520, ccid(0, 0x81, 0x02, 0x83), ccid(1, 0x86, 0x04, 0x85));
    }

    private static UsbInterface ccid(int id, int interrupt, int out, int in) {
        UsbInterface ccid = new UsbInterface(id, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[] {
                new UsbEndpoint(interrupt, UsbConstants.USB_ENDPOINT_XFER_INT, 4, 32),
                new UsbEndpoint(out, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0),
                new UsbEndpoint(in, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0)});
        return ccid;
    }

    /** The reader answers bulk transfers on the last of the interfaces only. */
    private static StandInReader plugIn(Context context, int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 25);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0,
                0, "Stand-in", "CCID reader", "1.00", new UsbConfiguration[] {configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        StandInReader reader = new StandInReader(device, interfaces[interfaces.length - 1]);
        ShadowReaderConnection.attach(device, reader);
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        return reader;
    }

    boolean answersOn(UsbEndpoint endpoint) {
        for (int i = 0; i < answering.getEndpointCount(); i++) {
            if (answering.getEndpoint(i).getAddress() == endpoint.getAddress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike a real CCID reader, inserting or removing a card sends no NotifySlotChange on the
     * interrupt endpoint.
     */
    public void insert(StandInCard card) {
        this.card = card;
        powered = false;
    }

    public void remove() {
        insert(null);
    }

    /** Answer to a control request, or null for a stall. */
    byte[] control(int requestType, int request, int value, int index) {
        if (requestType == 0x80 && request == 6) {
            switch (value >> 8) {
                case 1:
                    return new byte[] {18, 1, 0x10, 1, 0, 0, 0, 16, (byte) device.getVendorId(),
                            (byte) (device.getVendorId() >> 8), (byte) device.getProductId(),
                            (byte) (device.getProductId() >> 8), 0, 1, 1, 2, 3, 1};
                case 2:
                    return CONFIGURATION.clone();
                case 3:
                    if ((value & 0xFF) == 0) {
                        return new byte[] {4, 3, 0x09, 0x04};
                    }
                    if ((value & 0xFF) == 3 && index == 0x0409) { // US English only
                        byte[] text = SERIAL.getBytes(StandardCharsets.UTF_16LE);
                        return concat(new byte[] {(byte) (text.length + 2), 3}, text);
                    }
                    return null;
                default:
                    return null;
            }
        }
        if (requestType == 0xA1 && request == 2) {
            return littleEndian(CLOCK_KHZ);
        }
        if (requestType == 0xA1 && request == 3) {
            return littleEndian(RATES);
        }
        return null;
    }

    /** Reply to one whole CCID message. */
    byte[] message(byte[] message) {
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        switch (message[0]) {
            case 0x62: // IccPowerOn
                if (card == null) {
                    return reply(0x80, message, 0x40 | slot(), 0xFE, 0, EMPTY);
                }
                powered = true;
                return reply(0x80, message, slot(), 0, 0, card.atr);
            case 0x63: // IccPowerOff
                powered = false;
                return reply(0x81, message, slot(), 0, 0, EMPTY);
            case 0x65: // GetSlotStatus
                return reply(0x81, message, slot(), 0, 0, EMPTY);
            case 0x6F: // XfrBlock
                return transfer(message, data);
            case 0x61: // SetParameters
                if (card != null) {
                    // Any protocol and parameters are taken as sent, where a real CCID reader
                    // rejects ones it cannot use.
                    protocol = message[7];
                    parameters = data;
                }
                // fall through: the reply is that of GetParameters
            case 0x6C: // GetParameters
                if (card == null) {
                    return reply(0x82, message, 0x40 | slot(), 0xFE, 0, EMPTY);
                }
                return reply(0x82, message, slot(), 0, protocol, parameters);
            case 0x6B: // Escape
                byte[] answer = data.length < 2 || data[0] != 0x40 ? null : escape(data);
                if (answer == null) {
                    return reply(0x83, message, 0x40 | slot(), card == null ? 0xFE : 0, 0, EMPTY);
                }
                return reply(0x83, message, slot(), 0, 0, answer);
            default:
                return reply(0x81, message, 0x40 | slot(), 0, 0, EMPTY);
        }
    }

    /** bmICCStatus: 0 card active, 1 card present and inactive, 2 no card. */
    private int slot() {
        return card == null ? 2 : powered ? 0 : 1;
    }

    /**
     * XfrBlock with level-parameter chaining both ways: blocks 1 (begins) and 3 (continues)
     * collect the command and get an empty 0x10 reply; 0 or 2 end it and run the APDU. A reply
     * longer than MAX_DATA goes out in parts 1, 3 ... 2, each asked for by an empty block 0x10.
     */
    private byte[] transfer(byte[] message, byte[] data) {
        if (!powered) {
            return reply(0x80, message, 0x40 | slot(), 0xFE, 0, EMPTY);
        }
        int level = message[8] & 0xFF;
        boolean first = level != 0x10;
        if (first) {
            command.write(data, 0, data.length);
            if (level == 1 || level == 3) {
                return reply(0x80, message, 0, 0, 0x10, EMPTY);
            }
            response = card.apdu(command.toByteArray());
            command.reset();
        }
        int count = Math.min(response.length, MAX_DATA);
        boolean last = count == response.length;
        byte[] part = Arrays.copyOf(response, count);
        response = Arrays.copyOfRange(response, count, response.length);
        return reply(0x80, message, 0, 0, first ? (last ? 0 : 1) : (last ? 2 : 3), part);
    }

    /** Vendor commands carried by Escape: payload 0x40, op, arguments. Null refuses. */
    private byte[] escape(byte[] p) {
        int op = p[1] & 0xFF;
        int block = p.length > 2 ? (p[2] & 0xFF) * 256 : 0;
        switch (op) {
            case 0xC7: // version
                byte[] answer = new byte[versionLength];
                answer[versionLength - 2] = (byte) (version >> 8);
                answer[versionLength - 1] = (byte) version;
                return answer;
            case 0x50: // card mode
                mode = p[2];
                return EMPTY;
            case 0x56: // info block
                byte[] info = new byte[35];
                info[32] = (byte) version;
                info[33] = mode;
                info[34] = (byte) (powered ? 0x97 : 0);
                return info;
            case 0xA1:
                return EMPTY;
            case 0xC4: // store a firmware block
                if (block >= firmware.length || p.length < 8 + 256) {
                    return null;
                }
                System.arraycopy(p, 8, firmware, block, 256);
                return EMPTY;
            case 0xC5: // return a firmware block
                return block >= firmware.length ? null : Arrays.copyOfRange(firmware, block, block + 256);
            case 0x80:
            case 0x88:
                return cardIn(StandInCard.Type.SLE4442, 4) ? card.sle4442Command(p) : null;
            case 0x83:
                return cardIn(StandInCard.Type.SLE6636, 8) ? card.sle6636Command(p) : null;
            case 0x60:
            case 0x61:
            case 0x62:
                return cardIn(StandInCard.Type.AT24C, 2) ? card.at24cCommand(p) : null;
            default:
                return null;
        }
    }

    /** A memory card command needs that card inserted and the reader in its mode. */
    private boolean cardIn(StandInCard.Type type, int cardMode) {
        return card != null && card.type == type && mode == cardMode;
    }

    private static byte[] reply(int type, byte[] message, int status, int error, int param, byte[] data) {
        ByteBuffer reply = ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) type).putInt(data.length).put(message[5]).put(message[6])
                .put((byte) status).put((byte) error).put((byte) param).put(data);
        return reply.array();
    }

    private static byte[] littleEndian(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
