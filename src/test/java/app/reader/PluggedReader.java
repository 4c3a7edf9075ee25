package app.reader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbManager;
import brisato.hw.HardwareException;
import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;
import org.robolectric.RuntimeEnvironment;
import standin.StandInCard;
import standin.StandInReader;

/** A stand-in reader plugged into Robolectric and a HardwareInterface opened on it, as an app does. */
final class PluggedReader {
    final Context context = RuntimeEnvironment.getApplication();
    final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    final StandInReader reader;
    final HardwareInterface hw = new HardwareInterface(HardwareType.eUSB, context);

    PluggedReader(StandInCard card) throws HardwareException {
        // Vendor 0x058F with product 0x9520 is the reader that opens; tests pass other ids to be
        // refused.
        this(0x058F, 0x9520, card);
    }

    PluggedReader(int vendorId, int productId, StandInCard card) throws HardwareException {
        reader = StandInReader.plugIn(context, vendorId, productId);
        reader.insert(card);
        // Takes the device from the manager's own list by name, so hw opens the instance the
        // manager knows.
        hw.openDeviceSelectInterface(usbManager, usbManager.getDeviceList().get(reader.device.getDeviceName()));
    }

    /** Opens a card class on this reader and checks that the reader is in the card's mode. */
    <T extends CardReader> T open(T card, int mode) {
        assertEquals(0, card.open());
        assertEquals(mode, reader.mode);
        return card;
    }

    static int code(int result) {
        // Drops module and line so tests compare plain codes.
        return ResultCodes.toUnsigned(result);
    }
}
