/*
 * Sets up the action bar for the email-address screen: the Email title, a Back label on the left
 * only when the screen is not the root, and nothing on the right.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class BinderEmailActionBarConfigurator implements ActionBarConfigurator {
    final boolean isRoot;
    final BinderEmailFragment fragment;

    BinderEmailActionBarConfigurator(BinderEmailFragment fragment, boolean z) {
        this.fragment = fragment;
        this.isRoot = z;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Email);
        if (!this.isRoot) {
            actionBar.setLeftBackText(R.string.Back);
        }
        actionBar.hideRight();
    }
}
