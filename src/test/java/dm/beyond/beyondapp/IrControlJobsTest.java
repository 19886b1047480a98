/*
 * These Robolectric tests drive the room-detail rows for infrared peripherals and check the MQTT
 * payloads they publish. Each test seeds a logged-in user with a place, and irPeripheral seeds a
 * catalogue IRPeripheral, one IRCommand per function and a saved Peripheral that points at them.
 * The test then records everything published under the place, opens the home activity and the
 * room, and taps the controls. sent turns the recorded messages into the ordered payloads of one
 * topic prefix, and favourite reads the saved favourites back over REST.
 */
package dm.beyond.beyondapp;

import static dm.beyond.beyondapp.DeviceControlJobsTest.expand;
import static dm.beyond.beyondapp.DeviceControlJobsTest.home;
import static dm.beyond.beyondapp.DeviceControlJobsTest.icon;
import static dm.beyond.beyondapp.DeviceControlJobsTest.openRoom;
import static dm.beyond.beyondapp.DeviceControlJobsTest.panel;
import static dm.beyond.beyondapp.DeviceControlJobsTest.peripheral;
import static dm.beyond.beyondapp.DeviceControlJobsTest.roomRows;
import static dm.beyond.beyondapp.DeviceControlJobsTest.seed;
import static dm.beyond.beyondapp.DeviceControlJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.DragEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.parse.ParseObject;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.custom.GridViewIRItem;
import dm.beyond.beyondapp.fragments.IRCommandsFragment;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Room;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** Jobs 23-25: an air conditioner and a TV on the Blaster, from the room-detail rows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IrControlJobsTest extends HostsTest {

    @Test
    public void airConditionerPanelSendsItsSavedCommands() throws Exception {
        loggedInUserWithPlace();
        // The prefix ends in a space, so sent(set) yields only the code that follows it.
        String set = PeripheralStructure.getInstance().placeId + "/d/D1D2D3D4D/5/2/set ";
        // The arguments are triples of function, mode and code; the two POWER rows have an empty
        // mode, so they carry no mode or temperature.
        Map<String, String> codes = irPeripheral("AC", "Ar condicionado", "AirConditioner",
                "POWER ON", "", "A0 01", "POWER OFF", "", "A0 00", "COOL 20", "COOL", "A1 20",
                "FAN", "FAN", "A2 00", "HEAT 20", "HEAT", "A3 20", "HEAT 21", "HEAT", "A3 21", "HEAT 16", "HEAT", "A3 16",
                "DRY", "DRY", "A4 00");
        recordMqtt(PeripheralStructure.getInstance().placeId + "/#");
        NavigationBaseActivity home = home();
        Peripheral ac = PeripheralStructure.getInstance().peripheralList.get(0);
        // Eight is the number of triples seeded above; the room is opened only once they are
        // loaded.
        waitUntil("the AC's commands", () -> ac.getAirConditionerCommands().size() == 8);
        View panel = expand(openRoom(home), 0);
        // irPeripheral saved the AC with mode 0 and temperature 20, which the panel shows as cool
        // at 20°C.
        assertEquals(home.getString(R.string.ac_mode_cool), text(panel, R.id.mode_acperipheral));
        assertEquals("20°C", text(panel, R.id.temperature_acperipheral));
        LauncherTest.screenshot(home, "room-detail");

        // Per the expected list, turning on sends POWER ON and then the current mode's code, COOL
        // 20.
        panel.findViewById(R.id.on).performClick();
        panel.findViewById(R.id.mode_right).performClick();
        assertEquals(home.getString(R.string.ac_mode_fan), text(panel, R.id.mode_acperipheral));
        // FAN's function has no trailing number, so its seeded temperature is empty; in this mode
        // the plus button must not be clickable.
        assertFalse(panel.findViewById(R.id.morebutton_acperipheral).isClickable());
        panel.findViewById(R.id.mode_right).performClick();
        assertEquals(home.getString(R.string.ac_mode_heat), text(panel, R.id.mode_acperipheral));
        // Switching to heat sent HEAT 20; one plus tap moves to 21 and sends HEAT 21.
        panel.findViewById(R.id.morebutton_acperipheral).performClick();
        assertEquals("21°C", text(panel, R.id.temperature_acperipheral));
        // down to 16 °C, the lowest: a sixth tap is refused and sends nothing
        for (int i = 0; i < 6; i++) panel.findViewById(R.id.lessbutton_acperipheral).performClick();
        // Only HEAT 20 and HEAT 16 appear in the expected list for the six taps: 19, 18 and 17
        // have no seeded code and add nothing.
        assertEquals("16°C", text(panel, R.id.temperature_acperipheral));
        // on in dry mode: ON, then the dry command
        panel.findViewById(R.id.mode_right).performClick();
        panel.findViewById(R.id.on).performClick();
        panel.findViewById(R.id.off).performClick();

        // POWER OFF is the last message, so once it has arrived the whole sequence can be
        // compared.
        waitUntil("the OFF code", () -> published.contains(set + codes.get("POWER OFF")));
        // This is the full order of taps traced above: on, fan, heat, plus, the six minus taps,
        // dry, on again (ON then DRY), and off.
        assertEquals(List.of(codes.get("POWER ON"), codes.get("COOL 20"), codes.get("FAN"), codes.get("HEAT 20"),
                codes.get("HEAT 21"), codes.get("HEAT 20"), codes.get("HEAT 16"), codes.get("DRY"), codes.get("POWER ON"),
                codes.get("DRY"), codes.get("POWER OFF")), sent(set));
    }

    @Test
    public void tvFavouritesGridAndPowerToggleSendTheirCodes() throws Exception {
        loggedInUserWithPlace();
        // The prefix has no verb, so the same string is used for both the set and nfy messages.
        String device = PeripheralStructure.getInstance().placeId + "/d/D1D2D3D4D/5/2/";
        Map<String, String> codes = tv();
        recordMqtt(PeripheralStructure.getInstance().placeId + "/#");
        NavigationBaseActivity home = home();
        ExpandableListView list = openRoom(home);
        GridView grid = expand(list, 0).findViewById(R.id.fragmentIRGridView);
        assertEquals(12, grid.getChildCount());
        assertEquals("INPUT", text(grid.getChildAt(0), R.id.command_name));
        assertEquals("VOLUME UP", text(grid.getChildAt(6), R.id.command_name));
        assertEquals("TODOS", text(grid.getChildAt(11), R.id.command_name));

        grid.getChildAt(6).performClick();
        grid.getChildAt(1).performClick(); // an empty slot sends nothing
        // The row's icon sends the peripheral's power-toggle command, POWER.
        icon(list, 0).performClick();

        // The test waits until nfy messages with both codes appear, then compares only the set
        // payloads, in tap order.
        waitUntil("the device's answers", () -> published.contains(device + "nfy " + codes.get("VOLUME UP"))
                && published.contains(device + "nfy " + codes.get("POWER")));
        assertEquals(List.of(codes.get("VOLUME UP"), codes.get("POWER")), sent(device + "set "));
    }

    @Test
    public void allCommandsScreenRearrangesTheFavourites() throws Exception {
        loggedInUserWithPlace();
        String set = PeripheralStructure.getInstance().placeId + "/d/D1D2D3D4D/5/2/set ";
        Map<String, String> codes = tv();
        recordMqtt(PeripheralStructure.getInstance().placeId + "/#");
        NavigationBaseActivity home = home();
        Peripheral tv = PeripheralStructure.getInstance().peripheralList.get(0);
        waitUntil("all the TV's commands", () -> tv.getAllIrCommands().size() == 3);
        GridView grid = expand(openRoom(home), 0).findViewById(R.id.fragmentIRGridView);

        grid.getChildAt(11).performClick(); // TODOS
        waitUntil("the commands screen", () -> home.getSupportFragmentManager()
                .findFragmentById(R.id.view_content) instanceof IRCommandsFragment);
        View screen = home.getSupportFragmentManager().findFragmentById(R.id.view_content).getView();
        GridView favourites = screen.findViewById(R.id.favorite_commands_gridView);
        GridView all = screen.findViewById(R.id.all_commands_gridView);
        // MUTE is not a favourite, so it appears in the all-commands grid and not in the
        // favourites grid.
        assertEquals("MUTE", text(all.getChildAt(1), R.id.command_name));
        // the user drags MUTE onto the favourite VOLUME DOWN; the system tells that cell of the drag
        // and hands it the drop
        all.getChildAt(1).performLongClick();
        // The dragged item is passed as the event's local state, which is how the drop target
        // learns what was dragged.
        GridViewIRItem mute = (GridViewIRItem) all.getAdapter().getItem(1);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            favourites.getChildAt(9).dispatchDragEvent(DragEventBuilder.newBuilder()
                    .setAction(action).setLocalState(mute).build());
        }
        // The drop swaps the two cells: the favourite's slot now shows MUTE, and the all-commands
        // cell shows the displaced entry.
        waitUntil("the swapped cells", () -> "MUTE".equals(text(favourites.getChildAt(9), R.id.command_name))
                && "VOLUME_DOWN".equals(text(all.getChildAt(1), R.id.command_name)));

        // Leaving the screen is the step after which the wait expects the new favourites on the
        // server.
        home.onBackPressed();
        // Slot 9 must now hold MUTE's IRCommand id; slot 6 must still hold VOLUME UP's.
        waitUntil("the favourites saved", () -> favourite(tv.getObjectId(), "9").equals(codes.get("id MUTE")));
        assertEquals(codes.get("id VOLUME UP"), favourite(tv.getObjectId(), "6"));
        // back in the room, the TV's row is still open as the user left it
        waitUntil("the room's rows", () -> roomRows(home) != null && roomRows(home).getChildCount() > 1);
        assertTrue(roomRows(home).isGroupExpanded(0));
        GridView row = panel(roomRows(home), 0).findViewById(R.id.fragmentIRGridView);
        assertEquals("MUTE", text(row.getChildAt(9), R.id.command_name));
        // Tapping the moved favourite must publish MUTE's code on the set topic.
        row.getChildAt(9).performClick();
        waitUntil("the MUTE code", () -> published.contains(set + codes.get("MUTE")));
    }

    /** A TV on the Blaster as the IR set-up saves it: its code set's favourites and POWER toggle. */
    private static Map<String, String> tv() throws Exception {
        // No TV row has a mode, so none gets a mode or temperature field.
        return irPeripheral("TV", "TV", "Television",
                "POWER", "", "B0 00", "INPUT", "", "B1 00", "VOLUME UP", "", "B1 06", "VOLUME DOWN", "", "B1 09",
                "MUTE", "", "B2 01", "CHANNEL UP", "", "B2 02");
    }

    /**
     * A room with one IR peripheral of the given catalogue type on the Blaster, and its code set's
     * commands (function, mode, code triples); answers code by function and "id " + function.
     */
    private static Map<String, String> irPeripheral(String type, String name, String iconType, String... commands)
            throws Exception {
        // A random suffix gives each call its own code set, such as "tv-" plus eight hex
        // characters, so commands seeded elsewhere never share it.
        String codeSet = type.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8);
        // seed's result is used below as an object id for pointers.
        String irPeripheral = seed("IRPeripheral", new JSONObject().put("brand", "TESTE").put("type", type)
                .put("rf", false).put("codeSets", new JSONArray().put(codeSet)));
        Map<String, String> codes = new HashMap<>();
        // The commands are read three at a time; a count that is not a multiple of three indexes
        // past the end and throws.
        for (int i = 0; i < commands.length; i += 3) {
            // an AC row's temperature is the number that ends its function ("COOL 20")
            String temperature = commands[i].replaceAll("^\\D*", "");
            JSONObject command = new JSONObject().put("codeSet", codeSet).put("function", commands[i])
                    .put("code", commands[i + 2]).put("rf", false).put("fan", "FAN_AUTO");
            // Mode and temperature are set only for rows with a mode, so the POWER rows lack both.
            if (!commands[i + 1].isEmpty()) command.put("mode", commands[i + 1]).put("temperature", temperature);
            codes.put(commands[i], commands[i + 2]);
            // A repeated function name would overwrite both the earlier code and the earlier id.
            codes.put("id " + commands[i], seed("IRCommand", command));
        }
        Room room = roomWithLamps("Sala", "D1D2D3D4D5", 0);
        Peripheral peripheral = peripheral(room, name, iconType, "D1D2D3D4D5", Peripheral.IR, 0);
        peripheral.setIrPeripheral(ParseObject.createWithoutData(IRPeripheral.class, irPeripheral));
        peripheral.setIrBrand("TESTE");
        peripheral.setCodeSet(codeSet);
        peripheral.setIrLib(0);
        peripheral.setRf(false);
        // An AC is saved with device type 1, mode 0 and 20 degrees; the first test reads these as
        // cool at 20°C.
        if (type.equals("AC")) {
            peripheral.setIrDeviceType(1);
            peripheral.setMode(0);
            peripheral.setTemperature(20);
        } else {
            // favourites keyed by the slot of their function (INPUT 0, VOLUME UP 6, VOLUME DOWN 9)
            peripheral.setIrDeviceType(0);
            // The slot keys are strings because they become the keys of a JSON object, which
            // favourite later looks up.
            HashMap<String, IRCommand> favourites = new HashMap<>();
            favourites.put("0", ParseObject.createWithoutData(IRCommand.class, codes.get("id INPUT")));
            favourites.put("6", ParseObject.createWithoutData(IRCommand.class, codes.get("id VOLUME UP")));
            favourites.put("9", ParseObject.createWithoutData(IRCommand.class, codes.get("id VOLUME DOWN")));
            peripheral.setFavoriteFunctions(favourites);
            peripheral.setPowerToggleFunction(ParseObject.createWithoutData(IRCommand.class, codes.get("id POWER")));
        }
        // The peripheral is saved before the activity starts, so home() can load it.
        peripheral.save();
        return codes;
    }

    /** The payloads published on the topic, in order. */
    private List<String> sent(String topic) {
        // The lock on published is held while copying, so the list is not read while it is being
        // changed. For example, the message "P/…/set A0 01" with the topic "P/…/set " gives "A0
        // 01".
        synchronized (published) {
            return published.stream().filter((m) -> m.startsWith(topic))
                    .map((m) -> m.substring(topic.length())).collect(Collectors.toList());
        }
    }

    /** The IRCommand id in a favourite slot of the saved peripheral ("" when none). */
    private static String favourite(String peripheralId, String slot) {
        try {
            // The row is read from the server, not from the cached Peripheral, so the check sees
            // what was actually saved.
            JSONObject row = rest("GET", "/classes/Peripheral/" + peripheralId, null);
            JSONObject favourites = row.optJSONObject("favoriteFunctions");
            // A missing map or slot yields "" instead of throwing, so a polling waitUntil keeps
            // retrying until the save lands.
            return favourites == null || !favourites.has(slot) ? "" : favourites.getJSONObject(slot).getString("objectId");
        } catch (Exception e) {
            // Any request or parse failure is turned into an assertion failure, so the test fails
            // instead of the helper declaring checked exceptions.
            throw new AssertionError(e);
        }
    }
}
