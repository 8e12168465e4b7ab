/*
 * Adapts InviteMembersFragment to the ActionBarConfigurator interface by forwarding each
 * configuration call to the fragment's setupActionBar.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;

class InviteActionBarCallback implements ActionBarConfigurator {
    final InviteMembersFragment fragment;

    InviteActionBarCallback(InviteMembersFragment inviteMembersFragment) {
        this.fragment = inviteMembersFragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        this.fragment.setupActionBar(actionBarView);
    }
}
