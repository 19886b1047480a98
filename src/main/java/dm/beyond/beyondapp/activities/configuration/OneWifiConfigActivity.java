package dm.beyond.beyondapp.activities.configuration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import dm.beyond.beyondapp.R;
import dm.beyond.beyondapp.fragments.configurations.ChooseWifiFragment;
import dm.beyond.beyondapp.fragments.configurations.RegisterWifiInstructionFragment;
import dm.beyond.beyondapp.models.Device;
import dm.beyond.beyondapp.services.mqtt.MqttClientConfigurator;
import dm.beyond.beyondapp.services.mqtt.MqttWifiConfigurator;
import dm.beyond.beyondapp.utils.UdpManager;

import java.util.ArrayList;

/**
 * Activity that controls the Wifi registering process.
 * Connects to ONE Wifi AP
 * Connects to MQTT
 */

public class OneWifiConfigActivity extends AppCompatActivity implements RegisterWifiInstructionFragment.RegisterWifiInstructionFragmentListener, UdpManager.UdpManagerListener, ChooseWifiFragment.ChooseWifiFragmentListener {
    public static final String ONE_BUIC_EXTRA = "one-buic-extra";
    public static final String AP_INSTRUCTION_EXTRA = "ap-instruction-extra";
    private static final String TAG = "OneWifiConfigActivity";

    // Connection states
    private static final int CONNECT_TO_ONE_NETWORK = 0;
    private static final int CONNECT_TO_FINAL_NETWORK = 1;

    private static final int MAX_CONNECT_TO_ONE_ATTEMPTS = 5;

    private int connectToOneAttempts = 0;
    private boolean refreshWifiList = false;
    private int originalNetworkId = -1;

    private WifiManager wifiManager;
    private UdpManager udpManager;
    private MqttWifiConfigurator wifiConfigurator;

    // One wifi ssid, used for connecting to ONE network via udp socket.
    private String oneSSID;
    // Final wifi info, used when checking the connection to the final network
    private String finalNetworkSSID;
    private String finalNetworkKey;
    private String finalNetworkEncryption;

    // Used to know when we're connecting to the one wifi network and when we're connecting
    // to the final network
    private int currentState;

