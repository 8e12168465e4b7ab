/*
 * Delivery depends on the adapter's listener as it stands when this runs. A null listener at that
 * moment means onEntrySaved is never called.
 */
package com.belrazo.binder.board;

/**
 * Deferred onEntrySaved call that holds one board state.
 */
class NotifyItemSingleC implements Runnable {
    final BoardListenerAdapter owner;
    final BoardState item;

    NotifyItemSingleC(BoardListenerAdapter hub, BoardState boardState) {
        owner = hub;
        item = boardState;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onEntrySaved(item);
    }
}
