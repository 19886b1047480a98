/*
 * Sends a network configuration to the device over the device's own network. connect stores the
 * Network and sets the session status to NOT_CONNECTED before start subscribes, so the inherited
 * observer's first value makes it join the device network. When CONNECTED_TO_TARGET arrives,
 * onNetworkReady serializes the request, with the stored network as its data, and sends it.
 * onFinish then publishes whatever status the broadcast carried.
 */
package dm.beyond.beyondapp.requests

import android.arch.lifecycle.LifecycleOwner
import android.content.Context

import dm.beyond.beyondapp.deviceapi.AddNetworkRequest
import dm.beyond.beyondapp.deviceapi.Network
import dm.beyond.beyondapp.utils.GSONUtils
import dm.beyond.beyondapp.utils.NetworkSession

/**
 * Wraps communication with the device to send it a network configuration
 */
class ConfigNetworkRequest(networkSession: NetworkSession, context: Context): Request(networkSession, context) {

    companion object {
        private const val TAG = "AddNetworkRequest"
        private var ADD_NETWORK_RESPONSE_FILTER = "com.beyond.addnetwork.response"
    }

    private val addNetworkRequest: AddNetworkRequest = AddNetworkRequest()
    private lateinit var network: Network

    fun connect( network: Network ) {
        this.network = network
        networkSession.connectionStatus.value = NetworkSession.NetworkStatus.NOT_CONNECTED
        start()
    }

    override fun start() {
        status.value = RequestStatus.loading() // Set LOADING
        addNetworkRequest.data = network
        // The cast requires context to be a LifecycleOwner, such as an activity; any other Context
        // throws ClassCastException here.
        networkSession.connectionStatus.observe(context as LifecycleOwner, networkStatusObserver)
    }

    override fun onNetworkReady() {
        val jsonString = GSONUtils.toJSONString(addNetworkRequest)
        sendMessage(ADD_NETWORK_RESPONSE_FILTER, jsonString)
    }

    override fun onFinish(incomingStatus: RequestStatus, response: String) {
        // At this point it's independent of the error
        status.value = incomingStatus
        networkSession.cleanObservers(context)
    }
}
