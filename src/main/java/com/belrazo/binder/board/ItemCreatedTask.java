/*
 * Carries a board to onBoardCreated of owner.listener, which is read when the task runs, so a
 * listener cleared in the meantime is skipped.
 */
package com.belrazo.binder.board;

class ItemCreatedTask implements Runnable {
    final MainThreadListener owner;
    final BoardState board;

    ItemCreatedTask(MainThreadListener w, BoardState e) {
        owner = w;
        board = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardCreated(board);
        }
    }
}
