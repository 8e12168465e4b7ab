/*
 * Dialog-style stack activity that shows a task list fragment built from a static list, which
 * callers store with setTasks before starting it. On first creation it builds the fragment and
 * pushes it under the tag "tag_task_list". After recreation it finds the fragment by that tag
 * instead. The static list is cleared once the activity is finishing, and back presses go to the
 * fragment first.
 */
package com.belrazo.binder.todo;

import android.os.Bundle;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardState;

import java.util.List;

public class MXMyTaskListActivity extends MXStackActivity {
    private MyTaskListFragment taskFragment;
    static private List<BoardState> pendingTasks;

    public static void setTasks(List<BoardState> tasks) {
        pendingTasks = tasks;
    }

    @Override
    protected void addPrimaryFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // With no stored list no fragment is built, so nothing is pushed on a fresh start.
            if (pendingTasks != null) {
                taskFragment = MyTaskListFragment.newInstance(pendingTasks);
            }

            if (taskFragment != null) {
                super.pushFragment(taskFragment, "tag_task_list");
            }
        } else {
            taskFragment = (MyTaskListFragment) super.getTaggedFragment("tag_task_list");
        }
    }

    @Override
    protected boolean isDialogLayout() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing pause clears the static list, so a pause that does not end the activity
        // keeps it.
        if(super.isFinishing()) {
            setTasks(null);
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if(taskFragment != null) {
            handled = taskFragment.isBackHandled();
        }
        if(!handled) {
            super.onBackPressed();
        }
    }

}
