/*
 * Action bar configurator that passes the bar to an audio record fragment's setupActionBar, which
 * subclasses may override.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;

class TitleBarDelegate implements ActionBarConfigurator {
    final AudioRecordFragment owner;

    TitleBarDelegate(AudioRecordFragment f) {
        owner = f;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        owner.setupActionBar(actionBar);
    }
}
