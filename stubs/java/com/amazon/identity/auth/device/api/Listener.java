/*
 * Stand-in for Login with Amazon, which no registry serves and which is not rebuilt here: the
 * callback that receives one answer, a result or an error.
 */
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {

    void onSuccess(T result);

    void onError(U error);
}
