/*
 * Toggles the adapter's completed-section expansion when the header is tapped, then refreshes the
 * list; on expanding, it reports the visible task count to the completed-count listener.
 */
package com.belrazo.binder.todo;

import android.view.View;

class CompletedHeaderClickListener implements View.OnClickListener {
    final TaskListAdapter adapter;

    CompletedHeaderClickListener(TaskListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.completedExpanded = !adapter.completedExpanded;
        adapter.notifyDataSetChanged();

        if (adapter.completedExpanded) {
            if (adapter.completedCountListener != null) {
                adapter.completedCountListener.onCompletedCountChanged(adapter.visibleTasks.size());
            }
        }
    }
}
