/*
 * Drives adding a product end to end against the hosts. Each test logs in with a place, seeds
 * Device rows over REST, opens home, then opens the settings row that starts
 * ConfigurationProductActivity, and types or scans codes. Robolectric records started activities
 * instead of launching them, so the helpers take each intent from the shadow, build the next
 * screen by hand and pass results back with receiveResult. Views are found by walking the shown
 * view tree and keeping the last match, so a step drawn over an earlier one wins. MQTT traffic is
 * checked as recorded "topic payload" strings.
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.parse.ParseUser;

import dm.beyond.beyondapp.activities.AddIrCommandActivity;
import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.configuration.ConfigurationProductActivity;
import dm.beyond.beyondapp.activities.configuration.SaveProductActivity;
import dm.beyond.beyondapp.fragments.configurations.ChooseRoomFragment;
import dm.beyond.beyondapp.fragments.configurations.IrLearnFragment;
import dm.beyond.beyondapp.fragments.configurations.ManualBuicFragment;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.models.IRCommand;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.parse.BuicManager;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/** Jobs 37-39 and 42: adding a product by its code or QR code, its room, and skipping its Wi-Fi set-up. */
public class ProductJobsTest extends HostsTest {

    @Test
    public void typedCodeOfEachKindGoesToItsNextStepOrShowsItsMessage() throws Exception {
        // The returned user's objectId is the owner every claimed Device row must carry.
        ParseUser me = loggedInUserWithPlace();
        // Each five-character prefix is padded by seedDevice with random hex to ten characters.
        // Reruns therefore get new serials, and only the Triac is given an owner, a second user.
        String socket = seedDevice("ABCDE", "Socket", null);
        String power = seedDevice("F1F2F", "Power", null);
        String one = seedDevice("B1B2B", "One", null);
        String othersTriac = seedDevice("E1E2E", "Triac", newUserId());
        String blaster = seedDevice("D1D2D", "Blaster", null);
        NavigationBaseActivity home = home();

        ConfigurationProductActivity add = openFromSettings(home, 1);
        // ZZZZZ plus five characters of a fresh UUID makes a ten-character code that no seed
        // produced, so the lookup finds nothing.
        typeBuic(add, "ZZZZZ" + UUID.randomUUID().toString().substring(0, 5));
        waitUntil("the not-found message", () -> "Código BUIC não encontrado".equals(ShadowToast.getTextOfLatestToast()));
        typeBuic(add, othersTriac);
        waitUntil("the other-owner message", () -> "Este produto já pertence a outro usuário".equals(ShadowToast.getTextOfLatestToast()));
        // The first step expects a Socket, so a valid One code is refused with the other-kind
        // message.
        typeBuic(add, one);
        waitUntil("the other-kind message", () -> "Este código é de um One e não de um Socket".equals(ShadowToast.getTextOfLatestToast()));

        typeBuic(add, socket);
        // A Socket opens a second step over the first one. text reads the topmost buic_text, so
        // the new prompt is what gets matched.
        waitUntil("the One or Power step", () -> "Digite o código BUIC impresso no One Power".equals(text(add, R.id.buic_text)));
        assertEquals("Produto encontrado com sucesso", ShadowToast.getTextOfLatestToast());
        typeBuic(add, power);
        // The save screen starts only after both codes, and it carries the two Devices as
        // parcelable extras.
        Intent save = waitForStarted(add, SaveProductActivity.class);

        assertEquals(socket, ((Device) save.getParcelableExtra("socket_buic")).getSerialNumber());
        assertEquals(power, ((Device) save.getParcelableExtra("product_buic")).getSerialNumber());
        // Both rows are claimed by the time the save screen starts: owner is this user and
        // installedAt is the place PeripheralStructure holds.
        for (String serial : new String[]{socket, power}) {
            JSONObject row = rows("Device", "{\"serialNumber\":\"" + serial + "\"}").getJSONObject(0);
            assertEquals(me.getObjectId(), row.getJSONObject("owner").getString("objectId"));
            assertEquals(PeripheralStructure.getInstance().placeId, row.getJSONObject("installedAt").getString("objectId"));
        }

        // A fresh add screen is opened, because the first one is still waiting on its save step.
        ConfigurationProductActivity addBlaster = openFromSettings(home, 1);
        typeBuic(addBlaster, blaster); // a Blaster needs no room: the screen closes
        // isFinishing turns true as soon as the activity calls finish, with no lifecycle driving
        // needed.
        waitUntil("the Blaster saved", addBlaster::isFinishing);
        assertEquals(me.getObjectId(), rows("Device", "{\"serialNumber\":\"" + blaster + "\"}").getJSONObject(0)
                .getJSONObject("owner").getString("objectId"));
    }

