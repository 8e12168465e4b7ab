/*
 * Replays onCopyBoardFailed with the saved code and message, calling owner.listener only if it is
 * non-null at run time.
 */
package com.belrazo.binder.board;

class ErrorTask implements Runnable {
    final MainThreadListener owner;
    final int code;
    final String message;

    ErrorTask(MainThreadListener w, int c, String m) {
        owner = w;
        code = c;
        message = m;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onCopyBoardFailed(code, message);
        }
    }
}
