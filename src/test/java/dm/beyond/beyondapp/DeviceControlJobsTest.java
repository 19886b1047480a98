/*
 * Exercises lamps, wall sockets and curtains from the room-detail rows of the home screen,
 * checking both the MQTT messages published and what the rows show. Most tests seed a room and its
 * peripherals, open the home screen, wait for the room grid and the MQTT connection, and record
 * messages under the place's topic. Taps go through the room tile, the expandable row list and
 * each row's panel, all looked up afresh on each use because the list recycles its row views. Set
 * messages go out on a device topic and matching nfy messages are expected back, with state and
 * power that drive icons, auras and consumption texts.
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseObject;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.custom.GridViewItem;
import dm.beyond.beyondapp.fragments.RoomDetailFragment;
import dm.beyond.beyondapp.fragments.RoomFragment;
import dm.beyond.beyondapp.models.IRPeripheral;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Jobs 20-22 and 26: lamps, wall sockets and curtains from the room-detail rows, with the device stand-in. */
public class DeviceControlJobsTest extends HostsTest {

    /**
     * A tap on the row icon sends the new value and the device's nfy follows. The lamp toggles
     * between 100 and 0 and the socket is switched with 1; the aura is shown only while the
     * peripheral is on.
     */
    @Test
    public void lampAndWallSocketSwitchFromTheirRowIcons() throws Exception {
        loggedInUserWithPlace();
        // Topics carry the first nine characters of the seeded code ABCDE12345.
        String device = PeripheralStructure.getInstance().placeId + "/d/ABCDE1234/";
        Room room = roomWithLamps("Sala", "ABCDE12345", 1);
        // The socket is index 0 on the same device; its topic segment is 3/0 while the lamp's is
        // 2/0.
        peripheral(room, "Tomada 1", "Wallsocket", "ABCDE12345", Peripheral.OUTLET, 0).save();
        recordMqtt(PeripheralStructure.getInstance().placeId + "/#");
        NavigationBaseActivity home = home();
        awaitSubscriptions();
        ExpandableListView list = openRoom(home);

        icon(list, 0).performClick();
        waitUntil("the lamp's notify", () -> published.contains(device + "2/0/nfy 100"));
        awaitPublished(device + "2/0/set 100");
        assertEquals(View.VISIBLE, aura(list, 0).getVisibility());

        icon(list, 0).performClick();
        waitUntil("the lamp's notify", () -> published.contains(device + "2/0/nfy 0"));
        awaitPublished(device + "2/0/set 0");
        assertEquals(View.GONE, aura(list, 0).getVisibility());

        icon(list, 1).performClick();
        waitUntil("the socket's notify", () -> published.contains(device + "3/0/nfy 1"));
        awaitPublished(device + "3/0/set 1");
        assertEquals(View.VISIBLE, aura(list, 1).getVisibility());
    }

