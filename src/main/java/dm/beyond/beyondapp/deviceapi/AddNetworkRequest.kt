/*
 * Request body for adding a network, carrying the chosen Network as its data.
 */
package dm.beyond.beyondapp.deviceapi

class AddNetworkRequest {
    var version = 0
    var request = "addNetwork"
    lateinit var data: Network
}
