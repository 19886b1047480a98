/*
 * Robolectric tests of the settings screen: an energy price entered with a decimal comma is
 * checked, saved on the place and in shared preferences, and then used to price a lamp's
 * consumption from MQTT; Alexa is connected and disconnected through AuthorizationManager;
 * tutorials play their pages and are marked read; and the help and version rows are checked. Most
 * tests open home, wait for the place to load, and open settings through the side menu in
 * openSettings. Helpers idle the main looper after each tap or dialog action, so posted UI work
 * has run before the next assertion.
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.OnboardingActivity;
import dm.beyond.beyondapp.activities.OnboardingListActivity;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.User;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 56-59: the settings screen's energy price, Alexa, tutorials, help and version. */
public class SettingsJobsTest extends HostsTest {

    @After
    public void signOutOfAmazon() {
        // Clears the Amazon user that AuthorizationManager reports, so a connected account does
        // not carry into the next test.
        AuthorizationManager.setStandInUser(null, null);
    }

    @Test
    public void energyPriceWithCommaIsSavedAndPricesConsumption() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        roomWithLamps("Sala", "ABCDE12345", 1);
        NavigationBaseActivity home = openSettings();
        // The later MQTT publish needs a live connection, so the test waits for it before touching
        // the price.
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        View price = settingsRow(home, R.string.configuration_energy_cost);

        price.performClick();
        // Both "abc" and an empty entry must be rejected with the same toast, and nothing is
        // saved.
        enterInDialog("abc");
        assertEquals("O valor informado não é válido", ShadowToast.getTextOfLatestToast());
        price.performClick();
        enterInDialog("");
        assertEquals("O valor informado não é válido", ShadowToast.getTextOfLatestToast());

        price.performClick();
        enterInDialog("0,75");
        // A comma is taken as the decimal separator: "0,75" is parsed as 0.75 and shown with the
        // currency prefix and "kWh".
        assertEquals("R$0,75 kWh", subtitle(price));
        waitUntil("the price saved on the place",
                () -> fetch("/classes/Place/" + placeId).optDouble("priceMultiplier") == 0.75);
        SharedPreferences prefs = prefs();
        waitUntil("the price in the settings", () -> prefs.getFloat("currentPriceMultiplier", 0f) == 0.75f);

