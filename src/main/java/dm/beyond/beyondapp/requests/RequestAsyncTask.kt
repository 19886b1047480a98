/*
 * Sends one line of text to the device over TCP in the background and broadcasts the outcome.
 * execute takes the message and the reply action. doInBackground tries up to MAX_ATTEMPTS
 * exchanges through startTCPProcess, sleeping between failures. It builds an intent with the given
 * action, holding either a success status with the reply line or a TIMEOUT failure. With the wrong
 * number of parameters it builds a DEVICE_API_ERROR_ACTION intent instead. onPostExecute
 * broadcasts the intent on the main thread.
 */
package dm.beyond.beyondapp.requests

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Send data to the beyond device via TCP
 */
class RequestAsyncTask( val context: Context ): AsyncTask<String, Boolean, Intent>() {

    companion object {
        const val TAG = "TCPAsyncTask"
        const val MAX_ATTEMPTS = 5
        const val BEYOND_TCP_ERROR = "Error communicating with beyond device"
        /**
         * Read from a system property so the device address can be overridden, falling back to the
         * literal default.
         */
        val BEYOND_IP_ADDRESS: String = System.getProperty("beyond.device.ip", "192.168.34.1")
        const val BEYOND_TCP_PORT = 50141
        const val DEVICE_API_ERROR_ACTION = "device-api-error-action"
        const val REQUEST_STATUS_EXTRA = "request-status-extra"
        const val BEYOND_MESSAGE_EXTRA = "beyond-message-extra"
    }

    override fun doInBackground(vararg params: String): Intent {
        // Request.sendMessage passes exactly two values: the message first, then the action.
        if (params.size != 2) {
            return buildDeviceApiErrorIntent()
        }

        val writeMessage = params[0]
        val action = params[1]
        val intent = Intent(action)

        // Let's try to connect a few times
        var attempt = 0
        // With MAX_ATTEMPTS 5 and a 3 s sleep after every failed attempt, including the last one,
        // a device that never answers costs five connection tries plus 15 s of sleeping before the
        // TIMEOUT result.
        for (i in 1..MAX_ATTEMPTS) {
            Log.d(TAG, "Attempting to connect with beyond device : attempt $attempt/$MAX_ATTEMPTS")
            val message = startTCPProcess(writeMessage)

            // The sentinel string marks failure, so a reply equal to it would be retried like an
            // error.
            if (message != BEYOND_TCP_ERROR) {
                intent.putExtra(REQUEST_STATUS_EXTRA, RequestStatus.success())
                intent.putExtra(BEYOND_MESSAGE_EXTRA, message)
                return intent
            }

            attempt++
            // Wait before trying again
            Thread.sleep(3000)
        }

        intent.putExtra(REQUEST_STATUS_EXTRA, RequestStatus.failure(RequestStatus.Error.TIMEOUT))
        return intent
    }

    override fun onPostExecute(result: Intent) {
        context.sendBroadcast(result)
    }

    private fun buildDeviceApiErrorIntent(): Intent {
        Log.d(TAG, "TCPTask without params")
        val intent = Intent(DEVICE_API_ERROR_ACTION)
        intent.putExtra(REQUEST_STATUS_EXTRA, RequestStatus.failure(RequestStatus.Error.DEFAULT))
        return intent
    }

    private fun startTCPProcess(request: String) : String {
        Log.d(TAG, "Starting TCP process")

        try {
            val socket = buildBeyondSocket()
            val output = PrintWriter(BufferedWriter(OutputStreamWriter(socket.getOutputStream())), true)
            val input = BufferedReader(InputStreamReader(socket.getInputStream()))

            try {
                output.println(request)
                output.flush()

                // Collect the response
                val message = input.readLine()
                Log.d(TAG, "Message received from packet: $message")
                return message
            } catch (e: SocketTimeoutException) {
                Log.d(TAG, "Timeout receiving config")
            } catch (e: Exception) {
                Log.d(TAG, "An error occurring while connecting to Beyond device")
            } finally {
                // The socket is closed on every path out of the inner try, including the early
                // return.
                socket.close()
            }
        } catch (e: IOException) {
            Log.d(TAG, "Connection exception: $e")
        }

        return BEYOND_TCP_ERROR
    }

    private fun buildBeyondSocket() : Socket {
        val deverIP = InetAddress.getByName(BEYOND_IP_ADDRESS)
        val socket = Socket(deverIP, BEYOND_TCP_PORT)
        socket.setSoTimeout(3000)

        return socket
    }
}
