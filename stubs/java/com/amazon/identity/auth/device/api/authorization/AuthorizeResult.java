/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: the
 * answer to a token request or a sign-in; the access token is null when no user has authorised.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {

    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "AuthorizeResult{accessToken=" + (accessToken != null ? "present" : "none") + "}";
    }
}
