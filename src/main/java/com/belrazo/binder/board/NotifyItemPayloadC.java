package com.belrazo.binder.board;

/**
 * Deferred onEntryGroupRemoved call that pairs a board state with its group.
 */
class NotifyItemPayloadC implements Runnable {
    final BoardListenerAdapter owner;
    final BoardState item;
    final GroupWrapper payload;

    NotifyItemPayloadC(BoardListenerAdapter hub, BoardState boardState, GroupWrapper group) {
        owner = hub;
        item = boardState;
        payload = group;
    }

    @Override
    public void run() {
        // The null check happens at run time, after any listener change since construction.
        if (owner.listener != null) owner.listener.onEntryGroupRemoved(item, payload);
    }
}
