/*
 * Confirmation callback that deletes the currently selected binder through the dispatcher's data
 * source and then clears the selection; its secondary action does nothing.
 */
package com.belrazo.binder.tabs;

import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderSelection;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.util.MXAlertDialog;

class BinderDeleteCallback implements MXAlertDialog.ConfirmCallback {
    final MainActivity activity;

    BinderDeleteCallback(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onConfirm() {
        // With no selection nothing happens; with a selection, the selection is cleared even when
        // no data source exists to remove it from.
        BoardState binder = BinderSelection.getInstance().getSelected();
        if (binder != null) {
            GroupDataSource dataSource = ActionDispatcher.getInstance().getDataSource();
            if (dataSource != null) {
                dataSource.removeBinder(binder);
            }
            BinderSelection.getInstance().setSelected(null);
        }
    }
    
    @Override
    public void onAction() {}
}
