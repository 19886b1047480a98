/*
 * Describes a Wi-Fi network; it counts as valid only when SSID and encryption are both non-empty.
 */
package dm.beyond.beyondapp.deviceapi

import java.io.Serializable

class Network(val ssid: String, val encryption: String) : Serializable {
    lateinit var rssi: String
    var key: String = ""

    override fun toString(): String = ssid

    fun isValid(): Boolean = ssid.isNotEmpty() && encryption.isNotEmpty()
}
