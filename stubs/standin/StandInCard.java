/*
 * STAND-IN, not part of the library: a card in the StandInReader, with its answer to reset and
 * memory. Memory cards answer the reader's vendor commands for their type; every card answers
 * READ BINARY and UPDATE BINARY on its memory.
 */
package standin;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class StandInCard {
    public enum Type { SLE4442, SLE6636, AT24C, PROCESSOR }

    /** SLE4442 reply byte when the card wrote nothing (a refused write, or a compare). */
    private static final byte NOTHING_WRITTEN = 0x02;
    private static final byte WRITTEN = 0x00;

    public final Type type;
    public final byte[] atr;
    public final byte[] memory;

    /** SLE4442: error counter (3 bits), programmable security code, protection bits 0-31. */
    public int errorCounter = 7;
    public final byte[] psc;
    public int protection = 0xFFFFFFFF;
    private final boolean[] compared = new boolean[3];
    private boolean verified;

    /** SLE6636: I/O buffer and registers (last command, address, length, result). */
    public final byte[] buffer = new byte[32];
    public final byte[] registers = new byte[5];

    /** AT24C: 256-byte block of the selected page, and the selected value. */
    private int block;
    private long selected;

    public StandInCard(Type type, byte[] atr, int size, byte[] psc) {
        this.type = type;
        this.atr = atr;
        this.memory = new byte[size];
        this.psc = psc;
    }

    public static StandInCard sle4442(byte[] psc) {
        return new StandInCard(Type.SLE4442, bytes(0xA2, 0x13, 0x10, 0x91), 256, psc.clone());
    }

    public static StandInCard sle6636() {
        return new StandInCard(Type.SLE6636, bytes(0x3B, 0x00), 256, null);
    }

    public static StandInCard at24c() {
        return new StandInCard(Type.AT24C, bytes(0x3B, 0x00), 128 * 1024, null);
    }

    public static StandInCard processor(byte[] atr) {
        return new StandInCard(Type.PROCESSOR, atr, 1024, null);
    }

    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** READ BINARY (B0) and UPDATE BINARY (D6), short or extended lengths; else 6D00. */
    byte[] apdu(byte[] c) {
        if (c.length < 5) {
            return bytes(0x67, 0x00);
        }
        // Bit 8 of P1 is masked off, so the short file identifier form that ISO 7816-4 defines
        // reads as a plain offset here.
        int offset = (c[2] & 0x7F) << 8 | (c[3] & 0xFF);
        boolean extended = c.length > 5 && c[4] == 0;
        int length = extended ? (c[5] & 0xFF) << 8 | (c[6] & 0xFF) : c[4] & 0xFF;
        int dataAt = extended ? 7 : 5;
        switch (c[1] & 0xFF) {
            case 0xB0:
                if (length == 0) {
                    length = extended ? 65536 : 256;
                }
                if (offset + length > memory.length) {
                    return bytes(0x6B, 0x00);
                }
                return StandInReader.concat(Arrays.copyOfRange(memory, offset, offset + length), bytes(0x90, 0x00));
            case 0xD6:
                if (dataAt + length != c.length) {
                    return bytes(0x67, 0x00);
                }
                if (offset + length > memory.length) {
                    return bytes(0x6B, 0x00);
                }
                System.arraycopy(c, dataAt, memory, offset, length);
                return bytes(0x90, 0x00);
            default:
                return bytes(0x6D, 0x00);
        }
    }

    /**
     * SLE4442 commands per its data sheet (frame byte 8 command, 9 address, 10 data, 2 length).
     * Writes need the PSC verified: an error counter bit written, then all three PSC bytes
     * compared equal. Without it the counter bits can only be cleared.
     */
    byte[] sle4442Command(byte[] p) {
        int address = p[9] & 0xFF;
        int count = p[2] & 0xFF;
        byte data = p[10];
        switch (p[8] & 0xFF) {
            case 0x30: // read main memory
                return Arrays.copyOfRange(memory, address, Math.min(256, address + count));
            case 0x31: // read security memory: the code reads as 0 until verified
                byte[] security = {(byte) errorCounter, 0, 0, 0};
                if (verified) {
                    System.arraycopy(psc, 0, security, 1, 3);
                }
                return Arrays.copyOf(security, Math.min(count, 4));
            case 0x34: // read protection memory
                return Arrays.copyOf(bytes(protection, protection >> 8, protection >> 16, protection >> 24),
                        Math.min(count, 4));
            case 0x38: // update main memory
                if (!verified || (address < 32 && (protection >> address & 1) == 0)) {
                    return new byte[] {NOTHING_WRITTEN};
                }
                memory[address] = data;
                return new byte[] {WRITTEN};
            case 0x39: // update security memory
                if (address == 0) {
                    int counter = data & 7;
                    if (!verified && (counter & ~errorCounter) != 0) {
                        return new byte[] {NOTHING_WRITTEN};
                    }
                    if (counter < errorCounter) {
                        Arrays.fill(compared, false);
                        verified = false;
                    }
                    errorCounter = counter;
                } else if (verified && address < 4) {
                    psc[address - 1] = data;
                } else {
                    return new byte[] {NOTHING_WRITTEN};
                }
                return new byte[] {WRITTEN};
            case 0x33: // compare verification data
                if (address >= 1 && address <= 3 && errorCounter != 0) {
                    compared[address - 1] = psc[address - 1] == data;
                    verified = compared[0] && compared[1] && compared[2];
                }
                return new byte[] {NOTHING_WRITTEN};
            case 0x3C: // write protection memory: protects a byte that equals the data
                if (!verified || address > 31 || memory[address] != data) {
                    return new byte[] {NOTHING_WRITTEN};
                }
                protection &= ~(1 << address);
                return new byte[] {WRITTEN};
            default:
                return null;
        }
    }

    /**
     * SLE6636 commands, frame byte 4 selecting: 0 read memory and 1 write memory (byte 5
     * address, byte 6 count, data from byte 7), 2 status (registers from byte 5, byte 6 of
     * them), 3 one register, 4 read the buffer (byte 5 bytes), 5 write a command and its data
     * into 8-byte slot byte 5 of the buffer, 6 run command byte 5 on byte 7 bytes at memory
     * address byte 6: 0x30 memory to buffer, 0x38 buffer to memory.
     */
    byte[] sle6636Command(byte[] p) {
        int a = p[5] & 0xFF;
        int n = p.length > 6 ? p[6] & 0xFF : 0;
        switch (p[4]) {
            case 0:
                return a + n > memory.length ? null : Arrays.copyOfRange(memory, a, a + n);
            case 1:
                if (a + n > memory.length || 7 + n > p.length) {
                    return null;
                }
                System.arraycopy(p, 7, memory, a, n);
                return new byte[0];
            case 2:
                return a + n > registers.length ? null : Arrays.copyOfRange(registers, a, a + n);
            case 3:
                return a >= registers.length ? null : new byte[] {registers[a]};
            case 4:
                return a > buffer.length ? null : Arrays.copyOf(buffer, a);
            case 5:
                System.arraycopy(p, 6, buffer, a * 8, p.length - 6);
                return new byte[0];
            case 6:
                int length = p[7] & 0xFF;
                boolean fits = n + length <= memory.length && length <= buffer.length;
                boolean done = fits && (a == 0x30 || a == 0x38);
                if (done && a == 0x30) {
                    System.arraycopy(memory, n, buffer, 0, length);
                } else if (done) {
                    System.arraycopy(buffer, 0, memory, n, length);
                }
                registers[0] = (byte) a;
                registers[1] = (byte) n;
                registers[2] = (byte) length;
                registers[3] = (byte) (done ? 0 : 1);
                return new byte[0];
            default:
                return null;
        }
    }

    /**
     * AT24C: 0x60 selects a page (byte 3, a 256-byte block) and a value (bytes 4-7, high byte
     * first) inside the memory. 0x61 writes at the selected bank of 256 bytes, at the word address
     * in byte 4; 0x62 reads from the selected address.
     */
    byte[] at24cCommand(byte[] p) {
        int length = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
        long start;
        switch (p[1]) {
            case 0x60:
                int page = (p[3] & 0xFF) * 256;
                long value = ByteBuffer.wrap(p, 4, 4).getInt() & 0xFFFFFFFFL;
                if (page + value >= memory.length) {
                    return null;
                }
                block = page;
                selected = value;
                return new byte[0];
            case 0x61:
                start = block + selected * 256 + (p[4] & 0xFF);
                if (start + length > memory.length) {
                    return null;
                }
                System.arraycopy(p, 8, memory, (int) start, length);
                return new byte[0];
            case 0x62:
                start = block + selected;
                return start + length > memory.length ? null
                        : Arrays.copyOfRange(memory, (int) start, (int) start + length);
            default:
                return null;
        }
    }
}
