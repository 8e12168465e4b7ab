/*
 * Gathers the tasks of every binder in MyTaskListFragment's static list off the main thread. It
 * then swaps them into the fragment's adapter on the main thread and dismisses the loading
 * indicator.
 */
package com.belrazo.binder.todo;

import android.os.AsyncTask;

import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

class LoadTasksTask extends AsyncTask<Void, Void, Void> {
    final MyTaskListFragment fragment;
    private List<BoardItem> tasks = new ArrayList<>();

    LoadTasksTask(MyTaskListFragment listFragment) {
        this.fragment = listFragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reads the static binders list when the task runs, so a replacement made before then is
        // what gets collected.
        this.fragment.collectTasks(this.tasks, MyTaskListFragment.binders);
        return null;
    }

    protected void onPostExecute(Void result) {
        if (this.fragment.taskAdapter != null) {
            this.fragment.taskAdapter.clear();
            this.fragment.taskAdapter.setItems(this.tasks);
            this.fragment.taskAdapter.notifyDataSetChanged();
        }
        // Dismissed even when the adapter is gone, so the indicator shown in onViewCreated never
        // stays up.
        ProgressHud.dismissLocked();
    }
}
