/*
 * Passes a board and its category to onBoardAddedToCategory of the wrapped listener, skipping the
 * call if owner.listener is null at run time.
 */
package com.belrazo.binder.board;

class PairTask implements Runnable {
    final MainThreadListener owner;
    final BoardState board;
    final CategoryEntry category;

    PairTask(MainThreadListener w, BoardState e, CategoryEntry c) {
        owner = w;
        board = e;
        category = c;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardAddedToCategory(board, category);
        }
    }
}
