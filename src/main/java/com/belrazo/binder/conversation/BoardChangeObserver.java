/*
 * Reloads the meeting fragment's invitees when a contact-list event of type 102 arrives;
 * MeetOptionFragment registers it with CreateMeetModel in onCreate and unregisters it in
 * onDestroy.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.ContactList;

import java.util.Observable;
import java.util.Observer;

class BoardChangeObserver implements Observer {
    final MeetOptionFragment fragment;

    BoardChangeObserver(MeetOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The payload is cast without a check, so any notifier this observer is registered with
        // must pass a ContactListEvent as its data.
        ContactList.ContactListEvent event = (ContactList.ContactListEvent) data;
        if (event.type == 102) {
            fragment.reloadInvitees();
        }
    }
}
