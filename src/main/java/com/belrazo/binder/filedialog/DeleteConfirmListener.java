/*
 * Confirmation callback that deletes the given items through the board view model when one exists.
 * On confirm it leaves selection mode either way, and the extra action does nothing.
 */
package com.belrazo.binder.filedialog;

import com.belrazo.binder.util.MXAlertDialog;

import java.util.List;

class DeleteConfirmListener implements MXAlertDialog.ConfirmCallback {
    final FilesFragment fragment;
    final List items;

    DeleteConfirmListener(FilesFragment fragment, List items) {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public void onConfirm() {
        if (fragment.boardViewModel != null) {
            fragment.boardViewModel.deletePages(items);
        }
        fragment.exitSelectionMode();
    }

    @Override
    public void onAction() {
    }
}
