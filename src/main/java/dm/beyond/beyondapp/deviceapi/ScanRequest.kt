/*
 * Fixed scan request holding version "0" and the request tag "scan".
 */
package dm.beyond.beyondapp.deviceapi

class ScanRequest {
    val version = "0"
    val request = "scan"
}
