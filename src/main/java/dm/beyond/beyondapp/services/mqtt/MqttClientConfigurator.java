/*
 * Owns one app-wide Paho MqttAndroidClient that keeps its session and acknowledges messages
 * manually. It also restores the connection after a loss. connect() sets isConnected from its
 * callbacks. A failure or a lost connection goes through setConnectionLost, which starts a
 * 10-second retry timer and shows a toast when no network is active. Each incoming message is
 * rebroadcast locally as an Intent whose action is the topic, and its message ID is queued for a
 * dedicated thread that acknowledges it.
 */
package dm.beyond.beyondapp.services.mqtt;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.utils.SessionIdentifierGenerator;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.ParcelableMqttMessage;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttClientConfigurator {

    private final static String TAG = "MqttClientConfigurator";

    private MqttAndroidClient client;
    private MqttConnectOptions options;
    private Context context;

    private static MqttClientConfigurator instance;

    private boolean isConnected = false;
    private boolean tryingToReconnect = false;
    private boolean wifiConfigProcessActive = false;

    /**
     * Unbounded queue of message IDs: messageArrived fills it and the acknowledge thread drains it
     * in arrival order.
     */
    private LinkedBlockingQueue<String>  acknowledgeQueue = new LinkedBlockingQueue<>();
    /**
     * A thread can be started only once, so startAcknowledgeThread may run once per instance; a
     * second call throws IllegalThreadStateException.
     */
    private HandlerThread acknowledgeThread = new HandlerThread("startAcknowledgeThread");


    public MqttClientConfigurator(Context context) {
        this.context = context;

        // The random suffix gives each instance a different client ID.
        String clientId = "MQTTManager-" + SessionIdentifierGenerator.nextSessionId();
        // The broker URI comes from a system property, with the fallback as default. With
        // MANUAL_ACK, each received message must be acknowledged through acknowledgeMessage, which
        // is done by the acknowledge thread.
        this.client = new MqttAndroidClient(context, System.getProperty("beyond.mqtt.broker", "ssl://mqtt.broker.example"), clientId, MqttAndroidClient.Ack.MANUAL_ACK);
        this.client.setCallback(new MqttCallbackHandler());

        this.options = new MqttConnectOptions();
        // Keep-alive is 200 s, connect timeout 60 s, and up to 10000 messages may be in flight.
        this.options.setCleanSession(false);
        this.options.setKeepAliveInterval(200);
        this.options.setConnectionTimeout(60);
        this.options.setMaxInflight(10000);

        // Every construction overwrites the shared instance, so calling new directly replaces what
        // getInstance returns.
        instance = this;

        startAcknowledgeThread();
    }

    /**
     * Returns null until some instance has been constructed; reconnect relies on this one.
     */
    public static synchronized MqttClientConfigurator getInstance() {
        return instance;
    }

    /**
     * Creates the instance lazily; the context from the first call is kept and later contexts are
     * ignored.
     */
    public static MqttClientConfigurator getInstance(Context context) {
        if (instance == null)
            instance = new MqttClientConfigurator(context);

        return instance;
    }

    public void startAcknowledgeThread() {

        acknowledgeThread.start();
        Handler acknowledgeHandler = new Handler(acknowledgeThread.getLooper());
        // Messages are received with manual ack; acknowledge them one by one off the callback thread
        acknowledgeHandler.post(new Runnable() {
            @Override
            public void run() {
                // take() blocks until an ID arrives; an interrupt is only logged and the loop
                // continues, so this thread never finishes.
                while (true) {
                    try {
                        final String messageId = acknowledgeQueue.take();
                        client.acknowledgeMessage(messageId);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public boolean isWifiConfigProcessActive() {
        return wifiConfigProcessActive;
    }

    public void setWifiConfigProcessActive(boolean wifiConfigProcessActive) {
        this.wifiConfigProcessActive = wifiConfigProcessActive;
    }

    /**
     * tryingToReconnect makes sure only one retry timer exists; only a successful connect clears
     * it. The timer checks at once and then every 10 s, and it cancels itself once isConnected is
     * true. The Handler needs a Looper on the calling thread.
     */
    public void keepConnectionAlive() {
        if (!this.tryingToReconnect) {

            tryingToReconnect = true;
            final Timer timer = new Timer();
            final Handler handler = new Handler();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {

                    if (!isConnected())
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new reconnect().execute();
                            }
                        });
                    else
                        timer.cancel();

                }
            };

            timer.schedule(timerTask, 0, 10000);
        }
    }

    /**
     * Skipped while a Wi-Fi setup is running. Otherwise it shows a toast when there is no active
     * network or the active one is not connected.
     */
    private void testNetworkConnection() {

        if (!this.isWifiConfigProcessActive()) {
            boolean isConnected;
            ConnectivityManager cm =
                    (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) {
                isConnected = false;
            } else
                isConnected = true;

            if (!isConnected) {
                Log.i("beyond", "Falha ao conectar");
                Toast.makeText(this.context, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Asynchronous: the listener reports the result later. On failure, setConnectionLost calls
     * keepConnectionAlive again, but while a timer is already retrying, the flag stops a second
     * one.
     */
    public void connect() {
        try {
            this.client.connect(this.options, this.context, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    isConnected = true;
                    tryingToReconnect = false;
                    Log.i(TAG, "Connection success");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    isConnected = false;
                    setConnectionLost(true);
                    Log.i(TAG, "Connection failure: " + exception.getLocalizedMessage());
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public MqttAndroidClient getClient() {
        return this.client;
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    /**
     * Passing true marks the client disconnected, starts the retry timer and checks the network.
     */
    private void setConnectionLost(boolean connectionLost) {
        isConnected = !connectionLost;

        this.keepConnectionAlive();
        this.testNetworkConnection();
    }

    /**
     * Calls connect on a background thread through the no-argument getInstance.
     */
    private class reconnect extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                Log.i(TAG, "Trying to reconnect to MQTT after lost connection");
                MqttClientConfigurator.getInstance().connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public class MqttCallbackHandler implements MqttCallback {

        public void connectionLost(Throwable cause) {
            Log.e(TAG, "Connection to mqtt lost");
            setConnectionLost(true);
        }

        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // The payload bytes are decoded with the platform default charset.
            String messagePayload = new String(message.getPayload());

            // Receivers register for the topic string itself as the action; the payload is carried
            // in the "value" extra.
            Intent intent = new Intent(topic);
            intent.putExtra("value", messagePayload);

            try {
                // If the message is not a ParcelableMqttMessage, the cast throws and is logged. No
                // ID is queued, but the broadcast below is still sent.
                ParcelableMqttMessage parcelableMqttMessage = (ParcelableMqttMessage) message;
                if (parcelableMqttMessage.getMessageId() != null)
                    acknowledgeQueue.add(parcelableMqttMessage.getMessageId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i("beyond", "Delivery complete to mqtt");
        }
    }

}
