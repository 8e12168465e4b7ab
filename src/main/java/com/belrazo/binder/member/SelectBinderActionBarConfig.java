/*
 * Configures the binder picker's action bar with the Select_binder title, no left button, and
 * Cancel as regular text on the right. It holds the owning fragment but does not read it.
 */
package com.belrazo.binder.member;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class SelectBinderActionBarConfig implements ActionBarConfigurator {

    final SelectBinderFragment owner;

    SelectBinderActionBarConfig(SelectBinderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(R.string.Select_binder);
        actionBarView.hideLeft();
        actionBarView.setRightRegularText(R.string.Cancel);
    }
}
