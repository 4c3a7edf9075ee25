/*
 * Drives CardReader over a reader plugged in through PluggedReader, and checks its results, the
 * card state it reports and what reaches the reader: SetParameters bytes, card memory, firmware
 * and mode. Successes are compared as a plain 0. Failures go through code(), which keeps only the
 * result byte that TraceLog.encodeCode packs with a module and a line.
 */
package app.reader;

import static app.reader.PluggedReader.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static standin.StandInCard.bytes;

import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInCard;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    /** T=0: TC1 = 02, TD1 = 40 (T=0, TC2 follows), TC2 = 20. */
    private static final byte[] T0_ATR = bytes(0x3B, 0xC3, 0x02, 0x40, 0x20, 0x11, 0x22, 0x33);
    /** T=1: TA1, TC1 = FF, TD1 = 81, TD2 = 31 (T=1), TA3 = FE (IFSC), TB3 = 45 (BWI/CWI). */
    private static final byte[] T1_ATR = bytes(0x3B, 0xD5, 0x18, 0xFF, 0x81, 0x31, 0xFE, 0x45,
            0x80, 0x31, 0x80, 0x65, 0xB0, 0xDD);

    /**
     * Asserts a plain 0, so a failed open stops the calling test here rather than at a later call.
     */
    private static CardReader open(PluggedReader plugged) throws CardException {
        CardReader reader = new CardReader(plugged.hw);
        assertEquals(0, reader.open());
        return reader;
    }

    @Test
    public void readerWithoutOpenedDeviceIsRefused() {
        HardwareInterface hw = new HardwareInterface(HardwareType.eUSB, RuntimeEnvironment.getApplication());
        // The interface was never opened on a device, so the constructor itself throws.
        assertThrows(CardException.class, () -> new CardReader(hw));
    }

    @Test
    public void opensWithCardPoweredOffAndClosesInCardModeOne() throws Exception {
        PluggedReader plugged = new PluggedReader(StandInCard.processor(T0_ATR));
        CardReader reader = new CardReader(plugged.hw);
        byte[] state = new byte[1];
        // Before open, calls fail without throwing: readState gives result byte 9 and runCommand
        // gives 4.
        assertEquals(9, code(reader.readState(state)));
        assertEquals(4, code(reader.runCommand(1)));

        assertEquals(0, reader.open());
        assertEquals(0, reader.readState(state));
        assertEquals(1, state[0]);

        assertEquals(0, reader.close());
        // close puts the reader in mode 1 and drops the answer to reset. A second close gives 4,
        // and the reader can still be opened again.
        assertEquals(1, plugged.reader.mode);
        assertNull(reader.getVersion());
        assertEquals(9, code(reader.readState(state)));
        assertEquals(4, code(reader.close()));

        assertEquals(0, reader.open());
        assertEquals(0, reader.readState(state));
        assertEquals(1, state[0]);
    }

    @Test
    public void unsupportedVendorOpensNothing() throws Exception {
        CardReader reader = new CardReader(new PluggedReader(0x1234, 0x9520, StandInCard.processor(T0_ATR)).hw);
        // With vendor 0x1234 instead of the default 0x058F, open returns a plain 4 and the reader
        // stays unopened, so readState still gives 9.
        assertEquals(4, reader.open());
        assertEquals(9, code(reader.readState(new byte[1])));
    }

    @Test
    public void cardStateFollowsPowerAndPresence() throws Exception {
        PluggedReader plugged = new PluggedReader(StandInCard.processor(T0_ATR));
        CardReader reader = open(plugged);
        byte[] state = new byte[1];

        // After runCommand(1), getVersion holds the answer to reset as hex and the state is 0.
        // runCommand(-1) brings back state 1.
        assertEquals(0, reader.runCommand(1));
        assertEquals("3BC3024020112233", reader.getVersion());
        assertEquals(0, reader.readState(state));
        assertEquals(0, state[0]);

        assertEquals(0, reader.runCommand(-1));
        assertEquals(0, reader.readState(state));
        assertEquals(1, state[0]);

        // With the card pulled out, the state is 2. A power-up then fails with result byte 5, and
        // getStatus reports 0x42FE.
        plugged.reader.remove();
        assertEquals(0, reader.readState(state));
        assertEquals(2, state[0]);
        assertEquals(5, code(reader.runCommand(1)));
        assertEquals(0x42FE, reader.getStatus());
    }

    @Test
    public void answerToResetSetsProtocolParameters() throws Exception {
        PluggedReader plugged = new PluggedReader(StandInCard.processor(T0_ATR));
        CardReader reader = open(plugged);
        byte[] status = new byte[1];

        // T0_ATR traced: TC1 02 lands at offset 2 and TC2 20 at offset 3 of a five-byte block, and
        // queryStatus gives 1.
        assertEquals(0, reader.runCommand(1));
        assertArrayEquals(bytes(0x96, 0, 0x02, 0x20, 0), plugged.reader.parameters);
        assertEquals(0, reader.queryStatus(status));
        assertEquals(1, status[0]);

        // T=1 gives a seven-byte block: TC1 FF at offset 2, TB3 45 at offset 3 and TA3 FE at
        // offset 5, with queryStatus giving 2. The first byte stays 96 although this answer
        // carries TA1 18.
        plugged.reader.insert(StandInCard.processor(T1_ATR));
        assertEquals(0, reader.runCommand(1));
        assertArrayEquals(bytes(0x96, 0, 0xFF, 0x45, 0, 0xFE, 0), plugged.reader.parameters);
        assertEquals(0, reader.queryStatus(status));
        assertEquals(2, status[0]);
    }

    @Test
    public void transceiveSendsRawReaderCommand() throws Exception {
        CardReader reader = open(new PluggedReader(StandInCard.processor(T0_ATR)));
        byte[] reply = new byte[16];
        int[] length = new int[1];
        // A raw reader command, sent while the card is unpowered. length[0] receives the reply
        // size, 8, and the reply ends 01 02.
        assertEquals(0, reader.transceive(bytes(0x40, 0xC7, 0, 0, 0, 0, 0, 0), 8, reply, length));
        assertEquals(8, length[0]);
        assertEquals(0x01, reply[6]);
        assertEquals(0x02, reply[7]);
    }

    @Test
    public void transceiveSecureExchangesApdu() throws Exception {
        PluggedReader plugged = new PluggedReader(StandInCard.processor(T0_ATR));
        CardReader reader = open(plugged);
        assertEquals(0, reader.runCommand(1));
        byte[] reply = new byte[64];
        int[] length = {reply.length};

        // length[0] goes in as the buffer's capacity and comes back as the reply size, so it is
        // reset before the next call. UPDATE BINARY writes AA BB CC at 0x10, and READ BINARY there
        // returns them followed by 90 00.
        assertEquals(0, reader.transceiveSecure(bytes(0, 0xD6, 0, 0x10, 3, 0xAA, 0xBB, 0xCC), 8, reply, length));
        assertArrayEquals(bytes(0x90, 0), Arrays.copyOf(reply, length[0]));

        length[0] = reply.length;
        assertEquals(0, reader.transceiveSecure(bytes(0, 0xB0, 0, 0x10, 3), 5, reply, length));
        assertArrayEquals(bytes(0xAA, 0xBB, 0xCC, 0x90, 0), Arrays.copyOf(reply, length[0]));
    }

    @Test
    public void transceiveSecureChainsCommandAndReplyLongerThanReaderData() throws Exception {
        PluggedReader plugged = new PluggedReader(StandInCard.processor(T0_ATR));
        CardReader reader = open(plugged);
        assertEquals(0, reader.runCommand(1));
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        byte[] update = new byte[7 + data.length];
        // The extended Lc 00 02 58 is 600, which makes a 607-byte command that has to span several
        // reader messages. The i*7 data varies, so misplaced chunks show up in the comparison.
        System.arraycopy(bytes(0, 0xD6, 0, 0, 0, 0x02, 0x58), 0, update, 0, 7);
        System.arraycopy(data, 0, update, 7, data.length);
        byte[] reply = new byte[700];
        int[] length = {reply.length};

        assertEquals(0, reader.transceiveSecure(update, update.length, reply, length));
        assertArrayEquals(bytes(0x90, 0), Arrays.copyOf(reply, length[0]));
        assertArrayEquals(data, Arrays.copyOf(plugged.reader.card.memory, data.length));

        length[0] = reply.length;
        // The extended Le 0x0258 asks for 600 bytes, and the reply is those 600 plus the 2 status
        // bytes.
        assertEquals(0, reader.transceiveSecure(bytes(0, 0xB0, 0, 0, 0, 0x02, 0x58), 7, reply, length));
        assertEquals(602, length[0]);
        assertArrayEquals(data, Arrays.copyOf(reply, 600));
    }

    @Test
    public void verifyReadsSerialNumber() throws Exception {
        CardReader reader = open(new PluggedReader(StandInCard.processor(T0_ATR)));
        byte[] serial = new byte[32];
        byte[] size = new byte[1];
        // size[0] counts bytes, not characters: 13 UTF-16LE characters take 26.
        assertEquals(0, reader.verify(serial, size));
        assertEquals("CCID-00012345", new String(serial, 0, size[0], StandardCharsets.UTF_16LE));
    }

    @Test
    public void loadFirmwareDownloadsImageAndChecksReadBack() throws Exception {
        assertLoadsImage0200(8);
    }

    @Test
    public void loadFirmwareTakesVersionFromSixByteReply() throws Exception {
        assertLoadsImage0200(6);
    }

    /** Reader version 0x0200 answered in a reply of the given length. */
    private static void assertLoadsImage0200(int versionLength) throws Exception {
        PluggedReader plugged = new PluggedReader(StandInCard.processor(T0_ATR));
        plugged.reader.version = 0x0200; // firmware/4-0200.bin, 600 bytes, in the test resources
        plugged.reader.versionLength = versionLength;
        CardReader reader = open(plugged);
        // Reads the resource that loadFirmware should pick, whose name is built from version 02 00
        // and type 4.
        byte[] image = new FirmwareImage(new byte[] {2, 0}, (byte) 4).data;

        // The reader ends in mode 4 with the image at the start of its firmware area. This holds
        // for version replies of both 8 and 6 bytes.
        assertEquals(0, reader.loadFirmware((byte) 4));
        assertEquals(4, plugged.reader.mode);
        assertEquals(600, image.length);
        assertArrayEquals(image, Arrays.copyOf(plugged.reader.firmware, 600));
    }

    @Test
    public void loadFirmwareWithoutImageOnlySwitchesMode() throws Exception {
        PluggedReader plugged = new PluggedReader(StandInCard.processor(T0_ATR));
        CardReader reader = open(plugged);

        // With no image resource found for mode 8, the mode still changes, but the 2048-byte
        // firmware area keeps its zero bytes.
        assertEquals(0, reader.loadFirmware((byte) 8));
        assertEquals(8, plugged.reader.mode);
        assertArrayEquals(new byte[2048], plugged.reader.firmware);
    }
}
