/*
 * Stand-in for the Crashlytics kit of the Fabric SDK, which no registry serves: accepts the calls
 * and does nothing else. No crash or user data is collected or sent.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }
}
