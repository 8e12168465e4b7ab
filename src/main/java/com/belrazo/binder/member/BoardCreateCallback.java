/*
 * Receives the result of the board creation started by SelectBinderFragment.createBinder. Both
 * outcomes dismiss the loading HUD shown there and close the board factory. Only success opens the
 * new binder through the fragment and then reloads the list.
 */
package com.belrazo.binder.member;

import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.NoOpBinderListener;
import com.belrazo.binder.widget.ProgressHud;

class BoardCreateCallback extends NoOpBinderListener {

    final SelectBinderFragment owner;
    final GroupDataSource binderManager;

    BoardCreateCallback(SelectBinderFragment owner, GroupDataSource binderManager) {
        this.owner = owner;
        this.binderManager = binderManager;
    }

    @Override
    public void onBoardCreated(BoardState board) {
        ProgressHud.dismissLocked();
        owner.openCreatedBinder(board);
        owner.reloadBinders();
        binderManager.close();
    }

    @Override
    public void onCreateBoardFailed(int errorCode, String message) {
        // A failure is only logged; in this callback the user sees nothing beyond the HUD going
        // away.
        SelectBinderFragment.LOG.error("{}: {}", SelectBinderFragment.TAG,
                "onBoardCreatedFailed(), errorCode = " + errorCode
                + ", message = " + message);
        ProgressHud.dismissLocked();
        binderManager.close();
    }
}
