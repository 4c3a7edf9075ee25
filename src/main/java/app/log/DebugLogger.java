package app.log;

import android.content.Context;
import android.util.Log;

/**
 * Debug output of the hardware layer, written through android.util.Log under the app's package
 * name.
 */
public class DebugLogger
{
    private final String tag;

    public DebugLogger(Context context)
    {
        // Read once; every line of this logger carries it as its tag.
        tag = context.getPackageName();
    }

    public void writeLine(String line)
    {
        Log.d(tag, line);
    }

    /**
     * args fill the format's specifiers; too few args throws.
     */
    public void log(String format, Object[] args)
    {
        Log.d(tag, String.format(format, args));
    }
}
