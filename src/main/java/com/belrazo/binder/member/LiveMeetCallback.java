/*
 * Call-start listener that ignores plain meet events and opens the live meet screen from the
 * activity it was built with once the event carrying a session arrives.
 */
package com.belrazo.binder.member;

import android.app.Activity;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

final class LiveMeetCallback implements MeetManager.MeetEventListener {
    final Activity activity;

    LiveMeetCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMeetEvent(int iEventID, String eventData) {

    }

    @Override
    public void onMeetEventWithData(String eventData, BinderSession session) {
        LiveMeetActivity.startLiveMeet(activity);
    }
}
