/*
 * Example of an app using the library, run under Robolectric, its host here: the host's part
 * plugs the stand-in reader (stubs/) with an SLE4442 card in; the rest is what an app does.
 * Run it with: mvn -B -q test -Pexample
 */
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.reader.Sle4442Card;
import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCard;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    /** The programmable security code of a new SLE4442 card. */
    private static final byte[] PSC = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The host's part: a reader with an SLE4442 card in it.
        StandInReader.plugIn(context).insert(StandInCard.sle4442(PSC));

        // The app's part.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Takes the first attached device; with only the reader plugged in above it is that
        // reader, and an empty list throws NoSuchElementException.
        UsbDevice device = usbManager.getDeviceList().values().iterator().next();
        HardwareInterface hw = new HardwareInterface(HardwareType.eUSB, context);
        // hw must be open on the device before a card object is built on it.
        hw.openDeviceSelectInterface(usbManager, device);
        Sle4442Card card = new Sle4442Card(hw);
        System.out.println("open: " + card.open());
        byte[] state = new byte[1];
        System.out.println("readState: " + card.readState(state) + ", card state " + state[0]);
        // Presents the same three-byte code the card was inserted with.
        System.out.println("writeWithProtection: " + card.writeWithProtection(PSC.length, PSC));
        System.out.println("updateMainMemory 0x40 <- 0x5A: " + card.updateMainMemory((byte) 0x40, (byte) 0x5A));
        byte[] data = new byte[1];
        int[] length = new int[1];
        // data and length are out-parameters; address 0x40 was just written, so 0x5A should come
        // back.
        int result = card.readMainMemory((byte) 0x40, (byte) 1, data, length);
        System.out.println("readMainMemory 0x40: " + result + ", " + length[0] + " byte: "
                + String.format("0x%02X", data[0]));
        System.out.println("close: " + card.close());
        // The card is closed before the interface it runs on.
        hw.close();
    }
}
