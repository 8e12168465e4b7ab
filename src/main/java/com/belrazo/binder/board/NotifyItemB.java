/*
 * The listener is looked up on the adapter at run time, so if the listener was cleared after
 * construction, the board state is dropped.
 */
package com.belrazo.binder.board;

/**
 * Deferred onEntryUpdated call that holds one board state.
 */
class NotifyItemB implements Runnable {
    final BoardListenerAdapter owner;
    final BoardState item;

    NotifyItemB(BoardListenerAdapter hub, BoardState boardState) {
        owner = hub;
        item = boardState;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onEntryUpdated(item);
    }
}
