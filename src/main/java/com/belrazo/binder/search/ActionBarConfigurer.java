/*
 * Fills in an action bar with a fixed title string resource and a fixed right-side text label, for
 * the fragment passed to the constructor.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ActionBarConfigurer implements ActionBarConfigurator {

    final PinListFragment parent;

    ActionBarConfigurer(PinListFragment parent) {
        this.parent = parent;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Pinned_Items);
        actionBar.setRightRegularText(R.string.Close);
    }

}
