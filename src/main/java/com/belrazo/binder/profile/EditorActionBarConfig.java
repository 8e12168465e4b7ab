/*
 * Sets up the profile editor's action bar the same way as the avatar screen's: the title and left
 * back text come from string resources, and the right side is hidden.
 */
package com.belrazo.binder.profile;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class EditorActionBarConfig implements ActionBarConfigurator {

    final ProfileEditorFragment fragment;

    EditorActionBarConfig(ProfileEditorFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Change);
        actionBar.setLeftBackText(R.string.Back);
        actionBar.hideRight();
    }

}
