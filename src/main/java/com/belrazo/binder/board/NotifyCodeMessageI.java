package com.belrazo.binder.board;

/**
 * Deferred onLockError call that keeps the code and message from construction.
 */
class NotifyCodeMessageI implements Runnable {
    final BoardListenerAdapter owner;
    final int code;
    final String message;

    NotifyCodeMessageI(BoardListenerAdapter hub, int statusCode, String text) {
        owner = hub;
        code = statusCode;
        message = text;
    }

    @Override
    public void run() {
        // The listener is read at run time; if it is null, the info is dropped.
        if (owner.listener != null) owner.listener.onLockError(code, message);
    }
}
