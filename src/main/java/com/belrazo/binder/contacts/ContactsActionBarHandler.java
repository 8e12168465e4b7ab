/*
 * Fills in the action bar for InviteContactsFragment: a title chosen by invite type, then the left
 * and right buttons. The right button is handed to InviteController when the owner is selectable,
 * and hidden otherwise.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ContactsActionBarHandler implements ActionBarConfigurator {

    final InviteContactsFragment owner;

    ContactsActionBarHandler(InviteContactsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        // Invite types not listed in the switch keep this empty title.
        String title = "";
        // The type is read once and used for the title, the left button and the right button
        // setup.
        int invite_type = owner.getInviteType();
        switch (invite_type) {
            case 0: // no invite mode
                title = owner.getString(R.string.Add_Contacts);
                break;
            case 1:
            case 2:
            case 12:
            case 14:
                title = owner.getString(R.string.Invite);
                break;
            case 3:
            case 5:
            case 7:
            case 8:
                title = owner.getString(R.string.Invite_to_Meet);
                break;
            case 4:
                title = owner.getString(R.string.Invite_to_Binder);
                break;
            case 10:
                title = owner.getString(R.string.Invite_to_Chat);
                break;
            case 11:
                title = owner.getString(R.string.Invite_Contact);
                break;
            case 13:
                title = owner.getString(R.string.Add_Team_Members);
                break;
            default:
                break;
        }
        actionBar.setTitle(title);

        // Only invite type 11 gets a Skip button on the left. Every other type gets a Back button.
        if (invite_type == 11) {
            actionBar.setLeftText(R.string.Skip);
        } else {
            actionBar.setLeftBackText(R.string.Back);
        }

        if (owner.isSelectable()) {
            // The last argument tells InviteController whether the invitee list for this type has
            // any entries. A null list counts as empty.
            ContactList candidates = ContactListFactory.getContactListByType(invite_type);
            boolean isEmpty = candidates == null || candidates.isEmpty();
            InviteController.getInstance().setupActionBar(actionBar, invite_type, !isEmpty);
        } else {
            actionBar.hideRight();
        }
    }


}
