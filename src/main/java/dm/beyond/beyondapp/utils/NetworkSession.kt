/*
 * Moves the device's Wi-Fi onto one open network named by desiredSSID and later back to the
 * network it was on before, reporting progress through the connectionStatus LiveData.
 * connectToDesiredSSID first turns Wi-Fi on if needed and waits for a state broadcast, then
 * re-adds the target configuration, records the current network id and enables the target. A
 * connect receiver and a timeout timer then race: the receiver binds the process to Wi-Fi and sets
 * CONNECTED_TO_TARGET, while the timer posts UNABLE_TO_CONNECT. reconnectToOriginalNetwork
 * unbinds, rejoins the saved network and deletes the target configuration. An id of -1 means no
 * network is known.
 */
package dm.beyond.beyondapp.utils

import android.annotation.SuppressLint
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.util.Timer
import java.util.TimerTask

class NetworkSession(val desiredSSID: String) {

    private val wifiStateReceiver = WifiStateReceiver()
    private val wifiConnectReceiver = WifiConnectReceiver()

    /**
     * Id of the configuration added for desiredSSID; it stays -1 until connectToBeyondNetwork
     * finds it in the configured list.
     */
    private var targetNetworkId = -1
    /**
     * Id of the network in use before switching, kept so reconnectToOriginalNetwork can return to
     * it; -1 means there is nothing to restore.
     */
    private var userNetworkId = -1
    private var connectTimer: Timer? = null

    /**
     * Main-thread code sets value directly, while the timer thread has to use postValue.
     */
    val connectionStatus = MutableLiveData<NetworkStatus>()
    init {
        connectionStatus.value = NetworkStatus.NOT_CONNECTED
    }

    fun connectToDesiredSSID(context: Context) {
        // On a fresh session targetNetworkId is -1, so this check can only succeed after an
        // earlier connect in the same session.
        if (isTargetNetworkConnected(context)) {
            connectionStatus.value = NetworkStatus.CONNECTED_TO_TARGET
        } else {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            if (wifiManager.isWifiEnabled) {
                connectToBeyondNetwork(desiredSSID, context)
            } else {
                // With Wi-Fi off, the connect is deferred to WifiStateReceiver, which calls
                // connectToBeyondNetwork once a broadcast reports Wi-Fi enabled.
                val filter = IntentFilter()
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                context.registerReceiver(wifiStateReceiver, filter)
                wifiManager.isWifiEnabled = true
            }
        }
    }

    private fun connectToBeyondNetwork(bdNetworkName: String, context: Context) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.isWifiEnabled = true

        // Remove desired network if previously configured

        val configuredNetworks = wifiManager.configuredNetworks
        // Only the first configuration whose SSID matches is removed before a new one is added.
        for (existingConfig in configuredNetworks) {
            if (existingConfig.SSID == bdNetworkName) {
                wifiManager.removeNetwork(existingConfig.networkId)
                break
            }
        }

        val wifiConfig = buildWifiConfiguration(bdNetworkName)

        Log.d(TAG, "Connecting to data: ${wifiConfig.SSID}")

        wifiManager.addNetwork(wifiConfig)

        // The return value of addNetwork is not used; the id is found by scanning the configured
        // list again for a matching SSID.
        val newListOfSSIDs = wifiManager.configuredNetworks

        for (conf in newListOfSSIDs) {
            if (conf.SSID == bdNetworkName) {
                Log.d("NetworkHelper", "Wifi found $conf")
                targetNetworkId = conf.networkId
                break
            }
        }

