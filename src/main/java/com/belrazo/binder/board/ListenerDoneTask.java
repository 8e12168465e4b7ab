/*
 * Signals onBoardsReloaded, with no payload, to owner.listener if that listener is still set when
 * the task runs.
 */
package com.belrazo.binder.board;

class ListenerDoneTask implements Runnable {
    final MainThreadListener owner;

    ListenerDoneTask(MainThreadListener w) {
        owner = w;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardsReloaded();
        }
    }
}
