/*
 * Drives the app's custom-control screens end to end under Robolectric, then checks what was saved
 * through the backend's REST rows or through the screens. Each test logs in a user with a place
 * and seeds rows on the backend. It then opens screens the way the app starts them and taps their
 * views. Activities started for a result are not launched automatically: the helpers read the
 * recorded intent, check its request code and build the next activity from it. So a test walks
 * settings, control list, control editor and command screens in that order, with MQTT messages
 * under the place's topic recorded where learn and test codes are checked.
 */
package dm.beyond.beyondapp;

import static dm.beyond.beyondapp.IrApplianceJobsTest.home;
import static dm.beyond.beyondapp.IrApplianceJobsTest.idle;
import static dm.beyond.beyondapp.IrApplianceJobsTest.pointer;
import static dm.beyond.beyondapp.IrApplianceJobsTest.seed;
import static dm.beyond.beyondapp.IrApplianceJobsTest.seedCustomControl;
import static dm.beyond.beyondapp.IrApplianceJobsTest.seedDevice;
import static dm.beyond.beyondapp.IrApplianceJobsTest.tag;
import static dm.beyond.beyondapp.IrApplianceJobsTest.tapCell;
import static dm.beyond.beyondapp.IrApplianceJobsTest.tapSettingsRow;
import static dm.beyond.beyondapp.IrApplianceJobsTest.typeBuic;
import static dm.beyond.beyondapp.IrApplianceJobsTest.waitForList;
import static dm.beyond.beyondapp.IrApplianceJobsTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseQuery;

import dm.beyond.beyondapp.activities.AddIrCommandActivity;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.configuration.EditCustomControlsActivity;
import dm.beyond.beyondapp.activities.configuration.IRCustomActivity;
import dm.beyond.beyondapp.fragments.configurations.EditIRCommandActivity;
import dm.beyond.beyondapp.fragments.configurations.EditIrCustomFragment;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.User;
import dm.beyond.beyondapp.utils.IRCommandIcons;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** Jobs 47-50: the user's own IR/RF controls and their learned commands. */
public class CustomControlJobsTest extends HostsTest {

    /**
     * The code the tests expect the learned command to carry; the same value is expected in the
     * published test message and in each saved row's code.
     */
    static final String LEARNED = "0F 1A 2B 3C 4D";

