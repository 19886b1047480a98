/*
 * Drives the places screen through the home activity's side menu: choosing a place, creating
 * places and deleting them. The static helpers open the menu, find rows and tiles, and read the
 * shared preferences. Because the loading is asynchronous, each step waits until PlaceFragment or
 * RoomFragment is the content and the progress overlay is hidden. The checks then compare the
 * screen with the Place and Room rows read from the server, and the current place with
 * PeripheralStructure and the "currentPlace" preference.
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.fragments.PlaceFragment;
import dm.beyond.beyondapp.fragments.RoomFragment;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 10-12: the places screen (side menu, PlaceFragment) against the hosts. */
public class PlaceJobsTest extends HostsTest {

    @Test
    public void choosingAPlaceMakesItCurrentAndLoadsItsRooms() throws Exception {
        loggedInUserWithPlace();
        Place beach = place("Casa de praia");
        room(beach, "Varanda", "Veranda");
        NavigationBaseActivity home = home();
        assertEquals("Minha Casa", text(home, R.id.header_text));

        ListView list = openPlaces(home);
        int row = row(list, "Casa de praia");
        // The row's position is used both as the child index and as the id.
        list.performItemClick(list.getChildAt(row), row, row);

        waitUntil("the rooms of the chosen place", () -> roomsShown(home) && tiles(home).contains("Varanda"));
        assertEquals("Casa de praia", text(home, R.id.header_text));
        assertEquals("Casa de praia", text(home, R.id.textPlace));
        assertEquals(beach.getObjectId(), prefs().getString("currentPlace", ""));
        JSONArray rooms = rows("Room", "{\"place\":" + pointer("Place", beach.getObjectId()) + "}");
        assertEquals(1, rooms.length());
        assertEquals(tiles(home), List.of(rooms.getJSONObject(0).getString("name")));
    }

    @Test
    public void newPlaceIsSavedWithOwnerColourAndPriceAndABlankNameBecomesNovoLocal() throws Exception {
        ParseUser user = loggedInUserWithPlace();
        NavigationBaseActivity home = home();

        createPlace(home, "Sítio");
        String mine = "{\"owner\":" + pointer("_User", user.getObjectId());
        JSONObject saved = rows("Place", mine + ",\"name\":\"Sítio\"}").getJSONObject(0);
        assertEquals("AzulClaro", saved.getString("color"));
        assertEquals(0.5, saved.getDouble("priceMultiplier"), 0.001);
        assertEquals(saved.getString("objectId"), PeripheralStructure.getInstance().placeId);
        assertEquals("Sítio", text(home, R.id.header_text));
        assertTrue(tiles(home).isEmpty());

        // The code takes a blank answer as "Novo Local" rather than saving an empty name.
        createPlace(home, "   ");
        assertEquals(1, rows("Place", mine + ",\"name\":\"Novo Local\"}").length());
        // There are three places in all: the place from login, "Sítio" and "Novo Local".
        assertEquals(3, rows("Place", mine + "}").length());
    }

