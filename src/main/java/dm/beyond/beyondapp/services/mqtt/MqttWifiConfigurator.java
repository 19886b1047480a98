/*
 * Runs a device setup exchange over its own MQTT connection to the given server URI. After
 * connecting, it subscribes to two answer topics and publishes the place ID. A "success" answer
 * triggers a Wi-Fi scan request, and the scan answer, a JSON array, is split into three parallel
 * lists that are broadcast locally. setWifi and scanWifi publish on the same client, so they need
 * connect to have succeeded first.
 */
package dm.beyond.beyondapp.services.mqtt;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dm.beyond.beyondapp.models.PeripheralStructure;
import dm.beyond.beyondapp.utils.SessionIdentifierGenerator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttWifiConfigurator {
    private static final String TAG = "MqttWifiConfigurator";

    /**
     * Topics come in question/answer pairs; QUESTION_SET_WIFI has no answer topic subscribed here.
     */
    public final static String QUESTION_SCAN_WIFI = "c/q/wifi/scan";
    public final static String ANSWER_SCAN_WIFI = "c/a/wifi/scan";
    public final static String QUESTION_SET_PLACE_ID = "c/q/place_init/set";
    public final static String ANSWER_SET_PLACE_ID = "c/a/place_init/set";
    public final static String QUESTION_SET_WIFI = "c/q/wifi/set";

    private Context mContext;
    private MqttAndroidClient client;
    private MqttConnectOptions options;
    private String placeId;

    public MqttWifiConfigurator(Context context, String serverUri) {
        this.mContext = context;

        // This constructor does not request manual ack, unlike MqttClientConfigurator.
        String clientId = "clientModeAp" + SessionIdentifierGenerator.nextSessionId();
        this.client = new MqttAndroidClient(context, serverUri, clientId);

        this.options = new MqttConnectOptions();
        this.options.setCleanSession(false);
        this.options.setKeepAliveInterval(200);
        this.options.setConnectionTimeout(60);

        // The place ID is read once at construction, so later changes to PeripheralStructure are
        // not seen.
        this.placeId = PeripheralStructure.getInstance().placeId ;
    }


    public void connect() {
        try {
            Log.i(TAG, "Connecting to mqtt...");
            this.client.connect(this.options, null, new ConnectListener());
        } catch (MqttException e) {
            Log.i(TAG, "Error connecting to mqtt:" + e.getMessage());
        }
    }

    private void onConnectSuccess() {
        try {
            // Subscriptions are made before the publish so the answer to the place-ID question
            // cannot arrive unheard.
            client.subscribe(ANSWER_SET_PLACE_ID, 2, new SetPlaceIdListener());
            client.subscribe(ANSWER_SCAN_WIFI, 2, new ScanWifiListener());

            // The JSON is built by concatenation. MqttMessage is published with Paho's default QoS
            // of 1.
            String jsonPlaceId = "{\"token\":\"1234\", " + "\"placeid\":\""+placeId+"\"}";
            Log.i(TAG, "Setting PLACE ID...");
            client.publish(QUESTION_SET_PLACE_ID, new MqttMessage(jsonPlaceId.getBytes()));
        } catch (MqttException e) {
            Log.i(TAG, "Error setting place id:" + e.getMessage());
        }

    }

    // Escapes characters that would break out of a JSON string literal
    private static String escapeJson(String value) {
        // Returns null for null, which then concatenates as the text null. Backslashes are doubled
        // before quotes are escaped so the added escapes are not doubled again: a"b\ becomes
        // a\"b\\. Only these two characters are escaped.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public void setWifi(String ssid, String encryption, String pass) {
        // The password gets the closing quote and brace. For ssid Home, encryption psk2 and pass
        // p"w this gives {"ssid":"Home", "encryption":"psk2", "key":"p\"w"}.
        pass = escapeJson(pass) + "\"}";
        String jsonWifiConfiguation = "{\"ssid\":\""+escapeJson(ssid)+"\", \"encryption\":\""+escapeJson(encryption)+"\", \"key\":\""+pass;
        try {
            Log.i(TAG, "Setting wifi.");
            client.publish(QUESTION_SET_WIFI, new MqttMessage(jsonWifiConfiguation.getBytes()));
        } catch (MqttException e) {
            Log.i(TAG, "Error setting wifi:" + e.getMessage());
        }
    }

    private void onSetPlaceId(MqttMessage message) {
        // Only an exact payload of "success" triggers the scan; any other answer is ignored.
        if(message.toString().equals("success")){
            try {
                // The scan request has an empty body.
                client.publish(QUESTION_SCAN_WIFI, new MqttMessage());
            } catch (MqttException e) {
                Log.i(TAG, "Error scanning WIFI: " + e.getMessage());
            }
        }
    }

    public void scanWifi() {
        try {
            client.publish(QUESTION_SCAN_WIFI, new MqttMessage());
        } catch (MqttException e) {
            Log.i(TAG, "Error scanning wifi (refresh): " + e.getMessage());
        }
    }

    /**
     * Every element needs SSID, signal and encryption. A missing key aborts the whole broadcast,
     * and a non-numeric signal throws NumberFormatException out of the listener.
     * [{"SSID":"Home","signal":-60,"encryption":"psk2"}] gives ssidList [Home], signalList [-60]
     * and encryptionList [psk2].
     */
    private void onScanWifi(String topic, MqttMessage message) {
        List<String> ssidList = new ArrayList<String>();
        List<Integer> signalList = new ArrayList<Integer>();
        List<String> encryptionList = new ArrayList<String>();

        String payload = message.toString();
        try {
            JSONArray wifiList = new JSONArray(payload);
            for(int i = 0;i<wifiList.length();i++){
                JSONObject row = wifiList.getJSONObject(i);
                ssidList.add(row.get("SSID").toString());
                signalList.add(Integer.valueOf(row.get("signal").toString()));
                encryptionList.add(row.get("encryption").toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error transforming JSON wifiList.");
            return;
        }

        Intent intent = new Intent(topic);
        intent.putExtra("ssidList", (ArrayList)ssidList);
        intent.putExtra("signalList", (ArrayList<Integer>) signalList);
        intent.putExtra("encryptionList", (ArrayList<String>) encryptionList);

        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }

    /**
     * Releases the client's Android service binding; the client is not used after this.
     */
    public void unregisterResources() {
        if (this.client != null) {
            this.client.unregisterResources();
        }
    }

    /**
     * A failure is only logged; nothing retries the connection.
     */
    public class ConnectListener implements IMqttActionListener {

        public void onSuccess(IMqttToken asyncActionToken) {
            Log.i(TAG, "MQTT Connection success!!!");
            onConnectSuccess();
        }

        public void onFailure(IMqttToken asyncActionToken, Throwable excepion) {
            Log.i(TAG, "MQTT Connection failure!!!");
            if (excepion != null) {
                excepion.printStackTrace();
                Log.i(TAG, "Exception: " + excepion.getMessage());
            }
        }
    }

    public class ScanWifiListener implements IMqttMessageListener {

        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Log.d(TAG, "ScanWifi arrived: " + "\n" + message.toString());
            onScanWifi(topic, message);
        }
    }

    public class SetPlaceIdListener implements IMqttMessageListener {

        public void messageArrived(String topic, MqttMessage message) throws Exception {
            Log.d(TAG, "Set place id arrived: " + "\n" + message.toString());
            onSetPlaceId(message);
        }
    }

}
