/*
 * Hosts the invite screen: a stack activity showing an InviteMembersFragment plus an
 * InvitedMembersView of the chosen invitees. Both work on the ContactList that ContactListFactory
 * returns for the invite type in the launch arguments. The view observes that list, and the
 * activity listens on the event bus, from onCreate until onDestroy. Adding or removing an invitee
 * rebuilds the action bar so inviting is offered only while the list is non-empty.
 */
package com.belrazo.binder.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.ContactListFactory;
import com.belrazo.binder.contacts.InviteMembersFragment;
import com.belrazo.binder.contacts.InvitedMembersView;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.BusHolder;
import com.belrazo.jhk.R;

public class MXInviteActivity extends MXStackActivity implements InvitedMembersView.InviteeListener {

    private InviteMembersFragment inviteFragment;
    private InvitedMembersView membersView;
    private int inviteType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stub's layout must be set before inflate() below, or inflation has nothing to load.
        viewStub.setLayoutResource(R.layout.invited_members_view);

        Intent intent = super.getIntent();
        if (intent != null) {
            Bundle args = intent.getBundleExtra("primary_fragment_args");
            if (args != null) {
                // A missing invite_type means type 2; with no intent or arguments the field stays
                // 0.
                inviteType = args.getInt("invite_type", 2);
                ContactList invitees = ContactListFactory.getContactListByType(inviteType);
                // The list is shared, so a fresh start clears picks left from an earlier invite,
                // while recreation from saved state keeps the current selection.
                if (savedInstanceState == null && invitees != null) {
                    invitees.clearContacts();
                }
            }
        }
        membersView = (InvitedMembersView) viewStub.inflate();
        membersView.setOnInviteeListener(this);
        ContactList list = ContactListFactory.getContactListByType(inviteType);
        if (list != null) {
            list.addObserver(membersView);
        }
        BusHolder.getInstance().register(this);
    }

    @Subscribe
    public void onUserContactEvent(ResumeMessage message) {
        switch (message.getType()) {
            // Type 5 carries a ContactItem payload whose avatar is redrawn in the invitee view;
            // other types are ignored.
            case 5:
                ContactItem contact = (ContactItem) message.getPayload();
                membersView.refreshAvatar(contact);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 10 finishing with RESULT_OK closes this screen too.
        if(requestCode == 10 && resultCode == RESULT_OK) {
            super.finish();
        }
    }

    @Override
    protected void addPrimaryFragment(Bundle savedInstanceState) {

        // On a fresh start the fragment is built from the launch arguments; after recreation the
        // fragment manager has already restored it, so it is looked up by tag instead.
        if (savedInstanceState == null) {
            Intent intent = super.getIntent();
            Bundle args = intent != null ? intent.getBundleExtra("primary_fragment_args") : null;
            inviteFragment = (InviteMembersFragment) Fragment.instantiate(this, InviteMembersFragment.class.getName(), args);
            super.pushFragment(inviteFragment, "invite_fragment");
        } else {
            inviteFragment = (InviteMembersFragment) super.getTaggedFragment("invite_fragment");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContactList list = ContactListFactory.getContactListByType(inviteType);
        if (list != null) {
            // Undoes the registration from onCreate so the shared list keeps no reference to this
            // destroyed view.
            list.deleteObserver(membersView);
        }
        BusHolder.getInstance().unregister(this);
    }

    private boolean canInvite(){
        ContactList invitees = ContactListFactory.getContactListByType(inviteType);
        // Inviting is possible only with at least one invitee; a missing list counts as empty.
        return invitees != null && !invitees.isEmpty();
    }

    @Override
    public void onInviteeAdded(ContactItem contact) {
        InviteController instance = InviteController.getInstance();
        instance.setupActionBar(actionBar, inviteType, canInvite());
    }

    @Override
    public void onInviteeRemoved(ContactItem contact) {
        ContactList invitees = ContactListFactory.getContactListByType(inviteType);
        if(invitees != null) {
            // The contact leaves the shared list first, so canInvite() below sees the updated
            // count.
            invitees.removeContact(contact);
        }
        InviteController instance = InviteController.getInstance();
        instance.setupActionBar(actionBar, inviteType, canInvite());
    }

}
