/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: the
 * answer to a sign-in that ended without an authorised user.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {

    private final String description;

    AuthCancellation(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AuthCancellation{" + description + "}";
    }
}
