/*
 * Sets up the action bar for TaskCommentsFragment. It hides the left side, puts a Close text
 * button on the right and uses the Activities title; the stored fragment is never read here.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class CommentsActionBarConfig implements ActionBarConfigurator {
    final TaskCommentsFragment fragment;

    CommentsActionBarConfig(TaskCommentsFragment fragment1) {
        this.fragment = fragment1;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.hideLeft();
        actionBar.setRightRegularText(R.string.Close);
        actionBar.setTitle(R.string.Activities);
    }
}
