/*
 * Builds a two-step macro in memory, without saving it, and checks MacroParser.parseToString. The
 * output has one JSON object per step, in step order, carrying the value ("v"), the io ("i"), the
 * BuicHelper.getHexa result for the device address ("a"), the socket index ("x") and the timeout
 * ("t").
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;

import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.TimedCommand;
import dm.beyond.beyondapp.utils.MacroParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The JSON that a macro goes to the device as, with each device's address from BuicHelper.getHexa. */
@RunWith(RobolectricTestRunner.class)
public class MacroParserTest {

    @Test
    public void macroStepsBecomeJsonWithTheHexAddressOfEachDevice() {
        Macro macro = new Macro();
        macro.setCommands(Arrays.asList(step("01 02", 6, "1A2B3C", 3, 500), step("0F 1A", 5, "00FF01", 0, 1000)));

        // The io 6 with index 3 and the io 5 with index 0 come out unchanged as "i" and "x", so
        // only "a" is transformed.
        assertEquals("[{\"v\":\"01 02\",\"i\":6,\"a\":107187,\"x\":3,\"t\":500},"
                + "{\"v\":\"0F 1A\",\"i\":5,\"a\":4080,\"x\":0,\"t\":1000}]", MacroParser.parseToString(macro));
    }

    /**
     * The peripheral gets only io, address and socket index, which are the only peripheral fields
     * that appear in the expected JSON.
     */
    private static TimedCommand step(String value, int io, String buic, int index, int timeout) {
        Peripheral peripheral = new Peripheral();
        peripheral.setIo(io);
        peripheral.setSocketAddress(buic);
        peripheral.setIndexInSocket(index);
        TimedCommand command = new TimedCommand();
        command.setValue(value);
        command.setPeripheral(peripheral);
        command.setTimeout(timeout);
        return command;
    }
}