        // If no matching SSID was found, neither the receiver nor the timer is set up.
        if (targetNetworkId == -1) {
            connectionStatus.value = NetworkStatus.UNABLE_TO_CONNECT
        } else {
            // The receiver is registered before enableNetwork so that a state broadcast sent
            // during the switch reaches it.
            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            context.registerReceiver(wifiConnectReceiver, intentFilter)

            val connectionInfo = wifiManager.connectionInfo
            // Read before disconnect() so that it still names the network the user was on.
            userNetworkId = connectionInfo.networkId
            wifiManager.disconnect()
            // Passing true asks the system to disable the other networks while it tries to join
            // this one.
            wifiManager.enableNetwork(targetNetworkId, true)
            val timer = Timer()
            connectTimer = timer
            val task = object : TimerTask() {
                override fun run() {
                    if (!isTargetNetworkConnected(context)) {
                        unregisterConnectReceiver(context)
                        connectionStatus.postValue(NetworkStatus.UNABLE_TO_CONNECT)
                    }
                }
            }
            // After 20000 ms, if still not on the target, UNABLE_TO_CONNECT is posted from the
            // timer thread, which is why postValue is used here instead of setting value. Joining
            // the target cancels it, so it cannot fail a later connect of the same session.
            timer.schedule(task, CONNECT_WIFI_TIMEOUT)
        }
    }

    fun reconnectToOriginalNetwork(context: Context) {
        unbindToBeyondNetwork(context)
        unregisterConnectReceiver(context)

        // A value of -1 means no connect recorded a previous network, so only the unbinding and
        // unregistering above take effect.
        if (userNetworkId == -1){
            Log.d(TAG, "No previous network configured")
            return
        }

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.disconnect()
        wifiManager.enableNetwork(userNetworkId, true)
        connectionStatus.value = NetworkStatus.CONNECTED_TO_ORIGINAL

        if (targetNetworkId == -1) {
            // This is not connected by app
            return
        }

        // Remove desired network if previously configured

        val removed = wifiManager.removeNetwork(targetNetworkId)

        Log.d(TAG, "Removed: $removed")
    }

    /**
     * Builds an open network configuration with no key management, and sets hiddenSSID so the
     * network is probed for even when it is not broadcast.
     */
    private fun buildWifiConfiguration(bdNetworkName: String): WifiConfiguration {
        val wifiConfiguration = WifiConfiguration()
        wifiConfiguration.SSID = bdNetworkName
        wifiConfiguration.hiddenSSID = true
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        return wifiConfiguration
    }

    private fun isTargetNetworkConnected(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectionInfo = wifiManager.connectionInfo
        val networkId = connectionInfo.networkId
        // Example: with target 7 and current 7 this gives true; with target -1 it gives false even
        // when the current id is also -1 while disconnected.
        return targetNetworkId != -1 && networkId == targetNetworkId
    }

    /**
     * The timeout and reconnectToOriginalNetwork can both run after the receiver has already
     * unregistered itself, so the IllegalArgumentException Android throws for an unregistered
     * receiver is caught and logged.
     */
    private fun unregisterConnectReceiver(context: Context) {
        try {
            context.unregisterReceiver(wifiConnectReceiver)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "WifiConnectReceiver is not registered")
        }
    }

    @SuppressLint("NewApi")
    private fun bindToBeyondNetwork(context: Context) {
        // bindProcessToNetwork requires API 23, so on older devices this returns without binding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "Unable to bind process to network, due to sdk version, required is 23")
            return
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = connectivityManager.allNetworks
        // Uses the first network whose info reports Wi-Fi type; if none is found, the process
        // stays unbound.
        val wifiNetwork = findActiveWifiNetwork(networks, connectivityManager)

        if (wifiNetwork != null) {
            connectivityManager.bindProcessToNetwork(wifiNetwork)
        }
    }

    @SuppressLint("NewApi")
    private fun unbindToBeyondNetwork(context: Context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "Unable to unbind process to network, due to sdk version, required is 23")
            return
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Passing null clears the binding, so sockets go back to the default network.
        connectivityManager.bindProcessToNetwork(null)
    }

    private fun findActiveWifiNetwork(networks: Array<Network>, connectivityManager: ConnectivityManager): Network? {
        for (network in networks) {
            val info = connectivityManager.getNetworkInfo(network)
            // A null info fails this comparison through the safe call, so that network is skipped.
            if (info?.type == ConnectivityManager.TYPE_WIFI) {
                return network
            }
        }
        return null
    }

    inner class WifiStateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // Broadcasts also arrive for intermediate states; only an enabled state makes the
            // receiver unregister itself and start the connect, so the connect runs at most once
            // per registration.
            if (wifiManager.isWifiEnabled) {
                Log.i(TAG, "Wifi is enabled.")
                context.unregisterReceiver(wifiStateReceiver)
                connectToBeyondNetwork(desiredSSID, context)
            }
        }
    }

    inner class WifiConnectReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectionInfo = wifiManager.connectionInfo
            val activeNetworkId = connectionInfo.networkId
           // Every network state change arrives here, and ids other than the target are ignored.
           // On a match the receiver binds, unregisters itself and cancels the timer before
           // setting CONNECTED_TO_TARGET on the main thread.
           if (activeNetworkId == targetNetworkId) {
                Log.i(TAG, "Wifi is connected to target data")
                bindToBeyondNetwork(context)
                context.unregisterReceiver(wifiConnectReceiver)
                connectTimer?.cancel()

               connectionStatus.value = NetworkStatus.CONNECTED_TO_TARGET
           }
        }
    }

    enum class NetworkStatus {
         CONNECTED_TO_TARGET, CONNECTED_TO_ORIGINAL, NOT_CONNECTED, DISCONNECTED, UNABLE_TO_CONNECT
    }

    companion object {

        private const val TAG = "NetworkSession"
        private const val SUCCESS = "success"
        private const val FAILURE = "failure"
        /**
         * Milliseconds the connect timer waits before checking whether the target was joined.
         */
        private const val CONNECT_WIFI_TIMEOUT = 20000L
    }

    /**
     * The context has to be a LifecycleOwner such as an activity, otherwise the cast throws; this
     * drops that owner's observers and resets the status so a later observer does not receive an
     * old result.
     */
    fun cleanObservers(context: Context) {
        connectionStatus.removeObservers(context as LifecycleOwner)
        connectionStatus.value = NetworkStatus.NOT_CONNECTED
    }
}
