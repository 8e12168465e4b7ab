package com.belrazo.binder.widget.uitableview.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrazo.binder.widget.uitableview.model.IndexPath;

import java.util.Calendar;
import java.util.Date;

/**
 * A row with a title, a date and a time. A tap on the date or the time opens a picker; what is
 * picked is shown and told to the row's listeners.
 */
public class DateTimeRowView extends TextTableCell implements View.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    private Calendar calendar;
    private TextView dateView;
    private TextView timeView;
    private OnDateSetListener dateSetListener;
    private OnTimeSetListener timeSetListener;

    public DateTimeRowView(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected void initViews() {
        super.initViews();
        Context context = getContext();
        calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        View content = getChildAt(0);
        if (content != null) {
            content.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        dateView = new TextView(context);
        dateView.setPadding(pad, pad, pad, pad);
        dateView.setOnClickListener(this);
        addView(dateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        timeView = new TextView(context);
        timeView.setPadding(pad, pad, pad, pad);
        timeView.setOnClickListener(this);
        addView(timeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setSubtitle((String) null);
        showDateTime();
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.dateSetListener = listener;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.timeSetListener = listener;
    }

    /** Shows this date and time. */
    public void setTimeInMillis(long millis) {
        calendar.setTimeInMillis(millis);
        showDateTime();
    }

    /** The date and time shown. */
    public Date getDate() {
        return calendar.getTime();
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    private void showDateTime() {
        Context context = getContext();
        dateView.setText(DateFormat.getMediumDateFormat(context).format(calendar.getTime()));
        timeView.setText(DateFormat.getTimeFormat(context).format(calendar.getTime()));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dateView.setEnabled(enabled);
        timeView.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        if (v == dateView) {
            new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    showDateTime();
                    if (dateSetListener != null) {
                        dateSetListener.onDateSet(year, month, dayOfMonth);
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
        } else if (v == timeView) {
            new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    showDateTime();
                    if (timeSetListener != null) {
                        timeSetListener.onTimeSet(hourOfDay, minute);
                    }
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getContext())).show();
        } else {
            super.onClick(v);
        }
    }
}
