/*
 * Callback through which a screen adjusts a shared action bar view.
 */
package com.belrazo.binder.fragment;

import com.belrazo.binder.widget.ActionBarView;

public interface ActionBarConfigurator {
    void configureActionBar(ActionBarView actionBar);
}
