/*
 * Robolectric tests that drive the app's scene screens from the side menu's scene grid to the
 * scene detail and its pickers, checking both the MQTT messages the app publishes and the rows it
 * saves on the server. Each test first calls loggedInUserWithPlace and saves its fixtures through
 * the static helpers, and only then calls home(). home() resets the shared singletons and
 * cold-starts NavigationBaseActivity, so the app loads exactly what was saved. The screen helpers
 * (openMenu, tile, row, editScene) then find and tap views, and waitUntil polls until the
 * asynchronous loads and publishes settle. endProcess resets the same singletons after every test
 * so no cached data or receiver reaches the next one.
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.fragments.ChangeSceneDetailAssetFragment;
import dm.beyond.beyondapp.fragments.SceneDetail;
import dm.beyond.beyondapp.fragments.SceneFragment;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.Macro;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.ScenePeripheral;
import dm.beyond.beyondapp.models.TimedCommand;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.utils.Types;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.beans.PropertyChangeEvent;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Jobs 27-33: scenes, from the side menu's scene grid through the scene detail screen. */
public class SceneJobsTest extends HostsTest {

    /**
     * Scene Noite holds a lamp at 40, an outlet at 1 and the macro Cinema, whose only step sets
     * the lamp to 70, so one run must publish three messages. The test checks this once from the
     * grid tile and once from the detail screen's icon.
     */
    @Test
    public void sceneRunSendsEachDeviceSettingAndItsMacroFromTheTileAndTheDetailIcon() throws Exception {
        loggedInUserWithPlace();
        Room room = roomWithLamps("Sala", "ABCDE12345", 1);
        Peripheral lamp = devices(room).get(0);
        // The outlet shares the lamp's socket address at index 0, so both devices' topics start
        // with the same address.
        Peripheral outlet = device(room, "Tomada", "ABCDE12345", Peripheral.OUTLET, 0);
        Macro macro = macro("Cinema", lamp, "70");
        Scene night = scene("Noite", "Night");
        config(night, lamp, 40);
        config(night, outlet, 1);
        macroConfig(night, macro);

        NavigationBaseActivity home = home();
        // Three settings are awaited: two devices and one macro. Tapping the tile before all three
        // are loaded would publish fewer messages.
        loadedScene("Noite", 3);
        String placeId = PeripheralStructure.getInstance().placeId;
        // Recording starts only after the loads, with the MQTT wildcard # under the place id, so
        // the assertions only see messages caused by the taps.
        recordMqtt(placeId + "/#");
        openMenu(home, R.id.menuMoments);
        View tile = tile(home, "Noite");
        tile.findViewById(R.id.imageButtonGridOn).performClick();

        // The expected topic carries the first nine characters of the socket address (ABCDE12345
        // gives ABCDE1234), followed by a space and the payload.
        String lampSet = placeId + "/d/ABCDE1234/2/0/set 40";
        // The macro message's payload is matched only by its prefix and by the "v":"70" taken from
        // the macro fixture's step value.
        String macroTry = placeId + "/d/ABCDE1234/macro/" + macro.getObjectId() + "/try ";
        waitUntil("the scene's messages", () -> published.contains(lampSet)
                && published.contains(placeId + "/d/ABCDE1234/3/0/set 1")
                && published.stream().anyMatch(m -> m.startsWith(macroTry) && m.contains("\"v\":\"70\"")));
        // The tile's drawable is checked only after the lamp's nfy answer arrives, because the lit
        // state follows that answer.
        waitUntil("the lamp's answer", () -> published.contains(placeId + "/d/ABCDE1234/2/0/nfy 40"));
        assertEquals(R.drawable.header_icon_night_on,
                shadowOf(((ImageView) tile.findViewById(R.id.imageButtonGridOn)).getDrawable())
                        .getCreatedFromResId());

        // the detail screen's icon runs it too, once the 2 s debounce is over
        tile.findViewById(R.id.imageButtonGridOn).performLongClick();
        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);
        Thread.sleep(2100);
        // The messages of the tile run are dropped, so the next wait can only be satisfied by the
        // detail icon's own publish.
        published.clear();
        view(home, R.id.icon_tiledetail).performClick();
        // The toast is read right after the click, with no waiting, so it has to be shown
        // synchronously.
        assertEquals("Aplicando o momento...", ShadowToast.getTextOfLatestToast());
        waitUntil("the scene's messages again", () -> published.contains(lampSet));
    }

    /**
     * The macro row must send its macro only once even after its view holder has been bound
     * several times.
     */
    @Test
    public void macroRowSendsItsMacroOnceOnEditAfterTheRowsAreDrawnAgain() throws Exception {
        loggedInUserWithPlace();
        Room room = roomWithLamps("Sala", "ABCDE12345", 1);
        Macro macro = macro("Cinema", devices(room).get(0), "70");
        Scene night = scene("Noite", "Night");
        macroConfig(night, macro);
        NavigationBaseActivity home = home();
        loadedScene("Noite", 1);
        openMenu(home, R.id.menuMoments);
        tile(home, "Noite").findViewById(R.id.imageButtonGridOn).performLongClick();
        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);
        RecyclerView rows = (RecyclerView) view(home, R.id.recycler_scenes);
        // Two rounds of notifyDataSetChanged plus a layout rebind every row twice. A send tied to
        // binding would then show up as more than two messages.
        for (int i = 0; i < 2; i++) {
            rows.getAdapter().notifyDataSetChanged();
            layout(rows);
        }
        String macroTry = PeripheralStructure.getInstance().placeId + "/d/ABCDE1234/macro/" + macro.getObjectId() + "/try ";
        // Recording starts just before edit mode is entered, so the count below covers only that
        // entry.
        recordMqtt(PeripheralStructure.getInstance().placeId + "/#");

        // edit mode applies the scene, and the macro row sends its macro: once each
        view(home, R.id.ok_icon).performClick();
        // The wait accepts two or more messages. The one-second pause then lets any late extra
        // send arrive before the count is checked to be exactly two.
        waitUntil("the macro sent", () -> published.stream().filter(m -> m.startsWith(macroTry)).count() >= 2);
        Thread.sleep(1000);
        assertEquals(2, published.stream().filter(m -> m.startsWith(macroTry)).count());
    }

    /**
     * Scene creation path: the grid's add icon opens the type picker, the name dialog confirms the
     * choice, and the new scene opens straight into edit mode.
     */
    @Test
    public void newSceneIsSavedInThePlaceWithItsTypeAndOpensInEditMode() throws Exception {
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        NavigationBaseActivity home = home();
        openMenu(home, R.id.menuMoments);
        // On the scene grid the header's ok icon opens the type picker; idling then lets that
        // fragment transaction run.
        view(home, R.id.ok_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The cell is picked by Types.PARTY.ordinal(), so the test relies on the picker listing
        // the types in enum order.
        tapGridItem((GridView) view(home, R.id.fragmentGridView), Types.PARTY.ordinal());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // For a new scene, the dialog is prefilled with the type's readable name.
        assertEquals(Types.PARTY.getReadableName(home), dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText("Festa");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);
        // Scenes are looked up by their Parse pointer to the current place.
        JSONArray saved = rows("Scene", "{\"place\":" + pointer("Place", PeripheralStructure.getInstance().placeId) + "}");
        assertEquals(1, saved.length());
        assertEquals("Party", saved.getJSONObject(0).getString("type"));
        assertEquals(PeripheralStructure.getInstance().placeId,
                saved.getJSONObject(0).getJSONObject("place").getString("objectId"));
        assertEquals("Festa", ((TextView) view(home, R.id.header_text)).getText().toString());
        // This toast comes from edit mode being entered on the new scene.
        assertEquals(home.getString(R.string.apply_moment), ShadowToast.getTextOfLatestToast());
        // Index 0 is safe here because the place had no scenes before this one.
        assertEquals("Festa", PeripheralStructure.getInstance().sceneList.get(0).getName());

        // the place has no macros yet: the scene's macro row says so
        row(home, home.getString(R.string.manage_macros)).performClick();
        assertEquals(home.getString(R.string.no_macros_available), ShadowToast.getTextOfLatestToast());
    }

    /**
     * One scene holds five devices, each stored at 0: a lamp, an outlet, a curtain, an IR TV and
     * an IR air conditioner. Each one is set through its own row controls, and the test checks
     * both the published commands and the saved settings, then starts the app again to read them
     * back.
     */
    @Test
    public void deviceSettingsAreStoredInTheSceneAndReadBack() throws Exception {
        loggedInUserWithPlace();
        Room room = roomWithLamps("Sala", "ABCDE12345", 1);
        Peripheral lamp = devices(room).get(0);
        Peripheral outlet = device(room, "Tomada", "ABCDE12345", Peripheral.OUTLET, 0);
        Peripheral curtain = device(room, "Cortina", "C1C2C3C4C5", Peripheral.CURTAIN, 0);
        // Code set names are built from the room's id, so each test's codes stay apart from those
        // of other rooms.
        String tvSet = "tv-" + room.getObjectId();
        String acSet = "ac-" + room.getObjectId();
        IRCommand power = irCommand(tvSet, "POWER", "0F 1A 2B", null, null);
        IRCommand mute = irCommand(tvSet, "MUTE", "0F 1A 2C", null, null);
        Peripheral tv = irDevice(room, "TV", 0, tvSet);
        // The TV's favourites map is keyed by position strings, and the TV row lists these
        // entries. MUTE is the one chosen below.
        HashMap<String, IRCommand> favorites = new HashMap<>();
        favorites.put("0", power);
        favorites.put("1", mute);
        tv.setFavoriteFunctions(favorites);
        tv.save();
        // Five commands for the AC code set; the wait further down counts on exactly five. cool23
        // is the command that one step down from the fixture's 24 °C should select.
        IRCommand acOn = irCommand(acSet, "POWER ON", "AC 01", null, null);
        irCommand(acSet, "POWER OFF", "AC 00", null, null);
        irCommand(acSet, "COOL 24", "AC 24", "COOL", "24");
        IRCommand cool23 = irCommand(acSet, "COOL 23", "AC 23", "COOL", "23");
        irCommand(acSet, "FAN", "AC F0", "FAN", null);
        Peripheral ac = irDevice(room, "Ar", 1, acSet);
        Scene scene = scene("Jantar", "Dining");
        // Every device gets a setting at 0, which gives the five settings that loadedScene waits
        // for.
        for (Peripheral device : Arrays.asList(lamp, outlet, curtain, tv, ac)) config(scene, device, 0);

        NavigationBaseActivity home = home();
        Scene loaded = loadedScene("Jantar", 5);
        // The AC row needs its command list to pick codes, so the test waits until one device
        // holds all five.
        waitUntil("the AC's codes", () -> loaded.getScenePeripheralList().stream()
                .anyMatch(c -> c.getPeripheral().getAirConditionerCommands().size() == 5));
        String placeId = PeripheralStructure.getInstance().placeId;
        recordMqtt(placeId + "/#");
        editScene(home, "Jantar");

        View lampRow = row(home, "Lâmpada 1");
        // Tapping the cell opens the row's controls.
        lampRow.findViewById(R.id.peripheral_cell_view).performClick();
        SeekBar dimmer = lampRow.findViewById(R.id.seekBar_peripheral_lamp);
        dimmer.setProgress(60);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
        // to stand in for lifting a finger off the bar.
        shadowOf(dimmer).getOnSeekBarChangeListener().onStopTrackingTouch(dimmer);
        // The outlet's left icon switches it on; its saved value is later expected to be 1.
        row(home, "Tomada").findViewById(R.id.iconLeft_listdetail).performClick();
        View curtainRow = row(home, "Cortina");
        curtainRow.findViewById(R.id.peripheral_cell_view).performClick();
        ImageView open = curtainRow.findViewById(R.id.open_curtain_peripheral);
        open.performClick();
        // The open button lights up only for a moment. Close is pressed only after the open
        // drawable is back to inactive, so the two presses stay separate steps.
        waitUntil("the open button lit only for a moment",
                () -> shadowOf(open.getDrawable()).getCreatedFromResId() == R.drawable.curtain_up_inactive);
        curtainRow.findViewById(R.id.close_curtain_peripheral).performClick();
        View tvRow = row(home, "TV");
        tvRow.findViewById(R.id.peripheral_cell_view).performClick();
        // The TV row's favourite functions only exist as child views after a layout pass, which
        // textParent needs in order to find MUTE.
        layout(tvRow);
        textParent(tvRow.findViewById(R.id.custom), "MUTE").performClick();
        View acRow = row(home, "Ar");
        acRow.findViewById(R.id.peripheral_cell_view).performClick();
        // The less button takes the fixture's 24 °C down to 23 °C.
        acRow.findViewById(R.id.lessbutton_acperipheral).performClick();
        assertEquals("23°C", ((TextView) acRow.findViewById(R.id.temperature_acperipheral)).getText().toString());
        // fan sends its command; on sends ON and the command of the mode; back to cool at 23 °C
        acRow.findViewById(R.id.mode_right).performClick();
        acRow.findViewById(R.id.on).performClick();
        acRow.findViewById(R.id.mode_left).performClick();
        view(home, R.id.ok_icon).performClick();

        waitUntil("the devices' commands", () -> published.containsAll(Arrays.asList(
                placeId + "/d/ABCDE1234/2/0/set 60", placeId + "/d/C1C2C3C4C/6/0/set 255",
                placeId + "/d/D1D2D3D4D/5/2/set 0F 1A 2C", placeId + "/d/D1D2D3D4D/5/2/set AC 23")));
        // The FAN code is expected exactly twice: once for the fan step and once for the mode sent
        // along with ON.
        waitUntil("fan twice, after the fan step and after ON", () -> published.stream()
                .filter(m -> m.equals(placeId + "/d/D1D2D3D4D/5/2/set AC F0")).count() == 2);
        // config returns an empty object until exactly one row exists, so optJSONObject and optInt
        // give null and 0 until the save lands. That makes this a safe polling condition.
        waitUntil("the scene's settings saved", () -> config(scene, ac).optJSONObject("acStatus") != null
                && config(scene, lamp).optInt("peripheralValue") == 60
                && config(scene, outlet).optInt("peripheralValue") == 1
                && config(scene, curtain).optInt("peripheralValue") == 255
                && config(scene, tv).optJSONObject("command") != null);
        // Saved commands are stored as Parse pointers, so only their objectIds are compared.
        assertEquals(mute.getObjectId(), config(scene, tv).getJSONObject("command").getString("objectId"));
        JSONObject acSaved = config(scene, ac);
        assertEquals(23, acSaved.getInt("temperature"));
        // Going to fan and back left leaves the mode at COOL, and 23 °C selects the COOL 23
        // command as the status, with POWER ON as the power command.
        assertEquals(Peripheral.COOL, acSaved.getInt("mode"));
        assertEquals(cool23.getObjectId(), acSaved.getJSONObject("acStatus").getString("objectId"));
        assertEquals(acOn.getObjectId(), acSaved.getJSONObject("acPower").getString("objectId"));

        // read back by a new start of the app; showing the scene saves its settings again
        String savedAt = config(scene, ac).getString("updatedAt");
        // A second home() resets the singletons, so every value shown below is reloaded from the
        // server rather than taken from memory.
        NavigationBaseActivity again = home();
        loadedScene("Jantar", 5);
        openMenu(again, R.id.menuMoments);
        tile(again, "Jantar").findViewById(R.id.imageButtonGridOn).performLongClick();
        waitUntil("the scene detail", () -> current(again) instanceof SceneDetail);
        assertEquals(60, ((SeekBar) row(again, "Lâmpada 1").findViewById(R.id.seekBar_peripheral_lamp)).getProgress());
        // The outlet's stored value of 1 shows up as the row's visible aura icon.
        assertTrue(row(again, "Tomada").findViewById(R.id.iconaura_listdetail).getVisibility() == View.VISIBLE);
        assertEquals("Sala, MUTE", ((TextView) row(again, "TV").findViewById(R.id.subtitle_listdetail)).getText().toString());
        assertEquals("23°C", ((TextView) row(again, "Ar").findViewById(R.id.temperature_acperipheral)).getText().toString());
        // Opening the detail alone must save the AC setting again; the changed updatedAt proves
        // it, and the stored status must still be COOL 23.
        waitUntil("the AC setting saved again", () -> !savedAt.equals(config(scene, ac).optString("updatedAt")));
        assertEquals(cool23.getObjectId(), config(scene, ac).getJSONObject("acStatus").getString("objectId"));
    }

    /**
     * In edit mode the detail icon opens the type picker again. The new type and name are checked
     * on screen, on the server and after a cold start.
     */
    @Test
    public void typeAndNameChangeAreSavedAndShownAfterAReload() throws Exception {
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        Scene scene = scene("Noite", "Night");
        NavigationBaseActivity home = home();
        editScene(home, "Noite");

        view(home, R.id.icon_tiledetail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapGridItem((GridView) view(home, R.id.fragmentGridView), Types.ROMANTICDINNER.ordinal());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Unlike a new scene, an existing one prefills the dialog with its current name, not the
        // type's name.
        assertEquals("Noite", dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText("Jantar a dois");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);
        assertEquals("Jantar a dois", ((TextView) view(home, R.id.header_text)).getText().toString());
        // Waits on the server row itself, since the save runs after the screen comes back.
        waitUntil("the scene saved", () -> "RomanticDinner".equals(row("Scene", scene.getObjectId()).optString("type")));
        assertEquals("Jantar a dois", row("Scene", scene.getObjectId()).getString("name"));

        NavigationBaseActivity again = home();
        openMenu(again, R.id.menuMoments);
        assertNotNull(tile(again, "Jantar a dois"));
        // After the second start, the cached scene carries the type that was loaded from the
        // server.
        assertEquals("RomanticDinner", PeripheralStructure.findSceneByObjectId(scene.getObjectId()).getType());
    }

    /**
     * The device picker shows the scene's devices already checked. Adding a second lamp keeps the
     * first lamp's stored 30 and gives the new lamp 0.
     */
    @Test
    public void chosenDevicesJoinTheScenesEarlierOnes() throws Exception {
        loggedInUserWithPlace();
        Room room = roomWithLamps("Sala", "ABCDE12345", 2);
        List<Peripheral> lamps = devices(room);
        Scene scene = scene("Noite", "Night");
        config(scene, lamps.get(0), 30);
        NavigationBaseActivity home = home();
        loadedScene("Noite", 1);
        editScene(home, "Noite");

        row(home, home.getString(R.string.manage_peripherals)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) view(home, R.id.fragmentListView);
        layout(list);
        // Lâmpada 1 starts checked because the scene already holds it.
        assertTrue(((CheckBox) textParent(list, "Lâmpada 1").findViewById(R.id.checkbox_listdetail)).isChecked());
        CheckBox second = textParent(list, "Lâmpada 2").findViewById(R.id.checkbox_listdetail);
        assertFalse(second.isChecked());
        second.performClick();
        view(home, R.id.ok_icon).performClick();

        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);
        assertNotNull(row(home, "Lâmpada 1"));
        assertNotNull(row(home, "Lâmpada 2"));
        // The new lamp's row is saved after the screen returns, so the count is polled until it
        // reaches two.
        waitUntil("the new device saved", () -> configs(scene).length() == 2);
        assertEquals(30, config(scene, lamps.get(0)).getInt("peripheralValue"));
        assertEquals(0, config(scene, lamps.get(1)).getInt("peripheralValue"));
    }

    /**
     * A macro checked in the macro picker becomes a scene setting that points to that macro.
     */
    @Test
    public void chosenMacrosAreSavedInTheScene() throws Exception {
        loggedInUserWithPlace();
        Room room = roomWithLamps("Sala", "ABCDE12345", 1);
        Peripheral lamp = devices(room).get(0);
        Macro cinema = macro("Cinema", lamp, "20");
        macro("Sair", lamp, "0");
        Scene scene = scene("Noite", "Night");
        NavigationBaseActivity home = home();
        // Both macros must be in the cache before edit mode, or the picker could list fewer of
        // them.
        waitUntil("the macros", () -> PeripheralStructure.getInstance().macros.size() == 2);
        editScene(home, "Noite");

        row(home, home.getString(R.string.manage_macros)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) view(home, R.id.fragmentListView);
        layout(list);
        textParent(list, "Cinema").findViewById(R.id.checkbox_listdetail).performClick();
        view(home, R.id.ok_icon).performClick();

        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);
        assertNotNull(row(home, "Cinema"));
        JSONArray saved = configs(scene);
        assertEquals(1, saved.length());
        // The only setting row points to Cinema; the unchecked Sair is not saved.
        assertEquals(cinema.getObjectId(), saved.getJSONObject(0).getJSONObject("macro").getString("objectId"));
    }

    /**
     * Deleting goes through a confirm dialog and a loading text, then returns to an empty grid.
     * The scene row is gone at once, while its settings are removed later.
     */
    @Test
    public void sceneIsDeletedAfterConfirming() throws Exception {
        loggedInUserWithPlace();
        Room room = roomWithLamps("Sala", "ABCDE12345", 1);
        Scene scene = scene("Noite", "Night");
        config(scene, devices(room).get(0), 30);
        NavigationBaseActivity home = home();
        loadedScene("Noite", 1);
        editScene(home, "Noite");

        row(home, home.getString(R.string.delete_scene)).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.confirm_delete_scene_message), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The loading text is set synchronously when the dialog's positive button is clicked.
        assertEquals(home.getString(R.string.delete_scene_loading_text),
                ((TextView) home.findViewById(R.id.nav_base_loading_text)).getText().toString());

        waitUntil("the scene grid", () -> current(home) instanceof SceneFragment);
        assertFalse(shown(home, R.id.progress_bar_layout));
        assertEquals(0, ((RecyclerView) view(home, R.id.recycler)).getAdapter().getItemCount());
        assertEquals(0, rows("Scene", "{\"objectId\":\"" + scene.getObjectId() + "\"}").length());
        // The settings are polled because they are removed after the screen has already left.
        waitUntil("its settings deleted", () -> configs(scene).length() == 0);
    }

    /**
     * A tap on the picker row itself, rather than on its checkbox, must leave the device
     * unchecked. Going back must not apply the scene again.
     */
    @Test
    public void aDeviceRowTapInThePickerChangesNothingAndBackDoesNotApplyTheSceneAgain() throws Exception {
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        scene("Noite", "Night");
        NavigationBaseActivity home = home();
        editScene(home, "Noite");
        // editScene has already applied the scene once, so toasts are counted from this point.
        int toasts = ShadowToast.shownToastCount();

        row(home, home.getString(R.string.manage_peripherals)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) view(home, R.id.fragmentListView);
        layout(list);
        // The click goes to the list item, not to the checkbox inside it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox_listdetail)).isChecked());
        home.onBackPressed();
        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);

        // Leaving edit mode and entering it again applies the scene once, and only then.
        view(home, R.id.ok_icon).performClick();
        view(home, R.id.ok_icon).performClick();
        // Exactly one new toast across leaving and re-entering edit mode, and that toast is the
        // apply message.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(home.getString(R.string.apply_moment), ShadowToast.getTextOfLatestToast());
    }

    /**
     * SceneFragment opens a scene's detail when given its object id. SceneDetail, given an unknown
     * id, shows a message and leaves.
     */
    @Test
    public void aSceneIdOpensItsDetailAndAnUnknownOneLeavesWithAMessage() throws Exception {
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        Scene scene = scene("Noite", "Night");
        NavigationBaseActivity home = home();
        // SceneFragment looks the id up in the cache, so the scene must be loaded first.
        waitUntil("the scene", () -> PeripheralStructure.findSceneByObjectId(scene.getObjectId()) != null);

        show(home, SceneFragment.newInstance(null, scene.getObjectId()));
        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);
        assertEquals("Noite", ((TextView) view(home, R.id.header_text)).getText().toString());

        // With an unknown id, the new detail leaves after its toast. The back stack then brings
        // back the earlier Noite detail, which the wait below checks for.
        show(home, SceneDetail.newInstance(null, "gone"));
        assertEquals("No scene provided", ShadowToast.getTextOfLatestToast());
        waitUntil("the scene's detail again", () -> current(home) instanceof SceneDetail
                && "Noite".equals(((TextView) view(home, R.id.header_text)).getText().toString()));
    }

    /**
     * The picker passes the chosen type's stored string as the event's source and the typed name
     * as its property name.
     */
    @Test
    public void theTypePickerHandsTheTypeAndNameToItsListener() throws Exception {
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        NavigationBaseActivity home = home();
        // A one-element array lets the listener lambda store the event, since a local variable
        // used in a lambda must be effectively final.
        PropertyChangeEvent[] chosen = {null};

        show(home, ChangeSceneDetailAssetFragment.newInstance(event -> chosen[0] = event));
        tapGridItem((GridView) view(home, R.id.fragmentGridView), Types.PARTY.ordinal());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Festa");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("Party", chosen[0].getSource());
        assertEquals("Festa", chosen[0].getPropertyName());
    }

    // ---- fixtures: what the product set-up, the macro screen and earlier scene jobs save ----

    static List<Peripheral> devices(Room room) throws Exception {
        // Ordering by name keeps Lâmpada 1 ahead of Lâmpada 2; find() blocks until the query
        // returns.
        return ParseQuery.getQuery(Peripheral.class).whereEqualTo("room", room).orderByAscending("name").find();
    }

    /**
     * Saves a device synchronously in the current place. Curtains get the Curtain icon and every
     * other io gets Outlet, which irDevice then overwrites for IR devices.
     */
    static Peripheral device(Room room, String name, String buic, int io, int index) throws Exception {
        Peripheral device = new Peripheral();
        device.setIo(io);
        device.setName(name);
        device.setIconType(io == Peripheral.CURTAIN ? "Curtain" : "Outlet");
        device.setSocketAddress(buic);
        device.setIndexInSocket(index);
        device.setPlace(PeripheralStructure.getCurrentPlace());
        device.setRoom(room);
        device.put("hidden", false);
        device.setRf(false);
        device.save();
        return device;
    }

    /** An IR device on the Blaster, as ChooseIrVersionFragment saves it: TV (0) or AC (1, cool at 24 °C). */
    static Peripheral irDevice(Room room, String name, int irDeviceType, String codeSet) throws Exception {
        // All IR devices share the socket D1D2D3D4D5 at index 0, which is why their expected
        // topics use D1D2D3D4D.
        Peripheral device = device(room, name, "D1D2D3D4D5", Peripheral.IR, 0);
        device.setIconType(irDeviceType == 1 ? "AirConditioner" : "TV");
        device.setIrDeviceType(irDeviceType);
        device.setCodeSet(codeSet);
        // Every IR device starts in COOL at 24 °C, the values the AC row's controls start from.
        device.setMode(Peripheral.COOL);
        device.setTemperature(24);
        device.save();
        return device;
    }

    /**
     * Saves one IR code of a code set. Mode and temperature are set only when given, so TV codes
     * and the FAN code carry none; fan is always FAN_AUTO.
     */
    static IRCommand irCommand(String codeSet, String function, String code, String mode, String temperature)
            throws Exception {
        IRCommand command = new IRCommand();
        command.setCodeSet(codeSet);
        command.setFunction(function);
        command.setCode(code);
        if (mode != null) command.setMode(mode);
        if (temperature != null) command.setTemperature(temperature);
        command.setFan("FAN_AUTO");
        command.save();
        return command;
    }

    /** A macro of the current place with one step on the device. */
    static Macro macro(String name, Peripheral device, String value) throws Exception {
        // The single step waits 500 ms and sets the device to the given value.
        TimedCommand step = new TimedCommand();
        step.setPeripheral(device);
        step.setValue(value);
        step.setTimeout(500);
        Macro macro = new Macro();
        macro.setName(name);
        macro.put("place", PeripheralStructure.getCurrentPlace());
        macro.setCommands(Arrays.asList(step));
        macro.save();
        return macro;
    }

    /**
     * The type is stored as given, as in "Night", the same form the app saves ("Party",
     * "RomanticDinner").
     */
    static Scene scene(String name, String type) throws Exception {
        Scene scene = new Scene();
        scene.setName(name);
        scene.setType(type);
        scene.setPlace(PeripheralStructure.getCurrentPlace());
        scene.save();
        return scene;
    }

    /**
     * A device setting of the scene, stored as peripheralValue.
     */
    static void config(Scene scene, Peripheral device, int value) throws Exception {
        ScenePeripheral config = new ScenePeripheral();
        config.setScene(scene);
        config.setPeripheral(device);
        config.setPeripheralValue(value);
        config.save();
    }

    /**
     * A macro setting has no device and no value, only the pointer to the macro.
     */
    static void macroConfig(Scene scene, Macro macro) throws Exception {
        ScenePeripheral config = new ScenePeripheral();
        config.setScene(scene);
        config.setMacro(macro);
        config.save();
    }

    /** The scene's ScenePeripheralConfig rows (master key). */
    static JSONArray configs(Scene scene) {
        // Checked exceptions become AssertionError, so this can be called from inside waitUntil
        // lambdas.
        try {
            return rows("ScenePeripheralConfig", "{\"scene\":" + pointer("Scene", scene.getObjectId()) + "}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The scene's row for the device (master key); empty when there is none. */
    static JSONObject config(Scene scene, Peripheral device) {
        try {
            JSONArray found = rows("ScenePeripheralConfig", "{\"scene\":" + pointer("Scene", scene.getObjectId())
                    + ",\"peripheral\":" + pointer("Peripheral", device.getObjectId()) + "}");
            // Zero matches, or more than one, both give an empty object, which the opt getters
            // then read as missing.
            return found.length() == 1 ? found.getJSONObject(0) : new JSONObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A row by its id (master key); empty when there is none. */
    static JSONObject row(String className, String objectId) {
        try {
            // Reads one object of the class through the REST helper; a missing one comes back
            // empty, as the comment above says.
            return rest("GET", "/classes/" + className + "/" + objectId, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String pointer(String className, String objectId) {
        // Builds the JSON form of a Parse pointer, for use inside where queries.
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
    }

    // ---- the screens ----

    /**
     * Ends the test's app process: its last device notices are handled, then its broadcast
     * receivers go, so none of them meets the next test's emptied caches.
     */
    @After
    public void endProcess() throws Exception {
        newProcess();
    }

    /** A new process's singletons: empty caches and no receivers of the earlier screens. */
    static void newProcess() throws Exception {
        // Pending main-thread work runs first, so queued device notices are handled while the old
        // caches still exist.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the static instances makes the next getInstance build fresh objects, with no
        // receivers and no cached place data.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(PeripheralStructure.class, "instance", null);
    }

    /** Scenes in the side menu, a long press on the scene's tile, then the detail's edit mode. */
    static void editScene(NavigationBaseActivity home, String name) {
        openMenu(home, R.id.menuMoments);
        tile(home, name).findViewById(R.id.imageButtonGridOn).performLongClick();
        waitUntil("the scene detail", () -> current(home) instanceof SceneDetail);
        // Pressing the detail's ok icon enters edit mode, which applies the scene once.
        view(home, R.id.ok_icon).performClick();
    }

    /** Starts the home screen as a cold start does and waits for the place's data. */
    static NavigationBaseActivity home() throws Exception {
        // Resetting before the build makes each call behave like a cold start, even when it is the
        // second call in one test.
        newProcess();
        // setup() takes the activity through create, start and resume, so its fragments and data
        // loads begin.
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        PeripheralStructure data = PeripheralStructure.getInstance();
        // All four lists must be loaded, since the screens read them from the shared cache.
        waitUntil("the place's data", () -> data.peripheralList != null && data.macros != null
                && data.sceneList != null && data.scheduledScenes != null);
        // The test waits for the broker connection so that later publishes and recordings are not
        // lost.
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        return home;
    }

    /** Waits until the scene and its settings (with their devices and macro steps) are loaded. */
    static Scene loadedScene(String name, int configs) {
        // A one-element array lets the polling lambda report the scene it found.
        Scene[] found = {null};
        waitUntil("the scene " + name, () -> {
            for (Scene scene : PeripheralStructure.getInstance().sceneList) {
                List<ScenePeripheral> list = scene.getScenePeripheralList();
                // Skips scenes with another name, with settings not yet loaded, or with a
                // different number of settings.
                if (!name.equals(scene.getName()) || list == null || list.size() != configs) continue;
                boolean devices = list.stream().anyMatch(c -> c.getPeripheral() != null);
                // Each macro setting must have its step list present and every step fetched;
                // settings without a macro pass.
                boolean macros = list.stream().allMatch(c -> c.getMacro() == null || c.getMacro().getCommands() != null
                        && c.getMacro().getCommands().stream().allMatch(ParseObject::isDataAvailable));
                // When any setting has a device, the scene's device list must already be built. If
                // several scenes match, the last one wins.
                if ((!devices || scene.getPeripheralList() != null) && macros) found[0] = scene;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the side menu from the header and taps the item. */
    static void openMenu(NavigationBaseActivity home, int item) {
        // The header icon only exists once a fragment fills the content area.
        waitUntil("a screen", () -> current(home) != null);
        // The cancel icon in the header opens the side menu.
        view(home, R.id.cancel_icon).performClick();
        home.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the screen in the content area over the current one, as the app's screens open others. */
    static void show(NavigationBaseActivity home, Fragment fragment) {
        // Adding to the back stack means that back, or a screen that closes itself, returns to the
        // screen shown before.
        home.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.view_content, fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment current(NavigationBaseActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.view_content);
    }

    /** A view of the screen now in the content area. */
    static View view(NavigationBaseActivity home, int id) {
        // Requires a fragment with a view in the content area; the id is looked up only inside
        // that view.
        return current(home).getView().findViewById(id);
    }

    /** The scene grid's tile with this name. */
    static View tile(Activity activity, String name) {
        View[] found = {null};
        waitUntil("the tile " + name, () -> {
            // The grid may not exist yet while the menu screen is loading, so the poll returns
            // false instead of failing.
            RecyclerView grid = activity.findViewById(R.id.recycler);
            if (grid == null) return false;
            // Laying out on every poll creates tiles for data that arrived since the last check. A
            // later matching tile replaces an earlier one.
            layout(grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (name.equals(((TextView) child.findViewById(R.id.textGrid)).getText().toString())) found[0] = child;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The scene detail's row holding this text, scrolled into sight. */
    static View row(NavigationBaseActivity home, String text) {
        RecyclerView list = (RecyclerView) view(home, R.id.recycler_scenes);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // RecyclerView binds only the rows in sight, so each position is scrolled to and laid
            // out before its holder is read.
            list.scrollToPosition(position);
            layout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // The first row containing the text wins; no match fails with the text in the message.
            if (holder != null && textParent(holder.itemView, text) != null) return holder.itemView;
        }
        throw new AssertionError("no row " + text);
    }

    /** The child of the group that holds a TextView with this text (itself if it is one). */
    static View textParent(View view, String text) {
        // Depth-first search. The result is the given view's direct child that contains the text,
        // not the TextView itself: for a row holding a layout with a TextView "MUTE", the layout
        // is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (textParent(group.getChildAt(i), text) != null) return group.getChildAt(i);
        }
        return null;
    }

    static void tapGridItem(GridView grid, int position) {
        // setSelection brings the position into the laid-out window. The child index is the
        // position minus the first visible one: position 5 with 3 first visible gives child 2.
        grid.setSelection(position);
        layout(grid);
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // Clicks through the grid's item listener with the adapter's id for that position, then
        // idles so the dialog or transaction it starts can run.
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen draw a frame, so lists and grids lay out their rows. */
    static void layout(View view) {
        // requestLayout on the root marks the whole tree, and 50 ms of main-looper time lets the
        // layout pass and any short posted work run.
        view.getRootView().requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
