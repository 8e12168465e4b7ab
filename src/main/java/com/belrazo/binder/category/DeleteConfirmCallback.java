/*
 * Deletes the captured category through ActionDispatcher when the confirm dialog is accepted; the
 * dialog's other action does nothing.
 */
package com.belrazo.binder.category;

import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.util.MXAlertDialog;

class DeleteConfirmCallback implements MXAlertDialog.ConfirmCallback {
    final CategoryListFragment fragment;
    /**
     * Captured when the dialog opens, so the entry deleted is the one that was long-pressed, even
     * if the list reloads in the meantime.
     */
    final CategoryEntry category;

    DeleteConfirmCallback(CategoryListFragment fragment, CategoryEntry category) {
        this.fragment = fragment;
        this.category = category;
    }

    @Override
    public void onConfirm() {
        ActionDispatcher.getInstance().deleteCategory(category);
    }

    @Override
    public void onAction() {

    }
}
