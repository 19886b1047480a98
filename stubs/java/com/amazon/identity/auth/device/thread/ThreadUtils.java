/*
 * Stand-in for the thread helper of Login with Amazon, which no registry serves: runs code on the
 * main thread, at once when called there, else posted to the main looper.
 */
package com.amazon.identity.auth.device.thread;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
