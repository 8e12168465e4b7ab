package com.belrazo.binder.board;

/**
 * Deferred onEntryError call that keeps the board state, code and message together.
 */
class NotifyItemCodeA implements Runnable {
    final BoardListenerAdapter owner;
    final BoardState item;
    final int code;
    final String message;

    NotifyItemCodeA(BoardListenerAdapter hub, BoardState boardState, int statusCode, String text) {
        owner = hub;
        item = boardState;
        code = statusCode;
        message = text;
    }

    @Override
    public void run() {
        // The listener is read at run time, so an error for a cleared listener is dropped.
        if (owner.listener != null) owner.listener.onEntryError(item, code, message);
    }
}
