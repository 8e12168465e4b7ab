/*
 * Replays onCreateBoardWithSourceFailed with code, message and detail on owner.listener. The
 * detail is whatever the caller passed as its third argument, and a null listener at run time
 * skips the call.
 */
package com.belrazo.binder.board;

class CodeUpdateTask implements Runnable {
    final MainThreadListener owner;
    final int code;
    final String message;
    final String detail;

    CodeUpdateTask(MainThreadListener w, int c, String m, String d) {
        owner = w;
        code = c;
        message = m;
        detail = d;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onCreateBoardWithSourceFailed(code, message, detail);
        }
    }
}
