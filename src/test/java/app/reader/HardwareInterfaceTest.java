/*
 * Exercises HardwareInterface directly on a reader plugged in by PluggedReader with no card in it.
 * It covers a CCID Escape written and its reply read back, a device descriptor request, reset and
 * close. Success is compared as a plain 0 or true, and failures pass through code() to drop the
 * packed module and line.
 */
package app.reader;

import static app.reader.PluggedReader.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInCard.bytes;

import android.content.Context;
import android.hardware.usb.UsbManager;
import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class HardwareInterfaceTest {
    /** CCID Escape with the 8-byte version command: 18 bytes, more than one 16-byte packet. */
    private static final byte[] VERSION = bytes(0x6B, 8, 0, 0, 0, 0, 7, 0, 0, 0, 0x40, 0xC7, 0, 0, 0, 0, 0, 0);

    @Test
    public void writesMessageInPacketsAndReadsReply() throws Exception {
        PluggedReader plugged = new PluggedReader(null);
        byte[] reply = new byte[64];
        int[] length = {reply.length};

        // 0x83 is the CCID Escape reply. It echoes sequence byte 7 at offset 6, shows 2 at offset
        // 7 with no card in, and carries 18 bytes, a 10-byte header plus the 8 data bytes.
        assertEquals(0, plugged.hw.write(VERSION, VERSION.length));
        assertEquals(0, plugged.hw.read(reply, length));
        assertEquals(18, length[0]);
        assertEquals((byte) 0x83, reply[0]);
        assertEquals(7, reply[6]);
        assertEquals(2, reply[7]);
        assertEquals(0x02, reply[17]);

        // With the reply already taken, a second read finds nothing and gives result byte 1.
        length[0] = reply.length;
        assertEquals(1, code(plugged.hw.read(reply, length)));
    }

    @Test
    public void transfersWithoutContextOrLogger() throws Exception {
        PluggedReader plugged = new PluggedReader(null);
        // Built with a null context, the interface still opens and exchanges the same message.
        HardwareInterface hw = new HardwareInterface(HardwareType.eUSB, null);
        hw.openDeviceSelectInterface(plugged.usbManager, plugged.reader.device);
        byte[] reply = new byte[64];
        assertEquals(0, hw.write(VERSION, VERSION.length));
        assertEquals(0, hw.read(reply, new int[] {reply.length}));
        assertEquals((byte) 0x83, reply[0]);
    }

    @Test
    public void getDescriptorReadsDeviceDescriptor() throws Exception {
        PluggedReader plugged = new PluggedReader(null);
        byte[] descriptor = new byte[18];
        int[] length = {18};
        // A standard GET_DESCRIPTOR (request 6, value 0x100 for the device descriptor). Byte 8 is
        // the low byte of vendor 0x058F and byte 11 is the high byte of product 0x9520.
        assertTrue(plugged.hw.getDescriptor(descriptor, 0x80, 6, 0x100, 0, length));
        assertEquals(18, length[0]);
        assertEquals((byte) 0x8F, descriptor[8]);
        assertEquals((byte) 0x95, descriptor[11]);
    }

    @Test
    public void resetReopensAndCloseEndsTransfers() throws Exception {
        PluggedReader plugged = new PluggedReader(null);
        // resetDevice leaves the interface open and usable. After close, isOpen is false and both
        // transfers give result byte 9.
        assertTrue(plugged.hw.resetDevice());
        assertTrue(plugged.hw.isOpen());
        assertEquals(0, plugged.hw.write(VERSION, VERSION.length));

        assertTrue(plugged.hw.close());
        assertFalse(plugged.hw.isOpen());
        assertEquals(9, code(plugged.hw.write(VERSION, VERSION.length)));
        assertEquals(9, code(plugged.hw.read(new byte[64], new int[] {64})));
    }

    @Test
    public void resetReopensTheInterfaceThatOpenSelected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HardwareInterface hw = new HardwareInterface(HardwareType.eUSB, context);
        // Of the two interfaces, the write after reset checks that reset reopened the one that
        // openDeviceSelectInterface selected.
        hw.openDeviceSelectInterface(usbManager, StandInReader.plugInTwoInterfaces(context).device);
        assertEquals(0, hw.write(VERSION, VERSION.length));
        assertTrue(hw.resetDevice());
        assertEquals(0, hw.write(VERSION, VERSION.length));
    }
}
