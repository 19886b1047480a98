/*
 * Adds appliances from the settings screen and checks what is sent and saved. It covers IR
 * televisions with several code sets, RF curtains paired with PROG, a user's own custom control,
 * an empty brand, a failed room creation, and loading an air conditioner's commands. Catalogue
 * rows (IRPeripheral, IRCommand, Device) are seeded with the master key, and tag() keeps brand
 * names distinct between runs. A typical flow is home() → addFromSettings → chooseTvBrand or
 * typeBuic → tapCommand → saveInRoom, which finishes SaveProductActivity and hands its result back
 * to the wizard. Sent commands are checked against the recorder's "topic payload" strings; in
 * these expected topics the blaster's BUIC D1D2D3D4D5 appears as D1D2D3D4D.
 */
package dm.beyond.beyondapp;

import static dm.beyond.beyondapp.DeviceControlJobsTest.expand;
import static dm.beyond.beyondapp.DeviceControlJobsTest.openRoom;
import static dm.beyond.beyondapp.DeviceControlJobsTest.roomRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.activities.configuration.AddIrPeripheralActivity;
import dm.beyond.beyondapp.activities.configuration.SaveProductActivity;
import dm.beyond.beyondapp.fragments.configurations.ChooseRoomFragment;
import dm.beyond.beyondapp.fragments.configurations.ScannerFragment;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.models.User;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Jobs 44-46: IR, RF and custom-control appliances added from the settings. */
public class IrApplianceJobsTest extends HostsTest {

    /**
     * Two code sets of one brand are seeded: the first with only POWER ON, the second with POWER
     * ON, VOLUME UP and a POWER toggle. The objectIds of the second set's commands are kept to
     * check the saved row.
     */
    @Test
    public void irApplianceTriesCodeSetsOnTheDeviceAndIsSavedInARoom() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        // Zero lamps gives an empty room, the only room, so page 0 of the save wizard picks it.
        Room room = roomWithLamps("Sala", "ABCDE12345", 0);
        seedDevice("D1D2D3D4D5", "Blaster");
        String brand = "MARCA" + tag();
        String first = brand + "_1", second = brand + "_2";
        seed("IRPeripheral", new JSONObject().put("brand", brand).put("type", "TV").put("rf", false)
                .put("codeSets", new JSONArray().put(first).put(second)));
        seedCommand(first, "POWER ON", "11 AA");
        String powerOn = seedCommand(second, "POWER ON", "22 AA");
        seedCommand(second, "VOLUME UP", "22 BB");
        String toggle = seedCommand(second, "POWER", "22 CC");
        recordMqtt(placeId + "/#");
        NavigationBaseActivity home = home();

        // Choice 0 of the "add" dialog is IR, and the activity is started with model "ir".
        AddIrPeripheralActivity add = addFromSettings(home, 0, "ir");
        chooseTvBrand(add, brand);

        TextView version = waitForView(add, R.id.choose_ir_version_library_number);
        // "Modelo 1 de 2" shows that both seeded code sets were loaded, with the first selected.
        assertEquals("Modelo 1 de 2 da marca " + brand, version.getText().toString());
        tapCommand(add, "POWER ON");
        // Tapping POWER ON sends the first set's code "11 AA" to the blaster at io 5, index 2.
        waitUntil("the first code set's POWER ON", () -> published.contains(placeId + "/d/D1D2D3D4D/5/2/set 11 AA"));
        // The version buttons react to touch events, not clicks, hence touch().
        touch(add.findViewById(R.id.ir_version_next_button));
        assertEquals("Modelo 2 de 2 da marca " + brand, version.getText().toString());
        tapCommand(add, "POWER ON");
        waitUntil("the second code set's POWER ON", () -> published.contains(placeId + "/d/D1D2D3D4D/5/2/set 22 AA"));
        // Confirms the second code set, the one whose code was just sent.
        touch(add.findViewById(R.id.ir_version_check_button));

