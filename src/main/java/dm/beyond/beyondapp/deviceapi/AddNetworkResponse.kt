/*
 * Reply to an add-network request, holding only a version and the response tag.
 */
package dm.beyond.beyondapp.deviceapi

class AddNetworkResponse {
    var version = "0"
    var response = "addNetwork"
}
