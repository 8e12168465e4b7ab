/*
 * Keeps the live meet in step with which activity is on top and whether the app is in the
 * background, reacting to callbacks from the lifecycle tracker base class. Each callback reads and
 * changes shared state on the owning MeetManager: its meet model, floating flag, float view and
 * panel id. On an activity change it chooses between resuming screen capture and handing the
 * activity to the model, shows or hides the floating indicator, and leaves an ended meet. On a
 * background change it hides or restores the float view and pauses or resumes local video. The
 * callback methods at the end have empty bodies, so onRequestToMeetPanel is the only one among
 * them that acts.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.app.Application;

import com.belrazo.binder.board.ActivityLifecycleTracker;
import com.belrazo.binder.board.LiveSessionCallback;
import com.belrazo.binder.util.MXAlertDialog;

class ActivityStateListener extends ActivityLifecycleTracker implements LiveSessionCallback {
    final MeetManager manager;

    ActivityStateListener(MeetManager manager, Application application) {
        super(application);
        this.manager = manager;
    }

    @Override
    protected void onActivityChanged(Activity topActivity) {
        MeetManager.logger.debug("MXUIMeetModel", "onActivityChanged(), topActivity = " + topActivity + " mIsShowAsFloatView=" + manager.floating);
        MeetManager.logMeet("onActivityChanged(), topActivity = " + topActivity);

        // Nothing happens without a meet model, so activity changes before a meet exists or after
        // it is cleared are ignored.
        if (manager.meetModel != null) {
            if (topActivity != null) {
                // Check the current activity
                if (topActivity.getClass() != MeetManager.activityClass && manager.floating) {
                    // Capture resumes only while floating over an activity that is not the meet
                    // activity class. For example, floating over another screen resumes capture of
                    // that screen. Returning to the meet activity, or any change while not
                    // floating, pauses capture and passes the activity to the model instead.
                    manager.meetModel.resumeScreenCapture(topActivity);
                } else {
                    manager.meetModel.pauseScreenCapture();
                    manager.meetModel.onTopActivityChanged(topActivity);
                }

                // Hide the floating view on the meet screen, show it elsewhere
                if (manager.floating && !isForeground) {
                    // This runs only with floating on and the tracker's isForeground flag false.
                    // The meet screen hides the indicator, and any other screen creates one if
                    // none exists; the null check keeps a second float view from being built on
                    // each switch.
                    if (MeetManager.isMeetActivity(topActivity)) {
                        manager.hideFloatView();
                    } else {
                        MeetManager.logMeet("onActivityChanged(), switch to floating");
                        if (manager.floatView == null) {
                            manager.switchToFloatingView(manager.panelId, false);
                        }
                    }
                }

                // Checked after the float handling, so an ended meet finishes with the indicator
                // hidden even if the branch above just created it, and the model is then told to
                // leave.
                if (manager.meetModel.isMeetEnded()) {
                    MeetManager.logMeet("onActivityChanged(), meet is ended. topActivity=" + topActivity);
                    manager.hideFloatView();

                    manager.meetModel.leaveMeet();
                }
            } else {
                // A null top activity still reaches the model, but capture and float handling are
                // skipped because both need an activity.
                MeetManager.logMeet("onActivityChanged(), top activity is null");
                manager.meetModel.onTopActivityChanged(topActivity);
            }
        }

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        MeetManager.logger.debug("MXUIMeetModel", "onActivityDestroyed(), activity = " + activity);
        // Alert dialogs are ignored here
        if (activity == topActivity && activity.getClass() != MXAlertDialog.class) {
            // Only destruction of the tracked top activity counts. MXAlertDialog activities are
            // excluded, so closing a dialog over the meet does not look like the top screen going
            // away.
            if (manager.meetModel!= null)
                manager.meetModel.onTopActivityDestroyed();
        }
        MeetManager.logMeet("onActivityDestroyed(), activity = " + activity);

        // The tracker's own handling runs after the check above, which compares against
        // topActivity as it stood before that handling.
        super.onActivityDestroyed(activity);
    }

    @Override
    protected void onAppStateChanged(boolean isBackground) {
        MeetManager.logger.debug("MXUIMeetModel", "onAppStateChanged(), isBackground = " + isBackground);
        MeetManager.logMeet("onAppStateChanged(), is in background? "+ isBackground);

        // Acts only while the manager reports an active session. Going to the background hides the
        // floating indicator, and coming back restores it unless the top activity is the meet
        // screen.
        if (manager.isInSession()) {
            if (manager.floating) {
                if (isBackground) {
                    manager.hideFloatView();
                } else if (!MeetManager.isMeetActivity(topActivity)) {
                    manager.switchToFloatingView(manager.panelId, false);
                }
            }

            // Own video is paused in the background and resumed on return, whether or not the meet
            // is floating. The model is fetched through the static getter and null-checked each
            // time.
            if (isBackground) {
                if (MeetManager.getMeetModel() != null) {
                    MeetManager.getMeetModel().pauseMyVideo();
                }
            } else {
                if (MeetManager.getMeetModel() != null) {
                    MeetManager.getMeetModel().resumeMyVideo();
                }
            }
        }
    }

    @Override
    public void onRequestToMeetPanel() {
        MeetManager.logMeet("onRequestToMeetPanel()");
        manager.switchToFullScreen();
    }
    
    @Override public void onStarted() {}
    @Override public void onStopped() {}
    @Override public void onStartFailed(int i, String s) {}
    @Override public void onCompleted(String s) {}
    @Override public void onFailed(int i, String s) {}
    @Override public void onSucceeded(Object o) {}
    @Override public void onCancelled(Object o) {}
    @Override public void onProgress(long l, long diff, Object o) {}
    @Override public void onMessage(String s) {}
    @Override public void onError(int i, String s) {}
}
