/*
 * Carries a board and its message to onBoardCreatedWithSource of owner.listener, skipping the call
 * if that listener has become null before the task runs.
 */
package com.belrazo.binder.board;

class ItemMessageTask implements Runnable {
    final MainThreadListener owner;
    final BoardState board;
    final String message;

    ItemMessageTask(MainThreadListener w, BoardState e, String m) {
        owner = w;
        board = e;
        message = m;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardCreatedWithSource(board, message);
        }
    }
}
