/*
 * Sets the action bar for MyTaskListFragment, with the title the fragment supplies and a Back text
 * button on the left.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class MyTaskActionBarConfig implements ActionBarConfigurator {
    final MyTaskListFragment fragment;

    MyTaskActionBarConfig(MyTaskListFragment listFragment) {
        this.fragment = listFragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(this.fragment.getTitle());
        actionBar.setLeftBackText(R.string.Back);
    }
}
