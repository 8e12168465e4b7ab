/*
 * The listener is read from the adapter only when run. If it is null then, the contact session is
 * dropped without notice.
 */
package com.belrazo.binder.board;

/**
 * Deferred onAccountRemoved call that holds one contact session.
 */
class NotifyTargetB implements Runnable {
    final BoardListenerAdapter owner;
    final ContactSession target;

    NotifyTargetB(BoardListenerAdapter hub, ContactSession contact) {
        owner = hub;
        target = contact;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onAccountRemoved(target);
    }
}
