/*
 * Holds a device's scan reply and parses it from JSON: buildFromJSON reads the "result" array and
 * turns each entry's SSID and encryption fields into a Network.
 */
package dm.beyond.beyondapp.deviceapi

import java.io.Serializable

import org.json.JSONObject

class ScanResponse : Serializable {
    var version = 0
    var response = "scan"
    lateinit var result: Array<Network>

    override fun toString(): String {
        return "ScanResponse:" +
                "{version:" + this.version +
                ", scan:" + this.result.contentToString() +
                "}"
    }

    companion object {
        fun buildFromJSON(json: String): ScanResponse {
            val response = ScanResponse()
            val scanObject = JSONObject(json)
            val scanArray = ArrayList<Network>()
            if (scanObject.getJSONArray("result") == null) {
                return response
            }
            val jsonArray = scanObject.getJSONArray("result")
            // An empty array gives the range 0..-1, so the loop is skipped and result becomes an
            // empty array.
            for (i in 0..(jsonArray.length() - 1)) {
                val jsonItem = jsonArray.get(i) as JSONObject
                val ssid = jsonItem.get("SSID") as String
                val encryption = jsonItem.get("encryption") as String
                // Only SSID and encryption are read; rssi and key keep their defaults.
                scanArray.add(Network(ssid, encryption))
            }

            response.result = scanArray.toTypedArray()
            return response
        }
    }
}
