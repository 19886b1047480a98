/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: holds
 * the listeners that receive the answers to AuthorizationManager.authorize.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.ArrayList;
import java.util.List;

public class RequestContext {

    private final List<AuthorizeListener> listeners = new ArrayList<>();

    private RequestContext() {
    }

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /** No sign-in screen is ever left, so no answer waits here: answers are posted when given. */
    public void onResume() {
    }

    /** The stand-in's own plumbing: the listeners registered so far, for AuthorizationManager. */
    public List<AuthorizeListener> getRegisteredListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
