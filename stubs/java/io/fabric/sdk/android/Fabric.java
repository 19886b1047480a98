/*
 * Stand-in for the Fabric SDK, which no registry serves: accepts the calls and does nothing else.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /** Accepts the context and the kits; nothing is started or reported. */
    public static void with(Context context, Kit... kits) {
    }
}
