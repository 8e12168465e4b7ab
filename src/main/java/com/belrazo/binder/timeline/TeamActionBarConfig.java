/*
 * Sets up the Create Team action bar. The left side shows Cancel for a stack root and a Back
 * control otherwise. The right control is hidden.
 */
package com.belrazo.binder.timeline;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class TeamActionBarConfig implements ActionBarConfigurator {
    final CreateTeamFragment fragment;
    /**
     * Receives isRootStack from CreateTeamFragment.createActionBarCallback.
     */
    final boolean showCancel;

    TeamActionBarConfig(CreateTeamFragment fragment, boolean showCancel) {
        this.fragment = fragment;
        this.showCancel = showCancel;
    }
    
    @Override
    public void configureActionBar(ActionBarView actionBar) {
        // Passes the bar back to the fragment so onResume can later show Next on the right.
        fragment.actionBarView = actionBar;
        actionBar.setTitle(R.string.Create_Team);
        if (showCancel) {
            actionBar.setLeftText(R.string.Cancel);
        } else {
            actionBar.setLeftBackText(R.string.Back);
        }
        // Right is hidden until the fragment shows Next.
        actionBar.hideRight();
    }
}
