/*
 * Calls onRefreshed on the adapter's listener when run, and does nothing if no listener is set.
 */
package com.belrazo.binder.board;

class NotifyOwnerB implements Runnable {
    final BoardListenerAdapter owner;

    NotifyOwnerB(BoardListenerAdapter hub) {
        owner = hub;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onRefreshed();
    }
}
