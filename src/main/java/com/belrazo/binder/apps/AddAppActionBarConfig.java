/*
 * Sets up the action bar for the app-type picker screen: it shows the Repositories title, hides
 * the left button and puts a Done text button on the right.
 */
package com.belrazo.binder.apps;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class AddAppActionBarConfig implements ActionBarConfigurator {

    final AddAppFragment fragment;

    AddAppActionBarConfig(AddAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Repositories);
        actionBar.hideLeft();
        actionBar.setRightRegularText(R.string.Done);
    }
}
