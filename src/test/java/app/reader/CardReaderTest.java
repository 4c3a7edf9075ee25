package app.reader;

import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;
import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    @Test
    public void readerWithoutOpenedDeviceIsRefused() {
        HardwareInterface hw = new HardwareInterface(HardwareType.eUSB, RuntimeEnvironment.getApplication());
        assertThrows(CardException.class, () -> new CardReader(hw));
    }
}
