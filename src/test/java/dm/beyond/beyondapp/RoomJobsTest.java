/*
 * Drives the room grid and room detail screens end to end. Each test logs in with a place, seeds
 * rooms and devices through Parse or REST, taps through home, then checks what is drawn and what
 * the server holds. The detail screen switches between view and edit mode with one header icon,
 * and the helpers tell the modes apart by whether the delete-room row is listed. Server rows are
 * read back over REST and MQTT traffic as recorded "topic payload" strings; screen helpers such as
 * home, tiles and content come from PlaceJobsTest.
 */
package dm.beyond.beyondapp;

import static dm.beyond.beyondapp.PlaceJobsTest.content;
import static dm.beyond.beyondapp.PlaceJobsTest.home;
import static dm.beyond.beyondapp.PlaceJobsTest.roomsShown;
import static dm.beyond.beyondapp.PlaceJobsTest.text;
import static dm.beyond.beyondapp.PlaceJobsTest.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseRole;
import com.parse.ParseUser;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.custom.GridViewItem;
import dm.beyond.beyondapp.fragments.ChangeRoomDetailAssetFragment;
import dm.beyond.beyondapp.fragments.CreateRoomFragment;
import dm.beyond.beyondapp.fragments.EditPeripheralFragment;
import dm.beyond.beyondapp.fragments.RoomDetailFragment;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 13-19: the room grid and the room detail screen against the hosts. */
public class RoomJobsTest extends HostsTest {

    @Test
    public void roomTileSwitchesEveryLampAndFollowsTheDevicesNotify() throws Exception {
        loggedInUserWithPlace();
        // Every topic starts with the place id, so recording placeId/# captures commands and
        // notifies for all of its devices.
        String placeId = PeripheralStructure.getInstance().placeId;
        // Two lamps are seeded, answering at lamp topics 0 and 1 under one prefix.
        roomWithLamps("Sala", "ABCDE12345", 2);
        recordMqtt(placeId + "/#");
        NavigationBaseActivity home = home();
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        Thread.sleep(1000); // the subscriptions go out in the background
        // These are resource ids of the living-room header icon in its two states. They are
        // compared with the resource the tile's drawable was created from.
        int on = drawable(home, "header_icon_livingroom_on");
        int off = drawable(home, "header_icon_livingroom_off");
        // The lamp topic prefix is the place id, d, the serial's first nine characters, then 2.
        String lamps = placeId + "/d/ABCDE1234/2/";

        // A single tap on the first tile must set both lamps to 100.
        tileIcon(home, 0).performClick();
        waitUntil("the device's notifies", () -> published.contains(lamps + "0/nfy 100")
                && published.contains(lamps + "1/nfy 100"));
        // Exactly two set messages are expected, lamp 0 before lamp 1, with no repeats.
        assertEquals(List.of(lamps + "0/set 100", lamps + "1/set 100"), sets());
        assertEquals(on, shown(tileIcon(home, 0)));

        // The app ignores notifies for 3 s after its own command; then another phone switches both
        // lamps off and the device's notifies turn the tile off.
        long end = System.currentTimeMillis() + 3500;
        // Polls through waitUntil instead of sleeping; 3500 ms leaves half a second past the lock.
        waitUntil("the notify lock to pass", () -> System.currentTimeMillis() > end);
        // The test publishes the sets itself, standing in for the other phone.
        publish(lamps + "0/set", "0");
        publish(lamps + "1/set", "0");
        // The tile's icon must switch to the off drawable.
        waitUntil("the tile off", () -> shown(tileIcon(home, 0)) == off);
        awaitPublished(lamps + "0/nfy 0", lamps + "1/nfy 0");
    }

    @Test
    public void newRoomIsSavedInTheCurrentPlaceWithItsType() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        NavigationBaseActivity home = home();

        // On the grid, the header's ok icon opens the grid of room types.
        home.findViewById(R.id.ok_icon).performClick();
        waitUntil("the room types", () -> content(home) instanceof CreateRoomFragment && gridChildren(home) > 0);
        tapType(home, "Balcony");
        // Choosing a type opens the name dialog, which is the latest dialog.
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nome do cômodo", name.getTitleView().getText().toString());
        name.getInputEditText().setText("");
        assertFalse(name.getActionButton(DialogAction.POSITIVE).isEnabled()); // an empty name is refused
        name.getInputEditText().setText("Varanda gourmet");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the new room's detail", () -> content(home) instanceof RoomDetailFragment);
        assertEquals("Varanda gourmet", text(home, R.id.header_text));
        // On the new room's detail, the same icon goes back to the grid.
        home.findViewById(R.id.ok_icon).performClick();

