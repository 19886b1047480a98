/*
 * Base flow for a request to the device. start subscribes networkStatusObserver to the session's
 * connection status, and the observer joins the device network, calls onNetworkReady, reports a
 * failure or calls cleanObservers, depending on the status. Subclasses call sendMessage, which
 * registers two receivers and runs RequestAsyncTask. The task's broadcast reaches one of these
 * receivers, which reconnects to the original network and sets status, either directly or through
 * onFinish. status is the LiveData that callers watch.
 */
package dm.beyond.beyondapp.requests

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import dm.beyond.beyondapp.utils.NetworkSession

abstract class Request(val networkSession: NetworkSession, val context: Context) {

    companion object {
        private const val TAG = "DeviceApiRequest"
    }

    private val receiver = RequestBroadcastReceiver()
    private val deviceAPIFilter = IntentFilter(RequestAsyncTask.DEVICE_API_ERROR_ACTION)
    private val deviceAPIErrorReceiver = DeviceAPIErrorReceiver()

    val status = MutableLiveData<RequestStatus>()

    abstract fun start()

    abstract fun onNetworkReady()

    abstract fun onFinish(incomingStatus: RequestStatus, response: String)

    /**
     * Null values are logged and ignored, so the when below only sees real statuses.
     */
    protected val networkStatusObserver = Observer<NetworkSession.NetworkStatus> { networkStatus ->
        if (networkStatus == null) {
            Log.d(TAG, "NetworkStatus is null")
            return@Observer
        }

        when (networkStatus) {
            NetworkSession.NetworkStatus.NOT_CONNECTED -> {
                // Connect to the device network
                networkSession.connectToDesiredSSID(context)
            }
            NetworkSession.NetworkStatus.CONNECTED_TO_TARGET -> {
                // Interact with device
                onNetworkReady()
            }
            NetworkSession.NetworkStatus.UNABLE_TO_CONNECT -> {
                // Report the connection failure
                onNetworkFailure(RequestStatus.failure(RequestStatus.Error.UNABLE_TO_CONNECT))
            }
            NetworkSession.NetworkStatus.CONNECTED_TO_ORIGINAL -> {
                // Back on the original network, we must be finished
                networkSession.cleanObservers(context)
            }
            else -> {
                Log.d(TAG, "Network status: $networkStatus")
            }
        }
    }

    /**
     * The filter is built per call so the receiver matches exactly the action given. The same
     * action is passed to the task, so its result broadcast carries it. The error receiver is
     * registered as well, because the task answers with DEVICE_API_ERROR_ACTION when its
     * parameters are wrong.
     */
    protected fun sendMessage( action: String, message: String ) {
        val broadcastFilter = IntentFilter()
        broadcastFilter.addAction(action)
        context.registerReceiver(receiver, broadcastFilter)
        context.registerReceiver(deviceAPIErrorReceiver, deviceAPIFilter)

        RequestAsyncTask(context).execute(message, action )
    }

    /**
     * Unlike onDeviceAPIFailure, this also calls cleanObservers on the session.
     */
    private fun onNetworkFailure( incomingStatus: RequestStatus ) {
        status.value = incomingStatus
        networkSession.cleanObservers(context)
    }

    private fun onDeviceAPIFailure() {
        status.value = RequestStatus.failure(RequestStatus.Error.DEFAULT)
    }

    /**
     * If a receiver was never registered, the IllegalArgumentException from unregisterReceiver is
     * caught and logged instead of propagating.
     */
    fun clear() {
        try {
            context.unregisterReceiver(deviceAPIErrorReceiver)
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "DeviceAPIErrorReceiver is not registered")
        }
    }

    private inner class RequestBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                Log.d(TAG, "ScanBroadcastReceiver intent is null")
                return
            }

            // The receiver unregisters itself after the first answer, so a later broadcast with
            // the same action goes unhandled.
            context!!.unregisterReceiver(receiver)

            networkSession.reconnectToOriginalNetwork(context)

            // Response intents built by RequestAsyncTask hold a RequestStatus under this key on
            // both the success path and the timeout path.
            val status = intent.getSerializableExtra(RequestAsyncTask.REQUEST_STATUS_EXTRA) as RequestStatus
            val response = intent.getStringExtra(RequestAsyncTask.BEYOND_MESSAGE_EXTRA)

            // Hand the response to the request
            onFinish(status, response ?: "")
        }
    }

    private inner class DeviceAPIErrorReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            networkSession.reconnectToOriginalNetwork(context!!)
            onDeviceAPIFailure()
        }
    }
}
