/*
 * Sets up the task list screen's action bar, using the To_Do_ string resource as the title and the
 * navigation slide button as the left image.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class TaskActionBarConfigurator implements ActionBarConfigurator {

    final TaskListFragment fragment;

    TaskActionBarConfigurator(TaskListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.To_Do_);
        actionBar.setLeftImage(R.drawable.nav_slide_button);
    }

}
