package com.belrazo.binder.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.Formatter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Stopwatch with support for a listener to update the ui display. 
 * you can start, stop and reset the Stopwatch.
 *
 */
public class Stopwatch {

    private static Logger logger = LoggerFactory.getLogger(Stopwatch.class);
    
    // flag to indicate the Stopwatch status, it will start when it's true. otherwise it will stop.
    private boolean running;

    public interface TickListener {

        void onTick(long hour, long min, long sec);
    }

    /**
     * Starts at zero with the base set to now; counting begins only after start().
     */
    private Stopwatch() {
        setTimeFormat((String) null);
        resetBaseTime();
    }

    public static Stopwatch create() {
        return new Stopwatch();
    }

    private void resetBaseTime() {
        baseTime = SystemClock.elapsedRealtime();
        updateFromClock(baseTime);
    }

    /**
     * The new listener gets the current value at once, so a display can show it before the first
     * tick.
     */
    public void setListener(TickListener tickListener) {
        listener = tickListener;
        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    public void setTimeFormat(String format) {
        timeFormat = format;
        if (timeFormat != null && formatBuilder == null) {
            formatBuilder = new StringBuilder(format.length() * 2);
        }
    }

    /**
     * Set the time that the count-up timer is in reference to.
     */
    public void setBaseTime(long base) {
        // base is in SystemClock.elapsedRealtime() milliseconds; the shown time is recomputed
        // immediately.
        baseTime = base;
        updateFromClock(SystemClock.elapsedRealtime());
    }

    /**
     * Return the base time as set.
     */
    public long getBaseTime() {
        return baseTime;
    }

    /**
     * Let the timer start counting up.
     */
    public void start() {
        running = true;
        // updateHandler acts only when the state changes, so repeated start() calls never queue
        // extra ticks.
        updateHandler();
    }

    /**
     * Stop the timer (stop counting up).
     */
    public void stop() {
        running = false;
        updateHandler();
    }

    /**
     * Reset the timer to the beginning.
     */
    public void reset() {
        // Base first, then stop: the listener receives (0, 0, 0) and ticking ends.
        setBaseTime(SystemClock.elapsedRealtime());
        stop();
    }

    /**
     * Format hour, minute and second as Hms or Ms
     * @param stringBuilder - the StringBuilder used to format
     * @param hour
     * @param min
     * @param sec
     * @return the formatted time
     */
    public static String formatHms(StringBuilder stringBuilder, long hour, long min,
            long sec) {
        
        // Hours appear only when non-zero: (1, 5, 3) gives "1:05:03" and (0, 5, 3) gives "05:03".
        // Digits follow the default locale.
        final String hmsFormat = "%1$d:%2$02d:%3$02d";
        final String msFormat = "%1$02d:%2$02d";
        
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(8);
        } else {
            stringBuilder.setLength(0);
        }
        
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());        
        return (hour > 0) ? formatter.format(hmsFormat, hour, min, sec).toString()
                : formatter.format(msFormat, min, sec).toString();
    }

    public static String formatMs(StringBuilder stringBuilder, long min, long sec) {
        // Minutes and seconds are split across two lines: (5, 3) gives "5", then ":03".
        final String msFormat = "%1$d\n:%2$02d";

        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(8);
        } else {
            stringBuilder.setLength(0);
        }
       
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
        return formatter.format(msFormat, min, sec).toString();
    }

    final synchronized void updateFromClock(long now) {
        // Integer division truncates, so 1999 ms counts as 1 s. A base later than now yields
        // negative seconds, which are passed through unsplit.
        long seconds = (now - baseTime) / 1000;
        setHmsFromSeconds(seconds);
    }

    private void setHmsFromSeconds(long seconds) {
        // Example: 3725 s becomes 1 h, 2 min, 5 s. Every update notifies the listener, even when
        // the value is unchanged.
        hours = minutes = this.seconds = 0;

        if (seconds >= 3600) {
            hours = seconds / 3600;
            seconds -= hours * 3600;
        }

        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }

        this.seconds = seconds;
        if (listener != null) {
            listener.onTick(hours, minutes, this.seconds);
        }
    }

    private void updateHandler() {
        boolean visible = running;
        // handlerScheduled records whether a TICK is pending. Starting refreshes at once and posts
        // the first tick one second later.
        if (visible == handlerScheduled) {
            return;
        }
        if (visible) {
            updateFromClock(SystemClock.elapsedRealtime());
            handler.sendMessageDelayed(Message.obtain(handler, Stopwatch.TICK),
                    DateUtils.SECOND_IN_MILLIS);
        } else {
            handler.removeMessages(Stopwatch.TICK);
        }
        handlerScheduled = visible;
    }

    private long hours, minutes, seconds;

    private long baseTime;

    private String timeFormat;

    private Object[] formatArgs = new Object[1];

    private StringBuilder formatBuilder;

    private StringBuilder displayBuilder = new StringBuilder(8);

    /**
     * A Handler binds to the creating thread's Looper, so create the stopwatch on such a thread;
     * ticks and listener calls run there.
     */
    private Handler handler = new TickHandler(this);

    boolean handlerScheduled;

    private TickListener listener;

    static final int TICK = 2;
}
