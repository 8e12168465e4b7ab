/*
 * owner.listener is read only when run. With no listener set at that point, the deleted board
 * state is not reported.
 */
package com.belrazo.binder.board;

/**
 * Deferred onEntryDeleted call that holds one board state.
 */
class NotifyItemF implements Runnable {
    final BoardListenerAdapter owner;
    final BoardState item;

    NotifyItemF(BoardListenerAdapter hub, BoardState boardState) {
        owner = hub;
        item = boardState;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onEntryDeleted(item);
    }
}
