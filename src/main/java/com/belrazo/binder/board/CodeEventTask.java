/*
 * Replays onBoardMemberRequestFailed with the saved code and message, calling owner.listener only
 * if it is still non-null when the task runs.
 */
package com.belrazo.binder.board;

class CodeEventTask implements Runnable {
    final MainThreadListener owner;
    final int code;
    final String message;

    CodeEventTask(MainThreadListener w, int c, String m) {
        owner = w;
        code = c;
        message = m;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardMemberRequestFailed(code, message);
        }
    }
}