    @Test
    public void scannedCodeIsCheckedAndASocketShowsItsOneAnswersOverMqtt() throws Exception {
        loggedInUserWithPlace();
        String blinds = seedDevice("C1C2C", "Blinds", null);
        // A prefix of ten characters is kept as the whole serial, so the test can scan this exact
        // code. The topics below use its first nine characters.
        seedDevice("ABCDE12345", "Socket", null);
        NavigationBaseActivity home = home();
        // This is the topic root of the Socket's One under the current place. Recording everything
        // below it captures the app's request and the answer.
        String one = PeripheralStructure.getInstance().placeId + "/d/ABCDE1234/1/2/";
        recordMqtt(one + "#");

        ConfigurationProductActivity add = openFromSettings(home, 1);
        // Without the camera permission, the first tap only requests it and the shadow records the
        // request.
        top(add, R.id.scanner).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // the user allows it
        // With the permission granted, the same tap opens the camera view that scan drives.
        top(add, R.id.scanner).performClick();
        scan(add, blinds);
        // A Blinds code needs no second step, so the scan leads straight to the save screen.
        waitForStarted(add, SaveProductActivity.class);
        assertEquals("Produto encontrado com sucesso", ShadowToast.getTextOfLatestToast());

        // Learning a command, as EditCustomControlsActivity starts it: the Socket must prove its One answers.
        IRCommand command = new IRCommand();
        command.setCodeSet("custom_test");
        // The activity is built directly with the command as its extra, because Robolectric does
        // not open activities another one starts.
        AddIrCommandActivity learn = Robolectric.buildActivity(AddIrCommandActivity.class,
                new Intent(home, AddIrCommandActivity.class).putExtra("extra-ir-command", (Serializable) command)).setup().get();
        ((EditText) top(learn, R.id.text_edit)).setText("Play");
        top(learn, R.id.next_button).performClick();
        // Each step appears after a fragment transaction, so every tap first waits for its view to
        // be shown.
        waitUntil("the icons", () -> top(learn, R.id.gridView_ir_layout) != null);
        top(learn, R.id.gridView_ir_layout).performClick();
        waitUntil("the instructions", () -> top(learn, R.id.instruction_next_screen_button) != null);
        top(learn, R.id.instruction_next_screen_button).performClick();
        waitUntil("the code screen", () -> top(learn, R.id.scanner) != null);
        top(learn, R.id.scanner).performClick();
        scan(learn, "ABCDE12345");

        // Reaching IrLearnFragment means the scanned Socket passed its check.
        waitUntil("the learning step", () -> learn.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof IrLearnFragment));
        // A get from the app and an nfy with payload 1 must both appear on the One's topic.
        awaitPublished(one + "get ", one + "nfy 1");
    }

    @Test
    public void socketsOneAnswerIsTakenOnce() throws Exception {
        loggedInUserWithPlace();
        seedDevice("ABCDE12345", "Socket", null);
        NavigationBaseActivity home = home();
        String one = PeripheralStructure.getInstance().placeId + "/d/ABCDE1234/1/2/";
        recordMqtt(one + "#");
        // Every status the listener receives is appended, so a second delivery would show up as a
        // second entry.
        List<Integer> results = new ArrayList<>();
        BuicManager check = new BuicManager();
        check.buicManagerListener = (status, device) -> {
            results.add(status);
            return null;
        };
        // Checks the code directly with the socketBlaster kind, outside any screen; home only
        // supplies the Context.
        check.verifyBuic("ABCDE12345", "socketBlaster", home);
        waitUntil("the One's answer", () -> results.equals(List.of(BuicManager.BUIC_VALID)));

        // the One answers again later
        boolean[] again = {false};
        // A local receiver whose action is the nfy topic shows that the second answer reached the
        // app. The unchanged list below therefore means the listener ignored it, not that the
        // message was lost.
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                again[0] = true;
            }
        }, new IntentFilter(one + "nfy"));
        publish(one + "nfy", "1");
        waitUntil("the second answer", () -> again[0]);
        assertEquals(List.of(BuicManager.BUIC_VALID), results);
    }

    @Test
    public void newProductIsSavedIntoAnExistingRoomAndTheRoomShowsIt() throws Exception {
        loggedInUserWithPlace();
        // This is the place's only room here, so the first tile of the existing-rooms grid must be
        // it.
        Room room = roomWithLamps("Varanda", "D1D2D3D4D5", 0);
        String blinds = seedDevice("C1C2C", "Blinds", null);
        NavigationBaseActivity home = home();
        ConfigurationProductActivity add = openFromSettings(home, 1);
        typeBuic(add, blinds);
        Intent toSave = waitForStarted(add, SaveProductActivity.class);

        SaveProductActivity save = Robolectric.buildActivity(SaveProductActivity.class, toSave).setup().get();
        // The save screen may hold several ChooseRoomFragments. The one whose isCreateOperation
        // argument is false has the grid of existing rooms.
        GridView yourRooms = save.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChooseRoomFragment && !f.getArguments().getBoolean("isCreateOperation"))
                .findFirst().get().getView().findViewById(R.id.fragmentGridView);
        waitUntil("the room tiles", () -> yourRooms.getChildCount() > 0);
        // Position 0 and id 0 pick the first tile, as a tap would.
        yourRooms.performItemClick(yourRooms.getChildAt(0), 0, 0);
        waitUntil("the product saved", save::isFinishing);

        // The save screen returns the chosen room's objectId as its result.
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        assertEquals(room.getObjectId(), shadowOf(save).getResultIntent().getStringExtra("objectId"));
        // A Blinds product becomes Peripheral rows whose socketAddress is its serial; four are
        // expected.
        JSONArray curtains = rows("Peripheral", "{\"socketAddress\":\"" + blinds + "\"}");
        assertEquals(4, curtains.length());
        int indexes = 0;
        for (int i = 0; i < 4; i++) {
            assertEquals(6, curtains.getJSONObject(i).getInt("io"));
            assertEquals(room.getObjectId(), curtains.getJSONObject(i).getJSONObject("room").getString("objectId"));
            // Each row sets the bit of its indexInSocket. Rows at 0, 1, 2 and 3 give 1|2|4|8 =
            // 0b1111, while a duplicate or an index of 4 or more would change the mask.
            indexes |= 1 << curtains.getJSONObject(i).getInt("indexInSocket");
        }
        assertEquals(0b1111, indexes); // one curtain on each of the four outputs

        // Results are handed back by hand. The add screen must finish on the save screen's result,
        // and home then gets the add screen's result and shows the new curtains.
        shadowOf(add).receiveResult(toSave, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        assertTrue(add.isFinishing());
        shadowOf(home).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The test waits for the last curtain's name; the other three must already be shown by
        // then.
        waitUntil("the room with its curtains", () -> showsText(home.getWindow().getDecorView(), "Cortina 4"));
        for (int i = 1; i <= 3; i++) assertTrue(showsText(home.getWindow().getDecorView(), "Cortina " + i));
    }

    @Test
    public void firstProductSetUpKeepsItsStepOnRotationAndOpensHomeWhenItEnds() throws Exception {
        // The first-product flag is what makes this screen lead to home when it ends.
        ActivityController<ConfigurationProductActivity> setUp = Robolectric.buildActivity(ConfigurationProductActivity.class,
                new Intent().putExtra(NavigationBaseActivity.ADD_FIRST_PRODUCT, true)).setup();
        ConfigurationProductActivity before = setUp.get();

        setUp.recreate(); // the phone is turned
        // Recreation must not count as ending: no home intent may exist yet. The restored step
        // must also not be added twice, so exactly one ManualBuicFragment is expected.
        assertNull(AccountJobsTest.started(before, NavigationBaseActivity.class));
        assertEquals(1, setUp.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ManualBuicFragment).count());

        setUp.get().finish();
        // The home intent is expected only after finish and destroy. setUp.get() still returns the
        // destroyed activity, whose shadow holds that intent.
        setUp.pause().stop().destroy();
        assertNotNull(AccountJobsTest.started(setUp.get(), NavigationBaseActivity.class));
    }

    @Test
    public void skippingTheOnesWifiGoesOnToSavingTheProduct() throws Exception {
        ParseUser me = loggedInUserWithPlace();
        String socket = seedDevice("ABCDE", "Socket", null);
        String one = seedDevice("B1B2B", "One", null);
        NavigationBaseActivity home = home();
        ConfigurationProductActivity add = openFromSettings(home, 1);
        typeBuic(add, socket);
        waitUntil("the One or Power step", () -> "Digite o código BUIC impresso no One Power".equals(text(add, R.id.buic_text)));
        // A One as the second code leads to its Wi-Fi set-up instead of straight to the save
        // screen.
        typeBuic(add, one);

        waitUntil("the Wi-Fi choice", () -> top(add, R.id.register_wifi_skip_button) != null);
        top(add, R.id.register_wifi_skip_button).performClick();
        // Skipping asks for confirmation in a MaterialDialog, and only its positive button moves
        // on.
        MaterialDialog later = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Você pode configurar o Wi-Fi mais tarde em Configurações.", later.getContentView().getText().toString());
        later.getActionButton(DialogAction.POSITIVE).performClick();

        Intent save = waitForStarted(add, SaveProductActivity.class);
        assertEquals(socket, ((Device) save.getParcelableExtra("socket_buic")).getSerialNumber());
        assertEquals(one, ((Device) save.getParcelableExtra("product_buic")).getSerialNumber());
        // The One is claimed for the user even though its Wi-Fi was never set up.
        assertEquals(me.getObjectId(), rows("Device", "{\"serialNumber\":\"" + one + "\"}").getJSONObject(0)
                .getJSONObject("owner").getString("objectId"));
    }

    // ---- helpers shared with WifiSetupJobsTest ----

    /** A Device row as the maker provisions it: a serial with this prefix, the model, maybe an owner. */
    static String seedDevice(String prefix, String model, String ownerId) throws Exception {
        // A prefix of ten or more characters is used as the serial unchanged. A shorter one is
        // padded with uppercase hex from a random UUID to exactly ten characters, e.g. ABCDE plus
        // five hex digits.
        String serial = prefix.length() >= 10 ? prefix
                : prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10 - prefix.length()).toUpperCase();
        // Rows from earlier runs with the same serial are deleted first, so a fixed serial like
        // ABCDE12345 ends up as one new row.
        JSONArray old = rows("Device", "{\"serialNumber\":\"" + serial + "\"}");
        for (int i = 0; i < old.length(); i++) rest("DELETE", "/classes/Device/" + old.getJSONObject(i).getString("objectId"), null);
        // A public read and write ACL lets any user, including the app's logged-in one, read and
        // update the row.
        JSONObject device = new JSONObject().put("serialNumber", serial).put("model", model)
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true).put("write", true)));
        // The owner is a Parse pointer to a _User row; a null ownerId leaves the field out.
        if (ownerId != null) device.put("owner", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", ownerId));
        rest("POST", "/classes/Device", device);
        return serial;
    }

    /** Another user (made with the master key), as the owner of someone else's product. */
    static String newUserId() throws Exception {
        // The same fresh address serves as both username and email.
        String email = newEmail();
        return rest("POST", "/users", new JSONObject().put("username", email).put("email", email).put("password", PASSWORD))
                .getString("objectId");
    }

    /** The home screen with the place loaded and the MQTT connection up, as after login. */
    static NavigationBaseActivity home() {
        // setup runs create, start and resume. Loading the place and connecting MQTT finish later,
        // hence the two waits.
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        waitUntil("the place loaded", () -> PeripheralStructure.getInstance().roomList != null);
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        return home;
    }

    /** Menu → settings → the row at this position (1 add product, 2 Wi-Fi), then the screen it starts. */
    static ConfigurationProductActivity openFromSettings(NavigationBaseActivity home, int row) {
        // The settings list binds its rows after layout, so the wait is for the view holder at
        // that position, not just the list.
        home.findViewById(R.id.menuConfig).performClick();
        waitUntil("the settings list", () -> {
            RecyclerView list = home.findViewById(R.id.configuration_list);
            return list != null && list.findViewHolderForAdapterPosition(row) != null;
        });
        RecyclerView list = home.findViewById(R.id.configuration_list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The start is only recorded, so the intent is taken from the shadow and the screen is
        // built from it. Request code 2 is what home uses for these rows.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        return Robolectric.buildActivity(ConfigurationProductActivity.class, started.intent).setup().get();
    }

    /** Types the code into the BUIC screen on top (a second step is added over the first) and taps Verify. */
    static void typeBuic(Activity activity, String code) {
        // A new step appears only after its fragment transaction, so the field is waited for, then
        // its topmost copy is used.
        waitUntil("the code field", () -> top(activity, R.id.buic_edit_text) != null);
        ((EditText) top(activity, R.id.buic_edit_text)).setText(code);
        top(activity, R.id.buic_button).performClick();
    }

    /** The last shown view with this id, i.e. the one drawn on top. */
    static View top(Activity activity, int id) {
        // The walk is depth-first in child order, so the last match is the view drawn last, on
        // top.
        List<View> found = shown(activity.getWindow().getDecorView(), v -> v.getId() == id);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Whether a shown TextView under the root has exactly this text. */
    static boolean showsText(View root, String text) {
        return !shown(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).isEmpty();
    }

    static String text(Activity activity, int id) {
        View view = top(activity, id);
        // Returns null when nothing with this id is shown or the view is not a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** The shown views under the root that match, in drawing order. */
    static List<View> shown(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        // isShown is false when the view or any ancestor is hidden or not attached, so a hidden
        // subtree is skipped whole.
        if (!root.isShown()) return found;
        // Each parent comes before its children, and children come in index order, which is
        // drawing order.
        if (match.test(root)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(shown(((ViewGroup) root).getChildAt(i), match));
        }
        return found;
    }

    /** Waits for the activity to start the given activity (skipping the tutorials it opens) and answers its intent. */
    static Intent waitForStarted(Activity activity, Class<?> type) {
        Intent[] found = {null};
        waitUntil("the start of " + type.getSimpleName(), () -> {
            // Each poll drains the started-activity queue, skipping intents for other screens or
            // with no explicit component. Drained intents are gone for later calls, and intents
            // queued after the match stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void scanningWaitsForTheCheckOfTheScannedCode() throws Exception {
        loggedInUserWithPlace();
        NavigationBaseActivity home = home();
        ConfigurationProductActivity add = openFromSettings(home, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        top(add, R.id.scanner).performClick();

        // ZZZZZ matches no seeded serial, since seeded serials have ten characters, so the check
        // ends in the not-found message.
        ZXingScannerView camera = scan(add, "ZZZZZ");
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        // scan cleared the handler, and the app has not set it again while the check runs, so no
        // other frame can be handled.
        assertEquals(null, handler.get(camera)); // the code is being checked: no second scan
        waitUntil("the code not found", () -> add.getString(R.string.buic_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // After the not-found result the app sets a handler again, which makes the camera ready
        // for the next code.
        assertTrue(handler.get(camera) != null); // scanning again
    }

    /**
     * The camera's part: a QR code image of the text, decoded by ZXing and handed to the scanner's
     * result handler, which the camera clears first, as it does for each code it reads.
     */
    static ZXingScannerView scan(Activity activity, String text) throws Exception {
        waitUntil("the camera view", () -> top(activity, R.id.scanner_layout_view) != null);
        ViewGroup preview = (ViewGroup) top(activity, R.id.scanner_layout_view);
        // The scanner view is the last child of the preview container.
        ZXingScannerView camera = (ZXingScannerView) preview.getChildAt(preview.getChildCount() - 1);
        // Encodes the text as a 200 by 200 module matrix. True cells become opaque black pixels
        // and false cells opaque white, stored row by row at y*200+x.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) pixels[y * 200 + x] = qr.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // PURE_BARCODE tells the reader the image holds only an unrotated code, so the exact
        // rendering decodes. The Result is the same type the camera hands over.
        Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        // mResultHandler is a private field of ZXingScannerView, so it is reached by reflection.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ZXingScannerView.ResultHandler reader = (ZXingScannerView.ResultHandler) handler.get(camera);
        // Cleared before the call, so a further scan works only once the app sets a handler again.
        handler.set(camera, null);
        reader.handleResult(decoded);
        return camera;
    }
}
