/*
 * When a time is picked on the start row, sets the end to one hour after the start; unlike the
 * date listener it does not call onScheduleChanged.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.widget.uitableview.view.DateTimeRowView;

import java.util.Calendar;

class StartTimeListener implements DateTimeRowView.OnTimeSetListener {

    final ScheduleMeetFragment fragment;

    StartTimeListener(ScheduleMeetFragment f) {
        this.fragment = f;
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTime(fragment.startRow.getDate());
        c.add(Calendar.HOUR_OF_DAY, 1);
        fragment.setEndTime(c.getTimeInMillis());
    }

}
