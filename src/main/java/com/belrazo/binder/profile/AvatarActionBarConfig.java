/*
 * Configures the action bar over the avatar screen: the title and the left back text come from
 * string resources, and the right side is hidden.
 */
package com.belrazo.binder.profile;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class AvatarActionBarConfig implements ActionBarConfigurator {

    final ProfileAvatarFragment fragment;
    AvatarActionBarConfig(ProfileAvatarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Change);
        actionBar.setLeftBackText(R.string.Back);
        actionBar.hideRight();
    }
}
