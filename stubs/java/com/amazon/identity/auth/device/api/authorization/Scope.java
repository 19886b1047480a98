/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: a named
 * permission asked for at sign-in.
 */
package com.amazon.identity.auth.device.api.authorization;

public class Scope {

    private final String name;

    Scope(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
