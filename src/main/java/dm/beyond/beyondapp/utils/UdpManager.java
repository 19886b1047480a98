/*
 * Checks that a device answering to a given code can be reached over UDP on a named Wi-Fi network.
 * It walks a chain of states: turn Wi-Fi on, wait for a scan, join the network (a saved
 * configuration first, otherwise a newly added one), read the DHCP lease to derive the broadcast
 * address, then broadcast a greeting and wait for a matching reply. Each enter method registers a
 * broadcast receiver or starts an AsyncTask, and that receiver or the task's onPostExecute calls
 * the next enter method. The waiting states share one timeout runnable that forces failure, and
 * the listener receives a single true or false.
 */
package dm.beyond.beyondapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

public class UdpManager {

    private static final String TAG = "UdpManager";

    /**
     * Receives the outcome of a check: true once a matching reply arrives, false on any failure or
     * timeout.
     */
    public interface UdpManagerListener {

        void onCheckConnectionWithOneResponse(boolean result);

    }

    /**
     * Timeouts and delays here are in milliseconds. This one covers joining both a saved and a
     * newly added network, because only the saved-network entry posts it.
     */
    private static final int connectToNetworkTimeout = 10000;
    private static final int TIME_BETWEEN_DHCP_TRIES = 1000;
    /**
     * With the 1000 ms gap between tries, the DHCP poll gives up after about ten seconds.
     */
    private static final int MAX_DHCP_TRIES = 10;


    private static final int turWifiOnTimeout = 10000;


    private static final int scanTimeout = 10000;

    private String ssid;
    private String key;
    private String encryption;

    private List<WifiConfiguration> wifiConfigurations;
    /**
     * Id of the network being joined; WifiConnectedReceiver compares the current connection's id
     * against it.
     */
    private int targetNetworkId;

    private static final int receiveMessageTimeout = 10000;
    /**
     * Upper bound on non-matching replies read before giving up; each read may wait up to
     * receiveMessageTimeout.
     */
    private static final int MAX_NUMBER_OF_MESSAGES = 100;

    private Context context;

    private String oneBuic;
    /**
     * First five characters of oneBuic; a reply counts only if its last space-separated word
     * equals this.
     */
    private String responseFromOne;

    /***   STATE MACHINE STUFF  ***/

    private int currentState = FAILURE_STATE;

    /**
     * currentState starts in FAILURE_STATE, so calling enterFailureState before any check has
     * begun does nothing.
     */
    private static final int FAILURE_STATE = 0;                             //UDP Manager doing nothing
    private static final int TURNING_WIFI_ON_STATE = 1;                     //UDP Manager waiting for Wifi to be turned on
    private static final int WAITING_FOR_SCAN_STATE = 2;                    //UDP Manager waiting for a wifi scan
    private static final int CONNECTING_TO_CONFIGURED_NETWORK_STATE = 3;    //UDP Manager connecting to target ssid configured network
    private static final int CONNECTING_TO_NEW_NETWORK_STATE = 4;           //UDP Manager connecting to target ssid new network
    private static final int GETTING_BROADCAST_ADDRESS_STATE = 5;           //UDP Manager getting the broadcast address of the current network
    private static final int COMMUNICATING_WITH_ONE_STATE = 6;              //UDP Manager sending broadcast messages and waiting for response from the One
    private static final int SUCCESS_STATE = 7;                             //UDP Manager finished, connection with One is working

    private static final int INVALID_STATE = -1;                            //UDP Manager in invalid state

    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper; the
     * timeouts and removeCallbacks act on that queue.
     */
    private Handler handler = new Handler();

    public UdpManagerListener listener;

    private WifiManager wifiManager;

    private BroadcastReceiver wifiStateReceiver = new WifiStateReceiver();
    private BroadcastReceiver wifiScanReceiver = new WifiScanReceiver();
    private BroadcastReceiver wifiConnectedReceiver = new WifiConnectedReceiver();

    /**
     * Shared by every waiting state: each state posts it and the receiver that ends the wait
     * removes it, so whichever happens first decides the outcome.
     */
    private Runnable timeoutReachedRunnable = new Runnable() {
        @Override
        public void run() {
            enterFailureState();
        }
    };

    /**
     * oneBuic must have at least five characters, or substring throws
     * StringIndexOutOfBoundsException.
     */
    public UdpManager(Context context, String oneBuic) {
        this.context = context;
        this.oneBuic = oneBuic;
        this.responseFromOne = oneBuic.substring(0, 5);
    }

