/*
 * Sets up the web clip screen's action bar with a localized title, a bold right text showing the
 * Cancel string, and no left item. WebClipFragment.createActionBarCallback creates it.
 */
package com.belrazo.binder.webclip;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class WebClipActionBar implements ActionBarConfigurator {

    final WebClipFragment fragment;

    WebClipActionBar(WebClipFragment frag) {
        fragment = frag;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        String title = fragment.getLocalizedString(R.string.web);
        actionBar.setRightBoldText(R.string.Cancel);
        actionBar.hideLeft();
        actionBar.setTitle(title);
    }
}
