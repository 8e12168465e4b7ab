/*
 * Pairs a response callback with caller-supplied user data so both can be stored and handed back
 * together; both are fixed when the holder is constructed.
 */
package com.belrazo.binder.reactor;

public class CallbackHolder {
    private ResponseCallback callback = null;
    private Object userData = null;

    public CallbackHolder(ResponseCallback callback, Object userData) {
        this.callback = callback;
        this.userData = userData;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    public Object getUserData() {
        return userData;
    }

}
