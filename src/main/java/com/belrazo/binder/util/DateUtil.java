package com.belrazo.binder.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates with a SimpleDateFormat pattern in the default locale and time zone.
 */
public class DateUtil {

    private DateUtil() {
    }

    public static String format(long millis, String pattern) {
        return format(new Date(millis), pattern);
    }

    public static String format(Date date, String pattern) {
        return date != null ? new SimpleDateFormat(pattern, Locale.getDefault()).format(date) : null;
    }
}