        // The lamp draws 1000 W: its consumption figure uses the new price.
        recordMqtt(placeId + "/#");
        Peripheral lamp = PeripheralStructure.getInstance().peripheralList.get(0);
        Thread.sleep(1000); // the lamp's subscriptions go out in the background
        publish(placeId + "/d/ABCDE1234/2/32/nfy", "1000");
        waitUntil("the lamp's consumption", () -> lamp.getConsumption() != null && lamp.getConsumption() > 0);
        // Worked number: 1000 W is 1 kW, and 1 times the 0.75 price gives 0.75. The tolerance
        // absorbs floating-point rounding in the app's arithmetic.
        assertEquals(0.75, lamp.getConsumption(), 0.0001);
    }

    @Test
    public void alexaIsConnectedThroughAmazonAndDisconnected() throws Exception {
        User user = loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        NavigationBaseActivity home = openSettings();
        View alexa = settingsRow(home, R.string.configuration_alexa);
        // Before any account is linked, the subtitle offers to connect once the token check has
        // finished.
        waitUntil("the Amazon token checked", () -> subtitle(alexa).equals(home.getString(R.string.amazon_connect)));

        // From here AuthorizationManager reports this Amazon user and token, so the tap goes
        // through the connect path.
        AuthorizationManager.setStandInUser("amzn1.account.TESTUSER", "Atza|stand-in-token");
        alexa.performClick();
        assertEquals(home.getString(R.string.connecting_amazon), ShadowToast.getTextOfLatestToast());
        waitUntil("the Amazon user saved", () -> subtitle(alexa).equals(home.getString(R.string.amazon_disconnect)));
        assertEquals(home.getString(R.string.conected_amazon), ShadowToast.getTextOfLatestToast());
        JSONObject saved = rest("GET", "/users/" + user.getObjectId(), null);
        assertEquals("amzn1.account.TESTUSER", saved.getString("amazonUser"));
        // Connecting also stores a pointer to the current place on the user, which is cleared
        // again on disconnect.
        assertEquals(placeId, saved.getJSONObject("alexaPlace").getString("objectId"));
        // After connecting, an instructions dialog opens; it is dismissed so the next tap reaches
        // the row.
        MaterialDialog instructions = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.alexa_instruction_body), instructions.getContentView().getText().toString());
        instructions.getActionButton(DialogAction.POSITIVE).performClick();

        // With an account linked, the same row disconnects and removes both fields from the user.
        alexa.performClick();
        waitUntil("the Amazon user removed", () -> subtitle(alexa).equals(home.getString(R.string.amazon_connect)));
        assertEquals(home.getString(R.string.disconnected_amazon), ShadowToast.getTextOfLatestToast());
        saved = rest("GET", "/users/" + user.getObjectId(), null);
        assertFalse(saved.has("amazonUser"));
        assertFalse(saved.has("alexaPlace"));
    }

    @Test
    public void tutorialsShowTheirPagesAndAreMarkedReadKeepingTheOtherSettings() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        // Built without openSettings, so the rooms tutorial that home starts on its first visit
        // can be captured.
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        waitUntil("the place loaded", () -> !PeripheralStructure.getInstance().loadingFlag);

        // The device's part: its decoder plays the raw videos (5 s each).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow as it is created, so the player count can be checked after
        // moving pages.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // The first visit of the rooms shows their tutorial (two video pages).
        OnboardingActivity rooms = Robolectric.buildActivity(OnboardingActivity.class,
                started(home, OnboardingActivity.class)).setup().get();
        assertEquals(home.getString(R.string.onboarding_rooms_title), text(rooms, R.id.title));
        assertTrue(rooms.findViewById(R.id.surface_view).isShown());
        tap(rooms, R.id.finish_btn);
        assertEquals(home.getString(R.string.onboarding_finish), text(rooms, R.id.finish_btn));
        // One player at most per video page is left; each restart releases the one it replaces.
        assertEquals(2, players.stream().filter(p -> p.getState() != ShadowMediaPlayer.State.END).count());
        // The listener is cleared before finishing, so players created later are not collected.
        ShadowMediaPlayer.setCreateListener(null);
        tap(rooms, R.id.finish_btn);
        assertTrue(rooms.isFinishing());

        home.findViewById(R.id.menuConfig).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settingsRow(home, R.string.configuration_onboarding).performClick();
        OnboardingListActivity list = Robolectric.buildActivity(OnboardingListActivity.class,
                started(home, OnboardingListActivity.class)).setup().get();
        // Opens the "Equipamentos" entry from the tutorial list, which starts its tutorial from
        // the list activity, not home.
        row(list.findViewById(R.id.onboardings_recycler_view), R.id.title, "Equipamentos").performClick();
        OnboardingActivity equipment = Robolectric.buildActivity(OnboardingActivity.class,
                started(list, OnboardingActivity.class)).setup().get();

        assertEquals(home.getString(R.string.onboarding_one_power_subtitle_1), text(equipment, R.id.subtitle));
        assertTrue(equipment.findViewById(R.id.image).isShown());
        // Three indicator dots mean three pages: two taps reach the last page, whose button reads
        // finish, and a third tap closes it.
        assertEquals(3, ((ViewGroup) equipment.findViewById(R.id.indicators_layout)).getChildCount());
        tap(equipment, R.id.finish_btn);
        tap(equipment, R.id.finish_btn);
        assertEquals(home.getString(R.string.onboarding_finish), text(equipment, R.id.finish_btn));
        tap(equipment, R.id.finish_btn);
        assertTrue(equipment.isFinishing());

        SharedPreferences prefs = prefs();
        // Both tutorials are recorded in one string set. The other keys must survive, so marking a
        // tutorial read does not wipe the place and price settings.
        assertEquals(new HashSet<>(Arrays.asList("ROOMS", "ONE_POWER")), prefs.getStringSet("onboarding-read", null));
        assertEquals(placeId, prefs.getString("currentPlace", null));
        assertTrue(prefs.contains("currentPlaceName"));
        assertTrue(prefs.contains("currentPriceMultiplier"));
    }

    @Test
    public void helpOpensTheHelpSiteAndTheVersionShows() throws Exception {
        loggedInUserWithPlace();
        NavigationBaseActivity home = openSettings();

        // The version row shows the app's version name.
        assertEquals("1.0", subtitle(settingsRow(home, R.string.configuration_version)));
        settingsRow(home, R.string.configuration_help).performClick();
        // Help starts an ACTION_VIEW intent with the help site address as its data.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://help.homeapp.example", browser.getDataString());
    }

    /** Home once the place is loaded, then the side menu's settings entry. */
    static NavigationBaseActivity openSettings() {
        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        // Waits until the place has loaded, so the settings rows have their data when the menu
        // opens.
        waitUntil("the place loaded", () -> !PeripheralStructure.getInstance().loadingFlag);
        home.findViewById(R.id.menuConfig).performClick();
        // Runs the menu's posted work, so the settings list exists before callers look for rows.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static View settingsRow(Activity home, int title) {
        return row(home.findViewById(R.id.configuration_list), R.id.title, home.getString(title));
    }

    /** The list's row whose text view shows the text, scrolled into view. */
    static View row(RecyclerView list, int textId, String text) {
        // Scrolls to each position in turn, idling the looper after each scroll so that rows
        // off-screen get bound and can be matched. It returns the first matching child and fails
        // once every position has been tried.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(textId);
                if (view != null && text.equals(view.getText().toString())) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The next activity that the screen started of that type (others, such as tutorials, skipped). */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // Consumes plain started activities one by one. An intent with no component, such as the
        // help intent, is skipped rather than failing on the null.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** A Parse GET with the master key, for use in waitUntil conditions. */
    static JSONObject fetch(String path) {
        try {
            return rest("GET", path, null);
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the method can be used in waitUntil
            // lambdas.
            throw new AssertionError(e);
        }
    }

    static String subtitle(View row) {
        return ((TextView) row.findViewById(R.id.subtitle)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the looper so page changes and finishing run before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterInDialog(String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        // The positive button applies the entered text; idling then lets the resulting toast or
        // save run.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // Opens the same preferences file the app writes, named by its resource string.
        return app.getSharedPreferences(app.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    }
}
