/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: the
 * profile scopes the app asks for.
 */
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope {

    private ProfileScope() {
    }

    public static Scope profile() {
        return new Scope("profile");
    }

    public static Scope postalCode() {
        return new Scope("postal_code");
    }

    public static Scope userId() {
        return new Scope("profile:user_id");
    }
}
