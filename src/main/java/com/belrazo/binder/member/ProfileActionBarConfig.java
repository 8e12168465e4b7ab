/*
 * Sets up the profile action bar: the Profile title plus either a right-side Close text in close
 * mode or a left-side Back text, with the other side hidden.
 */
package com.belrazo.binder.member;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ProfileActionBarConfig implements ActionBarConfigurator {

    final MemberProfileFragment fragment;
    final boolean closeMode;

    ProfileActionBarConfig(MemberProfileFragment fragment, boolean closeMode) {
        this.fragment = fragment;
        this.closeMode = closeMode;

    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Profile);
        // Only one side is shown, so exactly one dismiss control appears.
        if(closeMode) {
            actionBar.hideLeft();
            actionBar.setRightRegularText(R.string.Close);
        } else {
            actionBar.setLeftBackText(R.string.Back);
            actionBar.hideRight();
        }
    }
}
