/*
 * Sets up the Dropbox sign-in screen's action bar: the Dropbox title, no left button, and the
 * platform's Cancel string as the right text button.
 */
package com.belrazo.binder.apps.dropbox;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class DropboxActionBarConfig implements ActionBarConfigurator {

    final DropboxFragment fragment;

    DropboxActionBarConfig(DropboxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Dropbox);
        actionBar.hideLeft();
        actionBar.setRightRegularText(android.R.string.cancel);
    }
}
