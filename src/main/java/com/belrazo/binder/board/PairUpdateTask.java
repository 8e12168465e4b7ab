/*
 * Passes a board and its category to onBoardUpdatedInCategory of the wrapped listener, skipping
 * the call if owner.listener is null when the task runs.
 */
package com.belrazo.binder.board;

class PairUpdateTask implements Runnable {
    final MainThreadListener owner;
    final BoardState board;
    final CategoryEntry category;

    PairUpdateTask(MainThreadListener w, BoardState e, CategoryEntry c) {
        owner = w;
        board = e;
        category = c;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardUpdatedInCategory(board, category);
        }
    }
}
