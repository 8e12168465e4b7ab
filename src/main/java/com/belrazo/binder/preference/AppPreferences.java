package com.belrazo.binder.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.BinderApplicationDelegate;

/**
 * The app's own settings, kept in its shared preferences.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "app_preferences";

    private AppPreferences() {
    }

    private static SharedPreferences prefs() {
        return BinderApplicationDelegate.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
