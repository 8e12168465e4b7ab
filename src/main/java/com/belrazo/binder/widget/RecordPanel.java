/*
 * A two-child switcher that shows either a start/stop button with a running time, or a compact
 * indicator with minutes and seconds, both fed by one stopwatch. An int state picks the view: 0 is
 * ready, with the start icon and no time; 2 shows the stop icon and the time; 1 shows the
 * indicator. Clicking the start/stop icon starts or pauses timing and notifies the listener.
 * setRecording lets the owner switch to the indicator or back, and reset returns to state 0. When
 * draggable, touches on the indicator are forwarded to the listener.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.util.Stopwatch;
import com.belrazo.jhk.R;

public class RecordPanel extends ViewSwitcher implements android.view.View.OnClickListener,
        View.OnTouchListener,
        Stopwatch.TickListener {
    public static interface OnRecordPanelListener {
        void onRecordStart();

        void onIndicatorTouch(MotionEvent event);

        void onIndicatorClick();

        void onRecordPause();
    }

    private Stopwatch recordTimer;
    private StringBuilder timeBuilder = new StringBuilder(8);
    private TextView timeView;
    private TextView indicatorTimeView;
    private OnRecordPanelListener recordPanelListener;
    private ImageView startStopIcon;
    /**
     * 0 is ready, 1 shows the indicator, 2 shows the start/stop child with the stop icon; change
     * it only through setState, so the displayed child always matches.
     */
    private int state; // internal state.
    private boolean draggable = true;

    public RecordPanel(Context context) {
        super(context);
        initViews();
    }

    public RecordPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.page_detail_record_panel, this);
        // With measureAllChildren false, only children that are not GONE are measured, so the
        // switcher sizes itself to the child on show.
        setMeasureAllChildren(false);
        state = 0;
        startStopIcon = (ImageView) findViewById(R.id.note_start_stop);
        startStopIcon.setOnClickListener(this);
        findViewById(R.id.note_indicator).setOnTouchListener(this);
        findViewById(R.id.note_indicator).setOnClickListener(this);

        timeView = (TextView) findViewById(R.id.tv_time_count);
        indicatorTimeView = (TextView) findViewById(R.id.tv_indicator_time_count);
        recordTimer = Stopwatch.create();
        recordTimer.setListener(this);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setOnRecordPanelListener(OnRecordPanelListener listener) {
        this.recordPanelListener = listener;
    }

    public int getState() {
        return state;
    }

    /**
     * true moves to state 1 and runs the timer, setting a new base only when coming from state 0,
     * so an earlier base is otherwise kept. false moves to state 2 without stopping the timer.
     */
    public void setRecording(boolean started) {
        if (started) {
            if (state == 0) { // not counting yet: recording time starts now
                recordTimer.setBaseTime(SystemClock.elapsedRealtime());
            }
            recordTimer.start();
            setState(1);
        } else {
            setState(2);
        }
    }

    @Override
    public void reset() {
        timeView.setText("");
        indicatorTimeView.setText("");
        // Stops the timer and blanks both labels; state 0 then shows the start icon with the time
        // hidden.
        recordTimer.stop();
        setState(0);
    }

    @Override
    public void onClick(View v) {
        // From state 0 a click shows the stop icon, starts timing from now and reports
        // onRecordStart. In state 2 it stops the timer and reports onRecordPause but leaves the
        // state at 2. State 1 ignores the click.
        if (v.getId() == R.id.note_start_stop) {
            if (getState() == 0) { // In ready state
                setState(2);
                recordTimer.setBaseTime(SystemClock.elapsedRealtime());
                recordTimer.start();
                if (recordPanelListener != null) {
                    recordPanelListener.onRecordStart();
                }
            } else if (getState() == 2) { // In recording state
                recordTimer.stop();
                if (recordPanelListener != null) {
                    recordPanelListener.onRecordPause();
                }
            }
        } else if (v.getId() == R.id.note_indicator) {
            if (recordPanelListener != null) {
                recordPanelListener.onIndicatorClick();
            }
        }
    }

    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
            case 2: {
                // displays start/stop button
                setDisplayedChild(0);
                // States 0 and 2 share child 0 and differ only in the icon and in whether the time
                // label shows.
                startStopIcon.setImageResource(state == 0 ? R.drawable.note_start
                        : R.drawable.stop_recording);
                timeView.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
                break;
            }
            case 1: {
                // displays indicator
                setDisplayedChild(1);
                break;
            }

        }
    }

    @Override
    public void onTick(long hours, long minutes, long seconds) {
        // Both labels update on every tick, even the one whose child is not on show, so switching
        // children shows the current time.
        if (timeView != null) {
            timeView.setText(Stopwatch.formatHms(timeBuilder, hours, minutes, seconds));
        }
        if (indicatorTimeView != null) {
            String no = Stopwatch.formatMs(timeBuilder, minutes, seconds);
            if (!TextUtils.isEmpty(no)) {
                SpannableString ss = new SpannableString(no);
                // The span enlarges the text before the first colon 1.5 times; for a text such as
                // 12:05 the colon is at index 2, so 12 is enlarged.
                int end = no.indexOf(':');
                ss.setSpan(new RelativeSizeSpan(1.5f), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                indicatorTimeView.setText(ss);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean bRet = false;

        if (!draggable) {
            // Not draggable: the event goes to this panel's own onTouchEvent, and that result is
            // returned.
            bRet = super.onTouchEvent(event);
        } else {
            if (v.getId() == R.id.note_indicator) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (recordPanelListener != null) {
                        recordPanelListener.onIndicatorTouch(event);
                    }
                    // Consuming DOWN keeps the rest of the gesture coming to this listener. MOVE
                    // and UP are forwarded but return false, so the indicator's own touch handling
                    // also runs for them.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (recordPanelListener != null) {
                        recordPanelListener.onIndicatorTouch(event);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (recordPanelListener != null) {
                        recordPanelListener.onIndicatorTouch(event);
                    }
                }
            }
        }

        return bRet;
    }
}
