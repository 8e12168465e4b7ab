/*
 * Sets up the action bar for a TeamDetailsFragment. With no team loaded it only navigates back.
 * Otherwise it shows the team name and a back label, and shows the right-hand image only for an
 * editable team. It also stores the bar on the fragment so later title changes reach it.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ActionBarSetup implements ActionBarConfigurator {
   final TeamDetailsFragment fragment;

    ActionBarSetup(TeamDetailsFragment f) {
        fragment = f;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        if (fragment.team == null) {
            fragment.goBack();
        } else {
            actionBar.setTitle(fragment.team.getGroupName());
            actionBar.setLeftBackText(R.string.Back);
            if (fragment.team.isTeam() && !fragment.readOnly) {
                actionBar.setRightImage(R.drawable.file_action);
            } else {
                actionBar.hideRight();
            }
            fragment.actionBarView = actionBar;
        }
    }

}
