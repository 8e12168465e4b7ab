package com.belrazo.binder.board;

/**
 * Deferred onEntryGroupUpdated call that pairs a board state with its group.
 */
class NotifyItemPayloadB implements Runnable {
    final BoardListenerAdapter owner;
    final BoardState item;
    final GroupWrapper payload;

    NotifyItemPayloadB(BoardListenerAdapter hub, BoardState boardState, GroupWrapper group) {
        owner = hub;
        item = boardState;
        payload = group;
    }

    @Override
    public void run() {
        // If the listener is null when this runs, the change is dropped.
        if (owner.listener != null) owner.listener.onEntryGroupUpdated(item, payload);
    }
}
