/*
 * Passes the saved status code to onPageStatusChanged of the wrapped listener, skipping the call
 * if the listener is null at run time.
 */
package com.belrazo.binder.board;

class IntTask implements Runnable {
    final MainThreadSessionListener owner;
    final int code;

    IntTask(MainThreadSessionListener w, int c) {
        owner = w;
        code = c;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onPageStatusChanged(code);
        }
    }
}
