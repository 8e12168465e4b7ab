package com.belrazo.binder.board;

/**
 * Deferred onError call that carries a code, a message and a separate detail string.
 */
class NotifyDetailA implements Runnable {
    final BoardListenerAdapter owner;
    final int code;
    final String message;
    final String detail;

    NotifyDetailA(BoardListenerAdapter hub, int statusCode, String text, String detailText) {
        owner = hub;
        code = statusCode;
        message = text;
        detail = detailText;
    }

    @Override
    public void run() {
        // The listener is read at run time; if it is null, the error is dropped.
        if (owner.listener != null) owner.listener.onError(code, message, detail);
    }
}
