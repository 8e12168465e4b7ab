package com.belrazo.binder.board;

/**
 * Deferred onNotifyError call that keeps the code and message from construction.
 */
class NotifyCodeMessageN implements Runnable {
    final BoardListenerAdapter owner;
    final int code;
    final String message;

    NotifyCodeMessageN(BoardListenerAdapter hub, int statusCode, String text) {
        owner = hub;
        code = statusCode;
        message = text;
    }

    @Override
    public void run() {
        // The listener is read at run time; if it is null, the status is dropped.
        if (owner.listener != null) owner.listener.onNotifyError(code, message);
    }
}
