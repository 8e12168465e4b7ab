/*
 * Signals onBoardMembersUpdated, with no payload, to owner.listener if that listener is still set
 * when the task runs.
 */
package com.belrazo.binder.board;

class CompletedTask implements Runnable {
    final MainThreadListener owner;

    CompletedTask(MainThreadListener w) {
        owner = w;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardMembersUpdated();
        }
    }
}
