/*
 * Replays onError with the saved code and message on the MainThreadSessionListener's wrapped
 * listener, skipping the call if that listener is null at run time.
 */
package com.belrazo.binder.board;

class CodeTask implements Runnable {
    final MainThreadSessionListener owner;
    final int code;
    final String message;

    CodeTask(MainThreadSessionListener w, int c, String m) {
        owner = w;
        code = c;
        message = m;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onError(code, message);
        }
    }
}
