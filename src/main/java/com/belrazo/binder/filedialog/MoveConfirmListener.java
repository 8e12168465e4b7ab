/*
 * Confirmation callback that passes the selected items to the board view model's countRecords when
 * a view model exists. It then leaves selection mode whether or not that call was made.
 */
package com.belrazo.binder.filedialog;

import com.belrazo.binder.util.MXAlertDialog;

import java.util.List;

class MoveConfirmListener implements MXAlertDialog.ConfirmCallback {
    final FilesFragment fragment;
    final List items;

    MoveConfirmListener(FilesFragment fragment, List items) {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void onConfirm() {
        if (fragment.boardViewModel != null) {
            fragment.boardViewModel.countRecords(items);
        }
        fragment.exitSelectionMode();
    }

    @Override
    public void onAction() {
    }
}
