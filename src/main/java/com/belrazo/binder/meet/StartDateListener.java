/*
 * When a date is picked on the start row, sets the end to one hour after the start row's date and
 * then calls the fragment's onScheduleChanged hook.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.widget.uitableview.view.DateTimeRowView;

import java.util.Calendar;

class StartDateListener implements DateTimeRowView.OnDateSetListener {

    final ScheduleMeetFragment fragment;

    StartDateListener(ScheduleMeetFragment f) {
        this.fragment = f;
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.setTime(fragment.startRow.getDate());
        // Example: a start of 09:30 gives an end of 10:30, even when the end was later before.
        c.add(Calendar.HOUR_OF_DAY, 1);
        fragment.setEndTime(c.getTimeInMillis());
        fragment.onScheduleChanged();
    }

}
