/*
 * Fills the folder picker's action bar with a Select Folder title, a Back text on the left and a
 * bold Cancel text on the right.
 */
package com.belrazo.binder.filedialog;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ActionBarConfig implements ActionBarConfigurator {
    final SelectFolderFragment fragment;

    ActionBarConfig(SelectFolderFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(R.string.Select_Folder);
        actionBarView.setLeftBackText(R.string.Back);
        actionBarView.setRightBoldText(R.string.Cancel);
    }
}
