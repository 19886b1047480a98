/*
 * Robolectric tests that drive the app's Wi-Fi set-up for a One and a Mini, both for a new product
 * and from settings. Each test seeds devices, puts the phone on HomeNet with phoneOnHomeNetwork,
 * and opens the screens by hand from the intents the app starts. Each time the app enables a
 * network, joins plays the phone's part. The shared `joined` field ties these calls together:
 * phoneOnHomeNetwork records the starting network, and each joins waits for a newer enable request
 * than the one it last answered. So joins calls must follow the order in which the app asks for
 * networks.
 */
package dm.beyond.beyondapp;

import static dm.beyond.beyondapp.ProductJobsTest.home;
import static dm.beyond.beyondapp.ProductJobsTest.openFromSettings;
import static dm.beyond.beyondapp.ProductJobsTest.seedDevice;
import static dm.beyond.beyondapp.ProductJobsTest.showsText;
import static dm.beyond.beyondapp.ProductJobsTest.text;
import static dm.beyond.beyondapp.ProductJobsTest.top;
import static dm.beyond.beyondapp.ProductJobsTest.typeBuic;
import static dm.beyond.beyondapp.ProductJobsTest.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.activities.configuration.ConfigurationProductActivity;
import dm.beyond.beyondapp.activities.configuration.OneWifiConfigActivity;
import dm.beyond.beyondapp.activities.configuration.SaveProductActivity;
import dm.beyond.beyondapp.fragments.configurations.ChooseWifiFragment;
import dm.beyond.beyondapp.fragments.configurations.MiniWifiConfigActivity;
import dm.beyond.beyondapp.models.PeripheralStructure;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

/**
 * Jobs 40, 41 and 43: the Wi-Fi set-up of a One (UDP hello, its own MQTT broker) and of a Mini (its
 * TCP API), for a new product and again from settings. Wi-Fi is the host's: the test plays the phone's
 * Wi-Fi with Robolectric's shadows, and the device stand-in answers on 127.0.0.1.
 */
public class WifiSetupJobsTest extends HostsTest {

    /**
     * A random per-test key. It is used as HomeNet's pre-shared key and typed as the password, and
     * the assertions expect it in the published MQTT message and in the device log.
     */
    private final String key = "chave-" + UUID.randomUUID().toString().substring(0, 6);
    /**
     * The enabled-network pair last answered by joins, or set by phoneOnHomeNetwork. It stays null
     * when the test never calls phoneOnHomeNetwork.
     */
    private Pair<Integer, Boolean> joined;

    @Test
    public void newOnesWifiIsSetUpThenItsRoomIsChosen() throws Exception {
        loggedInUserWithPlace();
        String socket = seedDevice("ABCDE", "Socket", null);
        String one = seedDevice("B1B2B", "One", null);
        phoneOnHomeNetwork("BEYOND B1B2B");
        NavigationBaseActivity home = home();
        recordMqtt("c/#");
        // Index 1 here and index 2 in the other tests pick different settings entries. The "redo"
        // tests expect the "Configurar Wi-Fi" screen from index 2.
        ConfigurationProductActivity add = openFromSettings(home, 1);
        typeBuic(add, socket);
        // The Socket's BUIC is typed first. The screen must then change its prompt to ask for the
        // One Power's code before the One's BUIC is typed.
        waitUntil("the One or Power step", () -> "Digite o código BUIC impresso no One Power".equals(text(add, R.id.buic_text)));
        typeBuic(add, one);
        waitUntil("the Wi-Fi choice", () -> top(add, R.id.register_wifi_next_button) != null);
        top(add, R.id.register_wifi_next_button).performClick();
        Intent toWifi = waitForStarted(add, OneWifiConfigActivity.class);

        // Robolectric does not start the next activity itself, so the test builds it from the
        // intent the configuration screen sent.
        OneWifiConfigActivity wifi = Robolectric.buildActivity(OneWifiConfigActivity.class, toWifi).setup().get();
        setUpOne(wifi, "BEYOND B1B2B");

        // The place id is read only after the set-up ran, and the place_init message must carry
        // that same id.
        String placeId = PeripheralStructure.getInstance().placeId;
        awaitPublished("c/q/place_init/set {\"token\":\"1234\", \"placeid\":\"" + placeId + "\"}",
                "c/a/place_init/set success",
                "c/q/wifi/set {\"ssid\":\"HomeNet\", \"encryption\":\"psk2\", \"key\":\"" + key + "\"}");
        // Hands the Wi-Fi screen's result code back to the configuration screen as the answer to
        // toWifi. This is what makes it show the toast and open SaveProductActivity.
        shadowOf(add).receiveResult(toWifi, shadowOf(wifi).getResultCode(), null);
        assertEquals("Wifi configurada com sucesso, escolha em qual cômodo o produto será salvo", ShadowToast.getTextOfLatestToast());
        waitForStarted(add, SaveProductActivity.class);
    }

