/*
 * Carries a board to onBoardCopied of the wrapped listener, skipping the call if owner.listener is
 * null when the task runs.
 */
package com.belrazo.binder.board;

class ItemStartedTask implements Runnable {
    final MainThreadListener owner;
    final BoardState board;

    ItemStartedTask(MainThreadListener w, BoardState e) {
        owner = w;
        board = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onBoardCopied(board);
        }
    }
}
