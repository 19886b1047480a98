/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: the
 * error handed to a Listener's onError.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
