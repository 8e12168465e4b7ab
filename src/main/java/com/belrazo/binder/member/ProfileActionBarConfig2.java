/*
 * Sets up the action bar of InviteeProfileFragment with the Profile title and one button chosen by
 * the fragment's inviteType. Types 4 and 7 get Back on the left with the right side hidden. Every
 * other value, including the default 0, gets Close on the right.
 */
package com.belrazo.binder.member;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ProfileActionBarConfig2 implements ActionBarConfigurator {

    final InviteeProfileFragment owner;

    ProfileActionBarConfig2(InviteeProfileFragment owner) {
        this.owner = owner;
    }

    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(R.string.Profile);

        switch (owner.inviteType) {
            case 4:
            case 7:
                actionBarView.setLeftBackText(R.string.Back);
                actionBarView.hideRight();
                break;
            default:
                actionBarView.hideLeft();
                actionBarView.setRightRegularText(R.string.Close);
                break;
        }
    }
}
