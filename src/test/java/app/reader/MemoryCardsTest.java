/*
 * Runs the SLE6636 and AT24C card classes on a plugged reader and checks what reaches the card's
 * memory and what comes back. Each test opens its card through PluggedReader.open, which also
 * asserts that the reader switched to the card's mode, 8 for SLE6636 and 2 for AT24C. Every call
 * within a test reuses the reply and length fields. JUnit builds a fresh instance for each test,
 * so nothing carries over between tests.
 */
package app.reader;

import static app.reader.PluggedReader.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static standin.StandInCard.bytes;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInCard;

/** SLE6636 and AT24C cards. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCardsTest {
    /**
     * Set by the open helpers. Tests reach the card's memory through it, so it must be set before
     * use.
     */
    private PluggedReader plugged;
    private final byte[] reply = new byte[64];
    private final int[] length = new int[1];

    private Sle6636Card openSle6636() throws Exception {
        plugged = new PluggedReader(StandInCard.sle6636());
        return plugged.open(new Sle6636Card(plugged.hw), 8);
    }

    private AT24CReader openAt24c() throws Exception {
        plugged = new PluggedReader(StandInCard.at24c());
        return plugged.open(new AT24CReader(plugged.hw), 2);
    }

    @Test
    public void sle6636WritesAndReadsMemory() throws Exception {
        Sle6636Card card = openSle6636();
        // The three bytes written at address 4 read back unchanged, and length[0] is set to 3.
        assertEquals(0, card.writeAddressedData(0, (byte) 4, (byte) 3, bytes(7, 8, 9), (byte) 0, reply, length));
        assertEquals(0, card.readData((byte) 4, (byte) 3, (byte) 3, reply, length));
        assertEquals(3, length[0]);
        assertArrayEquals(bytes(7, 8, 9), Arrays.copyOf(reply, 3));
    }

    @Test
    public void sle6636RunsCommandsThroughBuffer() throws Exception {
        Sle6636Card card = openSle6636();
        assertEquals(0, card.writeData((byte) 1, (byte) 0x30, (byte) 2, bytes(1, 2), (byte) 0, reply, length));
        // These bytes go into the card's memory directly, so only sendCommand can bring them into
        // the buffer.
        System.arraycopy(bytes(5, 6, 7), 0, plugged.reader.card.memory, 0x10, 3);
        assertEquals(0, card.sendCommand((byte) 0x30, (byte) 0x10, (byte) 3, (byte) 0, reply, length));

        // Of the 11 buffer bytes, 0 to 2 hold 5 6 7 fetched by sendCommand and 8 to 10 hold 30 01
        // 02 from writeData. The status echoes the command's 30 10 03 00 plus a 0, and the
        // register read gives 10.
        assertEquals(0, card.readBuffer((byte) 11, (byte) 0, reply, length));
        assertArrayEquals(bytes(5, 6, 7, 0, 0, 0, 0, 0, 0x30, 1, 2), Arrays.copyOf(reply, length[0]));
        assertEquals(0, card.readStatus((byte) 8, reply, length));
        assertArrayEquals(bytes(0x30, 0x10, 3, 0, 0), Arrays.copyOf(reply, length[0]));
        assertEquals(0, card.readRegister((byte) 1, (byte) 0, (byte) 0, reply, length));
        assertArrayEquals(bytes(0x10), Arrays.copyOf(reply, length[0]));
    }

    @Test
    public void sle6636RejectsArgumentsOutOfRange() throws Exception {
        // Each call here gives result byte 8. For comparison, the test above has readStatus accept
        // 8 and readRegister accept 1, while 7 and 5 are refused here.
        Sle6636Card card = openSle6636();
        assertEquals(8, code(card.writeData((byte) 3, (byte) 0, (byte) 0, new byte[0], (byte) 0, reply, length)));
        assertEquals(8, code(card.writeData((byte) 0, (byte) 0, (byte) 8, new byte[8], (byte) 0, reply, length)));
        assertEquals(8, code(card.readData((byte) 48, (byte) 1, (byte) 1, reply, length)));
        assertEquals(8, code(card.readData((byte) 0, (byte) 0, (byte) 1, reply, length)));
        assertEquals(8, code(card.writeAddressedData(0, (byte) 48, (byte) 1, new byte[1], (byte) 0, reply, length)));
        assertEquals(8, code(card.writeAddressedData(0, (byte) 0, (byte) 49, new byte[49], (byte) 0, reply, length)));
        assertEquals(8, code(card.readBuffer((byte) 32, (byte) 0, reply, length)));
        assertEquals(8, code(card.readStatus((byte) 7, reply, length)));
        assertEquals(8, code(card.readRegister((byte) 5, (byte) 0, (byte) 0, reply, length)));
    }

    @Test
    public void at24cWritesAndReadsEeprom() throws Exception {
        AT24CReader card = openAt24c();
        // Arguments 0, 1 and 0x10 place the data at 0x110, and readEeprom(0x10, 1, ...) reads it
        // back from there.
        assertEquals(0, card.writeEeprom(0, (byte) 1, 0x10, 4, bytes(1, 2, 3, 4)));
        assertArrayEquals(bytes(1, 2, 3, 4), Arrays.copyOfRange(plugged.reader.card.memory, 0x110, 0x114));

        assertEquals(0, card.readEeprom(0x10, (byte) 1, 4, reply, length));
        assertEquals(4, length[0]);
        assertArrayEquals(bytes(1, 2, 3, 4), Arrays.copyOf(reply, 4));
    }

    @Test
    public void at24cSelectsBanksAndAddressesAbove255() throws Exception {
        AT24CReader card = openAt24c();
        byte[] memory = plugged.reader.card.memory;
        // A first argument of 0x100 moves the same 0x10 offset to 0x10010.
        assertEquals(0, card.writeEeprom(0x100, (byte) 0, 0x10, 2, bytes(5, 6)));
        assertArrayEquals(bytes(5, 6), Arrays.copyOfRange(memory, 0x10010, 0x10012));
        // A bank past the card's end: the select fails and nothing is written.
        assertEquals(2, code(card.writeEeprom(0x20000, (byte) 0, 0, 1, bytes(9))));
        assertEquals(0, memory[0x10000]);

        memory[0x10100] = 7;
        // readEeprom takes the address 0x10100 whole, above 255, and returns the byte stored
        // there.
        assertEquals(0, card.readEeprom(0x10100, (byte) 0, 1, reply, length));
        assertEquals(7, reply[0]);
    }

    @Test
    public void at24cRejectsLengthsOutside0To256() throws Exception {
        AT24CReader card = openAt24c();
        // 257 and -1 lie just outside 0 to 256, and both give result byte 8.
        assertEquals(8, code(card.writeEeprom(0, (byte) 0, 0, 257, new byte[257])));
        assertEquals(8, code(card.readEeprom(0, (byte) 0, -1, reply, length)));
    }
}
