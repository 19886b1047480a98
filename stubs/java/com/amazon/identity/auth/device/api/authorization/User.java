/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: the
 * profile of the user who authorised, as set with AuthorizationManager.setStandInUser.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {

    private final String userId;

    private User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** Answers on the main thread: the stand-in user, or an error when none has authorised. */
    public static void fetch(Context context, final Listener<User, AuthError> listener) {
        final String userId = AuthorizationManager.standInUserId();
        AuthorizationManager.answer(new Runnable() {
            @Override
            public void run() {
                if (userId != null) {
                    listener.onSuccess(new User(userId));
                } else {
                    listener.onError(new AuthError("No user has authorised"));
                }
            }
        });
    }
}
