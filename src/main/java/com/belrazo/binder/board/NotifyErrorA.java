/*
 * Runnable posted by BinderListenerForwarder.onFailure. When run, it forwards the captured code
 * and message to the forwarder's delegate if one is still set.
 */
package com.belrazo.binder.board;

class NotifyErrorA implements Runnable {
    final BinderListenerForwarder owner;
    final int code;
    final String message;

    NotifyErrorA(BinderListenerForwarder forwarder, int statusCode, String text) {
        owner = forwarder;
        code = statusCode;
        message = text;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onFailure(code, message);
    }
}
