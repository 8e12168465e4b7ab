package com.belrazo.binder.board;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities: which one is on top, and whether the app is in the foreground
 * (some activity started) or in the background (none). Subclasses hear of both changes.
 */
public abstract class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    protected Activity topActivity;
    protected boolean isForeground;
    private int startedCount;

    public ActivityLifecycleTracker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    /**
     * Another activity came on top.
     */
    protected abstract void onActivityChanged(Activity topActivity);

    /**
     * The app went to the background (true) or came back (false).
     */
    protected abstract void onAppStateChanged(boolean isBackground);

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1 && !isForeground) {
            isForeground = true;
            onAppStateChanged(false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != topActivity) {
            topActivity = activity;
            onActivityChanged(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
        if (startedCount == 0 && isForeground) {
            isForeground = false;
            onAppStateChanged(true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * The top activity is gone; the next one resumed takes its place.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == topActivity) {
            topActivity = null;
        }
    }
}
