/*
 * Action bar callback for LocalFileBrowserFragment that only sets the bar's title to the Local
 * string resource.
 */
package com.belrazo.binder.fragment;

import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class LocalActionConfigurator implements ActionBarConfigurator {

    final LocalFileBrowserFragment owner;

    LocalActionConfigurator(LocalFileBrowserFragment remoteBrowserFragment) {
        owner = remoteBrowserFragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Local);
    }
}
