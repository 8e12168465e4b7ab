package com.belrazo.binder.board;

/**
 * Deferred onEntryGroupAdded call that pairs a board state with its group.
 */
class NotifyItemPayloadA implements Runnable {
    final BoardListenerAdapter owner;
    final BoardState item;
    final GroupWrapper payload;

    NotifyItemPayloadA(BoardListenerAdapter hub, BoardState boardState, GroupWrapper group) {
        owner = hub;
        item = boardState;
        payload = group;
    }

    @Override
    public void run() {
        // The listener is read at run time, so the current listener, not the one at construction,
        // receives it.
        if (owner.listener != null) owner.listener.onEntryGroupAdded(item, payload);
    }
}
