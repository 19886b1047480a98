/*
 * Exercises the app's own model and MQTT code against the local Parse server and broker, without
 * going through its screens. One test saves a Place through Place.savePlace and reads it back with
 * a ParseQuery. The other loads the home so the app connects and subscribes, switches a lamp on
 * through Peripheral.changeState, and then expects both the set message and the device's notify at
 * the broker, with the notify also coming back as a local broadcast whose action is the topic.
 */
package dm.beyond.beyondapp;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import dm.beyond.beyondapp.activities.NavigationBaseActivity;
import dm.beyond.beyondapp.models.Peripheral;
import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.models.Place;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's models and MQTT connection against the hosts in stubs/. */
public class HostsConnectionTest extends HostsTest {

    @Test
    public void placeIsSavedAndQueriedBackThroughTheModels() throws Exception {
        loggedInUserWithPlace();
        boolean[] saved = {false};
        // The callback given to newInstance fires once the save completes and raises the flag that
        // waitUntil polls.
        Place place = Place.newInstance(() -> saved[0] = true);
        place.setName("Casa de praia");
        place.setOwner(ParseUser.getCurrentUser());
        place.setPriceMultiplier(0.8f);
        Place.savePlace(place);
        waitUntil("the place saved", () -> saved[0]);

        List<Place> mine = ParseQuery.getQuery(Place.class)
                .whereEqualTo("owner", ParseUser.getCurrentUser()).addAscendingOrder("createdAt").find();
        // Two places: the one loggedInUserWithPlace created and this one. Sorting by createdAt
        // puts the new place at index 1.
        assertEquals(2, mine.size());
        assertEquals("Casa de praia", mine.get(1).getName());
        assertEquals(0.8f, mine.get(1).getPriceMultiplier(), 0.001f);
    }

    @Test
    public void lampSetReachesTheDeviceAndItsNotifyComesBackAsLocalBroadcast() throws Exception {
        loggedInUserWithPlace();
        String placeId = PeripheralStructure.getInstance().placeId;
        roomWithLamps("Sala", "ABCDE12345", 1);
        recordMqtt(placeId + "/#");
        List<String> broadcasts = new ArrayList<>();
        String nfy = placeId + "/d/ABCDE1234/2/0/nfy";
        // The app rebroadcasts each notify locally, using the topic as the action and the payload
        // as the "value" extra; every value received is collected here.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("value"));
            }
        }, new IntentFilter(nfy));

        NavigationBaseActivity home = Robolectric.buildActivity(NavigationBaseActivity.class).setup().get();
        waitUntil("the lamp loaded", () -> PeripheralStructure.getInstance().peripheralList != null
                && !PeripheralStructure.getInstance().peripheralList.isEmpty());
        waitUntil("the MQTT connection", () -> MqttClientConfigurator.getInstance().isConnected());
        Peripheral lamp = PeripheralStructure.getInstance().peripheralList.get(0);
        // The set is sent only after the app's subscriptions are confirmed at the broker, so the
        // device's notify is not published before anyone listens.
        awaitSubscriptions();
        lamp.changeState(true, home);

        waitUntil("the device's notify", () -> broadcasts.contains("100"));
        // Entries are "topic payload": the app's set with 100, and the notify with 100 that the
        // device host sends back.
        awaitPublished(placeId + "/d/ABCDE1234/2/0/set 100", nfy + " 100");
    }
}
