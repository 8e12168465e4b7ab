/*
 * Calls onLoadStart on the wrapped BoardPageListener when run, provided that listener is still
 * non-null.
 */
package com.belrazo.binder.board;

class StopTask implements Runnable {
    final MainThreadSessionListener owner;

    StopTask(MainThreadSessionListener w) {
        owner = w;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onLoadStart();
        }
    }
}