        // Page 0 with no name taps the first existing room; the result carries that room's
        // objectId.
        Intent result = saveInRoom(add, 0, null);
        assertEquals(room.getObjectId(), result.getStringExtra("objectId"));
        // The room holds only the new TV, so the first Peripheral row pointing at it is the one
        // saved.
        JSONObject tv = rows("Peripheral", "{\"room\":" + pointer("Room", room.getObjectId()) + "}").getJSONObject(0);
        assertEquals(5, tv.getInt("io"));
        assertEquals(second, tv.getString("codeSet"));
        // irlib is 1 for the second of the two code sets.
        assertEquals(1, tv.getInt("irlib"));
        assertEquals("D1D2D3D4D5", tv.getString("socketAddress"));
        assertEquals(brand, tv.getString("irbrand"));
        // The second set's POWER ON is saved under favoriteFunctions key "8", and its POWER
        // command as the power toggle.
        assertEquals(powerOn, tv.getJSONObject("favoriteFunctions").getJSONObject("8").getString("objectId"));
        assertEquals(toggle, tv.getJSONObject("powerToggleFunction").getString("objectId"));
        assertEquals(placeId, tv.getJSONObject("place").getString("objectId"));
    }

    @Test
    public void rfCurtainReachesAddCurtainAndIsSavedInARoom() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        Room room = roomWithLamps("Quarto", "ABCDE12345", 0);
        seedDevice("D1D2D3D4D5", "Blaster");
        // An RF catalogue entry with a single code set; its objectId is how addRfCurtain finds it
        // in the list.
        String somfy = seed("IRPeripheral", new JSONObject().put("brand", "Somfy").put("type", "Somfy").put("rf", true)
                .put("codeSets", new JSONArray().put("somfy_" + tag())));
        recordMqtt(placeId + "/#");
        NavigationBaseActivity home = home();

        // The PROG expected at io 6, index 128 comes from the app itself, since no IRCommand is
        // seeded for this code set.
        AddIrPeripheralActivity add = addRfCurtain(home, somfy, placeId + "/d/D1D2D3D4D/6/128/set 01 08");
        Intent result = saveInRoom(add, 0, null);
        assertEquals(room.getObjectId(), result.getStringExtra("objectId"));
        JSONObject curtain = rows("Peripheral", "{\"room\":" + pointer("Room", room.getObjectId()) + "}").getJSONObject(0);
        assertEquals("Cortina do quarto", curtain.getString("name"));
        assertEquals(6, curtain.getInt("io"));
        // The curtain's index in the socket matches the 128 in the PROG topic.
        assertEquals(128, curtain.getInt("indexInSocket"));
        assertTrue(curtain.getBoolean("rf"));
        assertEquals("Somfy", curtain.getString("irbrand"));
        assertEquals("D1D2D3D4D5", curtain.getString("socketAddress"));
        assertEquals(somfy, curtain.getJSONObject("irPeripheral").getString("objectId"));
        assertEquals(placeId, curtain.getJSONObject("place").getString("objectId"));
    }

    /**
     * brand_1 is a prefix of brand_10, so a command from brand_10 would show up if the load
     * matched on prefixes. Only the brand_1 command may load, and its "POWER ON" appears under the
     * key "ON".
     */
    @Test
    public void airConditionerVersionLoadsOnlyItsOwnCodeSetsCommands() throws Exception {
        loggedInUserWithPlace();
        String brand = "MARCA" + tag();
        seedCommand(brand + "_1", "POWER ON", "11 AA");
        seedCommand(brand + "_10", "POWER OFF", "10 00");
        Peripheral ac = new Peripheral();
        ac.setCodeSet(brand + "_1");
        boolean[] loaded = {false};
        // The callback reports success; the test waits until it has been called with true.
        ac.loadAcCommands((ok) -> loaded[0] = ok);
        waitUntil("the code set's commands", () -> loaded[0]);
        assertEquals(Set.of("ON"), ac.getAirConditionerCommands().keySet());
    }

    /**
     * Unlike the Somfy entry, this curtain's commands come from its code set: PROG 0A 04 when
     * pairing, then OPEN 0A 01 and CLOSE 0A 02 from the room's panel.
     */
    @Test
    public void ac123CurtainSendsItsCodeSetsCommands() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        roomWithLamps("Quarto", "ABCDE12345", 0);
        seedDevice("D1D2D3D4D5", "Blaster");
        String codeSet = "ac123_" + tag();
        String ac123 = seed("IRPeripheral", new JSONObject().put("brand", "AC123-16").put("type", "AC123-16")
                .put("rf", true).put("codeSets", new JSONArray().put(codeSet)));
        seedCommand(codeSet, "OPEN", "0A 01");
        seedCommand(codeSet, "CLOSE", "0A 02");
        seedCommand(codeSet, "PAUSE", "0A 03");
        seedCommand(codeSet, "PROG", "0A 04");
        recordMqtt(placeId + "/#");
        NavigationBaseActivity home = home();

        // A shared prefix; each expected message appends its payload.
        String set = placeId + "/d/D1D2D3D4D/6/128/set ";
        AddIrPeripheralActivity add = addRfCurtain(home, ac123, set + "0A 04");
        // The wizard's result is handed to the home, as if the add activity it started had
        // returned. That makes the home reload the place and open the room.
        shadowOf(home).receiveResult(add.getIntent(), Activity.RESULT_OK, saveInRoom(add, 0, null));
        // the place loaded again after the save; the room opens in edit mode, back to its tile
        waitUntil("the room in edit mode", () -> roomRows(home) != null);
        // Back leaves the edit mode, returning to the room tiles so openRoom can open the room.
        home.onBackPressed();
        idle();
        View panel = expand(openRoom(home), 0);
        panel.findViewById(R.id.open_curtain_peripheral).performClick();
        panel.findViewById(R.id.close_curtain_peripheral).performClick();
        // Both taps must reach the broker, in either order.
        awaitPublished(set + "0A 01", set + "0A 02");
    }

    /** Settings → "Radiofrequência" → this catalogue entry → the blaster's BUIC and instructions → PROG sent, the curtain named. */
    private AddIrPeripheralActivity addRfCurtain(NavigationBaseActivity home, String entry, String prog) {
        // Choice 1 of the "add" dialog is RF, started with model "rf".
        AddIrPeripheralActivity add = addFromSettings(home, 1, "rf");
        ListView controls = waitForList(add, R.id.rf_custom_controls_list);
        // The entry is found by objectId, and the last match wins. If none matches, position stays
        // -1 and the click that follows misses.
        int position = -1;
        for (int i = 0; i < controls.getAdapter().getCount(); i++) {
            if (entry.equals(((IRPeripheral) controls.getAdapter().getItem(i)).getObjectId())) position = i;
        }
        shadowOf(controls).performItemClick(position);
        idle();
        typeBuic(add, "D1D2D3D4D5");
        // The RF title appears only after the BUIC check has passed.
        assertEquals(add.getString(R.string.choose_rf_title),
                ((TextView) waitForView(add, R.id.title)).getText().toString());
        add.findViewById(R.id.next_button).performClick();
        idle();

        // AddCurtainFragment: PROG pairs the motor, then the curtain is named and saved.
        waitUntil("PROG ready", () -> add.findViewById(R.id.send_button).isEnabled());
        add.findViewById(R.id.send_button).performClick();
        // The PROG message has crossed the broker before the curtain is named and saved.
        waitUntil("PROG sent", () -> published.contains(prog));
        ((EditText) add.findViewById(R.id.text_edit)).setText("Cortina do quarto");
        add.findViewById(R.id.save_button).performClick();

        return add;
    }

    @Test
    public void applianceFromMyCustomControlIsSavedInANewRoomWithItsCommands() throws Exception {
        // The custom control is owned by this user, and its code set is "custom_" plus the
        // control's objectId, matching seedCustomControl.
        User user = loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        seedDevice("D1D2D3D4D5", "Blaster");
        String control = seedCustomControl(user, "Meu som " + tag(), false);
        String codeSet = "custom_" + control;
        seedCommand(codeSet, "Ligar", "33 01");
        seedCommand(codeSet, "Mudo", "33 02");
        recordMqtt(placeId + "/#");
        NavigationBaseActivity home = home();

        // Choice 2 of the "add" dialog is the custom-control flow, model "custom".
        AddIrPeripheralActivity add = addFromSettings(home, 2, "custom");
        waitForView(add, R.id.instruction_next_screen_button).performClick();
        idle();
        // The first tap only requests the camera permission. After it is granted, a second tap
        // opens the scanner.
        add.findViewById(R.id.scanner).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.scanner).performClick();
        idle();
        // The camera's part: the scanner decodes the blaster's QR code.
        ScannerFragment scanner = (ScannerFragment) add.getSupportFragmentManager().findFragmentById(R.id.view_content);
        // The decode result carries the blaster's BUIC as the QR text, as the camera would deliver
        // it.
        scanner.handleResult(new Result("D1D2D3D4D5", null, null, BarcodeFormat.QR_CODE));
        ListView brands = waitForList(add, R.id.choose_ir_brand_list);
        // The brand list holds a single entry, the user's own control.
        assertEquals(1, brands.getAdapter().getCount());
        shadowOf(brands).performItemClick(0);
        TextView version = waitForView(add, R.id.choose_ir_version_library_number);
        assertTrue(version.getText().toString().startsWith("Modelo 1 de 1 da marca Meu som"));
        tapCommand(add, "Ligar");
        waitUntil("the custom command sent", () -> published.contains(placeId + "/d/D1D2D3D4D/5/2/set 33 01"));
        touch(add.findViewById(R.id.ir_version_check_button));

        // Page 1 picks the first room type and names the new room "Escritório" in the dialog; the
        // result carries the new room's objectId.
        Intent result = saveInRoom(add, 1, "Escritório");
        JSONObject room = rows("Room", "{\"name\":\"Escritório\",\"place\":" + pointer("Place", placeId) + "}").getJSONObject(0);
        assertEquals(room.getString("objectId"), result.getStringExtra("objectId"));
        JSONObject peripheral = rows("Peripheral", "{\"room\":" + pointer("Room", room.getString("objectId")) + "}").getJSONObject(0);
        assertEquals(codeSet, peripheral.getString("codeSet"));
        assertEquals(7, peripheral.getInt("irDeviceType"));
        assertEquals(control, peripheral.getJSONObject("irPeripheral").getString("objectId"));
        // Both seeded commands ("Ligar", "Mudo") are stored as favorite functions.
        assertEquals(2, peripheral.getJSONObject("favoriteFunctions").length());
    }

    /**
     * A brand whose codeSets array is empty has no version to load; the app shows a toast and
     * returns to the brand list.
     */
    @Test
    public void brandWithoutCodeSetsShowsTheLoadErrorAndGoesBackToTheBrands() throws Exception {
        loggedInUserWithPlace();
        seedDevice("D1D2D3D4D5", "Blaster");
        String brand = "MARCA" + tag();
        seed("IRPeripheral", new JSONObject().put("brand", brand).put("type", "TV").put("rf", false)
                .put("codeSets", new JSONArray()));
        NavigationBaseActivity home = home();

        AddIrPeripheralActivity add = addFromSettings(home, 0, "ir");
        chooseTvBrand(add, brand);
        idle();

        assertEquals("Não foi possível carregar a versão escolhida, verifique sua conexão com a internet.",
                ShadowToast.getTextOfLatestToast());
        // The brand list coming back is the return step; waitForList fails after 30 s if it does
        // not.
        waitForList(add, R.id.choose_ir_brand_list);
    }

    /**
     * The household role is deleted first, so creating a room cannot succeed. Cancelling the name
     * dialog and failing the save must both hide the save overlay.
     */
    @Test
    public void roomNameDialogCancelledOrNoHouseholdRoleEndsTheLoading() throws Exception {
        User user = loggedInUserWithPlace();
        // The role is found by the name verifiedUserWithRole gave it, then deleted with the master
        // key.
        String role = rows("_Role", "{\"name\":\"householdOf_" + user.getObjectId() + "\"}").getJSONObject(0).getString("objectId");
        rest("DELETE", "/roles/" + role, null);
        Peripheral tv = new Peripheral();
        tv.setName("TV");
        tv.setIrDeviceType(1);
        SaveProductActivity save = Robolectric.buildActivity(SaveProductActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SaveProductActivity.class)
                        .putExtra("SAVE_TYPE", "peripheral").putExtra("PERIPHERAL", tv)).setup().get();
        // The grid of ChooseRoomFragment with isCreateOperation true lists room types for a new
        // room; if several match, the last one is used.
        GridView newRooms = null;
        for (Fragment fragment : save.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChooseRoomFragment && fragment.getArguments().getBoolean("isCreateOperation")) {
                newRooms = fragment.getView().findViewById(R.id.fragmentGridView);
            }
        }

        // The first tap opens the name dialog, which is cancelled without a name.
        shadowOf(newRooms).performItemClick(0);
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(!shown(save, R.id.save_product_progress_bar_layout));

        // The second tap names the room "Copa" and confirms. With the role gone, the save fails
        // and the error toast appears.
        shadowOf(newRooms).performItemClick(0);
        idle();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Copa");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the failure shown", () -> save.getString(R.string.error_saving_peripheral).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!shown(save, R.id.save_product_progress_bar_layout));
    }

    // ---- fixtures and steps shared with CustomControlJobsTest ----

    static String tag() {
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /**
     * A Parse pointer as JSON text, for where clauses and pointer fields.
     */
    static String pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId).toString();
    }

    /** Creates a row with the master key; answers its objectId. */
    static String seed(String className, JSONObject row) throws Exception {
        return rest("POST", "/classes/" + className, row).getString("objectId");
    }

    /**
     * One IRCommand row of a code set; answers its objectId.
     */
    static String seedCommand(String codeSet, String function, String code) throws Exception {
        return seed("IRCommand", new JSONObject().put("codeSet", codeSet).put("function", function).put("code", code));
    }

    /** A user's own custom control, saved in two steps as IRCustomActivity saves it. */
    static String seedCustomControl(User owner, String brand, boolean rf) throws Exception {
        String id = seed("IRPeripheral", new JSONObject().put("brand", brand).put("type", "Custom").put("rf", rf)
                .put("owner", new JSONObject(pointer("_User", owner.getObjectId()))));
        rest("PUT", "/classes/IRPeripheral/" + id, new JSONObject().put("codeSets", new JSONArray().put("custom_" + id)));
        return id;
    }

    /** The pre-provisioned Device row for a BUIC, with this model and free of any owner a previous run gave it. */
    static void seedDevice(String serial, String model) throws Exception {
        JSONArray rows = rows("Device", new JSONObject().put("serialNumber", serial).toString());
        if (rows.length() == 0) {
            JSONObject everyone = new JSONObject().put("*", new JSONObject().put("read", true).put("write", true));
            seed("Device", new JSONObject().put("serialNumber", serial).put("model", model).put("ACL", everyone));
        }
        for (int i = 0; i < rows.length(); i++) {
            rest("PUT", "/classes/Device/" + rows.getJSONObject(i).getString("objectId"), new JSONObject()
                    .put("model", model).put("owner", new JSONObject().put("__op", "Delete")));
        }
    }

    /** The home screen of a user who has seen the tutorials, connected and with the place loaded. */
    static NavigationBaseActivity home() {
        Set<String> read = new HashSet<>();
        for (OnboardingActivity.OnboardingOptions option : OnboardingActivity.OnboardingOptions.values()) {
            read.add(option.name());
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication()
                .getString(R.string.preferences_file_key), Context.MODE_PRIVATE).edit()
                .putStringSet(OnboardingActivity.ONBOARDING_READ, read).commit();
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        // roomList being non-null shows that the place data has arrived, and the hidden overlay
        // shows that loading has finished.
        waitUntil("the place loaded", () -> PeripheralStructure.getInstance().roomList != null
                && !shown(home, R.id.progress_bar_layout));
        return home;
    }

    /** Opens the settings from the side menu and taps the row with this title. */
    static void tapSettingsRow(NavigationBaseActivity home, int title) {
        home.findViewById(R.id.menuConfig).performClick();
        idle();
        RecyclerView list = home.findViewById(R.id.configuration_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            int position = i;
            waitUntil("settings row " + i, () -> list.findViewHolderForAdapterPosition(position) != null);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(R.id.title);
            if (text != null && home.getString(title).contentEquals(text.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no settings row " + home.getString(title));
    }

    /** Settings → "Adicionar eletrônico" → the chosen kind, as the app starts it. */
    static AddIrPeripheralActivity addFromSettings(NavigationBaseActivity home, int choice, String model) {
        tapSettingsRow(home, R.string.configuration_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertEquals(model, started.intent.getStringExtra("model"));
        return Robolectric.buildActivity(AddIrPeripheralActivity.class, started.intent).setup().get();
    }

    /** The instructions for the blaster, then its BUIC typed in and checked. */
    static void typeBuic(Activity activity, String buic) {
        waitForView(activity, R.id.instruction_next_screen_button).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.buic_edit_text)).setText(buic);
        activity.findViewById(R.id.buic_button).performClick();
        waitUntil("the BUIC checked", () -> activity.findViewById(R.id.buic_button) == null);
    }

    /** Chooses Televisão, types the Blaster's BUIC (D1D2D3D4D5), then searches the brand and taps it. */
    static void chooseTvBrand(Activity add, String brand) {
        shadowOf((ListView) add.findViewById(R.id.ir_types_list)).performItemClick(0); // Televisão
        idle();
        typeBuic(add, "D1D2D3D4D5");
        ListView brands = waitForList(add, R.id.choose_ir_brand_list);
        ((EditText) add.findViewById(R.id.choose_ir_brand_search_text)).setText(brand.toLowerCase());
        waitUntil("the brand found", () -> brands.getAdapter().getCount() == 1
                && brand.equals(((IRPeripheral) brands.getAdapter().getItem(0)).getBrand()));
        shadowOf(brands).performItemClick(0);
    }

    /** Taps the cell of the version screen's command grid that shows this name. */
    static void tapCommand(Activity activity, String name) {
        waitUntil("the commands loaded", () -> find(activity.findViewById(R.id.choose_ir_version_main_layout), GridView.class) != null
                && find(activity.findViewById(R.id.choose_ir_version_main_layout), GridView.class).getAdapter() != null
                && !shown(activity, R.id.add_ir_peripheral_progress_bar_layout));
        tapCell(find(activity.findViewById(R.id.choose_ir_version_main_layout), GridView.class), name);
    }

    /**
     * Cells are built from the adapter with getView rather than taken from the grid's children, so
     * every position can be reached even if it is not laid out. The click goes to the inner
     * gridView_ir_layout, and a missing name fails.
     */
    static void tapCell(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) cell.findViewById(R.id.command_name)).getText().toString())) {
                cell.findViewById(R.id.gridView_ir_layout).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no cell " + name);
    }

    /**
     * Finishes the wizard in SaveProductActivity: page 0 taps the first existing room, page 1 the
     * first room type, named in the dialog. Hands the result back; answers it.
     */
    static Intent saveInRoom(Activity wizard, int page, String newRoomName) {
        ShadowActivity.IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals("peripheral", started.intent.getStringExtra("SAVE_TYPE"));
        SaveProductActivity save = Robolectric.buildActivity(SaveProductActivity.class, started.intent).setup().get();
        GridView rooms = null;
        for (Fragment fragment : save.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChooseRoomFragment
                    && fragment.getArguments().getBoolean("isCreateOperation") == (page == 1)) {
                rooms = fragment.getView().findViewById(R.id.fragmentGridView);
            }
        }
        shadowOf(rooms).performItemClick(0);
        idle();
        if (newRoomName != null) {
            MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
            name.getInputEditText().setText(newRoomName);
            name.getActionButton(DialogAction.POSITIVE).performClick();
        }
        waitUntil("the peripheral saved", save::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        Intent data = shadowOf(save).getResultIntent();
        shadowOf(wizard).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        return shadowOf(wizard).getResultIntent();
    }

    /**
     * Waits until the view exists, has an adapter, and that adapter has at least one item.
     */
    static ListView waitForList(Activity activity, int id) {
        waitUntil("the list " + id, () -> activity.findViewById(id) != null
                && ((AdapterView<?>) activity.findViewById(id)).getAdapter() != null
                && ((AdapterView<?>) activity.findViewById(id)).getAdapter().getCount() > 0);
        return activity.findViewById(id);
    }

    /**
     * The return type follows the call site, so a wrong T fails with a ClassCastException at the
     * caller.
     */
    static <T extends View> T waitForView(Activity activity, int id) {
        waitUntil("the view " + id, () -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /** A press and release, for the buttons that act on touch rather than on click. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * Depth-first and pre-order: the root is checked first, then each child in order. The first
     * match is returned, or null if there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper's tasks that are already due, without moving its clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
