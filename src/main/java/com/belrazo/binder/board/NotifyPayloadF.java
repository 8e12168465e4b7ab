/*
 * When run, it passes the captured group to the adapter listener's onGroupRemoved, and does
 * nothing if the listener is null.
 */
package com.belrazo.binder.board;

class NotifyPayloadF implements Runnable {
    final BoardListenerAdapter owner;
    final GroupWrapper payload;

    NotifyPayloadF(BoardListenerAdapter hub, GroupWrapper group) {
        owner = hub;
        payload = group;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onGroupRemoved(payload);
    }
}
