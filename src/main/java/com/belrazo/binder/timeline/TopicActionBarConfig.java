/*
 * Sets up the binder topic action bar. The left side shows Cancel for a stack root and a Back
 * control otherwise. The right side always shows a bold Next.
 */
package com.belrazo.binder.timeline;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class TopicActionBarConfig implements ActionBarConfigurator {
    final CreateBinderFragment fragment;
    /**
     * Receives isRootStack from CreateBinderFragment.createActionBarCallback.
     */
    final boolean showCancel;

    TopicActionBarConfig(CreateBinderFragment fragment, boolean showCancel) {
        this.fragment = fragment;
        this.showCancel = showCancel;
    }
    
    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Binder_Topic);
        if (showCancel) {
            actionBar.setLeftText(R.string.Cancel);
        } else {
            actionBar.setLeftBackText(R.string.Back);
        }
        // Unlike the team bar, Next is shown at once, so a topic can be submitted even when empty.
        actionBar.setRightBoldText(R.string.Next);
    }
}
