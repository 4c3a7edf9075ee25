/*
 * Drives an SLE4442 card through Sle4442Card against the card object held by a PluggedReader,
 * checking result codes and then the card's own counter, protection and code state. Each test
 * starts a fresh reader and presents the three-byte PSC with writeWithProtection before any write,
 * and card memory starts zeroed.
 */
package app.reader;

import static app.reader.PluggedReader.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static standin.StandInCard.bytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class Sle4442CardTest {
    private static final byte[] PSC = bytes(0x12, 0x34, 0x56);

    /**
     * Kept in a field so tests can inspect the card's error counter afterwards.
     */
    private PluggedReader plugged;

    private Sle4442Card open() throws Exception {
        plugged = new PluggedReader(StandInCard.sle4442(PSC));
        return plugged.open(new Sle4442Card(plugged.hw), 4);
    }

    @Test
    public void presentsPscThenWritesAndReadsMainMemory() throws Exception {
        Sle4442Card card = open();
        assertEquals(0, card.writeWithProtection(3, PSC));
        assertEquals(0, card.updateMainMemory((byte) 0x40, (byte) 0x5A));

        byte[] data = new byte[2];
        int[] length = new int[1];
        // Reads 0x3F and 0x40: the first was never written and stays 0, the second holds 0x5A.
        assertEquals(0, card.readMainMemory((byte) 0x3F, (byte) 2, data, length));
        assertEquals(2, length[0]);
        assertArrayEquals(bytes(0, 0x5A), data);
        // A correct presentation leaves the error counter at its full 7.
        assertEquals(7, plugged.reader.card.errorCounter);
    }

    @Test
    public void protectsByteAndChangesPscAtSecondAddress() throws Exception {
        plugged = new PluggedReader(StandInCard.sle4442(PSC));
        Sle4442Card card = new Sle4442Card(plugged.hw);
        assertEquals(0, card.openWithMode(1));
        assertEquals(0, card.writeWithProtection(3, PSC));

        // Protects byte 5 by confirming its value 0; clearing bit 5 of 0xFFFFFFFF gives
        // 0xFFFFFFDF, read back lowest byte first as DF FF FF FF.
        assertEquals(0, card.writeProtectionMemory((byte) 5, (byte) 0));
        byte[] protection = new byte[4];
        int[] length = new int[1];
        assertEquals(0, card.readProtectionMemory((byte) 4, protection, length));
        assertArrayEquals(bytes(0xDF, 0xFF, 0xFF, 0xFF), protection);
        // Writes to a protected byte are refused with code 8 even with the PSC presented.
        assertEquals(8, code(card.updateMainMemory((byte) 5, (byte) 1)));

        // Security address 1 holds the first PSC byte, so the code becomes 77 34 56 after counter
        // byte 7.
        assertEquals(0, card.presentSecurityCode((byte) 1, (byte) 0x77));
        byte[] security = new byte[4];
        assertEquals(0, card.readSecurityMemory((byte) 4, security, length));
        assertArrayEquals(bytes(7, 0x77, 0x34, 0x56), security);
    }

    @Test
    public void wrongPscLowersErrorCounterUntilLocked() throws Exception {
        Sle4442Card card = open();
        byte[] wrong = bytes(0x12, 0x34, 0x57);
        // A mismatch in the third byte costs one counter bit, 7 to 6, and writes stay refused.
        assertEquals(8, code(card.writeWithProtection(3, wrong)));
        assertEquals(6, plugged.reader.card.errorCounter);
        assertEquals(8, code(card.updateMainMemory((byte) 0x40, (byte) 1)));

        card.writeWithProtection(3, wrong);
        card.writeWithProtection(3, wrong);
        // Three failures bring the counter to 0; then even the right PSC gets 18, not a mismatch's
        // 8.
        assertEquals(0, plugged.reader.card.errorCounter);
        assertEquals(18, code(card.writeWithProtection(3, PSC)));
    }

    @Test
    public void rejectsBadArguments() throws Exception {
        Sle4442Card card = open();
        int[] length = new int[1];
        // Each call breaks one bound: security address past 3, reads of 5 or 0 bytes or into a
        // 3-byte buffer, a main read from 0xF0 of 17 ending at 257, and protection address 0x20
        // past bit 31.
        assertEquals(8, code(card.updateSecurityMemory((byte) 4, (byte) 0)));
        assertEquals(8, code(card.presentSecurityCode((byte) 4, (byte) 0)));
        assertEquals(8, code(card.readProtectionMemory((byte) 5, new byte[8], length)));
        assertEquals(8, code(card.readSecurityMemory((byte) 0, new byte[8], length)));
        assertEquals(8, code(card.readSecurityMemory((byte) 4, new byte[3], length)));
        assertEquals(8, code(card.readMainMemory((byte) 0xF0, (byte) 17, new byte[32], length)));
        assertEquals(8, code(card.writeProtectionMemory((byte) 0x20, (byte) 0)));
    }
}
