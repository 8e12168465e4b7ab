package com.belrazo.binder.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default names for new items.
 */
public class NameUtil {

    private NameUtil() {
    }

    /**
     * A suffix that tells new items apart: the current date and time, e.g. "20240131_154502".
     */
    public static String getSuffix(Context context) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