    @Test
    public void miniThatDoesNotAnswerTimesOutThenItsWifiIsSetUpOverTcp() throws Exception {
        ParseUser me = loggedInUserWithPlace();
        String mini = seedDevice("E1E2E", "Mini", me.getObjectId());
        phoneOnHomeNetwork("BEYOND E1E2E");
        NavigationBaseActivity home = home();
        ConfigurationProductActivity redo = openFromSettings(home, 2);

        // The Mini does not answer: its network never comes up, and the set-up gives up after its
        // connect timeout (NetworkSession's java.util.Timer, 20 s of real time: this part takes that long).
        typeBuic(redo, mini);
        Intent toWifi = waitForStarted(redo, MiniWifiConfigActivity.class);
        ActivityController<MiniWifiConfigActivity> mute = Robolectric.buildActivity(MiniWifiConfigActivity.class, toWifi).setup();
        // The first attempt gets no joins call, so the phone never reports the Mini's network. The
        // screen must finish on its own.
        waitUntil("the connect timeout", () -> mute.get().isFinishing());
        assertEquals("Não foi possível conectar ao dispositivo", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mute.get()).getResultCode());
        // The silent activity is torn down before the retry, so that two Wi-Fi screens are never
        // alive at once.
        mute.pause().stop().destroy();
        shadowOf(redo).receiveResult(toWifi, Activity.RESULT_CANCELED, null);
        assertEquals("Erro ao configurar o Wifi do seu One", ShadowToast.getTextOfLatestToast());

        // Switched on, it answers over TCP: its scan, then the chosen network.
        typeBuic(redo, mini);
        toWifi = waitForStarted(redo, MiniWifiConfigActivity.class);
        MiniWifiConfigActivity wifi = Robolectric.buildActivity(MiniWifiConfigActivity.class, toWifi).setup().get();
        // The Mini set-up switches networks three times: to the Mini for the scan, back to
        // HomeNet, then to the Mini again to send the chosen network.
        joins("BEYOND E1E2E");
        joins("HomeNet");
        chooseHomeNet(wifi);
        joins("BEYOND E1E2E");
        waitUntil("the success dialog", WifiSetupJobsTest::successDialogShown);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
        assertTrue(deviceLog().contains("addNetwork {\"ssid\":\"HomeNet\",\"encryption\":\"psk2\",\"key\":\"" + key + "\"}"));
        shadowOf(redo).receiveResult(toWifi, Activity.RESULT_OK, null);
        assertEquals("Wifi configurada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(redo.isFinishing());
    }

