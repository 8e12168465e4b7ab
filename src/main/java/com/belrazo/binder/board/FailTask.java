/*
 * Replays onFailed with the saved code and message on the wrapped BoardPageListener, or does
 * nothing if that listener is null when the task runs.
 */
package com.belrazo.binder.board;

class FailTask implements Runnable {
    final MainThreadSessionListener owner;
    final int code;
    final String message;

    FailTask(MainThreadSessionListener w, int c, String m) {
        owner = w;
        code = c;
        message = m;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onFailed(code, message);
        }
    }
}
