package com.belrazo.binder.meet;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.FrameLayout;

/**
 * A calendar for picking the day whose meets are listed.
 */
public class DatePickerView extends FrameLayout {

    /**
     * The picked day, carried as the spare of the date selected token. month is 0-based, as in
     * Calendar.
     */
    public static class DateSelection {
        public int year;
        public int month;
        public int day;
    }

    private final CalendarView calendar;

    public DatePickerView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        calendar = new CalendarView(context);
        addView(calendar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public CalendarView getCalendar() {
        return calendar;
    }
}