    /**
     * The RF add button asks for a name in a dialog, saves a Custom row owned by the user with rf
     * true, and starts the editor for result. The row's first code set is "custom_" followed by
     * its own objectId; the command queries below filter codeSet the same way.
     */
    @Test
    public void customRfControlIsCreatedWithItsOwnCodeSet() throws Exception {
        User user = loggedInUserWithPlace();
        IRCustomActivity controls = controlsFromSettings(home());

        controls.findViewById(R.id.add_rf_custom).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(controls.getString(R.string.enter_new_control_name), dialog.getTitleView().getText().toString());
        dialog.getInputEditText().setText("Persianas");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The editor is started only after the save, so the test polls for the started intent
        // before reading it.
        waitUntil("the control editor started", () -> shadowOf(controls).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult started = shadowOf(controls).getNextStartedActivityForResult();
        assertEquals(IRCustomActivity.REQUEST_EDIT_CUSTOM, started.requestCode);
        JSONObject row = rows("IRPeripheral", "{\"type\":\"Custom\",\"owner\":" + pointer("_User", user.getObjectId()) + "}")
                .getJSONObject(0);
        assertEquals("Persianas", row.getString("brand"));
        assertTrue(row.getBoolean("rf"));
        assertEquals("custom_" + row.getString("objectId"), row.getJSONArray("codeSets").getString(0));
        // The editor is built from the very intent the list started, so it reads the same extras
        // the app passes.
        EditCustomControlsActivity edit = Robolectric.buildActivity(EditCustomControlsActivity.class, started.intent).setup().get();
        waitUntil("the empty control shown", () -> shown(edit, R.id.ir_control_no_commands));
        assertEquals("Persianas", ((TextView) edit.findViewById(R.id.title)).getText().toString());
    }

    /**
     * Two commands are learned in one session. Next without a name shows a toast; a name, an icon,
     * the device code and a learn follow. After a save, answering yes to the dialog restarts the
     * steps for a second command, and answering no finishes with RESULT_OK.
     */
    @Test
    public void learnedCommandsAreSavedAndAddAnotherMakesANewOne() throws Exception {
        User user = loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        seedDevice("ABCDE12345", "Socket");
        String control = seedCustomControl(user, "Som " + tag(), false);
        // Records every message under the place's topics, so the learn and test publishes can be
        // checked.
        recordMqtt(placeId + "/#");
        EditCustomControlsActivity edit = openControl(controlsFromSettings(home()), R.id.ir_types_list, control);
        waitUntil("the empty control shown", () -> shown(edit, R.id.ir_control_no_commands));
        edit.findViewById(R.id.add_command_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(EditCustomControlsActivity.REQUEST_ADD_IR_COMMAND, started.requestCode);
        AddIrCommandActivity add = Robolectric.buildActivity(AddIrCommandActivity.class, started.intent).setup().get();

        add.findViewById(R.id.next_button).performClick();
        // Next without a name must not advance; the toast is the Portuguese text the screen shows.
        assertEquals("Você deve escolher um nome para o seu comando", ShadowToast.getTextOfLatestToast());
        nameAndIcon(add, "Ligar", IRCommandIcons.POWER_ON);
        typeBuic(add, "ABCDE12345");
        learn(add);
        // The device was seeded as ABCDE12345, while the expected topics use its first nine
        // characters, ABCDE1234.
        awaitPublished(placeId + "/d/ABCDE1234/1/2/nfy 1", placeId + "/d/ABCDE1234/5/6/set 1");
        add.findViewById(R.id.ir_learn_first_button).performClick();
        // The test button sends the learned code to the device on the 5/2 set topic.
        waitUntil("the learned code tested", () -> published.contains(placeId + "/d/ABCDE1234/5/2/set " + LEARNED));
        add.findViewById(R.id.ir_learn_save_button).performClick();
        // null as the previous dialog accepts any showing dialog, since this test opened none
        // before.
        anotherCommand(null).getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        nameAndIcon(add, "Desligar", IRCommandIcons.POWER_OFF);
        learn(add); // the same device, without the instructions again
        add.findViewById(R.id.ir_learn_save_button).performClick();
        // Passing the first dialog makes the wait skip it and hold out for the new one shown after
        // the second save.
        anotherCommand(ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        JSONArray commands = rows("IRCommand", "{\"codeSet\":\"custom_" + control + "\"}");
        Set<String> saved = new HashSet<>();
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            assertEquals(LEARNED, command.getString("code"));
            saved.add(command.getString("function") + ":" + command.getString("icon"));
        }
        // Both rows carry the same learned code, so they are told apart by function and icon; the
        // icon is stored as the lower-case enum name, e.g. POWER_ON as power_on.
        assertEquals(Set.of("Ligar:power_on", "Desligar:power_off"), saved);
        // Delivering the result to the editor makes it reload its commands.
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitUntil("the list reloaded", () -> commandGrid(edit) != null && commandGrid(edit).isShown());
        // The reload must replace the fragment, not stack a second one.
        assertEquals(1, edit.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EditIrCustomFragment).count());
    }

    /**
     * A command being added keeps its typed name, chosen icon and device through an activity
     * recreation, and the save after the rotation still writes them.
     */
    @Test
    public void commandBeingAddedKeepsItsStepNameAndDeviceOnRotation() throws Exception {
        loggedInUserWithPlace();
        seedDevice("ABCDE12345", "Socket");
        home();
        // The screen gets an unsaved command whose code set is a fresh custom_ value, so the saved
        // row can be found by that code set alone.
        IRCommand command = new IRCommand();
        command.setCodeSet("custom_" + tag());
        ActivityController<AddIrCommandActivity> add = Robolectric.buildActivity(AddIrCommandActivity.class,
                new Intent().putExtra("extra-ir-command", (Serializable) command)).setup();
        nameAndIcon(add.get(), "Mudo", IRCommandIcons.POWER_ON);
        typeBuic(add.get(), "ABCDE12345");
        // Waits for the learn view to exist, so the recreate happens on the learning step and not
        // earlier.
        waitUntil("the learning step", () -> add.get().findViewById(R.id.waiting_command_text_view) != null);

        add.recreate(); // the phone is turned
        learn(add.get());
        add.get().findViewById(R.id.ir_learn_save_button).performClick();
        anotherCommand(null);
        JSONObject saved = rows("IRCommand", "{\"codeSet\":\"" + command.getCodeSet() + "\"}").getJSONObject(0);
        assertEquals("Mudo", saved.getString("function"));
        assertEquals("power_on", saved.getString("icon"));
    }

    /**
     * An existing command is opened from the editor grid, renamed, given a new icon, relearned and
     * sent once before saving. The server row and the command returned in the result intent both
     * carry the new values.
     */
    @Test
    public void commandIsRenamedGivenAnIconRelearnedTestedAndSaved() throws Exception {
        User user = loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        seedDevice("ABCDE12345", "Socket");
        String control = seedCustomControl(user, "TV " + tag(), false);
        // Seeded with an old name, code and icon, so each of the three is seen to change.
        String command = seed("IRCommand", new JSONObject().put("codeSet", "custom_" + control)
                .put("function", "Volume").put("code", "44 01").put("icon", "volume_up"));
        recordMqtt(placeId + "/#");
        EditCustomControlsActivity controlEditor = openControl(controlsFromSettings(home()), R.id.ir_types_list, control);
        waitUntil("the commands shown", () -> commandGrid(controlEditor) != null);
        tapCell(commandGrid(controlEditor), "Volume");
        ShadowActivity.IntentForResult started = shadowOf(controlEditor).getNextStartedActivityForResult();
        assertEquals(EditCustomControlsActivity.REQUEST_EDIT_IR_COMMAND, started.requestCode);
        EditIRCommandActivity edit = Robolectric.buildActivity(EditIRCommandActivity.class, started.intent).setup().get();

        EditText name = edit.findViewById(R.id.ir_command_name);
        assertEquals("Volume", name.getText().toString());
        name.setText("Volume +");
        edit.findViewById(R.id.ir_command_icon).performClick();
        idle();
        tapIcon(edit, IRCommandIcons.SOUND_MODE);
        edit.findViewById(R.id.learn_new_code_layout).performClick();
        idle();
        typeBuic(edit, "ABCDE12345");
        learn(edit);
        edit.findViewById(R.id.ir_learn_save_button).performClick();
        idle();
        // Relearning must keep the name typed before it.
        assertEquals("Volume +", ((EditText) edit.findViewById(R.id.ir_command_name)).getText().toString());
        edit.findViewById(R.id.send_new_code_layout).performClick();
        waitUntil("the new code tested", () -> published.contains(placeId + "/d/ABCDE1234/5/2/set " + LEARNED));
        edit.findViewById(R.id.save_control_button).performClick();
        waitUntil("the command saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The edited command comes back as a Serializable under the same extra key it was passed
        // in.
        IRCommand returned = (IRCommand) shadowOf(edit).getResultIntent().getSerializableExtra("extra-ir-command");
        assertEquals("Volume +", returned.getFunction());

        JSONObject row = rest("GET", "/classes/IRCommand/" + command, null);
        assertEquals("Volume +", row.getString("function"));
        assertEquals("sound_mode", row.getString("icon"));
        assertEquals(LEARNED, row.getString("code"));
    }

    /**
     * The editor is built directly from a command fetched from the server. Its name is changed and
     * the activity recreated, and the save after that must write the typed name.
     */
    @Test
    public void commandEditorIsRotatedAndTheTypedNameSaved() throws Exception {
        User user = loggedInUserWithPlace();
        String control = seedCustomControl(user, "TV " + tag(), false);
        String command = seed("IRCommand", new JSONObject().put("codeSet", "custom_" + control)
                .put("function", "Volume").put("code", "44 01").put("icon", "volume_up"));
        // The fetched IRCommand carries the seeded objectId, the same one the REST read below
        // checks.
        IRCommand seeded = ParseQuery.getQuery(IRCommand.class).get(command);
        ActivityController<EditIRCommandActivity> rotated = Robolectric.buildActivity(EditIRCommandActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditIRCommandActivity.class)
                        .putExtra("extra-ir-command", (Serializable) seeded)).setup();
        ((EditText) rotated.get().findViewById(R.id.ir_command_name)).setText("Volume +");

        rotated.recreate();
        EditIRCommandActivity edit = rotated.get();
        assertEquals("Volume +", ((EditText) edit.findViewById(R.id.ir_command_name)).getText().toString());
        edit.findViewById(R.id.save_control_button).performClick();
        waitUntil("the command saved", edit::isFinishing);
        assertEquals("Volume +", rest("GET", "/classes/IRCommand/" + command, null).getString("function"));
    }

    /**
     * The rename dialog is hinted with the current name and saves the new one to the server before
     * the editor is closed. Finishing returns RESULT_OK, and delivering that back to the list
     * reloads it with the single renamed control.
     */
    @Test
    public void controlIsRenamedAndEditingFinished() throws Exception {
        User user = loggedInUserWithPlace();
        String control = seedCustomControl(user, "Controle " + tag(), false);
        IRCustomActivity controls = controlsFromSettings(home());
        EditCustomControlsActivity edit = openControl(controls, R.id.ir_types_list, control);
        waitUntil("the control shown", () -> shown(edit, R.id.ir_control_no_commands));

        edit.findViewById(R.id.change_name_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getInputEditText().getHint().toString().startsWith("Controle "));
        dialog.getInputEditText().setText("Controle da TV");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The brand is read back through REST, so the wait ends only once the rename has reached
        // the server.
        waitUntil("the name saved", () -> "Controle da TV".equals(brandOf(control)));
        edit.findViewById(R.id.save_control_button).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        shadowOf(controls).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        waitUntil("the list reloaded", () -> {
            ListView list = controls.findViewById(R.id.ir_types_list);
            // The user owns only this one control, so a count of 1 and the new brand at position 0
            // mean the reload has finished.
            return list.getAdapter().getCount() == 1
                    && "Controle da TV".equals(((IRPeripheral) list.getAdapter().getItem(0)).getBrand());
        });
    }

    // ---- steps ----

    static String brandOf(String control) {
        // Any REST failure becomes an AssertionError that fails the test; a row without a brand
        // gives the empty string from optString.
        try {
            return rest("GET", "/classes/IRPeripheral/" + control, null).optString("brand");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Settings → "Meus controles", as the app starts it. */
    static IRCustomActivity controlsFromSettings(NavigationBaseActivity home) {
        tapSettingsRow(home, R.string.configuration_controls);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The home screen starts this row with request code 4.
        assertEquals(4, started.requestCode);
        IRCustomActivity controls = Robolectric.buildActivity(IRCustomActivity.class, started.intent).setup().get();
        // The list is ready once its progress layout is no longer shown.
        waitUntil("the controls loaded", () -> !shown(controls, R.id.my_custom_controls_progress_bar_layout));
        return controls;
    }

    /** Taps this control in the list and opens the editor that the tap starts. */
    static EditCustomControlsActivity openControl(IRCustomActivity controls, int listId, String objectId) {
        // Clicks every row whose objectId matches; the editor intent is then read from the list's
        // started activities.
        ListView list = waitForList(controls, listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (objectId.equals(((IRPeripheral) list.getAdapter().getItem(i)).getObjectId())) {
                shadowOf(list).performItemClick(i);
            }
        }
        ShadowActivity.IntentForResult started = shadowOf(controls).getNextStartedActivityForResult();
        assertEquals(IRCustomActivity.REQUEST_EDIT_CUSTOM, started.requestCode);
        return Robolectric.buildActivity(EditCustomControlsActivity.class, started.intent).setup().get();
    }

    /** The command grid of the editor's fragment (a reload replaces it). */
    static GridView commandGrid(EditCustomControlsActivity edit) {
        GridView grid = null;
        for (Fragment fragment : edit.getSupportFragmentManager().getFragments()) {
            // The last fragment of this type with a view wins; because a reload replaces the
            // fragment, the grid is looked up anew on every call.
            if (fragment instanceof EditIrCustomFragment && fragment.getView() != null) {
                grid = fragment.getView().findViewById(R.id.edit_commands_ir_grid_view);
            }
        }
        // A grid that exists but is not shown counts as absent, so callers polling for it wait
        // until the reloaded grid is visible.
        return grid != null && grid.isShown() ? grid : null;
    }

    /**
     * Fills the name field, taps next and picks the icon on the screen that follows; idling lets
     * that screen be laid out before the icon grid is looked up.
     */
    static void nameAndIcon(Activity activity, String name, IRCommandIcons icon) {
        ((EditText) waitForView(activity, R.id.text_edit)).setText(name);
        activity.findViewById(R.id.next_button).performClick();
        idle();
        tapIcon(activity, icon);
    }

    static void tapIcon(Activity activity, IRCommandIcons icon) {
        GridView icons = waitForView(activity, R.id.fragmentIRGridView);
        // The cell is built straight from the adapter at the icon's ordinal, so the adapter must
        // list icons in IRCommandIcons declaration order; clicking its inner layout is the tap a
        // user makes on the cell.
        icons.getAdapter().getView(icon.ordinal(), null, icons).findViewById(R.id.gridView_ir_layout).performClick();
        idle();
    }

    /** Waits on the learn screen until the device's learned code has come back. */
    static void learn(Activity activity) {
        // Both the view and its text are checked, since the text view already exists while still
        // waiting; only the received string ends the wait.
        waitUntil("the learned code", () -> activity.findViewById(R.id.waiting_command_text_view) != null
                && activity.getString(R.string.ir_command_learn_received).contentEquals(
                ((TextView) activity.findViewById(R.id.waiting_command_text_view)).getText()));
        assertTrue(shown(activity, R.id.ir_learn_save_button));
    }

    /** The "add another command?" dialog shown after a save (a new one, not the previous). */
    static MaterialDialog anotherCommand(Dialog previous) {
        // Comparing by identity with the previous dialog keeps the wait from returning the dialog
        // of an earlier save.
        waitUntil("the command saved", () -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The Portuguese content text confirms this is the add-another question and not some other
        // dialog.
        assertEquals("Deseja adicionar outro comando?", dialog.getContentView().getText().toString());
        return dialog;
    }
}
