/*
 * Dialog button listener that resets the owning fragment's due date to 0, and ignores the click
 * while the fragment has no to-do model.
 */
package com.belrazo.binder.todo;

import android.content.DialogInterface;

class ClearStartDateListener implements DialogInterface.OnClickListener {
    final TaskDetailsFragment owner;

    ClearStartDateListener(TaskDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (owner.todoModel != null)
            owner.todoModel.setDueDate(0L);
    }
}
