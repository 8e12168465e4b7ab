package com.belrazo.binder.board;

/**
 * Deferred onReady call with no arguments beyond the owning adapter.
 */
class NotifyOwnerC implements Runnable {
    final BoardListenerAdapter owner;

    NotifyOwnerC(BoardListenerAdapter hub) {
        owner = hub;
    }

    @Override
    public void run() {
        // The listener is read at run time; if it is null, nothing happens.
        if (owner.listener != null) owner.listener.onReady();
    }
}
