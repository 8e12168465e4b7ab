/*
 * Forwards every click on an attendee chip to the fragment's onAttendeeClick with the clicked
 * view.
 */
package com.belrazo.binder.meet;

import android.view.View;

class AttendeeClickListener implements View.OnClickListener {

    final ScheduleMeetFragment fragment;

    AttendeeClickListener(ScheduleMeetFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(View view) {
        fragment.onAttendeeClick(view);
    }

}
