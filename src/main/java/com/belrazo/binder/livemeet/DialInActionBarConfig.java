/*
 * Configures the action bar shown with DialInFragment: the title is Dial in, the left control is
 * hidden, and Close is set as the right-hand text.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class DialInActionBarConfig implements ActionBarConfigurator {
    final DialInFragment fragment;

    DialInActionBarConfig(DialInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Dial_in);
        actionBar.hideLeft();
        actionBar.setRightRegularText(R.string.Close);
    }
}
