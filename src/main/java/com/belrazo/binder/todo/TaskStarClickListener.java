/*
 * Forwards a star box click to the adapter's star listener with the box's new checked state,
 * finding the task by the data index stored in the view's tag.
 */
package com.belrazo.binder.todo;

import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.board.BoardItem;

class TaskStarClickListener implements View.OnClickListener {
    final TaskListAdapter adapter;

    TaskStarClickListener(TaskListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        boolean checked = ((CompoundButton) v).isChecked();
        int position = (Integer) v.getTag();

        if (adapter.taskStarListener != null) {
            // Indices outside items produce no callback.
            if (position >= 0 && position < adapter.items.size()) {
                BoardItem task = adapter.items
                        .get(position);
                adapter.taskStarListener.onTaskStarChanged(task, checked);
            }
        }

    }
}
