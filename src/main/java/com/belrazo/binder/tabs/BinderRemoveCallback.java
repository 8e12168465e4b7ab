/*
 * Confirmation callback that removes the selected binder via the dispatcher's data source, then
 * resets the shared selection to null; onAction is empty.
 */
package com.belrazo.binder.tabs;

import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderSelection;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.util.MXAlertDialog;

class BinderRemoveCallback implements MXAlertDialog.ConfirmCallback {
    final MainActivity activity;

    BinderRemoveCallback(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onConfirm() {
        // A null selection skips everything; otherwise the selection is cleared whether or not a
        // data source was found.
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
