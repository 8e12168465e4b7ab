/*
 * Forwards a task check box click to the adapter's check listener, finding the task by the data
 * index stored in the view's tag. Checking a task also clears the row selection.
 */
package com.belrazo.binder.todo;

import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.board.BoardItem;

class TaskCheckClickListener implements View.OnClickListener {
    final TaskListAdapter adapter;

    TaskCheckClickListener(TaskListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        boolean checked = ((CompoundButton) v).isChecked();
        int position = (Integer) v.getTag();

        if (adapter.taskCheckListener != null) {
            // Indices outside items produce no callback, but the selection reset below still runs.
            if (position >= 0 && position < adapter.items.size()) {
                BoardItem task = adapter.items
                        .get(position);
                adapter.taskCheckListener.onTaskCheckChanged(task, checked);
            }
            if (checked)
                adapter.selectedPosition = -1;
        }
    }
}
