/*
 * Sets up the action bar for TaskDetailsFragment by putting a Close text button on the right; the
 * title and left side keep whatever the action bar already shows.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class DetailsActionBarConfig implements ActionBarConfigurator {
    final TaskDetailsFragment fragment;

    DetailsActionBarConfig(TaskDetailsFragment fragment1) {
        this.fragment = fragment1;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setRightRegularText(R.string.Close);
    }
}