    private final int mqttTimeoutMills = 10000;
    private final int reconnectTimeoutMilis = 30000;
    private Handler handler = new Handler();
    private Runnable originalWifiRunnable = new Runnable() {

        @Override
        public void run() {
            finishActivity(true);
        }
    };
    private Runnable mqttTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finishActivity(false);
        }
    };
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_wifi);

        if (!getIntent().hasExtra(Device.DEVICE_BUIC_EXTRA)) {
            Log.e(TAG, "onCreate, string ONE_BUIC wasn't passed as an extra!");
            finish();
            return;
        }

        setMqttClientWifiFlag(true);

        String oneBuic = getIntent().getStringExtra(Device.DEVICE_BUIC_EXTRA);
        boolean alreadyTurnedONEInstructionOn =
                getIntent().getBooleanExtra(AP_INSTRUCTION_EXTRA, false);

        udpManager = new UdpManager(this, oneBuic);
        udpManager.listener = this;

        oneSSID = "BEYOND " + oneBuic.substring(0, 5);
        statusText = findViewById(R.id.register_wifi_status_text);

        saveCurrentWifiNetwork();

        if (alreadyTurnedONEInstructionOn) {
            switchToRegisterWifiInstructionFragment();
        } else {
            connectToOneNetwork();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setMqttClientWifiFlag(true);
    }

    private void saveCurrentWifiNetwork() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            originalNetworkId = wifiManager.getConnectionInfo().getNetworkId();
        } else {
            originalNetworkId = -1;
        }
    }

    private void connectToOriginalNetwork() {
        if (originalNetworkId == -1) {
            wifiManager.setWifiEnabled(false);
            return;
        }

        unbindToOneNetwork();

        wifiManager.disconnect();
        wifiManager.enableNetwork(originalNetworkId, true);
        wifiManager.reconnect();
        Log.i(TAG, "Connecting to original network.");
    }

    @Override
    public void onBackPressed() {
        finishActivity(false);
    }

    /**
     * Swaps current fragment to RegisterWifiInstructionFragment.
     */
    public void switchToRegisterWifiInstructionFragment() {
        // Check that the activity is using the layout version with
        // the fragment_container FrameLayout
        if (findViewById(R.id.register_wifi_view_content) != null) {

            RegisterWifiInstructionFragment instructionFragment = new RegisterWifiInstructionFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.register_wifi_view_content, instructionFragment,
                            "RegisterWifiInstructionFragment")
                    .commit();
        }
    }

    @Override
    public void onInstructionNextButtonPressed() {
        // we remove the instruction fragment
        Fragment instructionFragment = getSupportFragmentManager().findFragmentByTag("RegisterWifiInstructionFragment");
        getSupportFragmentManager().beginTransaction().remove(instructionFragment).commit();

        connectToOneNetwork();
    }

    /**
     * Starts process of connecting to the ONE network. Once the phone has trying to connect to that
     * network, the callback is called.
     */
    private void connectToOneNetwork() {
        currentState = CONNECT_TO_ONE_NETWORK;

        ImageView imageView = findViewById(R.id.register_wifi_progress_image);
        Glide.with(this)
                .load(R.drawable.register_wifi_phone_to_one_loading)
                .into(imageView);

        statusText.setText(R.string.register_wifi_status_connecting_to_one);
        // Increment the number of attempts
        connectToOneAttempts++;

        // phone will try to connect to oneSSID and it will return a boolean when it finishes
        udpManager.checkConnectionWithOne(oneSSID, null, "none", 0);
    }

    /**
     * Handle the connection to the final network destination, after the ONE device receives the
     * ssid and password.
     */
    private void connectToFinalNetwork() {
        unbindToOneNetwork();

        currentState = CONNECT_TO_FINAL_NETWORK;
        // Increment the number of attempts
        connectToOneAttempts++;

        udpManager.checkConnectionWithOne(finalNetworkSSID, finalNetworkKey, finalNetworkEncryption, 3000);

        createHandler();
    }

    /**
     * Finishes the activity after reconnectTimeoutMilis, in case connecting to the final network
     * takes too long. It runs on the main thread, and finishActivity removes it.
     */
    private void createHandler() {
        handler.postDelayed(originalWifiRunnable, reconnectTimeoutMilis);
    }

    @Override
    public void onCheckConnectionWithOneResponse(boolean successful) {
        switch (currentState) {
            case CONNECT_TO_ONE_NETWORK:
                handleConnectToOneNetworkResponse(successful);
                break;
            case CONNECT_TO_FINAL_NETWORK:
                handleConnectToFinalNetworkResponse(successful);
                break;
        }
    }

    /**
     * If UDP was successful, we can connect to mqtt and retrieve the wifi list, now we're
     * connected to ONE AP. If it fails, we try again, up to MAX_CONNECT_TO_ONE_ATTEMPTS times.
     * @param successful whether or not we successfully connected to ONE
     */
    private void handleConnectToOneNetworkResponse(boolean successful) {
        if (successful) {
            ImageView imageView = findViewById(R.id.register_wifi_progress_image);
            Glide.with(this)
                    .load(R.drawable.register_wifi_one_to_wifi_loading)
                    .into(imageView);

            statusText.setText(R.string.register_wifi_status_retrieving_wifi_list);

            connectToOneAttempts = 0;

            // Bind to the ONE network and request the wifi list via mqtt
            bindToOneNetwork();
            connectToMqtt();
        } else {
            if (connectToOneAttempts <= MAX_CONNECT_TO_ONE_ATTEMPTS) {
                Log.i(TAG, "Number of connect to One attempts: " + Integer.toString(connectToOneAttempts));
                connectToOneNetwork();
            } else  {
                finishActivity(false);
            }
        }
    }

    /**
     * If UDP was successful, it means we connected to the final network and we can exit
     * the activity. If it fails, we try again, up to MAX_CONNECT_TO_ONE_ATTEMPTS times.
     * @param successful whether we successfully connected to the final network
     */
    private void handleConnectToFinalNetworkResponse(boolean successful) {
        if (successful) {
            ImageView imageView = findViewById(R.id.register_wifi_progress_image);
            Glide.with(this)
                    .load(R.drawable.register_wifi_connected)
                    .into(imageView);

            connectToOneAttempts = 0;

            finishActivity(true);
        } else {
            if (connectToOneAttempts <= MAX_CONNECT_TO_ONE_ATTEMPTS) {
                Log.i(TAG, "Number of connect to One attempts: " + Integer.toString(connectToOneAttempts));
                connectToFinalNetwork();
            } else {
                Toast.makeText(this, "Não conseguimos reconectar à sua rede original", Toast.LENGTH_LONG).show();
                finishActivity(true);
            }

        }
    }

    /**
     * Binds the process to the active wifi network, which is the ONE access point at this point.
     * Requires API 23.
     */
    private void bindToOneNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "Unable to bind process to network, due to sdk version, required is "
                    + Build.VERSION_CODES.M);
            return;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return;
        }

        Network[] allNetworks = connectivityManager.getAllNetworks();
        Network oneNetwork = findActiveWifiNetwork(allNetworks, connectivityManager);
        if (oneNetwork == null) {
            return;
        }

        connectivityManager.bindProcessToNetwork(oneNetwork);
    }

    private void unbindToOneNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "Unable to unbind process to network, due to sdk version, required is "
                    + Build.VERSION_CODES.M);
            return;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return;
        }

        connectivityManager.bindProcessToNetwork(null);
    }

    private Network findActiveWifiNetwork(Network[] allNetworks, ConnectivityManager connectivityManager) {
        Network oneNetwork = null;
        for (Network network : allNetworks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                oneNetwork = network;
                break;
            }
        }

        return oneNetwork;
    }

    // MQTT RELATED FUNCTIONS

    /**
     * Results from the scan performed by MQTT client
     */
    private BroadcastReceiver scanWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                    scanWifiReceiver
            );

            // Remove the callback for mqttTimeoutRunnable, since we successfully got a result.
            handler.removeCallbacks(mqttTimeoutRunnable);

            if (refreshWifiList) {
                ChooseWifiFragment fragment = (ChooseWifiFragment) getSupportFragmentManager().findFragmentByTag("ChooseWifiFragment");

                // Only refresh the wifi list if the fragment is still there.
                if (fragment != null) {
                    ArrayList<String> ssidList = intent.getStringArrayListExtra("ssidList");
                    ArrayList<Integer> signalList = intent.getIntegerArrayListExtra("signalList");
                    ArrayList<String> encryptionList = intent.getStringArrayListExtra("encryptionList");

                    fragment.setWifiParameters(ssidList, signalList, encryptionList);
                }

            } else {
                if (findViewById(R.id.register_wifi_view_content) != null) {
                    ArrayList<String> ssidList = intent.getStringArrayListExtra("ssidList");
                    ArrayList<Integer> signalList = intent.getIntegerArrayListExtra("signalList");
                    ArrayList<String> encryptionList = intent.getStringArrayListExtra("encryptionList");
                    ChooseWifiFragment fragment = ChooseWifiFragment.newInstance(ssidList, signalList, encryptionList);

                    try {
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.register_wifi_view_content, fragment, "ChooseWifiFragment")
                                .commit();
                    } catch (IllegalStateException ex) {
                        // Ignored: the commit can fail when the activity state was already saved.
                    }

                }
            }
        }
    };

    private void connectToMqtt() {
        LocalBroadcastManager.getInstance(this).registerReceiver(scanWifiReceiver, new IntentFilter("c/a/wifi/scan"));

        wifiConfigurator = new MqttWifiConfigurator(this, System.getProperty("beyond.mqtt.ap", "tcp://192.168.33.1:1883"));
        wifiConfigurator.connect();

        postMqttTimeoutRunnable();
    }

    @Override
    public void onWifiPasswordSet(String networkSSID, String encryption, String networkPassword) {
        // we remove the choose wifi fragment
        ChooseWifiFragment chooseWifiFragment = (ChooseWifiFragment) getSupportFragmentManager().findFragmentByTag("ChooseWifiFragment");
        getSupportFragmentManager().beginTransaction().remove(chooseWifiFragment).commit();

        ImageView imageView = findViewById(R.id.register_wifi_progress_image);
        Glide.with(this)
                .load(R.drawable.register_wifi_phone_to_wifi_loading)
                .into(imageView);
        statusText.setText(R.string.register_wifi_status_confirming_one_new_network);

        this.finalNetworkSSID = networkSSID;
        this.finalNetworkKey = networkPassword;
        this.finalNetworkEncryption = encryption;

        wifiConfigurator.setWifi(networkSSID, encryption, networkPassword);
        connectToFinalNetwork();
    }

    public void finishActivity(boolean successfulRegister) {
        // Unregister any outstanding resources, timeouts included
        handler.removeCallbacks(originalWifiRunnable);
        handler.removeCallbacks(mqttTimeoutRunnable);
        if (wifiConfigurator != null) {
            wifiConfigurator.unregisterResources();
        }

        if (udpManager != null) {
            udpManager.removeCallbacks();
            udpManager.enterInvalidState();
        }

        unbindToOneNetwork();
        setMqttClientWifiFlag(false);

        if (successfulRegister) {
            Log.i(TAG, "Success configuring Wifi, ending activity.");
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Log.i(TAG, "Error configuring Wifi, ending activity.");
            setResult(Activity.RESULT_CANCELED);
            connectToOriginalNetwork();
            finish();
        }
    }

    private void postMqttTimeoutRunnable() {
        handler.postDelayed(mqttTimeoutRunnable, mqttTimeoutMills);
    }

    @Override
    public void refreshWifiList() {
        refreshWifiList = true;

        if (wifiConfigurator != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    scanWifiReceiver, new IntentFilter("c/a/wifi/scan")
            );

            wifiConfigurator.scanWifi();
            postMqttTimeoutRunnable();
        }
    }

    public void setMqttClientWifiFlag(boolean flag) {
        MqttClientConfigurator configurator = MqttClientConfigurator.getInstance(this);

        if (configurator != null) {
            configurator.setWifiConfigProcessActive(flag);
        }
    }

    @Override
    protected void onStop() {
        unbindToOneNetwork();
        setMqttClientWifiFlag(false);
        super.onStop();
    }
}