    @Test
    public void deletingThePlaceMovesToTheNextAndTheOnlyPlaceIsRefused() throws Exception {
        ParseUser user = loggedInUserWithPlace();
        String first = PeripheralStructure.getInstance().placeId;
        Place beach = place("Casa de praia");
        NavigationBaseActivity home = home();

        ListView list = openPlaces(home);
        list.getChildAt(row(list, "Minha Casa")).performLongClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deletar local", confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        waitUntil("the next place loaded", () -> roomsShown(home) && "Casa de praia".equals(text(home, R.id.header_text)));
        assertEquals(0, rows("Place", "{\"objectId\":\"" + first + "\"}").length());
        assertEquals(beach.getObjectId(), prefs().getString("currentPlace", ""));

        list = openPlaces(home);
        // Only one place is left at this point, so child 0 is that place.
        list.getChildAt(0).performLongClick();
        MaterialDialog refused = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Não é possível deletar o único local da sua conta.", refused.getContentView().getText().toString());
        refused.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, rows("Place", "{\"owner\":" + pointer("_User", user.getObjectId()) + "}").length());
    }

    @Test
    public void aNewPlaceNamedLikeAnOlderOneBecomesCurrent() throws Exception {
        loggedInUserWithPlace();
        String first = PeripheralStructure.getInstance().placeId;
        NavigationBaseActivity home = home();

        // The first place is "Minha Casa" too; the new one, not it, becomes current.
        createPlace(home, "Minha Casa");
        assertNotEquals(first, PeripheralStructure.getInstance().placeId);
        assertEquals(PeripheralStructure.getInstance().placeId, prefs().getString("currentPlace", ""));
    }

    /** Taps the places header's add icon, types the name and answers Ok; waits for the new place's rooms. */
    private static void createPlace(NavigationBaseActivity home, String name) {
        // Captures the current place id before the tap and waits until it changes. This wait works
        // even when the new name equals an old one or the header already shows it.
        openPlaces(home);
        home.findViewById(R.id.ok_icon).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Qual o nome do local?", dialog.getContentView().getText().toString());
        dialog.getInputEditText().setText(name);
        String before = PeripheralStructure.getInstance().placeId;
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the new place loaded", () -> !before.equals(PeripheralStructure.getInstance().placeId) && roomsShown(home));
    }

    /** The home screen as the app opens it after login, once the current place's rooms show. */
    static NavigationBaseActivity home() {
        // The activity starts with no intent, and the test waits until its content is the room
        // grid.
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        waitUntil("the room grid", () -> roomsShown(home));
        return home;
    }

    static boolean roomsShown(NavigationBaseActivity home) {
        // The content must be RoomFragment and the progress overlay must be hidden, because the
        // fragment is placed before its rooms load.
        return content(home) instanceof RoomFragment && !shown(home, R.id.progress_bar_layout);
    }

    static Fragment content(NavigationBaseActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.view_content);
    }

    /** The side menu's places entry, opened from the header's menu icon; answers the laid-out list. */
    static ListView openPlaces(NavigationBaseActivity home) {
        home.findViewById(R.id.cancel_icon).performClick();
        home.findViewById(R.id.menuLocal).performClick();
        waitUntil("the places", () -> content(home) instanceof PlaceFragment && !shown(home, R.id.progress_bar_layout)
                && ((ListView) home.findViewById(R.id.listview_place)).getChildCount() > 0);
        return home.findViewById(R.id.listview_place);
    }

    /**
     * Returns the adapter position of the first place with that name, or fails the test. Callers
     * use this position as a child index, which matches while the list shows rows from position 0.
     */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((Place) list.getItemAtPosition(i)).getName())) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** The names on the room grid's tiles, as drawn. */
    static List<String> tiles(NavigationBaseActivity home) {
        GridView grid = home.findViewById(R.id.fragmentGridView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.textGrid)).getText().toString());
        }
        return names;
    }

    static String text(NavigationBaseActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Reads the app's preferences file, whose name comes from a string resource, where the app
     * keeps "currentPlace".
     */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Builds a Parse pointer in JSON for use inside the rows where-clauses.
     */
    static String pointer(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /** Another place of the current user, as PlaceFragment saves one. */
    static Place place(String name) throws Exception {
        Place place = new Place();
        place.setOwner(ParseUser.getCurrentUser());
        place.setPriceMultiplier(0.5f);
        place.setName(name);
        place.setColor("AzulClaro");
        place.save();
        return place;
    }

    /**
     * The room is saved right away, so it exists on the server before the home screen loads the
     * place's rooms.
     */
    static Room room(Place place, String name, String type) throws Exception {
        Room room = new Room();
        room.setName(name);
        room.setType(type);
        room.setPlace(place);
        room.save();
        return room;
    }
}
