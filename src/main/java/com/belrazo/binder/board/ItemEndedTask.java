/*
 * Carries a board to the wrapped listener's onBoardAdded. The listener is checked for null at run
 * time, so a cleared listener is skipped.
 */
package com.belrazo.binder.board;

class ItemEndedTask implements Runnable {
    final MainThreadListener owner;
    final BoardState board;

    ItemEndedTask(MainThreadListener w, BoardState e) {
        owner = w;
        board = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardAdded(board);
        }
    }
}
