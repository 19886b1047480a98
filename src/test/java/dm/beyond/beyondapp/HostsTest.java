package dm.beyond.beyondapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseRole;
import com.parse.ParseUser;

import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.models.Room;
import dm.beyond.beyondapp.models.User;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.utils.DefaultModels;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app against the hosts that stubs/start-hosts.sh starts (Parse on
 * 127.0.0.1:1337, mosquitto on 1883, the device stand-in): it resets the app's process-wide state
 * before each test, does Android's part of binding Paho's MqttService, and has helpers to wait with
 * the main looper running, to read Parse rows with the master key, to read the mail file and to
 * record what crosses the broker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class HostsTest {

    static final String PARSE = "http://127.0.0.1:1337/parse";
    static final String PASSWORD = "secret123";

    private MqttClient recorder;
    /** "topic payload" of each message that crossed the broker since the test began recording. */
    protected final List<String> published = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void resetApp() throws Exception {
        ParseUser.logOut();
        // A new process: the earlier tests' receivers and caches are gone.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(MqttClientConfigurator.class, "instance", null);
        setStatic(PeripheralStructure.class, "instance", null);
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class),
                service.onBind(new Intent()));
    }

    @After
    public void stopRecording() throws Exception {
        if (recorder != null) {
            recorder.disconnectForcibly(0, 1000);
            recorder.close();
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 30 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Parse REST call with the master key; answers the JSON body. */
    protected static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PARSE + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "beyond-test-app");
        c.setRequestProperty("X-Parse-Master-Key", "beyond-test-master");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** The rows of a Parse class that match the JSON where clause (master key). */
    protected static JSONArray rows(String className, String where) throws Exception {
        return rest("GET", "/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results");
    }

    /** The mails that the mail adapter wrote to the hosts' mail file for this address. */
    protected static List<JSONObject> mailsTo(String email) throws Exception {
        String dir = System.getenv().getOrDefault("BEYOND_HOSTS_DIR", "target/hosts");
        File file = new File(dir, "mail.jsonl");
        List<JSONObject> mails = new ArrayList<>();
        if (!file.exists()) return mails;
        for (String line : Files.readAllLines(file.toPath())) {
            JSONObject mail = new JSONObject(line);
            if (email.equals(mail.optString("to"))) mails.add(mail);
        }
        return mails;
    }

    /** Follows a link from a mail, as the user's browser would. */
    protected static int follow(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setInstanceFollowRedirects(false);
        return c.getResponseCode();
    }

    protected static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * A verified user, logged in, with the household role that RegisterActivity makes for it and
     * the first place that the app's DefaultModels creates through the cloud function.
     */
    protected static User loggedInUserWithPlace() throws Exception {
        User user = verifiedUserWithRole();
        DefaultModels models = new DefaultModels();
        models.createDefaultObjects(RuntimeEnvironment.getApplication());
        waitUntil("the first place", () -> models.getDataStatus().getValue() == DefaultModels.Status.SUCCESS);
        return user;
    }

    /** A verified, logged-in user with the household role that RegisterActivity makes for it. */
    protected static User verifiedUserWithRole() throws Exception {
        User user = new User();
        String email = newEmail();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.signUp();
        rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("emailVerified", true));
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setWriteAccess(user, true);
        ParseRole role = new ParseRole("householdOf_" + user.getObjectId(), acl);
        role.getUsers().add(user);
        role.save();
        return user;
    }

    /** A room of the current place with the lamps of a Socket (io 2, indexes 0..n-1), as a product set-up saves them. */
    protected static Room roomWithLamps(String roomName, String buic, int lamps) throws Exception {
        Place place = ParseObject.createWithoutData(Place.class, PeripheralStructure.getInstance().placeId);
        Room room = new Room();
        room.setName(roomName);
        room.setType("LivingRoom");
        room.setPlace(place);
        room.save();
        for (int i = 0; i < lamps; i++) {
            Peripheral lamp = new Peripheral();
            lamp.setIo(Peripheral.LAMP);
            lamp.setName("Lâmpada " + (i + 1));
            lamp.setIconType("Lamp");
            lamp.setSocketAddress(buic);
            lamp.setPlace(place);
            lamp.setIndexInSocket(i);
            lamp.put("hidden", false);
            lamp.setRoom(room);
            lamp.save();
        }
        return room;
    }

    /** Records every message on the broker under the topic filter from now on. */
    protected void recordMqtt(String filter) throws Exception {
        recorder = new MqttClient("tcp://127.0.0.1:1883", "test-" + UUID.randomUUID().toString().substring(0, 8),
                new MemoryPersistence());
        recorder.connect();
        recorder.subscribe(filter, (topic, message) -> published.add(topic + " " + new String(message.getPayload())));
    }

    /** Waits until each message has crossed the broker ("topic payload"). */
    protected void awaitPublished(String... messages) {
        waitUntil("at the broker: " + String.join(", ", messages), () -> published.containsAll(Arrays.asList(messages)));
    }

    /** Publishes as the device or another client would. */
    protected void publish(String topic, String payload) throws Exception {
        recorder.publish(topic, new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Waits until the app's subscriptions are at the broker: a probe (no number, so the app ignores
     * it) on the last topic that the app subscribes comes back to it.
     */
    protected void awaitSubscriptions() throws Exception {
        String topic = null;
        for (Peripheral peripheral : PeripheralStructure.getInstance().peripheralList) {
            List<String> topics = peripheral.getTopicsToSubscribe();
            if (!topics.isEmpty()) topic = topics.get(topics.size() - 1);
        }
        boolean[] back = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                back[0] |= "probe".equals(intent.getStringExtra("value"));
            }
        }, new IntentFilter(topic));
        long end = System.currentTimeMillis() + 30000;
        while (!back[0]) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no subscription to " + topic);
            publish(topic, "probe");
            for (int i = 0; i < 10 && !back[0]; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
