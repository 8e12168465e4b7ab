package com.belrazo.binder.board;

/**
 * Deferred onJoinError call that keeps the code and message from construction.
 */
class NotifyCodeMessageM implements Runnable {
    final BoardListenerAdapter owner;
    final int code;
    final String message;

    NotifyCodeMessageM(BoardListenerAdapter hub, int statusCode, String text) {
        owner = hub;
        code = statusCode;
        message = text;
    }

    @Override
    public void run() {
        // The listener is read at run time; if it is null, the message is dropped.
        if (owner.listener != null) owner.listener.onJoinError(code, message);
    }
}
