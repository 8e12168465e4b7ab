/*
 * Keeps one lazily created registry object whose fields are read and written only through static
 * methods, each of which goes through getInstance. A result listener can be set and read back,
 * while the enabled flag and the click listener are only read here.
 */
package com.belrazo.binder.callback;

import android.view.View;

public class ClipRegistry {
    protected static ClipRegistry instance;
    private static final String TAG = ClipRegistry.class.getSimpleName();

    private boolean enabled;
    private StringBundleCallback listener;
    private View.OnClickListener clickListener;


    protected ClipRegistry() {
    }

    /**
     * Creates the shared instance on the first call, so every static accessor sees the same
     * fields.
     */
    protected static ClipRegistry getInstance() {
        if (instance == null) {
            instance = new ClipRegistry();
        }

        return instance;
    }

    public static boolean isEnabled() {
        return getInstance().enabled;
    }

    public static void setListener(StringBundleCallback listener) {
        getInstance().listener = listener;
    }

    public static StringBundleCallback getListener() {
        return getInstance().listener;
    }

    public static View.OnClickListener getClickListener() {
        return getInstance().clickListener;
    }

}
