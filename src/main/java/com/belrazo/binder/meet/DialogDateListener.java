package com.belrazo.binder.meet;

import android.widget.CalendarView;
import android.widget.PopupWindow;

import java.util.Date;

/**
 * The bottom sheet on phones of the date picker: picking another day selects it and closes the picker.
 */
class DialogDateListener implements CalendarView.OnDateChangeListener {
    final MeetListFragment fragment;
    final Date currentDate;
    final PopupWindow window;

    DialogDateListener(MeetListFragment fragment, Date currentDate, PopupWindow window) {
        this.fragment = fragment;
        this.currentDate = currentDate;
        this.window = window;
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        if (fragment.updateDateIfChanged(year, month, dayOfMonth, currentDate)) {
            window.dismiss();
        }
    }
}
