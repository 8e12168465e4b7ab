/*
 * Action bar configurator that passes the bar to a bubble picker's setupActionBar, which sets the
 * title and buttons.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;

class SelectTitleBarDelegate implements ActionBarConfigurator {
    final BubbleSelectFragment owner;

    SelectTitleBarDelegate(BubbleSelectFragment f) {
        owner = f;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        owner.setupActionBar(actionBar);
    }
}
