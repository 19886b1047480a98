/*
 * Holds a request's state and, for failures, its error, as passed between the TCP task, the
 * receivers and LiveData observers. The private constructor leaves the three factories as the only
 * way to build one: success and loading carry no error, and failure always carries one. It is
 * Serializable so it can travel as an intent extra.
 */
package dm.beyond.beyondapp.requests

import android.content.Context

import dm.beyond.beyondapp.R

import java.io.Serializable

// TODO: Better Name
class RequestStatus private constructor(val state: State, val error: Error?) : Serializable {

    enum class State {
        SUCCESS, FAILURE, LOADING
    }

    enum class Error {
        DEFAULT, USERNAME_MISSING, PASSWORD_MISSING, INVALID_USERNAME_PASSWORD, CONNECTION_FAILED, USERNAME_TAKEN, EMAIL_NOT_FOUND, DIFFERENT_OWNER, TIMEOUT, UNABLE_TO_CONNECT;

        /**
         * Only TIMEOUT and UNABLE_TO_CONNECT have their own text; every other error shares the
         * default wifi message.
         */
        fun getMessage( context : Context ): String {
            return when (this) {
                TIMEOUT -> context.getString(R.string.config_wifi_error_timeout)
                UNABLE_TO_CONNECT -> { context.getString(R.string.config_wifi_error_not_connect) }
                else -> {
                    context.getString(R.string.wifi_error_default)
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun success(): RequestStatus {
            return RequestStatus(State.SUCCESS, null)
        }

        @JvmStatic
        fun failure( error: Error ): RequestStatus {
            return RequestStatus(State.FAILURE, error)
        }

        @JvmStatic
        fun loading(): RequestStatus {
            return RequestStatus(State.LOADING, null)
        }
    }
}
