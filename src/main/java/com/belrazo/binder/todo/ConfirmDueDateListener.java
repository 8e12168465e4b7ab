package com.belrazo.binder.todo;

import android.content.DialogInterface;

import java.util.GregorianCalendar;

class ConfirmDueDateListener implements DialogInterface.OnClickListener {
    final TaskDetailsFragment owner;
    /**
     * This date, not the dialog's current selection, is the value that onClick writes.
     */
    final GregorianCalendar date;

    ConfirmDueDateListener(TaskDetailsFragment owner, GregorianCalendar date) {
        this.owner = owner;
        this.date = date;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // This proceeds only when the dialog has a selected date. The view shows the due date only
        // when setReminder returns 10000.
        java.util.Calendar calendar = owner.dateDialog.getSelectedDate();
        if (owner.todoModel != null && calendar != null) {
            int ret = owner.todoModel.setReminder(date.getTimeInMillis());
            if (ret == 10000) {
                TaskDetailsFragment.applyDueDate(owner, owner.todoModel.getTodoItem());
            }
        }
    }
}
