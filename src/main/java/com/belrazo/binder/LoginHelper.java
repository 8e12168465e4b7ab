package com.belrazo.binder;

/**
 * Whether a new login may start: a login screen turns it off while its attempt runs.
 */
public class LoginHelper {

    private static volatile boolean enabled = true;

    private LoginHelper() {
    }

    public static void setEnabled(boolean enabled) {
        LoginHelper.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
