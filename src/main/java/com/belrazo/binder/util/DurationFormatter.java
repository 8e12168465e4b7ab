package com.belrazo.binder.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats a duration for display.
 */
public class DurationFormatter {

    private DurationFormatter() {
    }

    /**
     * The duration in milliseconds as elapsed time, "MM:SS" or "H:MM:SS"; a negative duration
     * shows as 00:00.
     */
    public static String formatDuration(Context context, long durationMillis) {
        return DateUtils.formatElapsedTime(Math.max(0L, durationMillis) / 1000L);
    }
}
