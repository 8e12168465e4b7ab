package com.belrazo.binder.board;

/**
 * Deferred onAccountUpdated call that pairs a contact session with a message.
 */
class NotifyTargetA implements Runnable {
    final BoardListenerAdapter owner;
    final ContactSession target;
    final String message;

    NotifyTargetA(BoardListenerAdapter hub, ContactSession contact, String text) {
        owner = hub;
        target = contact;
        message = text;
    }

    @Override
    public void run() {
        // The listener is read at run time; if it is null, the message for this contact is
        // dropped.
        if (owner.listener != null) owner.listener.onAccountUpdated(target, message);
    }
}
