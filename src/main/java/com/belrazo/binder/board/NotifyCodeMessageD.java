package com.belrazo.binder.board;

/**
 * Queued onItemMoved call that keeps the code and message from the forwarder's call.
 */
class NotifyCodeMessageD implements Runnable {
    final BinderEventListenerForwarder owner;
    final int code;
    final String message;

    NotifyCodeMessageD(BinderEventListenerForwarder forwarder, int statusCode, String text) {
        owner = forwarder;
        code = statusCode;
        message = text;
    }

    @Override
    public void run() {
        // The delegate is read at run time; if it is null, the event is dropped.
        if (owner.delegate != null) owner.delegate.onItemMoved(code, message);
    }
}
