/*
 * Asks the device for the wifi networks it can see. start sets LOADING and subscribes the
 * inherited network observer. Once the session is on the device network, onNetworkReady sends a
 * serialized ScanRequest, and onFinish routes the broadcast result by its state. Failures are
 * published as given, while successes are parsed and exposed through oneMessage, with status
 * carrying the outcome.
 */
package dm.beyond.beyondapp.requests

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.util.Log

import dm.beyond.beyondapp.deviceapi.ScanRequest
import dm.beyond.beyondapp.deviceapi.ScanResponse
import dm.beyond.beyondapp.utils.GSONUtils
import dm.beyond.beyondapp.utils.NetworkSession

/**
 * Wraps communication with the device to retrieve its information
 */
class ScanWifiRequest( networkSession: NetworkSession, context: Context) : Request(networkSession, context) {

    companion object {
        private const val TAG = "ScanWifiRequest"
        private const val SCAN_RESPONSE_FILTER = "com.beyond.scan.response"
    }

    /**
     * Set only after a successful scan that lists at least one network; observers of status are
     * notified before this value changes.
     */
    var oneMessage = MutableLiveData<ScanResponse>()

    override fun start() {
        status.value = RequestStatus.loading() // Set LOADING
        networkSession.connectionStatus.observe(context as LifecycleOwner, networkStatusObserver)
    }

    override fun onNetworkReady () {
        val scanRequest = ScanRequest()
        val jsonString = GSONUtils.toJSONString(scanRequest)

        super.sendMessage(SCAN_RESPONSE_FILTER, jsonString)
    }

    override fun onFinish(incomingStatus: RequestStatus, response: String) {

        if (incomingStatus.state == RequestStatus.State.FAILURE) {
            Log.d(TAG, "ScanBroadcastReceiver with status failure")
            onFailure(incomingStatus)
            return
        }

        onSuccess(incomingStatus, response)
    }

    private fun onSuccess( incomingStatus: RequestStatus, stringResponse: String) {
        val response = ScanResponse.buildFromJSON(stringResponse)
        networkSession.cleanObservers(context)

        // An empty result is turned into a DEFAULT failure even though the transfer itself
        // succeeded, and oneMessage keeps its previous value.
        if (response.result.isEmpty()) {
            // Send back a failed request status if there are no networks available
            val newFailureStatus = RequestStatus.failure(RequestStatus.Error.DEFAULT)
            status.value = newFailureStatus
            return
        }

        status.value = incomingStatus
        oneMessage.value = response
    }

    private fun onFailure( incomingStatus: RequestStatus ) {
        status.value = incomingStatus
        networkSession.cleanObservers(context)
    }
}
