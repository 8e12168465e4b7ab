/*
 * Fills the picker's action bar with a Select Page title, a Back text on the left and a Cancel
 * text on the right. It also writes the bar view and the folder-choice flag into the
 * SelectPageFragment it was made for.
 */
package com.belrazo.binder.filedialog;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ActionBarConfigurer implements ActionBarConfigurator {
    final SelectPageFragment fragment;
    final boolean chooseFolder;

    ActionBarConfigurer(SelectPageFragment fragment, boolean chooseFolder) {
        this.fragment = fragment;
        this.chooseFolder = chooseFolder;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Select_Page);
        this.fragment.chooseFolder = this.chooseFolder;
        this.fragment.actionBar = actionBar;
        actionBar.setLeftBackText(R.string.Back);
        actionBar.setRightRegularText(R.string.Cancel);
    }
}
