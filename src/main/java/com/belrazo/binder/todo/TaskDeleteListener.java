/*
 * Confirm callback for a delete dialog: confirming deletes through the owning fragment's to-do
 * model when one exists, and the other action does nothing.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.util.MXAlertDialog;

class TaskDeleteListener implements MXAlertDialog.ConfirmCallback {
    final TaskDetailsFragment owner;

    TaskDeleteListener(TaskDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm() {
        if (owner.todoModel != null)
            owner.todoModel.delete();
    }

    @Override
    public void onAction() {

    }
}