    @Test
    public void lampDimsFromItsBar() throws Exception {
        loggedInUserWithPlace();
        String device = PeripheralStructure.getInstance().placeId + "/d/ABCDE1234/";
        roomWithLamps("Sala", "ABCDE12345", 1);
        recordMqtt(PeripheralStructure.getInstance().placeId + "/#");
        NavigationBaseActivity home = home();
        awaitSubscriptions();
        ExpandableListView list = openRoom(home);
        SeekBar bar = expand(list, 0).findViewById(R.id.seekBar_peripheral_lamp);

        // Dragging to 0.4 of the track is expected to leave the bar at 40.
        drag(bar, 0.4f);

        // sent while dragging and again on release
        waitUntil("two sets and the lamp's notify", () -> published.contains(device + "2/0/nfy 40")
                && published.stream().filter((m) -> m.equals(device + "2/0/set 40")).count() == 2);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, aura(list, 0).getVisibility());
    }

    /**
     * Open, close and pause are tapped on each curtain. The wired one reports 1, 255 and 0 through
     * nfy and its model state follows. The RF one, at index 128, sends three two-byte codes on its
     * own set topic.
     */
    @Test
    public void wiredAndRfCurtainsOpenCloseAndStop() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        wiredAndRfCurtains();
        recordMqtt(placeId + "/#");
        NavigationBaseActivity home = home();
        awaitSubscriptions();
        ExpandableListView list = openRoom(home);
        Peripheral wired = PeripheralStructure.getInstance().peripheralList.get(0);

        View panel = expand(list, 0);
        String wiredSet = placeId + "/d/C1C2C3C4C/6/0/set ";
        String wiredNfy = placeId + "/d/C1C2C3C4C/6/0/nfy ";
        ImageView open = panel.findViewById(R.id.open_curtain_peripheral);
        open.performClick();
        // The open icon switches to its active drawable at once, before any answer from the
        // device.
        assertEquals(R.drawable.curtain_up_active, shadowOf(open.getDrawable()).getCreatedFromResId());
        waitUntil("opening", () -> published.contains(wiredNfy + "1") && wired.getCurtainState() == 1);
        panel.findViewById(R.id.close_curtain_peripheral).performClick();
        waitUntil("closing", () -> published.contains(wiredNfy + "255") && wired.getCurtainState() == 255);
        panel.findViewById(R.id.pause_curtain_peripheral).performClick();
        waitUntil("paused", () -> published.contains(wiredNfy + "0") && wired.getCurtainState() == 0);
        awaitPublished(wiredSet + "1", wiredSet + "255", wiredSet + "0");

        panel = expand(list, 1);
        String rfSet = placeId + "/d/D1D2D3D4D/6/128/set ";
        panel.findViewById(R.id.open_curtain_peripheral).performClick();
        panel.findViewById(R.id.close_curtain_peripheral).performClick();
        panel.findViewById(R.id.pause_curtain_peripheral).performClick();
        ImageView pause = panel.findViewById(R.id.pause_curtain_peripheral);
        assertEquals(R.drawable.pause_ativo, shadowOf(pause.getDrawable()).getCreatedFromResId());
        // containsAll ignores order, so only the three codes are checked, not which tap sent
        // which.
        waitUntil("the RF codes", () -> published.containsAll(List.of(rfSet + "01 02", rfSet + "01 04", rfSet + "01 01")));
    }

    /**
     * Model methods are called directly, as a scene does: the RF curtain's state is re-sent before
     * it has one and again after PROG, and PROG is applied to the wired curtain. None of these may
     * throw; the RF curtain ends at 8 and the wired one stays at 0.
     */
    @Test
    public void curtainsWithNoStateToResendAndAWiredCurtainsProgSendWithoutCrashing() throws Exception {
        loggedInUserWithPlace();
        wiredAndRfCurtains();
        NavigationBaseActivity home = home();
        Peripheral wired = PeripheralStructure.getInstance().peripheralList.get(0);
        Peripheral somfyCurtain = PeripheralStructure.getInstance().peripheralList.get(1);

        // a scene re-sends a curtain's state: the RF curtain has none yet, then PROG's
        somfyCurtain.publishCurrentState(true, home);
        somfyCurtain.changeCurtainStatus(Peripheral.CurtainState.PROG, home);
        somfyCurtain.publishCurrentState(true, home);
        wired.changeCurtainStatus(Peripheral.CurtainState.PROG, home);
        assertEquals(8, somfyCurtain.getCurtainState());
        assertEquals(0, wired.getCurtainState());
    }

    /**
     * Two identical nfy 100 messages for index 0 must not switch on the room's second lamp when
     * the room checks its peripherals.
     */
    @Test
    public void aLampNotifiedOnTwiceCountsOnceInItsRoom() throws Exception {
        loggedInUserWithPlace();
        String device = PeripheralStructure.getInstance().placeId + "/d/ABCDE1234/";
        roomWithLamps("Sala", "ABCDE12345", 2);
        recordMqtt(PeripheralStructure.getInstance().placeId + "/#");
        NavigationBaseActivity home = home();
        awaitSubscriptions();
        publish(device + "2/0/nfy", "100");
        publish(device + "2/0/nfy", "100");
        awaitSubscriptions(); // its probe comes back after both notifies

        Peripheral second = PeripheralStructure.getInstance().peripheralList.get(1);
        second.getRoom().checkAllPeripheralsOn(home);
        assertFalse(second.getState());
    }

    /**
     * A set published as if from another phone is answered by the device with state and power. The
     * room tile switches to its on icon, and the rows show power and daily cost.
     */
    @Test
    public void deviceNotifiesChangeTheRoomTileAndRowsWithPowerAndCost() throws Exception {
        loggedInUserWithPlace();
        String device = PeripheralStructure.getInstance().placeId + "/d/ABCDE1234/";
        Room room = roomWithLamps("Sala", "ABCDE12345", 1);
        peripheral(room, "Tomada 1", "Wallsocket", "ABCDE12345", Peripheral.OUTLET, 0).save();
        recordMqtt(PeripheralStructure.getInstance().placeId + "/#");
        NavigationBaseActivity home = home();
        awaitSubscriptions();
        List<Peripheral> peripherals = PeripheralStructure.getInstance().peripheralList;

        // another phone of the household switches the lamp on: the device notifies state and power
        GridViewItem tile = (GridViewItem) roomGrid(home).getAdapter().getItem(0);
        publish(device + "2/0/set", "100");
        // tileIcon gives 0 until a drawable is set, so the wait holds until the tile shows its
        // header-on drawable.
        waitUntil("the room tile on", () -> tileIcon(home) == tile.getHeaderOn());
        waitUntil("the lamp's power", () -> Integer.valueOf(60).equals(peripherals.get(0).getPower()));

        ExpandableListView list = openRoom(home);
        assertEquals(View.VISIBLE, aura(list, 0).getVisibility());
        View lamp = expand(list, 0);
        assertEquals("60W", text(lamp, R.id.text_power_peripheral_lamp));
        // The expected cost is kilowatts × 0.5 × 24: for the 60 W lamp, 0.06 × 0.5 × 24 = 0.72,
        // with two decimals.
        assertEquals(String.format("R$ %.2f", 0.06 * 0.5 * 24), text(lamp, R.id.text_draw_peripheral_lamp));
        assertEquals(home.getString(R.string.day_consumption_peripheral), text(lamp, R.id.consumptionTitle));
        SeekBar bar = lamp.findViewById(R.id.seekBar_peripheral_lamp);
        // A later set of 30 must also move the bar of the open panel.
        publish(device + "2/0/set", "30");
        waitUntil("the bar at 30", () -> bar.getProgress() == 30);

        publish(device + "3/0/set", "1");
        waitUntil("the socket's power", () -> Integer.valueOf(100).equals(peripherals.get(1).getPower()));
        View socket = expand(list, 1);
        assertEquals(View.VISIBLE, aura(list, 1).getVisibility());
        assertEquals("100W", text(socket, R.id.text_power_peripheral_lamp));
        // For the 100 W socket, 0.1 × 0.5 × 24 = 1.20.
        assertEquals(String.format("R$ %.2f", 0.1 * 0.5 * 24), text(socket, R.id.text_draw_peripheral_lamp));
    }

    /**
     * A room with a wired curtain (C1C2C3C4C5) and an RF one as the RF set-up saves it: Somfy motor,
     * taught through the Blaster (D1D2D3D4D5).
     */
    static void wiredAndRfCurtains() throws Exception {
        Room room = roomWithLamps("Sala", "C1C2C3C4C5", 0);
        peripheral(room, "Cortina 1", "Curtain", "C1C2C3C4C5", Peripheral.CURTAIN, 0).save();
        String somfy = seed("IRPeripheral", new JSONObject().put("brand", "Somfy").put("type", "Somfy")
                .put("rf", true).put("codeSets", new JSONArray().put("somfy")));
        // Index 128 gives the RF curtain the 6/128 topic segment expected in the curtain test,
        // next to the wired curtain's 6/0.
        Peripheral rf = peripheral(room, "Cortina Somfy", "Curtain", "D1D2D3D4D5", Peripheral.CURTAIN, 128);
        // createWithoutData links the seeded catalogue row by objectId only, without fetching it.
        rf.setIrPeripheral(ParseObject.createWithoutData(IRPeripheral.class, somfy));
        rf.setIrBrand("Somfy");
        rf.setRf(true);
        rf.setIrDeviceType(8);
        rf.save();
    }

    /** A peripheral of the room with the fields that a product or IR set-up saves; not saved yet. */
    static Peripheral peripheral(Room room, String name, String iconType, String buic, int io, int index) {
        // Callers call save() themselves, so they can set more fields first, as the RF curtain
        // does.
        Peripheral peripheral = new Peripheral();
        peripheral.setName(name);
        peripheral.setIconType(iconType);
        peripheral.setSocketAddress(buic);
        peripheral.setIo(io);
        peripheral.setIndexInSocket(index);
        // The place is linked by id from the structure's current placeId.
        peripheral.setPlace(ParseObject.createWithoutData(Place.class, PeripheralStructure.getInstance().placeId));
        peripheral.put("hidden", false);
        peripheral.setRoom(room);
        return peripheral;
    }

    /** A catalogue row (IRPeripheral, IRCommand) seeded with the master key, readable by everyone. */
    static String seed(String className, JSONObject row) throws Exception {
        // The ACL is written into the row itself; the POST answers with the created row, from
        // which the objectId is taken.
        row.put("ACL", new JSONObject().put("*", new JSONObject().put("read", true)));
        return rest("POST", "/classes/" + className, row).getString("objectId");
    }

    /** The home screen of the logged-in user, once it shows the place's room grid. */
    static NavigationBaseActivity home() {
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        // A grid with no children means the rooms are not loaded yet; both waits must pass before
        // any tap.
        waitUntil("the room grid", () -> roomGrid(home) != null && roomGrid(home).getChildCount() > 0);
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        return home;
    }

    static GridView roomGrid(NavigationBaseActivity home) {
        // Only the fragment in view_content counts; while another one is shown this gives null,
        // which the waits treat as not ready.
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.view_content);
        return shown instanceof RoomFragment && shown.getView() != null
                ? (GridView) shown.getView().findViewById(R.id.fragmentGridView) : null;
    }

    /** Long-presses the first room tile, as the user opens a room; answers the list of its rows. */
    static ExpandableListView openRoom(NavigationBaseActivity home) {
        ((View) roomGrid(home).getChildAt(0).getTag(R.id.imageButtonGridOn)).performLongClick();
        // The long press replaces the grid with the room-detail fragment; the wait ends once its
        // list has rows.
        waitUntil("the room's rows", () -> roomRows(home) != null && roomRows(home).getChildCount() > 0);
        return roomRows(home);
    }

    static ExpandableListView roomRows(NavigationBaseActivity home) {
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.view_content);
        return shown instanceof RoomDetailFragment && shown.getView() != null
                ? (ExpandableListView) shown.getView().findViewById(R.id.expandlist_detail) : null;
    }

    /** The row of a group as the list shows it now. */
    static View row(ExpandableListView list, int group) {
        // The group becomes a flat list position and then a child index relative to the first
        // visible row, since the list keeps views only for visible rows; e.g. flat 3 with first
        // visible 1 is child 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    static View icon(ExpandableListView list, int group) {
        return row(list, group).findViewById(R.id.iconLeft_listdetail);
    }

    static View aura(ExpandableListView list, int group) {
        return row(list, group).findViewById(R.id.iconaura_listdetail);
    }

    /** Taps a row, as the user expands it; answers its control panel. */
    static View expand(ExpandableListView list, int group) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // The click goes through the list itself, as a user tap does, so the list expands the
        // group.
        list.performItemClick(row(list, group), flat, list.getItemIdAtPosition(flat));
        waitUntil("the row's panel", () -> list.isGroupExpanded(group) && panel(list, group) != null);
        return panel(list, group);
    }

    /** The control panel of an expanded row as the list shows it now. */
    static View panel(ExpandableListView list, int group) {
        // The panel is the group's first child, found the same way as the row.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int tileIcon(NavigationBaseActivity home) {
        ImageView icon = (ImageView) roomGrid(home).getChildAt(0).getTag(R.id.imageButtonGridOn);
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The user's finger down on the bar's left end, moved to the fraction `to` and lifted. */
    private static void drag(SeekBar bar, float to) {
        // The finger is at mid-height; x is the left padding plus the fraction of the track
        // between paddings, e.g. width 200, paddings 10 and 10 and 0.4 give 10 + 0.4 × 180 = 82.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + to * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // Down at the left end, a move at 50 ms and an up at 100 ms give the bar a drag and a
        // release, which is why two sets of 40 are expected.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the tasks queued on the main thread by the touch events.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
