/*
 * Carries a board to onBoardChanged of owner.listener, which is read at run time, so a listener
 * cleared in the meantime is skipped.
 */
package com.belrazo.binder.board;

class ItemTask implements Runnable {
    final MainThreadListener owner;
    final BoardState board;

    ItemTask(MainThreadListener w, BoardState e) {
        owner = w;
        board = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardChanged(board);
        }
    }
}
