/*
 * Passes each configureActionBar call, with its action bar, straight on to the owning
 * ClipPreviewFragment's setupActionBar.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;

class ActionBarListener implements ActionBarConfigurator {

    final ClipPreviewFragment owner;

    ActionBarListener(final ClipPreviewFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void configureActionBar(final ActionBarView actionBar) {
        owner.setupActionBar(actionBar);
    }
}
