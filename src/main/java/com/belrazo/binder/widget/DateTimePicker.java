package com.belrazo.binder.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A dialog that picks a date and a time of day. The calendar it is given starts the pickers and
 * takes every change the user makes; getSelectedDate() returns it.
 */
public class DateTimePicker extends AlertDialog implements DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {

    private final Calendar calendar;
    private final DatePicker datePicker;
    private final TimePicker timePicker;

    public DateTimePicker(Context context, Calendar calendar) {
        super(context);
        this.calendar = calendar != null ? calendar : Calendar.getInstance();
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        datePicker = new DatePicker(context);
        datePicker.setCalendarViewShown(false);
        datePicker.init(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DAY_OF_MONTH), this);
        content.addView(datePicker);

        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(this.calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);
        content.addView(timePicker);

        ScrollView scroller = new ScrollView(context);
        scroller.addView(content);
        setView(scroller);
    }

    /** The date and time picked (the calendar given, as changed by the user). */
    public Calendar getSelectedDate() {
        return calendar;
    }

    public void setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, getContext().getText(textResId), listener);
    }

    public void setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, getContext().getText(textResId), listener);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
    }
}