        waitUntil("the grid with the new room", () -> roomsShown(home) && tiles(home).contains("Varanda gourmet"));
        // Queries this place's rooms by pointer. Exactly one row means the place started with none
        // and the save was not repeated.
        JSONArray saved = rows("Room", "{\"place\":" + PlaceJobsTest.pointer("Place", placeId) + "}");
        assertEquals(1, saved.length());
        assertEquals("Varanda gourmet", saved.getJSONObject(0).getString("name"));
        // type stores the tile's name as listed, here Balcony.
        assertEquals("Balcony", saved.getJSONObject(0).getString("type"));
    }

    @Test
    public void roomIsRenamedAndRetypedInEditMode() throws Exception {
        loggedInUserWithPlace();
        Room room = roomWithLamps("Sala", "ABCDE12345", 1);
        NavigationBaseActivity home = home();
        openRoom(home, "Sala");

        edit(home);
        ((EditText) home.findViewById(R.id.editText_tiledetail)).setText("Sala de estar");
        save(home);
        assertEquals("Sala de estar", text(home, R.id.header_text));
        // The header changes at once, but the server write is waited for separately.
        waitUntil("the name saved", () -> "Sala de estar".equals(saved("Room", room.getObjectId()).optString("name")));

        edit(home);
        // In edit mode, the header icon opens the type grid for this room.
        home.findViewById(R.id.icon_tiledetail_turnOn).performClick();
        waitUntil("the types", () -> content(home) instanceof ChangeRoomDetailAssetFragment && gridChildren(home) > 0);
        tapType(home, "Bar");
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The name dialog is prefilled with the room's current name, so confirming keeps that
        // name.
        assertEquals("Sala de estar", name.getInputEditText().getText().toString());
        name.getActionButton(DialogAction.POSITIVE).performClick();
        // The wait also requires drawn rows, so the save below acts on a full detail screen.
        waitUntil("the room again", () -> content(home) instanceof RoomDetailFragment && listed(home).size() > 0);
        save(home);

        assertEquals("Sala de estar", text(home, R.id.header_text));
        // After saving, the header shows the Bar icon in its off state.
        assertEquals(drawable(home, "header_icon_bar_off"), shown((ImageView) home.findViewById(R.id.icon_tiledetail_turnOn)));
        waitUntil("the type saved", () -> "Bar".equals(saved("Room", room.getObjectId()).optString("type")));
        // Changing the type must not touch the name saved earlier.
        assertEquals("Sala de estar", saved("Room", room.getObjectId()).getString("name"));
        home.findViewById(R.id.cancel_icon).performClick(); // back
        waitUntil("the grid", () -> roomsShown(home));
        assertEquals(List.of("Sala de estar"), tiles(home));
    }

    @Test
    public void deviceIsRenamedWithTheChosenIcon() throws Exception {
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 2);
        NavigationBaseActivity home = home();
        openRoom(home, "Sala");
        edit(home);
        // This is the second peripheral of the first room as loaded into PeripheralStructure, the
        // row titled Lâmpada 2.
        Peripheral lamp = PeripheralStructure.getInstance().roomList.get(0).getPeripheralList().get(1);

        ExpandableListView list = home.findViewById(R.id.expandlist_detail);
        // The row is clicked at its position 1 with id 1.
        list.performItemClick(row(home, "Lâmpada 2"), 1, 1);
        waitUntil("the device types", () -> content(home) instanceof EditPeripheralFragment
                && ((ListView) home.findViewById(R.id.fragmentListView)).getChildCount() > 0);
        ListView types = home.findViewById(R.id.fragmentListView);
        types.performItemClick(types.getChildAt(2), 2, 2); // Chandelier
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nome do periférico", name.getTitleView().getText().toString());
        // The dialog is prefilled with the device's current name.
        assertEquals("Lâmpada 2", name.getInputEditText().getText().toString());
        name.getInputEditText().setText("Lustre");
        name.getActionButton(DialogAction.POSITIVE).performClick();

        waitUntil("the room with the new name", () -> content(home) instanceof RoomDetailFragment
                && listed(home).contains("Lustre"));
        waitUntil("the device saved", () -> "Lustre".equals(saved("Peripheral", lamp.getObjectId()).optString("name")));
        // The chosen type is saved as iconType in the same row as the new name.
        assertEquals("Chandelier", saved("Peripheral", lamp.getObjectId()).getString("iconType"));
        // The row's left icon must use the drawable for the chosen type.
        assertEquals(drawable(home, "peripheral_icon_chandelier"),
                shown((ImageView) row(home, "Lustre").findViewById(R.id.iconLeft_listdetail)));
    }

    @Test
    public void hiddenDeviceLeavesTheListAndComesBack() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        roomWithLamps("Sala", "ABCDE12345", 2);
        recordMqtt(placeId + "/#");
        NavigationBaseActivity home = home();
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        openRoom(home, "Sala");
        // The first peripheral of the room, drawn as Lâmpada 1.
        Peripheral lamp = PeripheralStructure.getInstance().roomList.get(0).getPeripheralList().get(0);

        edit(home);
        // In edit mode, the right icon hides the lamp; the row stays listed but is dimmed to half
        // alpha until saving.
        row(home, "Lâmpada 1").findViewById(R.id.iconRight_listdetail).performClick();
        waitUntil("the row dimmed", () -> row(home, "Lâmpada 1").getAlpha() == 0.5f);
        // Hiding also switches that lamp off, with a set 0 on lamp 0's topic.
        waitUntil("the hidden lamp off", () -> published.contains(placeId + "/d/ABCDE1234/2/0/set 0"));
        save(home);
        // In view mode, the hidden lamp is no longer listed.
        assertEquals(List.of("Lâmpada 2"), listed(home));
        waitUntil("hidden saved", () -> saved("Peripheral", lamp.getObjectId()).optBoolean("hidden"));

        edit(home);
        row(home, "Lâmpada 1").findViewById(R.id.iconRight_listdetail).performClick();
        save(home);
        assertEquals(List.of("Lâmpada 1", "Lâmpada 2"), listed(home));
        // The default of true makes a row without the field count as hidden, so only an explicit
        // false passes.
        waitUntil("shown saved", () -> !saved("Peripheral", lamp.getObjectId()).optBoolean("hidden", true));
    }

    @Test
    public void irAcAndCurtainDevicesAreDeletedAfterConfirming() throws Exception {
        loggedInUserWithPlace();
        Room room = irRoom();
        NavigationBaseActivity home = home();
        openRoom(home, "Sala de TV");
        edit(home);
        // In edit mode, the delete-room row comes after the devices.
        assertEquals(List.of("AC", "Cortina", "TV", "Deletar cômodo"), listed(home));

        for (String device : List.of("TV", "AC", "Cortina")) {
            // For these devices the right icon deletes rather than hides, and only after a
            // confirmation.
            row(home, device).findViewById(R.id.iconRight_listdetail).performClick();
            MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Deletar controle", confirm.getTitleView().getText().toString());
            confirm.getActionButton(DialogAction.POSITIVE).performClick();
            // The progress overlay must also be gone, so the toast checked next belongs to this
            // deletion.
            waitUntil(device + " gone", () -> !listed(home).contains(device) && !shown(home, R.id.progress_bar_layout));
            assertEquals("O periférico foi removido com sucesso!", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of("Deletar cômodo"), listed(home));
        // No Peripheral row may still point to the room.
        assertEquals(0, rows("Peripheral", "{\"room\":" + PlaceJobsTest.pointer("Room", room.getObjectId()) + "}").length());
    }

    @Test
    public void roomIsDeletedAfterConfirming() throws Exception {
        loggedInUserWithPlace();
        roomWithLamps("Sala", "ABCDE12345", 1);
        // Two rooms use the same socket; only Depósito is deleted, so Sala must be the only tile
        // left.
        Room store = roomWithLamps("Depósito", "ABCDE12345", 0);
        NavigationBaseActivity home = home();
        openRoom(home, "Depósito");
        edit(home);

        // Tapping the delete row opens the confirmation dialog.
        row(home, "Deletar cômodo").performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deletar cômodo", confirm.getTitleView().getText().toString());
        assertEquals("Deseja realmente deletar?", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        waitUntil("the grid without the room", () -> roomsShown(home) && tiles(home).equals(List.of("Sala")));
        assertEquals(0, rows("Room", "{\"objectId\":\"" + store.getObjectId() + "\"}").length());
    }

    /** A room with a TV and an air conditioner (IR flow) and an RF curtain, saved with the fields those flows save. */
    private static Room irRoom() throws Exception {
        // A pointer-only Place; saving the Room needs only its id.
        Place place = ParseObject.createWithoutData(Place.class, PeripheralStructure.getInstance().placeId);
        Room room = new Room();
        room.setName("Sala de TV");
        room.setType("TVRoom");
        room.setPlace(place);
        room.save();
        // The TV gets device type 0 and the AC type 1, each bound to its own catalogue remote.
        ir(room, "TV", 0, "Television", catalogue("SAMSUNG", "TV", false));
        Peripheral ac = ir(room, "AC", 1, "AirConditioner", catalogue("LG", "AC", false));
        ac.setMode(0); // an AC starts in mode 0 at 20 degrees
        ac.setTemperature(20);
        // A second save stores mode and temperature, after ir already saved the AC once.
        ac.save();
        IRPeripheral somfy = catalogue("SOMFY", "Somfy", true);
        Peripheral curtain = device(room, somfy);
        curtain.setRf(true);
        // The curtain type is read from the catalogue remote that catalogue fetched.
        curtain.setIrDeviceType(somfy.getCurtainType());
        curtain.setIo(Peripheral.CURTAIN);
        curtain.setIndexInSocket(128);
        curtain.setIconType("Curtain");
        curtain.setName("Cortina");
        curtain.save();
        return room;
    }

    /** As ChooseIrVersionFragment makes it and ChooseRoomFragment saves it. */
    private static Peripheral ir(Room room, String name, int deviceType, String icon, IRPeripheral remote) throws Exception {
        Peripheral peripheral = device(room, remote);
        // Uses the remote's first code set; catalogue seeds exactly one.
        peripheral.setCodeSet(remote.getCodeSets().getString(0));
        peripheral.setIrDeviceType(deviceType);
        peripheral.setIo(5);
        peripheral.setIndexInSocket(0);
        peripheral.setName(name);
        peripheral.setIrLib(0);
        peripheral.setRf(false);
        peripheral.setIconType(icon);
        peripheral.save();
        return peripheral;
    }

    private static Peripheral device(Room room, IRPeripheral remote) throws Exception {
        // Returned unsaved; ir and irRoom set the remaining fields and save it themselves.
        Peripheral peripheral = new Peripheral();
        peripheral.setIrPeripheral(remote);
        peripheral.setIrBrand(remote.getBrand());
        peripheral.put("hidden", false);
        peripheral.setPlace(ParseObject.createWithoutData(Place.class, PeripheralStructure.getInstance().placeId));
        // Every peripheral made here gets this fixed socket address.
        peripheral.setSocketAddress("D1D2D3D4D5");
        peripheral.setRoom(room);
        // Looks up the household role named after the current user's id. getFirst throws a
        // ParseException if no such role exists, so the test fails before any save.
        ParseRole household = ParseRole.getQuery().whereEqualTo("name", "householdOf_" + ParseUser.getCurrentUser().getObjectId()).getFirst();
        ParseACL acl = new ParseACL();
        // Only that role gets read and write access; no public access is set.
        acl.setRoleReadAccess(household, true);
        acl.setRoleWriteAccess(household, true);
        peripheral.setACL(acl);
        return peripheral;
    }

    /** A catalogue remote, seeded with the master key and public read as HOSTS.md says. */
    private static IRPeripheral catalogue(String brand, String type, boolean rf) throws Exception {
        // Public read only. The single code set is type, brand and 1 joined by underscores, e.g.
        // TV_SAMSUNG_1.
        JSONObject body = new JSONObject().put("brand", brand).put("type", type).put("rf", rf)
                .put("codeSets", new JSONArray().put(type + "_" + brand + "_1"))
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true)));
        String id = rest("POST", "/classes/IRPeripheral", body).getString("objectId");
        // fetch loads the saved fields, so getBrand, getCodeSets and getCurtainType have data.
        return ParseObject.createWithoutData(IRPeripheral.class, id).fetch();
    }

    private static void openRoom(NavigationBaseActivity home, String name) {
        GridView grid = home.findViewById(R.id.fragmentGridView);
        // The tile index follows the order that tiles returns. A name not shown gives -1,
        // getChildAt returns null and the call fails with a NullPointerException.
        grid.getChildAt(tiles(home).indexOf(name)).findViewById(R.id.imageButtonGridOn).performLongClick();
        waitUntil("the room detail", () -> content(home) instanceof RoomDetailFragment);
    }

    /** The header's pencil: the rows show with their edit icons and the delete row. */
    private static void edit(NavigationBaseActivity home) {
        // The same ok icon toggles both modes; edit and save are one tap, told apart only by what
        // they wait for.
        home.findViewById(R.id.ok_icon).performClick();
        waitUntil("the edit mode", () -> listed(home).contains("Deletar cômodo"));
    }

    /** The header's check: back to the view mode. */
    private static void save(NavigationBaseActivity home) {
        // Waits until the delete-room row is gone, which marks view mode.
        home.findViewById(R.id.ok_icon).performClick();
        waitUntil("the view mode", () -> !listed(home).contains("Deletar cômodo"));
    }

    /** Taps the type tile with this name on a grid of room types. */
    private static void tapType(NavigationBaseActivity home, String type) {
        GridView grid = home.findViewById(R.id.fragmentGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only laid-out children are searched, and getItemAtPosition gives the adapter item
            // whose name is compared.
            if (((GridViewItem) grid.getItemAtPosition(i)).getName().equals(type)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        // A type not among the laid-out tiles fails the test.
        throw new AssertionError("no type " + type);
    }

    private static int gridChildren(NavigationBaseActivity home) {
        return ((GridView) home.findViewById(R.id.fragmentGridView)).getChildCount();
    }

    private static ImageView tileIcon(NavigationBaseActivity home, int position) {
        GridView grid = home.findViewById(R.id.fragmentGridView);
        return grid.getChildAt(position).findViewById(R.id.imageButtonGridOn);
    }

    private static int drawable(NavigationBaseActivity home, String name) {
        // getIdentifier returns 0 for an unknown name.
        return home.getResources().getIdentifier(name, "drawable", home.getPackageName());
    }

    private static int shown(ImageView icon) {
        // Returns the resource id the icon's current drawable was created from, read through its
        // shadow.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private List<String> sets() {
        // Copies while holding the monitor of published. Filtering on "/set " keeps only commands,
        // in the order they were recorded.
        synchronized (published) {
            return published.stream().filter(m -> m.contains("/set ")).collect(Collectors.toList());
        }
    }

    /** The titles of the room detail's rows, as drawn. */
    private static List<String> listed(NavigationBaseActivity home) {
        List<String> titles = new ArrayList<>();
        ExpandableListView list = home.findViewById(R.id.expandlist_detail);
        // Returns an empty list when the detail list is not in the view tree.
        if (list == null) return titles;
        // Only rows laid out now are read, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(title(list.getChildAt(i)));
        }
        return titles;
    }

    private static View row(NavigationBaseActivity home, String title) {
        ExpandableListView list = home.findViewById(R.id.expandlist_detail);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(title(list.getChildAt(i)))) return list.getChildAt(i);
        }
        // The failure message lists every title drawn, to show what was there instead.
        throw new AssertionError("no row " + title + " in " + listed(home));
    }

    private static String title(View row) {
        TextView delete = row.findViewById(R.id.title_delete);
        // The delete-room row shows its own title view, and other rows use the detail title. A row
        // with neither reads as an empty string.
        TextView title = delete != null && delete.getVisibility() == View.VISIBLE ? delete : row.findViewById(R.id.title_listdetail);
        return title == null ? "" : title.getText().toString();
    }

    /** The row as Parse holds it now (master key). */
    private static JSONObject saved(String className, String id) {
        try {
            // Any exception from the request becomes an AssertionError, an unchecked error, so the
            // waitUntil lambdas can call this directly.
            return rest("GET", "/classes/" + className + "/" + id, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
