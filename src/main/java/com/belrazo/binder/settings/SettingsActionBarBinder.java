/*
 * Sets up the settings action bar with a Settings title, the left side hidden and Close as plain
 * text on the right; SettingsFragment creates one on each createActionBarCallback call.
 */
package com.belrazo.binder.settings;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class SettingsActionBarBinder implements ActionBarConfigurator {

    final SettingsFragment fragment;

    SettingsActionBarBinder(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(R.string.Settings);
        actionBarView.hideLeft();
        actionBarView.setRightRegularText(R.string.Close);
    }
}
