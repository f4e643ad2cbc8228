/*
 * A single-method callback that delivers a request's outcome.
 */
package com.welvolia.inhouseads;

/**
 * Called on the UI thread with the result of a request: a JSONObject, a String or a Boolean, or
 * null when the request failed.
 */
public interface AmaActionCallback {
    void onSuccess(Object obj);
}
