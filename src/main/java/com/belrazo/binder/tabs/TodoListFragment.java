/*
 * Stack dialog that pushes a TaskListFragment as its first page, but only on a fresh creation;
 * with saved state present no page is pushed again.
 */
package com.belrazo.binder.tabs;

import android.os.Bundle;

import com.belrazo.binder.fragment.FragmentStackDialog;
import com.belrazo.binder.todo.TaskListFragment;

public class TodoListFragment extends FragmentStackDialog {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add the default fragment
        if (savedInstanceState == null) {
            super.push(new TaskListFragment());
        }
    }
}
