package com.belrazo.binder.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.belrazo.jhk.R;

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

        View content = LayoutInflater.from(context).inflate(R.layout.date_time_picker, null);

        datePicker = (DatePicker) content.findViewById(R.id.date_picker);
        datePicker.init(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH),
                this.calendar.get(Calendar.DAY_OF_MONTH), this);

        timePicker = (TimePicker) content.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(this.calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);

        setView(content);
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