    @Test
    public void refreshedMiniScanReplacesItsNetworkList() throws Exception {
        ParseUser me = loggedInUserWithPlace();
        String mini = seedDevice("E1E2E", "Mini", me.getObjectId());
        phoneOnHomeNetwork("BEYOND E1E2E");
        home();
        MiniWifiConfigActivity wifi = miniWifi(mini);
        joins("BEYOND E1E2E");
        joins("HomeNet");
        waitUntil("the device's networks", () -> top(wifi, R.id.choose_wifi_list) != null);
        // Keeps the first list fragment so the wait below can tell when it has been replaced.
        Fragment first = wifi.getSupportFragmentManager().findFragmentByTag("ChooseWifiFragment");

        wifi.refreshWifiList();
        joins("BEYOND E1E2E");
        joins("HomeNet");
        // Compares by reference: the wait ends only when the tag resolves to a new fragment
        // instance.
        waitUntil("the new list", () -> wifi.getSupportFragmentManager().findFragmentByTag("ChooseWifiFragment") != first);
        // Checks that the refresh replaced the list rather than stacking a second one.
        assertEquals(1, wifi.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChooseWifiFragment).count());
    }

    @Test
    public void miniJoinedAgainAfterTheScansConnectTimeoutIsStillConfigured() throws Exception {
        ParseUser me = loggedInUserWithPlace();
        String mini = seedDevice("E1E2E", "Mini", me.getObjectId());
        phoneOnHomeNetwork("BEYOND E1E2E");
        home();
        MiniWifiConfigActivity wifi = miniWifi(mini);
        joins("BEYOND E1E2E");
        // The time is taken right after the Mini's network is joined for the scan, since the
        // connect timeout runs from around then.
        long scanJoined = System.currentTimeMillis();
        joins("HomeNet");
        // The user picks a network 10 s later, and the phone joins the Mini again 11 s after that:
        // past the scan's 20 s connect timeout (real time), within the new one.
        waitUntil("the user to choose", () -> System.currentTimeMillis() - scanJoined > 10000);
        chooseHomeNet(wifi);
        // 21000 ms is the 20 s connect timeout plus a 1 s margin.
        waitUntil("the scan's timeout", () -> System.currentTimeMillis() - scanJoined > 21000);
        joins("BEYOND E1E2E");
        waitUntil("the success dialog", WifiSetupJobsTest::successDialogShown);
    }

    @Test
    public void installedOnesWifiIsSetUpAgainFromSettings() throws Exception {
        ParseUser me = loggedInUserWithPlace();
        String one = seedDevice("B1B2B", "One", me.getObjectId());
        // The Device row's updatedAt is saved here. The last assertion uses it to prove that
        // setting up Wi-Fi again does not rewrite the row.
        String saved = rows("Device", "{\"serialNumber\":\"" + one + "\"}").getJSONObject(0).getString("updatedAt");
        phoneOnHomeNetwork("BEYOND B1B2B");
        Uri video = Uri.parse("android.resource://dm.beyond.beyondapp/" + R.raw.curtain_control_6);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                new ShadowMediaPlayer.MediaInfo(5000, 0)); // the phone's player can play the instruction video
        NavigationBaseActivity home = home();
        recordMqtt("c/#");
        ConfigurationProductActivity redo = openFromSettings(home, 2);
        assertEquals("Configurar Wi-Fi", text(redo, R.id.title));
        typeBuic(redo, one);
        Intent toWifi = waitForStarted(redo, OneWifiConfigActivity.class);

        OneWifiConfigActivity wifi = Robolectric.buildActivity(OneWifiConfigActivity.class, toWifi).setup().get();
        // Opens the instruction video first. The media info registered above lets the shadow
        // player accept it.
        top(wifi, R.id.register_wifi_instruction_button).performClick();
        setUpOne(wifi, "BEYOND B1B2B");

        awaitPublished("c/q/wifi/set {\"ssid\":\"HomeNet\", \"encryption\":\"psk2\", \"key\":\"" + key + "\"}");
        shadowOf(redo).receiveResult(toWifi, shadowOf(wifi).getResultCode(), null);
        assertEquals("Wifi configurada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(redo.isFinishing());
        // Compared with the value read before the set-up. If it changed, the set-up saved the
        // Device again.
        assertEquals(saved, rows("Device", "{\"serialNumber\":\"" + one + "\"}").getJSONObject(0).getString("updatedAt"));
    }

    @Test
    public void miniSetUpFromAPhoneOnNoNetworkJoinsTheMinisNetwork() throws Exception {
        ParseUser me = loggedInUserWithPlace();
        String mini = seedDevice("E1E2E", "Mini", me.getObjectId());
        // No phoneOnHomeNetwork here, so `joined` is null and no scan results are set. The first
        // joins accepts any enable of the Mini's network.
        NavigationBaseActivity home = home();
        ConfigurationProductActivity redo = openFromSettings(home, 2);
        typeBuic(redo, mini);
        MiniWifiConfigActivity wifi = Robolectric.buildActivity(MiniWifiConfigActivity.class,
                waitForStarted(redo, MiniWifiConfigActivity.class)).setup().get();
        joins("BEYOND E1E2E");
        chooseHomeNet(wifi);
    }

    /** The One's set-up from its AP to the user's network: the screens, and the host joining each network. */
    private void setUpOne(OneWifiConfigActivity wifi, String oneNetwork) {
        // The One's set-up joins two networks: the One's access point to list networks, then
        // HomeNet. The screen finishes after the second join.
        joins(oneNetwork);
        chooseHomeNet(wifi);
        joins("HomeNet");
        waitUntil("the set-up finished", wifi::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
    }

    /** The device's network list is shown; the user picks HomeNet and types its key. */
    private void chooseHomeNet(Activity wifi) {
        // Waits for both scanned networks so that the list is complete before an item is clicked.
        waitUntil("the device's networks", () -> top(wifi, R.id.choose_wifi_list) != null
                && showsText(top(wifi, R.id.choose_wifi_list), "HomeNet") && showsText(top(wifi, R.id.choose_wifi_list), "OpenNet"));
        ListView list = (ListView) top(wifi, R.id.choose_wifi_list);
        // Clicks position 0. The title assertion below fails unless HomeNet is listed first.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MaterialDialog password = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("HomeNet", password.getTitleView().getText().toString());
        ((EditText) password.getCustomView().findViewById(R.id.password)).setText(key);
        password.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * The shadowed WifiManager of the Robolectric application; each call returns the service for
     * the same application.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The host's state before the set-up: the phone is on its home network and sees the device's. */
    private void phoneOnHomeNetwork(String deviceNetwork) {
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs and keys in double quotes. joins compares against the
        // quoted form too.
        home.SSID = "\"HomeNet\"";
        home.preSharedKey = "\"" + key + "\"";
        // Adds and enables HomeNet, so the shadow's last enabled network is HomeNet before the app
        // runs.
        wifi().enableNetwork(wifi().addNetwork(home), true);
        wifi().reconnect();
        // Records HomeNet's enable so that the first joins waits for the app's own request rather
        // than this one.
        joined = shadowOf(wifi()).getLastEnabledNetwork();
        // Two scan results: HomeNet secured with WPA2-PSK, and the device's network with no
        // security ("[ESS]") and a stronger signal.
        shadowOf(wifi()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -55, 2412),
                ShadowScanResult.newInstance(deviceNetwork, "00:11:22:33:44:66", "[ESS]", -40, 2437)));
    }

    /**
     * The host's part when the app enables this network: the phone joins it, gets an address whose
     * broadcast address is 127.0.0.1 (where the device stand-in listens), and says so.
     */
    private void joins(String ssid) {
        waitUntil("the app asking for " + ssid, () -> {
            // Null until some network has been enabled.
            Pair<Integer, Boolean> asked = shadowOf(wifi()).getLastEnabledNetwork();
            WifiConfiguration network = asked == null ? null : shadowOf(wifi()).getWifiConfiguration(asked.first);
            // Reference inequality with `joined` means a request is new only if the shadow
            // recorded a newer enable. The SSID must also match, quoted as stored.
            return asked != joined && network != null && ("\"" + ssid + "\"").equals(network.SSID);
        });
        // Remembers this request so that the next joins waits for a later one.
        joined = shadowOf(wifi()).getLastEnabledNetwork();
        // Makes the connection info report the joined network's id and SSID, which the app may
        // read after the broadcast.
        shadowOf(wifi().getConnectionInfo()).setNetworkId(joined.first);
        shadowOf(wifi().getConnectionInfo()).setSSID(ssid);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, little-endian as Android gives it
        // With an all-ones mask, ~netmask is 0, so the broadcast (ip & mask) | ~mask equals the
        // address itself. That means UDP broadcasts go to 127.0.0.1.
        dhcp.netmask = 0xFFFFFFFF;
        dhcp.leaseDuration = 3600;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Announces the connection the way the system does. Receivers registered for
        // NETWORK_STATE_CHANGED_ACTION see a connected Wi-Fi NetworkInfo.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    }

    private static MiniWifiConfigActivity miniWifi(String mini) {
        // Starts the Mini screen directly with its BUIC extra, skipping the settings flow. The
        // tests using it only check the network list.
        return Robolectric.buildActivity(MiniWifiConfigActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MiniWifiConfigActivity.class)
                        .putExtra("device-buic-extra", mini)).setup().get();
    }

    private static boolean successDialogShown() {
        // True only when the latest dialog is a MaterialDialog titled "Wi-Fi configurado". Any
        // other latest dialog makes it false.
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Wi-Fi configurado".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    private static String deviceLog() throws Exception {
        // The hosts directory comes from BEYOND_HOSTS_DIR, and defaults to target/hosts relative
        // to the working directory.
        String dir = System.getenv().getOrDefault("BEYOND_HOSTS_DIR", "target/hosts");
        return new String(Files.readAllBytes(new File(dir, "device.log").toPath()), "UTF-8");
    }
}
