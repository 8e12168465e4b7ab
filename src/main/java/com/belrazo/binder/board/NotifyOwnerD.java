package com.belrazo.binder.board;

/**
 * Deferred onStopped call with no arguments beyond the owning adapter.
 */
class NotifyOwnerD implements Runnable {
    final BoardListenerAdapter owner;

    NotifyOwnerD(BoardListenerAdapter hub) {
        owner = hub;
    }

    @Override
    public void run() {
        // The listener is read at run time; if it is null, nothing happens.
        if (owner.listener != null) owner.listener.onStopped();
    }
}
