/*
 * Action bar callback that ignores the bar it is given; instead it has the FileBrowserFragment
 * rerun its selection hook and recompute its right-hand button on its own bar.
 */
package com.belrazo.binder.fragment;

import com.belrazo.binder.widget.ActionBarView;

class FileBrowserActionConfigurator implements ActionBarConfigurator {

    final FileBrowserFragment browser;

    FileBrowserActionConfigurator(FileBrowserFragment fileBrowserFragment) {
        browser = fileBrowserFragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        browser.onSelectionChanged();
        browser.updateActionButton();
    }
}
