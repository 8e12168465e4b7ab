/*
 * Handles a pick in an attendee's popup menu by passing the item, the anchor chip and that
 * attendee back to the fragment, which removes the attendee when the Remove item is chosen.
 */
package com.belrazo.binder.meet;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.binder.contacts.ContactItem;

class AttendeeMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final ScheduleMeetFragment fragment;

    final View anchorView;

    final ContactItem attendee;

    AttendeeMenuItemListener(ScheduleMeetFragment f, View v, ContactItem c) {
        this.fragment = f;
        this.anchorView = v;
        this.attendee = c;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        fragment.onAttendeeMenuItem(item, anchorView, attendee);
        // Returns false, which reports the click as not consumed, after the fragment has already
        // acted on it.
        return false;
    }

}
