/*
 * Calls onLoadEnd on the wrapped BoardPageListener when run, if that listener is not null by then.
 */
package com.belrazo.binder.board;

class PauseTask implements Runnable {
    final MainThreadSessionListener owner;

    PauseTask(MainThreadSessionListener w) {
        owner = w;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onLoadEnd();
        }
    }
}
