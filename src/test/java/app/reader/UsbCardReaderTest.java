/*
 * Checks UsbCardReader, a direct USB channel to a reader registered with Robolectric's USB
 * manager. A CardReader first opens the device and leaves the processor card powered;
 * readCardStatus then reports the slot as 0 active, 1 present but unpowered, or 2 empty, and
 * itself returns 1 once the channel is closed.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInCard.bytes;

import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class UsbCardReaderTest {

    @Test
    public void directChannelReadsSlotStatusAndPowersCardOff() throws Exception {
        PluggedReader plugged = new PluggedReader(StandInCard.processor(bytes(0x3B, 0x00)));
        CardReader reader = new CardReader(plugged.hw);
        assertEquals(0, reader.open());
        assertEquals(0, reader.runCommand(1));

        UsbCardReader channel = new UsbCardReader(plugged.usbManager, plugged.reader.device, new CcidReader(null));
        int[] status = new int[1];
        assertEquals(0, channel.readCardStatus(status));
        assertEquals(0, status[0]);

        // After getStatus the card is no longer powered, so the next status read gives 1.
        assertEquals(0, channel.getStatus());
        assertEquals(0, channel.readCardStatus(status));
        assertEquals(1, status[0]);

        plugged.reader.remove();
        assertEquals(0, channel.readCardStatus(status));
        assertEquals(2, status[0]);

        channel.close();
        assertEquals(1, channel.readCardStatus(status));
    }

    @Test
    public void checkDescriptorMatchesReaderOnUsbOnly() throws Exception {
        PluggedReader plugged = new PluggedReader(null);
        assertTrue(UsbCardReader.checkDescriptor(plugged.hw));
        // Only the USB hardware interface matches; an RS232 one on the same context does not.
        assertFalse(UsbCardReader.checkDescriptor(new HardwareInterface(HardwareType.eRS232, plugged.context)));
    }
}
