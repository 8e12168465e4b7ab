/*
 * Calls onPageUpdated on the wrapped BoardPageListener when run, provided that listener is still
 * non-null.
 */
package com.belrazo.binder.board;

class SessionStartTask implements Runnable {
    final MainThreadSessionListener owner;

    SessionStartTask(MainThreadSessionListener w) {
        owner = w;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onPageUpdated();
        }
    }
}
