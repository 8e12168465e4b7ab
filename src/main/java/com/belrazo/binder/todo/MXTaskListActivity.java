package com.belrazo.binder.todo;

import android.os.Bundle;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardState;

public class MXTaskListActivity extends MXStackActivity {
    private TodoFragment taskFragment;
    static private BoardState task;

    public static void setTask(BoardState task) {
        MXTaskListActivity.task = task;
    }

    @Override
    protected void addPrimaryFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Without a stored task no fragment exists, so the stack is left empty.
            if (task != null) {
                taskFragment = TodoFragment.newInstance(task);
            }

            if (taskFragment != null) {
                super.pushFragment(taskFragment, "tag_task_list");
            }
        }
        else {
            taskFragment = (TodoFragment) super.getTaggedFragment("tag_task_list");
        }
    }

    @Override
    protected boolean isDialogLayout() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that is not the end of the activity keeps the static task; only finishing clears
        // it.
        if (super.isFinishing()) {
            MXTaskListActivity.setTask(null);
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (taskFragment != null) {
            handled = taskFragment.isBackHandled();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

}
