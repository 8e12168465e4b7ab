package com.belrazo.binder.contacts;

import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

/**
 * Sets the Teams title and a Back button. In invite mode the right button is handed to
 * InviteController, which is told whether the invitee list for the owner's type has entries.
 * Otherwise the right button is hidden.
 */
class TeamListActionBarHandler implements ActionBarConfigurator {

    final TeamListFragment owner;

    TeamListActionBarHandler(TeamListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Teams);
        actionBar.setLeftBackText(R.string.Back);
        if (owner.isInviteMode()) {
            // invite mode
            ContactList candidates = ContactListFactory.getContactListByType(owner.inviteType);
            // A null invitee list counts as empty.
            boolean isEmpty = candidates == null || candidates.isEmpty();
            InviteController.getInstance().setupActionBar(actionBar, owner.inviteType, !isEmpty);
        } else {
            actionBar.hideRight();
        }
    }


}