    /**
     * Starts one check. timeBetweenNetworks blocks the calling thread for that many milliseconds
     * before the first state is entered.
     */
    public void checkConnectionWithOne(String ssid, String key, String encryption, int timeBetweenNetworks) {
        this.ssid = ssid;
        this.key = key;
        this.encryption = encryption;

        SystemClock.sleep(timeBetweenNetworks);

        enterTurningWifiOnState();
    }

    private void enterTurningWifiOnState() {
        currentState = TURNING_WIFI_ON_STATE;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // If Wi-Fi is already on, goes straight to the scan. Otherwise the receiver is registered
        // before enabling Wi-Fi so the state change is not missed.
        if(!wifiManager.isWifiEnabled()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiStateReceiver, intentFilter);
            wifiManager.setWifiEnabled(true);

            handler.postDelayed(timeoutReachedRunnable, turWifiOnTimeout);
            Log.i(TAG, "Set wifi enabled.");
        }
        else {
            enterWaitingForScanState();
        }
    }

    /**
     * Moves on when the scan-results broadcast arrives, without reading the results; the scan only
     * paces the step before connecting.
     */
    private void enterWaitingForScanState() {
        currentState = WAITING_FOR_SCAN_STATE;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(wifiScanReceiver, intentFilter);
        wifiManager.startScan();

        handler.postDelayed(timeoutReachedRunnable, scanTimeout);
        Log.i(TAG,"Starting scan.");
    }

    private void enterConnectingToConfiguredNetworkState() {
        currentState = CONNECTING_TO_CONFIGURED_NETWORK_STATE;

        // The timeout is posted before trying the saved network and stays pending if that attempt
        // falls through to adding a new one.
        handler.postDelayed(timeoutReachedRunnable, connectToNetworkTimeout);
        connectToConfiguredNetwork();
    }

    private void connectToConfiguredNetwork() {
        wifiConfigurations = wifiManager.getConfiguredNetworks();
        if (wifiConfigurations != null) {
            for (WifiConfiguration config : wifiConfigurations) {
                // Saved configurations keep the SSID wrapped in double quotes, so the plain ssid
                // is quoted before comparing; the first match wins.
                if (config.SSID.equals("\"" + ssid + "\"")) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    context.registerReceiver(wifiConnectedReceiver, intentFilter);

                    this.targetNetworkId = config.networkId;
                    // enableNetwork with true disables the other saved networks, so reconnect goes
                    // to the target.
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(targetNetworkId, true);
                    wifiManager.reconnect();

                    Log.i(TAG, "Connecting to configured network.");
                    return;
                }
            }
        }

        // Reached when there are no saved configurations or none matches the SSID.
        enterConnectingToNewNetworkState();
    }

    private void enterConnectingToNewNetworkState() {
        currentState = CONNECTING_TO_NEW_NETWORK_STATE;

        connectToNewNetwork();
    }

    private void connectToNewNetwork() {
        WifiConfiguration config = new WifiConfiguration();

        config.SSID = String.format("\"%s\"", ssid);

        // encryption must not be null, because switching on a null String throws
        // NullPointerException. Any value other than psk2 is set up as an open network.
        switch (encryption) {
            case "none":
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case "psk2":
                config.preSharedKey = "\"" + key + "\"";
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        targetNetworkId = wifiManager.addNetwork(config);

        // addNetwork returns -1 when the configuration is refused. No receiver is registered yet,
        // so the unregister in removeCallbacks throws and is caught.
        if (targetNetworkId == -1) {
            enterFailureState();
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiConnectedReceiver, intentFilter);
        wifiManager.disconnect();
        wifiManager.enableNetwork(targetNetworkId, true);
        wifiManager.reconnect();

        Log.i(TAG, "Connecting to new network.");
    }

    /**
     * Reading DHCP info polls with sleeps, so it runs on an AsyncTask thread rather than on the
     * handler's thread.
     */
    private void enterGettingBroadcastAddressState() {
        currentState = GETTING_BROADCAST_ADDRESS_STATE;

        new GetBroadcastAddressTask().execute();
    }

    private void enterCommunicatingWithOneState() {
        currentState = COMMUNICATING_WITH_ONE_STATE;

        new CommunicateWithOneTask().execute();
    }

    private void enterSuccessState() {
        // Prevents success from being reported twice.
        if (currentState == SUCCESS_STATE) {
            Log.i(TAG, "Already in SUCCESS_STATE, doing nothing.");
            return;
        }

        currentState = SUCCESS_STATE;

        Log.i(TAG, "Reached SUCCESS_STATE!");

        // listener must be set before a check reaches this point.
        listener.onCheckConnectionWithOneResponse(true);
    }

    private void enterFailureState() {
        // Repeated failures, such as a timeout firing after a task has already failed, are
        // reported only once.
        if (currentState == FAILURE_STATE) {
            Log.i(TAG, "Already in FAILURE_STATE, doing nothing.");
            return;
        } else {
            Log.i(TAG, "State " + currentState + ": removing callbacks");
            // Must run before currentState changes, because removeCallbacks chooses the receiver
            // to unregister from the current state.
            removeCallbacks();
        }

        currentState = FAILURE_STATE;

        Log.i(TAG, "Reached FAILURE_STATE!");

        if(listener != null) {
            listener.onCheckConnectionWithOneResponse(false);
        }
    }

    /**
     * Both tasks' onPostExecute return early in this state, so results arriving afterwards change
     * nothing and call no listener.
     */
    public void enterInvalidState() {
        currentState = INVALID_STATE;
    }

    public void removeCallbacks() {
        Log.i(TAG, "Cancelling timeout runnable...");
        // A null token removes every pending callback and message on this handler, not only the
        // timeout runnable.
        handler.removeCallbacksAndMessages(null);
        // GETTING_BROADCAST_ADDRESS_STATE and later states register no receiver, so nothing is
        // unregistered for them. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is only logged.
        switch (currentState) {
            case TURNING_WIFI_ON_STATE:
                try {
                    context.unregisterReceiver(wifiStateReceiver);
                    Log.i(TAG, "TURNING_WIFI_ON_STATE: Unregistered receiver");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "TURNING_WIFI_ON_STATE: Unable to unregister receiver");
                }
                break;
            case WAITING_FOR_SCAN_STATE:
                try {
                    context.unregisterReceiver(wifiScanReceiver);
                    Log.i(TAG, "WAITING_FOR_SCAN_STATE: Unregistered receiver");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "WAITING_FOR_SCAN_STATE: Unable to unregister receiver");
                }
                break;
            case CONNECTING_TO_CONFIGURED_NETWORK_STATE:
                try {
                    context.unregisterReceiver(wifiConnectedReceiver);
                    Log.i(TAG, "CONNECTING_TO_CONFIGURED_NETWORK_STATE: Unregistered receiver");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "CONNECTING_TO_CONFIGURED_NETWORK_STATE: Unable to unregister receiver");
                }
                break;
            case CONNECTING_TO_NEW_NETWORK_STATE:
                try {
                    context.unregisterReceiver(wifiConnectedReceiver);
                    Log.i(TAG, "CONNECTING_TO_NEW_NETWORK_STATE: Unregistered receiver");
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "CONNECTING_TO_NEW_NETWORK_STATE: Unable to unregister receiver");
                }
        }
    }

    public class WifiStateReceiver extends BroadcastReceiver {
        private static final String TAG = "WifiStateReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi state broadcasts also arrive for intermediate states. The machine moves on
            // only once Wi-Fi reports enabled; otherwise it keeps waiting until the timeout.
            if (wifiManager.isWifiEnabled()) {
                Log.i(TAG, "Wifi is enabled.");

                handler.removeCallbacks(timeoutReachedRunnable);

                context.unregisterReceiver(wifiStateReceiver);
                enterWaitingForScanState();
            }
        }
    }

    public class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Log.i(TAG, "Received scan.");

                handler.removeCallbacks(timeoutReachedRunnable);

                context.unregisterReceiver(wifiScanReceiver);
                enterConnectingToConfiguredNetworkState();
            }
        }
    }

    public class WifiConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            Log.i(TAG, String.valueOf(wifiInfo.getNetworkId()));

            // Network state changes fire several times during a switch. Only a connection
            // reporting the target network id advances the machine; other broadcasts are ignored
            // until the timeout.
            if (wifiInfo.getNetworkId() == targetNetworkId) {
                Log.i(TAG, "Wifi is connected to target network (NETWORK ID)");
                handler.removeCallbacks(timeoutReachedRunnable);

                context.unregisterReceiver(wifiConnectedReceiver);
                enterGettingBroadcastAddressState();
            }
        }
    }

    private class GetBroadcastAddressTask extends AsyncTask<Void, Void, InetAddress> {

        @Override
        protected InetAddress doInBackground(Void... voids) {
            DhcpInfo dhcpInfo;
            InetAddress broadcastAddress = null;
            // Polls up to MAX_DHCP_TRIES times, treating a positive leaseDuration as a lease being
            // in place.
            for (int i = 0; i < MAX_DHCP_TRIES; i++) {
                dhcpInfo = wifiManager.getDhcpInfo();
                Log.i(TAG, "DHCP: " + dhcpInfo.toString());
                if (dhcpInfo.leaseDuration > 0) {
                    int broadcast;
                    if (dhcpInfo.netmask == 0)
                        dhcpInfo.netmask = 0xffffff;
                    int network = dhcpInfo.ipAddress & dhcpInfo.netmask;
                    broadcast = network | ~dhcpInfo.netmask;
                    byte[] quads = new byte[4];
                    for (int k = 0; k < 4; k++)
                        quads[k] = (byte) (broadcast >> k * 8);
                    try {
                        broadcastAddress = InetAddress.getByAddress(quads);
                        return broadcastAddress;
                    } catch (UnknownHostException e) {
                        Log.i(TAG, "Error getting broadcast address.");
                    }
                }
                SystemClock.sleep(TIME_BETWEEN_DHCP_TRIES);
            }
            // No lease was found after all tries; onPostExecute turns null into failure.
            return null;
        }

        @Override
        protected void onPostExecute(InetAddress broadcastAddress) {
            if (currentState == INVALID_STATE) {
                Log.i(TAG, "getBroadcastAddress task, activity already destroyed, doing nothing.");
                return;
            }

            // The address is stored on the UI thread before the next task starts, and that task
            // then reads it on its background thread.
            if (broadcastAddress != null) {
                UdpManager.this.broadcastAddress = broadcastAddress;
                enterCommunicatingWithOneState();
            } else {
                enterFailureState();
            }
        }
    }

    /**
     * Set by GetBroadcastAddressTask and read by CommunicateWithOneTask as the send destination.
     */
    private InetAddress broadcastAddress;

    private class CommunicateWithOneTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            DatagramSocket datagramSocket;
            try {
                datagramSocket = new DatagramSocket();
                datagramSocket.setBroadcast(true);

                String addressString = "hello coordinator";
                byte[] buf = addressString.getBytes();

                // The greeting goes to port 50141 on the network's broadcast address.
                DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length, broadcastAddress, 50141);

                // The receive buffer is reused for every reply, and its size caps how much of one
                // datagram is read.
                byte[] msgBuffer = new byte[15000];
                DatagramPacket messagePacket = new DatagramPacket(msgBuffer, msgBuffer.length);

                // Each receive waits at most receiveMessageTimeout. A timeout throws
                // SocketTimeoutException, an IOException, which ends the task with false.
                datagramSocket.setSoTimeout(receiveMessageTimeout);
                try {
                    Log.i(TAG, "Sending message to One in address: " + broadcastAddress.getHostAddress());
                    // The greeting is broadcast five times before the code listens for replies.
                    for (int i = 0; i < 5; i++) {
                        datagramSocket.send(datagramPacket);
                    }

                    for (int i = 0; i < MAX_NUMBER_OF_MESSAGES; i++) {
                        try {
                            datagramSocket.receive(messagePacket);
                            Log.i(TAG, "Packet received from: " + messagePacket.getAddress().getHostAddress());

                            // getData returns the whole buffer. trim strips the trailing zero
                            // characters, and then the last space-separated word is compared: with
                            // oneBuic ABCDE123, a reply ending in " ABCDE" matches.
                            String messageReceived = new String(messagePacket.getData());
                            messageReceived = messageReceived.trim();
                            String[] splittedMessage = messageReceived.split(" ");
                            if (splittedMessage[splittedMessage.length - 1].equals(responseFromOne)) {
                                Log.i(TAG, "Received message from One.");
                                datagramSocket.close();
                                return true;
                            }
                        } catch (IOException e) {
                            Log.i(TAG, "Error receiving message or timeout reached: " + e.getMessage());
                            datagramSocket.close();
                            return false;
                        }
                    }
                } catch (IOException e) {
                    Log.i(TAG, "Error sending message: " + e.getMessage());
                    datagramSocket.close();
                    return false;
                }

                // Reached when MAX_NUMBER_OF_MESSAGES replies have arrived and none matched.
                Log.i(TAG, "Maximum number of messages reached!");
                datagramSocket.close();
                return false;
            } catch (SocketException e) {
                Log.i(TAG, "Error creating socket: " + e.getMessage());
            }

            // Reached only when the socket could not be created.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean messageReceived) {
            if (currentState == INVALID_STATE) {
                Log.i(TAG, "communicateWithOne task, activity already destroyed, doing nothing.");
                return;
            }

            // false covers send errors, receive timeouts, unmatched replies and socket creation
            // failure alike.
            if (messageReceived) {
                enterSuccessState();
            } else {
                enterFailureState();
            }
        }
    }

}
