/*
 * Drives the home screen against the running hosts and checks three flows: a logged-in user's
 * place loading with its rooms, scenes, lamps and MQTT link; a first login that creates the place,
 * shows the intro and then opens the settings; and the side menu switching the content fragment.
 * Each test seeds Parse through the HostsTest helpers, builds NavigationBaseActivity with
 * Robolectric, then polls with waitUntil while the main looper runs. The private helpers read the
 * home's state: content() returns the fragment in view_content, overlay() returns the home's own
 * loading overlay, and openMenu() taps the header icon of whatever fragment is shown.
 */
package dm.beyond.beyondapp;

import static dm.beyond.beyondapp.AccountJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.activities.scheduled.ScheduleScenesFragment;
import dm.beyond.beyondapp.fragments.PlaceFragment;
import dm.beyond.beyondapp.fragments.RoomFragment;
import dm.beyond.beyondapp.fragments.SceneFragment;
import dm.beyond.beyondapp.fragments.SettingsFragment;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Scene;
import dm.beyond.beyondapp.models.User;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Jobs 7-9: open home and load the current place, first login, the side menu. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest extends HostsTest {

    /**
     * The place, a room with one lamp and a scene are all saved before the activity is built, so
     * the first load finds them; the recorder is subscribed to every topic under the place id.
     */
    @Test
    public void homeLoadsThePlaceRoomsScenesAndLampsAndOpensMqtt() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        roomWithLamps("Sala", "ABCDE12345", 1);
        Scene scene = new Scene();
        scene.setName("Cinema");
        scene.setType("Cinema");
        scene.setPlace(ParseObject.createWithoutData(Place.class, placeId));
        scene.save();
        recordMqtt(placeId + "/#");

        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        // Right after setup the load has not finished, so the overlay still shows the loading
        // text.
        assertEquals(home.getString(R.string.nav_base_loading_text),
                ((TextView) overlay(home).findViewById(R.id.nav_base_loading_text)).getText().toString());
        // The overlay must be hidden as well, because RoomFragment can be attached before the
        // place's data has arrived.
        waitUntil("the rooms", () -> content(home) instanceof RoomFragment && !overlay(home).isShown());
        waitUntil("the scene", () -> PeripheralStructure.getInstance().sceneList != null
                && PeripheralStructure.getInstance().sceneList.size() == 1);
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        settle();

        assertEquals("Minha Casa", ((TextView) home.findViewById(R.id.header_text)).getText().toString());
        assertEquals("Minha Casa", ((TextView) home.findViewById(R.id.textPlace))
                .getText().toString());
        assertNotNull(withText(home.findViewById(R.id.fragmentGridView), "Sala"));
        assertEquals("Cinema", PeripheralStructure.getInstance().sceneList.get(0).getName());
        Peripheral lamp = PeripheralStructure.getInstance().peripheralList.get(0);
        assertEquals("Lâmpada 1", lamp.getName());
        LauncherTest.screenshot(home, "home");

        // The lamp's notify topic is subscribed: the device's state reaches the lamp.
        long[] sent = {0};
        waitUntil("the lamp's notify", () -> {
            if (System.currentTimeMillis() - sent[0] > 1000) {
                sent[0] = System.currentTimeMillis();
                try {
                    // Payload "100" on the notify topic of io 2, index 0, the lamp that
                    // roomWithLamps saved for BUIC ABCDE12345.
                    publish(placeId + "/d/ABCDE1234/2/0/nfy", "100");
                } catch (Exception e) {
                    // The supplier cannot throw checked exceptions, so a failed publish ends the
                    // test as an assertion error.
                    throw new AssertionError(e);
                }
            }
            return lamp.getState();
        });
    }

    /**
     * The user has a role but no place yet; the home's first load is what creates the place and
     * then starts the intro for a result.
     */
    @Test
    public void firstLoginCreatesThePlaceThenTheIntroThenSettings() throws Exception {
        User user = verifiedUserWithRole();

        ActivityController<NavigationBaseActivity> controller = Robolectric.buildActivity(NavigationBaseActivity.class).setup();
        NavigationBaseActivity home = controller.get();
        // A one-element array so the lambda can keep the intent it finds.
        ShadowActivity.IntentForResult[] started = {null};
        waitUntil("the intro", () -> {
            // All intents started so far are drained, and only the one with the intro's request
            // code is kept; any other started activity is ignored.
            for (ShadowActivity.IntentForResult i; (i = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
                if (i.requestCode == NavigationBaseActivity.ONBOARDING_INTRO_REQUEST_CODE) started[0] = i;
            }
            return started[0] != null;
        });
        // The home is paused and stopped as it would be with the intro in front, so that restart()
        // further down is a valid lifecycle step.
        controller.pause().stop(); // the tutorial comes in front
        Intent intro = started[0].intent;
        assertEquals(OnboardingActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(OnboardingActivity.OnboardingOptions.INTRO, intro.getSerializableExtra("onboarding-type-extra"));
        // The place is read with the master key by matching its owner pointer against the new
        // user, and the first row is taken.
        JSONObject place = rows("Place", "{\"owner\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + user.getObjectId() + "\"}}").getJSONObject(0);
        assertEquals(0.5, place.getDouble("priceMultiplier"), 0.001);
        assertEquals(place.getString("objectId"), PeripheralStructure.getInstance().placeId);
        assertEquals("Minha Casa", PeripheralStructure.getInstance().placeName);

        // The intro's pages (job 58 checks them), to their end; the host's part: the videos' length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        OnboardingActivity tutorial = Robolectric.buildActivity(OnboardingActivity.class, intro).setup().get();
        TextView next = tutorial.findViewById(R.id.finish_btn);
        assertEquals(tutorial.getString(R.string.onboarding_next), next.getText().toString());
        // The home finishes loading the place behind the intro before the intro is dismissed.
        waitUntil("the place loaded behind", () -> overlay(home).getVisibility() != View.VISIBLE);
        next.performClick();
        // Two taps on the intro's button reach its last page and finish it.
        next.performClick();
        assertTrue(tutorial.isFinishing());

        // Restart, then the result, then resume, the order in which Android brings the home back
        // from the intro; the home reacts to RESULT_OK by opening the settings.
        controller.restart();
        shadowOf(home).callOnActivityResult(started[0].requestCode, Activity.RESULT_OK, null);
        controller.resume();
        waitUntil("the settings", () -> content(home) instanceof SettingsFragment);
        assertFalse(overlay(home).isShown());
    }

    @Test
    public void sideMenuEntriesOpenTheirScreens() throws Exception {
        loggedInUserWithPlace();
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        waitUntil("the rooms", () -> content(home) instanceof RoomFragment && !overlay(home).isShown());

        openMenu(home);
        assertTrue(shown(home, R.id.menuConfig));
        LauncherTest.screenshot(home, "home-menu");

        home.findViewById(R.id.menuLocal).performClick();
        waitUntil("the places", () -> content(home) instanceof PlaceFragment
                && withText(home.findViewById(R.id.listview_place), "Minha Casa") != null);
        assertFalse(NavigationBaseActivity.menu.isOpen());

        // Parallel arrays: entries[i] is expected to open screens[i], so both must stay the same
        // length and order.
        int[] entries = {R.id.menuMoments, R.id.menuScheduledScene, R.id.menuConfig, R.id.menuRoom};
        Class<?>[] screens = {SceneFragment.class, ScheduleScenesFragment.class, SettingsFragment.class, RoomFragment.class};
        for (int i = 0; i < entries.length; i++) {
            openMenu(home);
            home.findViewById(entries[i]).performClick();
            Class<?> screen = screens[i];
            // screen is copied into a local so the lambda captures a fixed class on each pass.
            waitUntil(screen.getSimpleName(), () -> screen.isInstance(content(home)));
            assertFalse(NavigationBaseActivity.menu.isOpen());
        }
    }

    /** Taps the menu icon in the shown screen's header. */
    private static void openMenu(NavigationBaseActivity home) {
        // The icon with id cancel_icon belongs to the current fragment's layout, so a fragment
        // with a view must be showing.
        content(home).getView().findViewById(R.id.cancel_icon).performClick();
        settle();
        assertTrue(NavigationBaseActivity.menu.isOpen());
    }

    /** The home's own loading overlay (the fragments' layouts have views with its id too). */
    static View overlay(NavigationBaseActivity home) {
        // Only the direct children of view_content's parent are searched, because findViewById
        // would also match the overlay ids inside fragment layouts.
        ViewGroup frame = (ViewGroup) home.findViewById(R.id.view_content).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getId() == R.id.progress_bar_layout) return frame.getChildAt(i);
        }
        throw new AssertionError("no overlay");
    }

    private static Fragment content(NavigationBaseActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.view_content);
    }

    /** Lets layout and drawing catch up. */
    private static void settle() {
        // Advances the main looper's clock by 200 ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
