/*
 * Runs one Wi-Fi setup flow for a device: init builds a session for the device's access point SSID
 * plus scan and config requests that share it, the UI observes their status, starts a scan, then
 * configures a chosen network, and finish reconnects to the original network and clears both
 * requests. init must run first, because the lateinit fields otherwise throw
 * UninitializedPropertyAccessException.
 */
package dm.beyond.beyondapp.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context

import dm.beyond.beyondapp.deviceapi.Network
import dm.beyond.beyondapp.deviceapi.ScanResponse
import dm.beyond.beyondapp.requests.ConfigNetworkRequest
import dm.beyond.beyondapp.requests.RequestStatus
import dm.beyond.beyondapp.requests.ScanWifiRequest
import dm.beyond.beyondapp.utils.NetworkSession

class WifiConfigViewModel : ViewModel() {
    private lateinit var scanWifiRequest: ScanWifiRequest
    private lateinit var configNetworkRequest: ConfigNetworkRequest

    private lateinit var networkSession: NetworkSession

    private var oneMessage: LiveData<ScanResponse>? = null

    /**
     * Buic "A1" gives the SSID "\"BEYOND A1\"", and both requests reuse that one session; calling
     * init again replaces all three.
     */
    fun init(buic: String, context: Context) {
        val ssid = ssidFromBuic(buic)
        networkSession = NetworkSession(ssid)
        scanWifiRequest = ScanWifiRequest(networkSession, context)
        configNetworkRequest = ConfigNetworkRequest(networkSession, context)
    }

    /**
     * Returns the request's own status object, so observers see whatever status the request posts.
     */
    fun getScanStatus(): MutableLiveData<RequestStatus> = scanWifiRequest.status
    fun getAddNetworkStatus(): MutableLiveData<RequestStatus> = configNetworkRequest.status

    fun setOneMessage(oneMessage: LiveData<ScanResponse>?) {
        this.oneMessage = oneMessage
    }

    fun getOneMessage(): LiveData<ScanResponse>? = scanWifiRequest.oneMessage

    fun startScan() {
        scanWifiRequest.start()
    }

    fun startConfig(network: Network) {
        configNetworkRequest.connect(network)
    }

    /**
     * Reconnects before clearing the requests, using the session made in init.
     */
    fun finish(context: Context) {
        networkSession.reconnectToOriginalNetwork(context)
        scanWifiRequest.clear()
        configNetworkRequest.clear()
    }

    // The device's access point SSID, wrapped in quotes as Android's Wi-Fi configuration expects
    private fun ssidFromBuic(buic: String) = "\"BEYOND $buic\""
}
