/*
 * Replays onBoardRequestFailed with the saved code and message on owner.listener, which is checked
 * for null when the task runs, not when it is posted.
 */
package com.belrazo.binder.board;

class CodeMessageTask implements Runnable {
    final MainThreadListener owner;
    final int code;
    final String message;

    CodeMessageTask(MainThreadListener w, int c, String m) {
        owner = w;
        code = c;
        message = m;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardRequestFailed(code, message);
        }
    }
}
