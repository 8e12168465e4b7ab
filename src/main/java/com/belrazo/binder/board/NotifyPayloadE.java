/*
 * When run, it hands the captured group to the adapter listener's onGroupChanged, and skips the
 * call if no listener is set.
 */
package com.belrazo.binder.board;

class NotifyPayloadE implements Runnable {
    final BoardListenerAdapter owner;
    final GroupWrapper payload;

    NotifyPayloadE(BoardListenerAdapter hub, GroupWrapper group) {
        owner = hub;
        payload = group;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onGroupChanged(payload);
    }
}
