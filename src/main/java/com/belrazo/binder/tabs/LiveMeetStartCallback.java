/*
 * Meet event listener for a call started by LiveMeetStartRunnable. Plain events are ignored, while
 * an event carrying session data dismisses the progress HUD and opens the live meet screen from
 * the runnable's activity.
 */
package com.belrazo.binder.tabs;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.widget.ProgressHud;

class LiveMeetStartCallback implements MeetManager.MeetEventListener {
    final LiveMeetStartRunnable parent;

    LiveMeetStartCallback(LiveMeetStartRunnable runnable) {
        this.parent = runnable;
    }
    
    @Override
    public void onMeetEvent(int eventType, String message) {
    }

    @Override
    public void onMeetEventWithData(String message, BinderSession session) {
        ProgressHud.dismissLocked();
        LiveMeetActivity.startLiveMeet(parent.activity);
    }
}
