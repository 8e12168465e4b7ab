/*
 * Sets up the action bar for the add screen. It shows the Add title, hides the left control and
 * shows a plain Cancel text on the right.
 */
package com.belrazo.binder.timeline;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class AddTypeActionBarConfig implements ActionBarConfigurator {
    final AddTypeFragment fragment;

    AddTypeActionBarConfig(AddTypeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Add);
        actionBar.hideLeft();
        actionBar.setRightRegularText(R.string.Cancel);
    }
}
