/*
 * Drives the macro screens end to end: the macro list (ChooseMacroActivity), the macro editor
 * (MacroActivity) and the command chooser (ChooseIrCommandActivity). Robolectric does not follow
 * startActivity, so each screen is built by hand from the intent the previous screen started, and
 * results are handed back through the shadows' receiveResult. The set-up saves a room, an IR
 * command, a TV and a curtain for the logged-in user's place. The tests share placeId, tv, curtain
 * and powerOn with savedMacro, which creates macros on the server. Each test checks the screens
 * and then the stored rows fetched over REST, or the MQTT messages recorded from the broker.
 */
package dm.beyond.beyondapp;

import static dm.beyond.beyondapp.SettingsJobsTest.fetch;
import static dm.beyond.beyondapp.SettingsJobsTest.openSettings;
import static dm.beyond.beyondapp.SettingsJobsTest.row;
import static dm.beyond.beyondapp.SettingsJobsTest.settingsRow;
import static dm.beyond.beyondapp.SettingsJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import dm.beyond.beyondapp.activities.MacroActivity;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.fragments.macro.ChooseIrCommandActivity;
import dm.beyond.beyondapp.fragments.macro.ChooseMacroActivity;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.models.TimedCommand;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.utils.BuicHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Jobs 51-55: macros, from settings → Macros. */
public class MacroJobsTest extends HostsTest {

    /**
     * The current place's id as PeripheralStructure holds it after login. It is used in
     * where-clauses, pointers and MQTT topics.
     */
    private String placeId;
    /**
     * These fields are set once per test by the set-up. savedMacro compares peripherals with tv by
     * identity, so only this exact object gets the POWER ON step.
     */
    private Peripheral tv;
    private Peripheral curtain;
    private IRCommand powerOn;

    /** The place's TV (IR, on the Blaster) and RF curtain (on the One), with the fields their set-ups save. */
    @Before
    public void placeWithTvAndCurtain() throws Exception {
        // This runs first, because the place id below is read from PeripheralStructure only after
        // the login has filled it.
        loggedInUserWithPlace();
        placeId = PeripheralStructure.getInstance().placeId;
        Place place = ParseObject.createWithoutData(Place.class, placeId);
        Room room = new Room();
        room.setName("Sala");
        room.setType("LivingRoom");
        room.setPlace(place);
        room.save();

        // The TV's step value and the "v" the device receives are taken from this code.
        powerOn = new IRCommand();
        powerOn.setCode("0F 1A 2B 3C 4D");
        powerOn.setCodeSet("TV_SAMSUNG_1");
        powerOn.setFunction("POWER ON");
        powerOn.save();
        // The TV's favourites hold only powerOn, under the key "8".
        HashMap<String, IRCommand> favourites = new HashMap<>();
        favourites.put("8", powerOn);
        // The TV sits at index 0 of its socket and the curtain below at index 128. These indexes
        // come back as "x":0 and "x":128 in the published macro.
        tv = peripheral("TV", Peripheral.IR, "Television", "D1D2D3D4D5", 0, irPeripheral("Samsung", "TV", false), place, room);
        tv.setCodeSet("TV_SAMSUNG_1");
        tv.setIrDeviceType(0);
        tv.setFavoriteFunctions(favourites);
        tv.save();

        // This IR peripheral is marked RF, and the curtain copies its RF flag and its curtain
        // type.
        IRPeripheral somfy = irPeripheral("Somfy", "Somfy", true);
        curtain = peripheral("Cortina", Peripheral.CURTAIN, "Curtain", "B1B2B3B4B5", 128, somfy, place, room);
        curtain.setIrDeviceType(somfy.getCurtainType());
        curtain.save();
    }

    /**
     * Adds a macro from the list's add icon and its name dialog, saves it without steps, and
     * expects it both on the list and as a server row.
     */
    @Test
    public void createMacro() throws Exception {
        ChooseMacroActivity list = openMacros();
        list.findViewById(R.id.ok_icon).performClick();
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        nameDialog.getInputEditText().setText("Boa noite");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent request = started(list, MacroActivity.class);
        MacroActivity macro = Robolectric.buildActivity(MacroActivity.class, request).setup().get();
        assertEquals("Boa noite", SettingsJobsTest.text(macro, R.id.header_text));

        macro.findViewById(R.id.save_button).performClick();
        // Saving is asynchronous, and the editor finishes only once the save succeeds.
        waitUntil("the macro saved", macro::isFinishing);
        assertEquals(macro.getString(R.string.macro_saved), ShadowToast.getTextOfLatestToast());
        // The editor's result goes back to the list as a cancel with no data. The new row must
        // show anyway.
        shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);
        row(list.findViewById(R.id.recycler_macros), R.id.title, "Boa noite");

