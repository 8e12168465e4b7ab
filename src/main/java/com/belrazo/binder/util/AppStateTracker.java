package com.belrazo.binder.util;

import android.app.ActivityManager;
import android.content.Context;

import com.belrazo.binder.BinderApplicationDelegate;

import java.util.List;

/**
 * Tells whether the app is in the foreground, from the importance the system gives its process.
 */
public class AppStateTracker {

    private static final AppStateTracker INSTANCE = new AppStateTracker();

    private AppStateTracker() {
    }

    public static AppStateTracker getInstance() {
        return INSTANCE;
    }

    /**
     * True when this process runs a visible foreground activity.
     */
    public boolean isForeground() {
        Context context = BinderApplicationDelegate.getContext();
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public boolean isInBackground() {
        return !isForeground();
    }
}
