/*
 * When a date is picked on the end row, moves the start row to one hour before the end row's
 * current date.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.widget.uitableview.view.DateTimeRowView;

import java.util.Calendar;

class EndDateListener implements DateTimeRowView.OnDateSetListener {

    final ScheduleMeetFragment fragment;

    EndDateListener(ScheduleMeetFragment f) {
        this.fragment = f;
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.setTime(fragment.endRow.getDate());
        // Example: an end row reading 15:00 sets the start to 14:00; the shift crosses midnight or
        // day boundaries as Calendar handles it.
        c.add(Calendar.HOUR_OF_DAY, -1);
        fragment.setStartTime(c.getTimeInMillis());
    }

}