        // The where-clause matches Macro rows whose place pointer is this place, so exactly one
        // row means no duplicate was saved.
        JSONArray saved = rows("Macro", "{\"place\":{\"__type\":\"Pointer\",\"className\":\"Place\",\"objectId\":\""
                + placeId + "\"}}");
        assertEquals(1, saved.length());
        assertEquals("Boa noite", saved.getJSONObject(0).getString("name"));
        assertEquals(0, saved.getJSONObject(0).getJSONArray("commands").length());
    }

    @Test
    public void macroWhoseSaveFailsStaysOpenWithItsEdits() throws Exception {
        Macro saved = savedMacro("Sair");
        MacroActivity macro = openMacro("Sair");
        rest("DELETE", "/classes/Macro/" + saved.getObjectId(), null); // another phone of the house deletes it

        macro.findViewById(R.id.save_button).performClick();
        waitUntil("the failure shown", () -> "Não foi possível salvar a macro".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(macro.isFinishing());
        assertFalse(macro.findViewById(R.id.loading_layout).isShown());
    }

    @Test
    public void irCommandAndCurtainActionBecomeSteps() throws Exception {
        Macro saved = savedMacro("Sair");
        MacroActivity macro = openMacro("Sair");

        Intent request = chooseStep(macro);
        ChooseIrCommandActivity chooser = Robolectric.buildActivity(ChooseIrCommandActivity.class, request).setup().get();
        View tvRow = row(chooser.findViewById(R.id.commands_recycler_view), R.id.title_listdetail, "TV");
        tvRow.performClick();
        // Tapping the row expands it, and idling the main looper runs the posted layout so the
        // grid's cells exist.
        shadowOf(Looper.getMainLooper()).idle();
        cell(tvRow.findViewById(R.id.ir_gridview), "POWER ON").performClick();
        returnStep(macro, request, chooser);

        request = chooseStep(macro);
        chooser = Robolectric.buildActivity(ChooseIrCommandActivity.class, request).setup().get();
        View curtainRow = row(chooser.findViewById(R.id.commands_recycler_view), R.id.title_listdetail, "Cortina");
        curtainRow.performClick();
        // The open action stores the value "01 02", and the step list shows it with the subtitle
        // "Abrir".
        curtainRow.findViewById(R.id.open_curtain_peripheral).performClick();
        returnStep(macro, request, chooser);

        RecyclerView steps = macro.findViewById(R.id.timmed_commands_recycler_view);
        // The subtitle shows the function with an underscore ("POWER_ON"), while the stored
        // function name has a space.
        assertEquals("POWER_ON", stepSubtitle(row(steps, R.id.title_listdetail, "TV")));
        assertEquals("Abrir", stepSubtitle(row(steps, R.id.title_listdetail, "Cortina")));
        // The steps are saved in the background, so the test waits for the count before reading
        // them. Both steps get the default 500 ms timeout.
        waitUntil("the steps saved", () -> steps(saved).length() == 2);
        JSONArray stored = steps(saved);
        assertStep(stored.getJSONObject(0), tv, "0F 1A 2B 3C 4D", 500);
        assertEquals(powerOn.getObjectId(), stored.getJSONObject(0).getJSONObject("command").getString("objectId"));
        assertStep(stored.getJSONObject(1), curtain, "01 02", 500);
    }

    @Test
    public void stepDelayIsChangedAndStepRemoved() throws Exception {
        // The steps follow the argument order, so index 1 is the curtain's step.
        Macro saved = savedMacro("Chegar", tv, curtain);
        // The test keeps the curtain step's own id so it can check that the TimedCommand row is
        // deleted, not only removed from the macro.
        String curtainStep = saved.getCommands().get(1).getObjectId();
        MacroActivity macro = openMacro("Chegar");
        RecyclerView steps = macro.findViewById(R.id.timmed_commands_recycler_view);

        View tvStep = row(steps, R.id.title_listdetail, "TV");
        // Tapping the step's detail expands it and shows its delay picker.
        tvStep.findViewById(R.id.peripheral_detail).performClick();
        NumberPicker delay = tvStep.findViewById(R.id.number_picker);
        assertTrue(delay.isShown());
        delay.setValue(3); // the user turns the wheel to "5s"
        // NumberPicker.setValue does not notify its listener, so the test calls the listener
        // through the shadow, going from 0 to 3. The label then reads "5s", and the stored timeout
        // becomes 5000.
        shadowOf(delay).getOnValueChangeListener().onValueChange(delay, 0, 3);
        assertEquals("5s", ((TextView) tvStep.findViewById(R.id.time_text_view)).getText().toString());

        row(steps, R.id.title_listdetail, "Cortina").findViewById(R.id.peripheral_detail).performLongClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(macro.getString(R.string.macro_delete_command_title), confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        // The test waits for both results: the macro keeps one step, and fetching the removed
        // TimedCommand returns an error.
        waitUntil("the step removed", () -> steps(saved).length() == 1
                && fetch("/classes/TimedCommand/" + curtainStep).has("error"));
        assertStep(steps(saved).getJSONObject(0), tv, "0F 1A 2B 3C 4D", 5000);
        assertEquals(1, steps.getAdapter().getItemCount());
    }

    @Test
    public void testRunSendsTheStepsToTheDevice() throws Exception {
        Macro saved = savedMacro("Cinema", tv, curtain);
        MacroActivity macro = openMacro("Cinema");
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        // "+" matches any single device segment and "#" matches the rest of the topic, so every
        // macro message for the place is recorded.
        recordMqtt(placeId + "/d/+/macro/#");

        macro.findViewById(R.id.send_button).performClick();
        assertEquals(macro.getString(R.string.macro_test), ShadowToast.getTextOfLatestToast());
        waitUntil("the macro at the broker", () -> !published.isEmpty());
        // Each recorded entry is expected as the topic, a space, then the payload. The device
        // segment is the TV's address without its last character. Each step becomes one object:
        // "v" holds the value, "i" the io (5 for the TV, 6 for the curtain), "a" the result of
        // BuicHelper.getHexa for the address, "x" the socket index and "t" the timeout.
        assertEquals(placeId + "/d/D1D2D3D4D/macro/" + saved.getObjectId() + "/force "
                + "[{\"v\":\"0F 1A 2B 3C 4D\",\"i\":5,\"a\":" + BuicHelper.getHexa("D1D2D3D4D5") + ",\"x\":0,\"t\":500},"
                + "{\"v\":\"01 02\",\"i\":6,\"a\":" + BuicHelper.getHexa("B1B2B3B4B5") + ",\"x\":128,\"t\":500}]",
                published.get(0));
    }

    @Test
    public void macroLoadedFromTheServerKeepsItsStepsWhenOneIsAddedAndGoesToItsDevice() throws Exception {
        Macro saved = savedMacro("Jantar", tv);
        openSettings();
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        recordMqtt(placeId + "/d/+/macro/#");
        // The query includes commands and commands.peripheral, so the loaded steps carry their
        // peripherals' fields rather than bare pointers.
        Macro loaded = ParseQuery.getQuery(Macro.class).include("commands").include("commands.peripheral").get(saved.getObjectId());

        TimedCommand open = new TimedCommand();
        open.setPeripheral(curtain);
        open.setValue("01 02");
        open.setTimeout(500);
        loaded.addCommand(open);
        // addCommand saves the macro itself. Waiting for two stored steps, with the TV still
        // first, shows that the loaded step was kept and the new one was appended.
        waitUntil("the step added", () -> steps(saved).length() == 2);
        assertStep(steps(saved).getJSONObject(0), tv, "0F 1A 2B 3C 4D", 500);

        loaded.sendMacro(false);
        waitUntil("the macro at the broker", () -> !published.isEmpty());
        // Only the start of the message is checked, down to the first step's value.
        assertTrue(published.get(0), published.get(0).startsWith(placeId + "/d/D1D2D3D4D/macro/" + saved.getObjectId()
                + "/try [{\"v\":\"0F 1A 2B 3C 4D\""));
    }

    @Test
    public void macroIsDeletedAfterConfirming() throws Exception {
        Macro saved = savedMacro("Festa", tv);
        ChooseMacroActivity list = openMacros();
        RecyclerView macros = list.findViewById(R.id.recycler_macros);

        row(macros, R.id.title, "Festa").performLongClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deletando a macro", confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        waitUntil("the macro deleted", () -> fetch("/classes/Macro/" + saved.getObjectId()).has("error"));
        // The list's adapter is updated from work posted to the main looper, which must run before
        // the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, macros.getAdapter().getItemCount());
    }

    @Test
    public void aLongPressAsksToDeleteWithoutOpeningTheMacro() throws Exception {
        savedMacro("Festa", tv);
        ChooseMacroActivity list = openMacros();
        View festa = row(list.findViewById(R.id.recycler_macros), R.id.title, "Festa");

        // Held past the long-press time and let go, as a finger does.
        festa.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling past the long-press timeout runs the long-press callback that the view posted on
        // ACTION_DOWN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        festa.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deletando a macro", confirm.getTitleView().getText().toString());
        // The loop drains every activity the list started and fails if any of them is the editor.
        for (Intent started; (started = shadowOf(list).getNextStartedActivity()) != null; ) {
            assertNotEquals(MacroActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    /** Home once the place's macros are loaded, then settings → Macros. */
    private static ChooseMacroActivity openMacros() {
        NavigationBaseActivity home = openSettings();
        waitUntil("the place's macros", () -> PeripheralStructure.getInstance().macros != null);
        settingsRow(home, R.string.configuration_macro).performClick();
        return Robolectric.buildActivity(ChooseMacroActivity.class, started(home, ChooseMacroActivity.class)).setup().get();
    }

    /**
     * Taps the named macro's row and builds the editor from the intent the list started.
     */
    private static MacroActivity openMacro(String name) {
        ChooseMacroActivity list = openMacros();
        row(list.findViewById(R.id.recycler_macros), R.id.title, name).performClick();
        return Robolectric.buildActivity(MacroActivity.class, started(list, MacroActivity.class)).setup().get();
    }

    /**
     * The add icon starts the chooser. The returned intent both builds the chooser and is later
     * matched by receiveResult.
     */
    private static Intent chooseStep(MacroActivity macro) {
        macro.findViewById(R.id.ok_icon).performClick();
        return started(macro, ChooseIrCommandActivity.class);
    }

    /** The chooser's result goes back to the macro screen, as Android delivers it. */
    private static void returnStep(MacroActivity macro, Intent request, ChooseIrCommandActivity chooser) {
        assertTrue(chooser.isFinishing());
        shadowOf(macro).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only laid-out children of the grid are searched, so a cell that has not been drawn is not
     * found and the helper throws.
     */
    private static View cell(ViewGroup grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.command_name);
            if (name.equals(text.getText().toString())) return grid.getChildAt(i);
        }
        throw new AssertionError("no command " + name);
    }

    private static String stepSubtitle(View row) {
        return ((TextView) row.findViewById(R.id.subtitle_listdetail)).getText().toString();
    }

    /** The macro's stored steps, each included whole. */
    private static JSONArray steps(Macro macro) {
        JSONArray steps = fetch("/classes/Macro/" + macro.getObjectId() + "?include=commands").optJSONArray("commands");
        return steps == null ? new JSONArray() : steps;
    }

    /**
     * Compares the step's peripheral pointer, its value and its timeout in milliseconds.
     */
    private static void assertStep(JSONObject step, Peripheral peripheral, String value, int timeout) throws Exception {
        assertEquals(peripheral.getObjectId(), step.getJSONObject("peripheral").getString("objectId"));
        assertEquals(value, step.getString("value"));
        assertEquals(timeout, step.getInt("timeout"));
    }

    /** A macro of the place with a step per peripheral (the TV's POWER ON, the curtain's open), saved as MacroActivity saves it. */
    private Macro savedMacro(String name, Peripheral... peripherals) throws Exception {
        List<TimedCommand> steps = new ArrayList<>();
        for (Peripheral peripheral : peripherals) {
            TimedCommand step = new TimedCommand();
            step.setPeripheral(peripheral);
            if (peripheral == tv) step.setCommand(powerOn);
            step.setValue(peripheral == tv ? powerOn.getCode() : "01 02");
            step.setTimeout(500);
            steps.add(step);
        }
        Macro macro = new Macro();
        macro.setName(name);
        macro.put("place", ParseObject.createWithoutData(Place.class, placeId));
        macro.setCommands(steps);
        macro.save();
        return macro;
    }

    /**
     * The IR peripheral is owned by the current user and saved before the peripherals that point
     * to it are built.
     */
    private static IRPeripheral irPeripheral(String brand, String type, boolean rf) throws Exception {
        IRPeripheral irPeripheral = new IRPeripheral();
        irPeripheral.setBrand(brand);
        irPeripheral.setType(type);
        irPeripheral.setRf(rf);
        irPeripheral.setOwner(ParseUser.getCurrentUser());
        irPeripheral.save();
        return irPeripheral;
    }

    /**
     * The peripheral is returned unsaved, so the caller can set IR fields such as the code set and
     * device type before the single save. Its brand and RF flag are copied from the IR peripheral.
     */
    private static Peripheral peripheral(String name, int io, String icon, String buic, int index,
                                         IRPeripheral irPeripheral, Place place, Room room) {
        Peripheral peripheral = new Peripheral();
        peripheral.setName(name);
        peripheral.setIo(io);
        peripheral.setIconType(icon);
        peripheral.setSocketAddress(buic);
        peripheral.setIndexInSocket(index);
        peripheral.setIrPeripheral(irPeripheral);
        peripheral.setIrBrand(irPeripheral.getBrand());
        peripheral.setRf(irPeripheral.getRf());
        peripheral.setIrLib(0);
        peripheral.put("hidden", false);
        peripheral.setPlace(place);
        peripheral.setRoom(room);
        return peripheral;
    }
}
