/*
 * Calls onReset on the wrapped BoardPageListener when run, provided that listener is still
 * non-null.
 */
package com.belrazo.binder.board;

class SessionIdleTask implements Runnable {
    final MainThreadSessionListener owner;

    SessionIdleTask(MainThreadSessionListener w) {
        owner = w;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onReset();
        }
    }
}
