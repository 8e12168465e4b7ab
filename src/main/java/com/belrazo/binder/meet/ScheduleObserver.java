/*
 * Watches contact-list events and has the fragment merge newly added contacts into its attendee
 * chips.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.board.ContactList;

import java.util.Observable;
import java.util.Observer;

class ScheduleObserver implements Observer {

    final ScheduleMeetFragment fragment;

    ScheduleObserver(ScheduleMeetFragment f) {
        this.fragment = f;
    }

    @Override
    public void update(Observable observable, Object data) {
        ContactList.ContactListEvent event = (ContactList.ContactListEvent) data;
        // The data is cast to ContactListEvent; only type 102 triggers a refresh, and other types
        // are ignored.
        if (event.type == 102) {
            fragment.refreshAttendees();
        }
    }

}
