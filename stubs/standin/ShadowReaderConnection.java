/*
 * STAND-IN, not part of the library: a Robolectric shadow of UsbDeviceConnection that routes the
 * USB transfers of a connection to the StandInReader plugged in for its device. Registered in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
    private static final Map<UsbDevice, StandInReader> READERS = new IdentityHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    /** Bytes of a CCID message that has not fully arrived yet. */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** Replies waiting for a bulk IN read, oldest first. */
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    static void attach(UsbDevice device, StandInReader reader) {
        READERS.put(device, reader);
    }

    private StandInReader reader() {
        return READERS.get((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
    }

    /** No real usbfs file: the native ioctls on -1 fail without touching anything. */
    @Implementation
    protected int getFileDescriptor() {
        return -1;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Unlike the real call, this refuses any interface that is not CCID class and ignores
        // force.
        return reader() != null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        byte[] answer = reader().control(requestType, request, value, index);
        return answer == null ? -1 : copy(answer, buffer, length);
    }

    /**
     * OUT: collects packets until the CCID message that its header announces is complete, then
     * queues the reader's reply. IN: hands out the oldest reply, or times out (-1) when none.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (!reader().answersOn(endpoint)) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            // An empty queue fails at once and the timeout is ignored, where a real read waits.
            byte[] reply = replies.poll();
            return reply == null ? -1 : copy(reply, buffer, length);
        }
        pending.write(buffer, 0, length);
        byte[] message = pending.toByteArray();
        if (message.length >= 10) {
            int total = 10 + ((message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16);
            if (message.length >= total) {
                pending.reset();
                replies.add(reader().message(Arrays.copyOf(message, total)));
            }
        }
        return length;
    }

    private static int copy(byte[] from, byte[] to, int length) {
        int count = Math.min(from.length, length);
        System.arraycopy(from, 0, to, 0, count);
        return count;
    }
}
