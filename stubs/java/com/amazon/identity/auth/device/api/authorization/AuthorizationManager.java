/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: no
 * sign-in screen and no network. Until a user is set with setStandInUser (the stand-in's own
 * hook, for a test or the start), getToken answers with no token and authorize answers
 * onCancel. Once set, authorize answers onSuccess with the user's token, getToken gives that
 * token and User.fetch gives that user's id. Answers are posted to the main thread.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public final class AuthorizationManager {

    private static volatile String[] standInUser;

    private AuthorizationManager() {
    }

    /**
     * The stand-in's own hook: makes userId the authorised user, with token as its access token.
     * A null userId clears it, so no user has authorised.
     */
    public static void setStandInUser(String userId, String token) {
        standInUser = userId == null ? null : new String[]{userId, token};
    }

    static String standInUserId() {
        String[] user = standInUser;
        return user == null ? null : user[0];
    }

    private static String standInToken() {
        String[] user = standInUser;
        return user == null ? null : user[1];
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void getToken(Context context, Scope[] scopes,
                                final Listener<AuthorizeResult, AuthError> listener) {
        final AuthorizeResult result = new AuthorizeResult(standInToken());
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }

    public static void authorize(AuthorizeRequest request) {
        final boolean authorised = standInUserId() != null;
        final String token = standInToken();
        for (final AuthorizeListener listener : request.getRequestContext().getRegisteredListeners()) {
            answer(new Runnable() {
                @Override
                public void run() {
                    if (authorised) {
                        listener.onSuccess(new AuthorizeResult(token));
                    } else {
                        listener.onCancel(new AuthCancellation("no user has authorised"));
                    }
                }
            });
        }
    }
}
