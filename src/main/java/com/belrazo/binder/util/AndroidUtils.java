/*
 * Static Android helpers, with no instances, for device and layout checks, soft keyboard and
 * orientation control, speakerphone, process and screen queries, date formatting, text measuring,
 * spinner adapters and file hashing. Most methods without a Context argument get one from
 * BinderApplicationDelegate.getContext(). The only shared state is savedOrientation, which
 * lockOrientation writes when locking and reads back when unlocking. measureText builds a
 * TextMetrics, and formatRelativeDate relies on the private isYesterday and isTomorrow day checks.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.jhk.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidUtils {
    /**
     * Starts at -1, which is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so an unlock with no
     * lock before it requests an unspecified orientation; being static, one value is shared by
     * every Activity passed in.
     */
    private static int savedOrientation = -1;
    private static Logger logger = LoggerFactory.getLogger(AndroidUtils.class);

    public static final boolean isPhone(Context context) {
        if (context != null) {
            // A null context gives false here and from isTablet, so both checks can be false at
            // once.
            return !isTablet(context);
        }
        return false;
    }

    public static final boolean isTablet(Context context) {
        if (context == null)
            return false;

        // When ClipRegistry.isEnabled() reports true, the device counts as a tablet whatever the
        // resources say, and isPhone and isTwoPane follow from that.
        if (ClipRegistry.isEnabled())
            return true;

        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        return isTablet;
    }

    public static final boolean isTwoPane(Context context) {
        if (context != null) {
            // Two panes need both a tablet and the is_two_panes resource; a phone configuration
            // that sets is_two_panes still gets false.
            return isTablet(context) && context.getResources().getBoolean(R.bool.is_two_panes);
        }
        return false;
    }

    public static final boolean isLandscape(Context context) {
        if (context == null)
            return false;

        boolean isLandscape = context.getResources().getBoolean(R.bool.is_landscape);
        return isLandscape;
    }

    public static final boolean isPortrait(Context context) {
        if (context == null)
            return false;

        boolean isPortrait = context.getResources().getBoolean(R.bool.is_portrait);
        return isPortrait;
    }

    public static void hideSoftInput(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showSoftInput(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void setAdjustPan(Activity activity) {
        if (activity != null) {
            int mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            activity.getWindow().setSoftInputMode(mode);
        }
    }

    public static void recycleView(View view) {
        if (view == null)
            return;

        // Clearing the drawable callback drops its link back to this view before the tree is torn
        // down.
        Drawable bkg = view.getBackground();
        if (bkg != null) {
            bkg.setCallback(null);
        }

        if (view instanceof ImageView){
            ImageView iv = (ImageView)view;
            iv.setImageDrawable(null);
        }

        boolean isListView = false;
        if (view instanceof AdapterView<?> || view instanceof it.sephiroth.android.library.widget.AdapterView) {
            // the adapter view won't be recycled because list|grid view could be reused.
            isListView = true;
        }

        // Children are recursed into first and only then removed, because getChildAt needs them
        // still attached; adapter views keep their children untouched.
        if (view instanceof ViewGroup && !isListView) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
                View child = ((ViewGroup)view).getChildAt(i);
                recycleView(child);
            }
            ((ViewGroup)view).removeAllViews();
        }
    }

    public static void lockOrientation(boolean isLock, Activity act) {
        if (act == null)
            return ;
        Configuration cfg = act.getResources().getConfiguration();
        int orientation = cfg.orientation;

        if (isLock) {
            // Only an unspecified request is replaced: the unspecified value is saved and the
            // screen is pinned to the sensor variant of the current orientation, landscape or
            // portrait.
            if (act.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                savedOrientation = act.getRequestedOrientation();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    return;
                }
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                return;
            }
            // With an orientation already requested, nothing changes, but the Configuration
            // orientation value is stored, and a later unlock passes it to
            // setRequestedOrientation.
            savedOrientation = orientation;
            return;
        }

        act.setRequestedOrientation(savedOrientation);
    }

    /**
     * Set the speakerphone on or off
     *
     * @param on
     */
    public static void setSpeakerphone(boolean on) {
        AudioManager audioManager = (AudioManager) BinderApplicationDelegate.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // On sets MODE_NORMAL and then routes to the speaker; off sets MODE_IN_CALL and turns
            // the speaker off; the mode is always set before the speaker flag.
            if (on == true) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    /**
     * Whether the speakerphone is on
     */
    public static boolean isSpeakerphoneOn() {
        AudioManager audioManager = (AudioManager) BinderApplicationDelegate.getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isSpeakerphoneOn();
    }

    public static boolean isHoneycombOrLater() {
        // API level 11 is the threshold, so 11 and above give true.
        boolean isHoneycombOrLater = android.os.Build.VERSION.SDK_INT >= 11;
        return isHoneycombOrLater;
    }

    public static boolean isRemoteProcess(Context ctx) {
        int pid = android.os.Process.myPid();

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> ps = am.getRunningAppProcesses();
        // Scans the running processes for this pid and returns on the first match; a pid not in
        // the list gives false. For example, a process named "com.example:remote" gives true.
        for (RunningAppProcessInfo procInfo : ps) {
            if (procInfo.pid != pid) {
                continue;
            }

            return !TextUtils.isEmpty(procInfo.processName) && procInfo.processName.endsWith(":remote");
        }

        return false;
    }

    public static boolean hasTelephony() {
        PackageManager pm = BinderApplicationDelegate.getContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static int[] getScreenSize() {
        Point point = new Point();
        Display display = ((WindowManager) BinderApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Fills point with the default display size in pixels, returned as {width, height}.
        display.getSize(point);

        return new int[] {
                point.x, point.y
        };
    }

    /**
     * Format date/time
     */
    public static String formatDateTime(Context context, long when) {
        int format_flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            // The year is added only across a calendar-year change; a date earlier in the current
            // year shows without it.
            format_flags |= DateUtils.FORMAT_SHOW_YEAR;
        }

        return DateUtils.formatDateTime(context, when, format_flags);
    }

    public static String formatDateTimeAbbrev(Context context, long when, boolean isAMPM) {
        int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM;

        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();
        if (then.year != now.year) {
            // If the message is from a different year, show the date and year.
            format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            format_flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            // Otherwise, if the message is from today, show the time.
            format_flags |= DateUtils.FORMAT_SHOW_TIME;
        }

        if (isAMPM) {
            // This runs after the branch above, so isAMPM always shows both date and time; a
            // timestamp from this morning then gets the date as well as the time.
            format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, when, format_flags);
    }

    /**
     * Format date/time
     */
    public static String formatRelativeDate(Context context, long when) {
        if (DateUtils.isToday(when)) {
            return DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON_MIDNIGHT
                    | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_ABBREV_ALL);
        }

        // Together these catch a timestamp one calendar day either side of today, compared by
        // local Julian day.
        if (AndroidUtils.isTomorrow(when) || AndroidUtils.isYesterday(when)) {
            // With a day resolution and a week transition, this gives a relative day phrase
            // followed by the time.
            return DateUtils.getRelativeDateTimeString(context, when, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        // Any other day, past or future, shows the full abbreviated date and time.
        return DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Measure the specified text with the specified style
     *
     * @param text
     * @param width
     * @param textSize
     * @return TextMetrics
     */
    public static TextMetrics measureText(String text, float width, float textSize) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTextSize(textSize);

        int lines = 0;
        int index = 0;

        int length = text.length();
        // Each pass asks breakText how many characters fit in width, starting at index, and counts
        // one line. For example, 25 characters at 10 per line advance 10, 10 and 5, giving 3
        // lines; empty text gives 0 lines.
        while (index <= length - 1) {
            int nc = p.breakText(text, index, length, true, width, null);
            index += nc;
            lines++;
        }

        int height = 0;
        Rect bounds = new Rect();
        // The bounds cover the whole string as one line, so height is the height of a single line,
        // not of all the lines.
        p.getTextBounds(text, 0, length, bounds);
        height = bounds.height();

        // just hack it as work around
        if (height < textSize * 1.2) {
            // Sets a floor of 1.2 times the text size plus one: at textSize 20 the floor is 24, so
            // a bounds height of 18 becomes 25.
            height = (int) (textSize * 1.2) + 1;
        }

        // The line count goes into the first constructor argument, the width field, and the pixel
        // height into height.
        return new TextMetrics(lines, height);
    }

    public static int getTimeFormatFlags() {
        boolean is_24Hour = DateFormat.is24HourFormat(BinderApplicationDelegate.getContext());
        // Chooses between two flag constants, based on whether the user's clock setting is
        // 24-hour.
        return is_24Hour ? 0x00000080 : 0x00000040;
    }

    /**
     * Flags for DateUtils.formatDateTime that show times in the user's 12 or 24 hour format; see
     * getTimeFormatFlags.
     */
    public static int getDateFormatFlags() {
        return getTimeFormatFlags();
    }

    private static boolean isYesterday(long when) {
        Time date = new Time();
        date.set(when);
        // The offset comes from when's own local time; after setToNow the current offset is used
        // for today, so each Julian day is counted in local time. For example, 23:30 yesterday
        // gives today minus one.
        int then = Time.getJulianDay(when, date.gmtoff);

        date.setToNow();
        int today = Time.getJulianDay(System.currentTimeMillis(), date.gmtoff);
        return then == today - 1;
    }

    private static boolean isTomorrow(long when) {
        Time date = new Time();
        date.set(when);
        int then = Time.getJulianDay(when, date.gmtoff);

        date.setToNow();
        int today = Time.getJulianDay(System.currentTimeMillis(), date.gmtoff);
        return then == today + 1;
    }

    public static ArrayAdapter<String> createStringAdapter(Context ctx, SparseIntArray array) {
        int length = array.size();
        // Keys are copied in the SparseIntArray's index order, and the labels are added below in
        // the same order, so adapter position i pairs keys[i] with the string resource in
        // valueAt(i).
        int[] keys = new int[length];
        for (int i = 0; i < length; i++) {
            keys[i] = array.keyAt(i);
        }
        IdArrayAdapter spinnerAdapter = new IdArrayAdapter(
                ctx,
                android.R.layout.simple_list_item_1,
                keys);

        for (int i = 0; i < length; i++) {
            spinnerAdapter.add(ctx.getString(array.valueAt(i)));
        }

        return spinnerAdapter;
    }

    /**
     * Compute the hash digest of the specified file
     *
     * @param filePath
     * @return the hash, or null if the file could not be read
     */
    public static com.google.common.hash.HashCode computeFileHash(String filePath) {
        com.google.common.hash.HashCode hs = null;
        File f = new File(filePath);
        try {
            // Reads the whole file through Guava's Files.hash with MD5; an IOException is logged
            // and null is returned, so callers must handle null.
            hs = com.google.common.io.Files.hash(f, com.google.common.hash.Hashing.md5());
        } catch (IOException e) {
            logger.error("AndroidUtils", "Error when hash file: " + filePath, e);
        }
        return hs;
    }

}
