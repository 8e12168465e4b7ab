/*
 * Sets the picker's title (Assign_to when picking an assignee among a binder's members,
 * Select_binder otherwise) and its Back button. It also hands the bar to the fragment, so
 * onListItemClick can later show or hide Invite.
 */
package com.belrazo.binder.member;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class MemberSelectActionBarConfigurator implements ActionBarConfigurator {
    final MemberSelectFragment fragment;

    MemberSelectActionBarConfigurator(MemberSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(fragment.assigneeBoard != null ? R.string.Assign_to : R.string.Select_binder);
        actionBar.setLeftBackText(R.string.Back);
        fragment.actionBar = actionBar;
    }
}
