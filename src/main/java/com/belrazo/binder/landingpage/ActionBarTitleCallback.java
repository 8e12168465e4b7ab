/*
 * Action bar callback for a text page that, when the bar is configured, sets its title to the
 * owning fragment's getTitle() result.
 */
package com.belrazo.binder.landingpage;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;

/**
 * Sets the action bar title from the fragment's title.
 */

class ActionBarTitleCallback implements ActionBarConfigurator {

    final TextContentFragment fragment;

    ActionBarTitleCallback(final TextContentFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(fragment.getTitle());
    }
}
