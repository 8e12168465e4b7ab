/*
 * Passes a board and category to onBoardRemovedFromCategory of owner.listener. This run-time null
 * check is the only one the event gets, because its poster does not check.
 */
package com.belrazo.binder.board;

class PairChangedTask implements Runnable {
    final MainThreadListener owner;
    final BoardState board;
    final CategoryEntry category;

    PairChangedTask(MainThreadListener w, BoardState e, CategoryEntry c) {
        owner = w;
        board = e;
        category = c;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardRemovedFromCategory(board, category);
        }
    }
}
