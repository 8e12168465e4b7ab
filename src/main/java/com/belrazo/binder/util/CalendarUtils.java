package com.belrazo.binder.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meet events in the device calendar. An event is found again by its location, which holds the
 * meet's link, so each meet has at most one event.
 */
public class CalendarUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CalendarUtils.class);

    private CalendarUtils() {
    }

    /**
     * Id of the event whose location is location, or -1 when there is none or the calendar
     * cannot be read.
     */
    public static long getEventIdByLocation(Context context, String location) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[] {CalendarContract.Events._ID},
                    CalendarContract.Events.EVENT_LOCATION + " = ? AND " + CalendarContract.Events.DELETED + " = 0",
                    new String[] {location}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (SecurityException e) {
            LOG.warn("getEventIdByLocation(), no calendar permission", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Deletes the event whose location is location; returns the number of rows deleted.
     */
    public static int removeEventByLocation(Context context, String location) {
        try {
            return context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.EVENT_LOCATION + " = ?", new String[] {location});
        } catch (SecurityException e) {
            LOG.warn("removeEventByLocation(), no calendar permission", e);
            return 0;
        }
    }

    /**
     * Writes the event into the first calendar, replacing an earlier event of the same location.
     * Returns the new event's id, or -1 when there is no calendar or no permission.
     */
    public static long replaceEvent(Context context, long start, long end, String title, String description,
            String location) {
        long calendarId = getFirstCalendarId(context);
        if (calendarId < 0) {
            LOG.warn("replaceEvent(), no calendar");
            return -1;
        }
        removeEventByLocation(context, location);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        try {
            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            return uri != null ? Long.parseLong(uri.getLastPathSegment()) : -1;
        } catch (SecurityException e) {
            LOG.warn("replaceEvent(), no calendar permission", e);
            return -1;
        }
    }

    private static long getFirstCalendarId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                    new String[] {CalendarContract.Calendars._ID}, null, null, CalendarContract.Calendars._ID + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (SecurityException e) {
            LOG.warn("getFirstCalendarId(), no calendar permission", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
