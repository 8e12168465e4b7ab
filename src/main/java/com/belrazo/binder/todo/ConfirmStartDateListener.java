package com.belrazo.binder.todo;

import android.content.DialogInterface;

class ConfirmStartDateListener implements DialogInterface.OnClickListener {
    final TaskDetailsFragment owner;

    ConfirmStartDateListener(TaskDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // This needs a model and a selected date. The view shows the new start date only when
        // setDueDate returns 10000.
        java.util.Calendar calendar = owner.dateDialog.getSelectedDate();
        if (owner.todoModel != null && calendar != null) {
            int ret = owner.todoModel.setDueDate(calendar.getTimeInMillis());
            if (ret == 10000) {
                TaskDetailsFragment.applyStartDate(owner, owner.todoModel);
            }
        }
    }
}
