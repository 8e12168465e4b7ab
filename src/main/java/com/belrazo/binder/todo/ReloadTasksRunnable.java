/*
 * Runnable that rebuilds the task list through the fragment's loadTasks; it is used for the
 * delayed first load.
 */
package com.belrazo.binder.todo;

class ReloadTasksRunnable implements Runnable {

    final TaskListFragment fragment;
    
    ReloadTasksRunnable(TaskListFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        fragment.loadTasks();
    }
}
