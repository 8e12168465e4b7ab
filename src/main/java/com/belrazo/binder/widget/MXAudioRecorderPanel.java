package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A voice note bar: a record button, the time, and, once a note is recorded, play and delete
 * buttons. The listener does the recording and playing; the panel shows the state and the time
 * (counting while it records or plays).
 */
public class MXAudioRecorderPanel extends LinearLayout implements View.OnClickListener {

    public enum RecordStatus {
        /** Nothing recorded yet. */
        REC_READY,
        /** Recording. */
        REC_RECORDING,
        /** A note is recorded. */
        REC_DONE,
        /** The note is playing. */
        REC_PLAYING
    }

    /** Does what the panel's buttons ask for. */
    public interface OnEventListener {
        void onStartRecord(View view);

        void onStopRecord(View view);

        void onPlay(View view);

        void onDelete(View view);
    }

    private static final long TICK_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageButton deleteButton;
    private TextView timeView;
    private OnEventListener listener;
    private RecordStatus status = RecordStatus.REC_READY;
    /** The length of the recorded note, in seconds. */
    private int durationSeconds;
    private long startedAt;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (status == RecordStatus.REC_RECORDING || status == RecordStatus.REC_PLAYING) {
                int elapsed = (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000);
                if (status == RecordStatus.REC_PLAYING && durationSeconds > 0) {
                    elapsed = Math.min(elapsed, durationSeconds);
                }
                showTime(elapsed);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public MXAudioRecorderPanel(Context context) {
        super(context);
        init(context);
    }

    public MXAudioRecorderPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MXAudioRecorderPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                getResources().getDisplayMetrics());

        recordButton = new ImageButton(context);
        recordButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        recordButton.setOnClickListener(this);
        addView(recordButton, new LayoutParams(size, size));

        timeView = new TextView(context);
        timeView.setTextColor(Color.DKGRAY);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        timeView.setGravity(Gravity.CENTER);
        addView(timeView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(this);
        addView(playButton, new LayoutParams(size, size));

        deleteButton = new ImageButton(context);
        deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
        deleteButton.setOnClickListener(this);
        addView(deleteButton, new LayoutParams(size, size));

        applyStatus();
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public RecordStatus getStatus() {
        return status;
    }

    /** Puts the panel in this state; seconds is the note's length (REC_DONE) or the time so far. */
    public void setStatus(RecordStatus status, int seconds) {
        this.status = status;
        if (status == RecordStatus.REC_DONE) {
            durationSeconds = seconds;
        } else if (status == RecordStatus.REC_READY) {
            durationSeconds = 0;
        }
        startedAt = SystemClock.elapsedRealtime() - seconds * 1000L;
        applyStatus();
        showTime(seconds);
    }

    /** The note has played to its end (the view is that of the play button, or null). */
    public void setPlayDone(View view) {
        if (status == RecordStatus.REC_PLAYING) {
            setStatus(RecordStatus.REC_DONE, durationSeconds);
        }
    }

    private void applyStatus() {
        handler.removeCallbacks(ticker);
        switch (status) {
            case REC_RECORDING:
                recordButton.setImageResource(android.R.drawable.ic_media_pause);
                recordButton.setVisibility(VISIBLE);
                playButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                handler.post(ticker);
                break;
            case REC_DONE:
                recordButton.setVisibility(GONE);
                playButton.setImageResource(android.R.drawable.ic_media_play);
                playButton.setVisibility(VISIBLE);
                deleteButton.setVisibility(VISIBLE);
                break;
            case REC_PLAYING:
                recordButton.setVisibility(GONE);
                playButton.setImageResource(android.R.drawable.ic_media_pause);
                playButton.setVisibility(VISIBLE);
                deleteButton.setVisibility(GONE);
                handler.post(ticker);
                break;
            case REC_READY:
            default:
                recordButton.setImageResource(android.R.drawable.ic_btn_speak_now);
                recordButton.setVisibility(VISIBLE);
                playButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                break;
        }
    }

    private void showTime(int seconds) {
        timeView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            if (status == RecordStatus.REC_RECORDING) {
                int seconds = (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000);
                setStatus(RecordStatus.REC_DONE, seconds);
                if (listener != null) {
                    listener.onStopRecord(v);
                }
            } else {
                setStatus(RecordStatus.REC_RECORDING, 0);
                if (listener != null) {
                    listener.onStartRecord(v);
                }
            }
        } else if (v == playButton) {
            if (status == RecordStatus.REC_DONE) {
                setStatus(RecordStatus.REC_PLAYING, 0);
                if (listener != null) {
                    listener.onPlay(v);
                }
            }
        } else if (v == deleteButton) {
            setStatus(RecordStatus.REC_READY, 0);
            if (listener != null) {
                listener.onDelete(v);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
