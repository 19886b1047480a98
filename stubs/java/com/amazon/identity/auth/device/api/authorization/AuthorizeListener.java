/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: receives
 * the answer to AuthorizationManager.authorize, registered on a RequestContext.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public abstract class AuthorizeListener implements Listener<AuthorizeResult, AuthError> {

    public abstract void onCancel(AuthCancellation cancellation);
}
