package app.log;

import android.util.Log;

/**
 * Static trace helpers. Each log call writes one line tagged with the module number and the
 * caller's line; encodeCode packs a module, a line and a result code into one non-zero int.
 */
public final class TraceLog
{
    private static final String TAG = "TraceLog";

    private TraceLog()
    {
    }

    /**
     * Line number of the code that called this method.
     */
    public static int callerLine()
    {
        // Index 0 is this method and index 1 its caller; the number is negative when the line
        // isn't known.
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    /**
     * Module in bits 24-31, line in bits 8-23 and code in bits 0-7.
     */
    public static int encodeCode(byte module, int line, int code)
    {
        return ((module & 0xFF) << 24) | ((line & 0xFFFF) << 8) | (code & 0xFF);
    }

    public static void logByte(byte module, int line)
    {
        write(module, line, "");
    }

    public static void logInt(byte module, int line, int value)
    {
        write(module, line, Integer.toString(value));
    }

    public static void logIntPair(byte module, int line, int first, int second)
    {
        write(module, line, first + " " + second);
    }

    public static void logIntTriple(byte module, int line, int first, int second, int third)
    {
        write(module, line, first + " " + second + " " + third);
    }

    public static void logHexByte(byte module, int line, byte value)
    {
        write(module, line, hex(value));
    }

    public static void logHexBytePair(byte module, int line, byte first, byte second)
    {
        write(module, line, hex(first) + " " + hex(second));
    }

    public static void logHexByteTriple(byte module, int line, byte first, byte second, byte third)
    {
        write(module, line, hex(first) + " " + hex(second) + " " + hex(third));
    }

    public static void logHexArray(byte module, int line, byte[] data, int length)
    {
        StringBuilder text = new StringBuilder();
        // Stops at length or at the array's end, whichever comes first, so an oversized length
        // doesn't throw and a negative one logs nothing.
        for (int i = 0; i < length && i < data.length; i++)
        {
            // Bytes run together with no separator.
            text.append(hex(data[i]));
        }
        write(module, line, text.toString());
    }

    public static void logString(byte module, int line, String text)
    {
        write(module, line, text);
    }

    public static void logStringPair(byte module, int line, String first, String second)
    {
        write(module, line, first + " " + second);
    }

    private static String hex(byte value)
    {
        // The mask keeps a negative byte at two digits: (byte) 0xFE gives "FE", not "FFFFFFFE".
        return String.format("%02X", value & 0xFF);
    }

    private static void write(byte module, int line, String text)
    {
        // The module is printed unsigned, 0 to 255.
        Log.d(TAG, "[" + (module & 0xFF) + ":" + line + "] " + text);
    }
}
