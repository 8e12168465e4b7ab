/*
 * Dialog button listener that clears the owning fragment's reminder by setting it to 0, and does
 * nothing while the fragment has no to-do model.
 */
package com.belrazo.binder.todo;

import android.content.DialogInterface;

class ClearDueDateListener implements DialogInterface.OnClickListener {
    final TaskDetailsFragment owner;

    ClearDueDateListener(TaskDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (owner.todoModel != null) {
            owner.todoModel.setReminder(0L);
        }
    }
}
