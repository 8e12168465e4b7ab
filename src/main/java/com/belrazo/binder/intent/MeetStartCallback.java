/*
 * Listener that SchemeHandler passes to MeetManager.startScheduledCall when the signed-in owner
 * opens a scheduled meet that has not started yet.
 */
package com.belrazo.binder.intent;

import android.content.Context;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

final class MeetStartCallback implements MeetManager.MeetEventListener {
    final Context context;

    MeetStartCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onMeetEvent(int eventCode, String session_id) {
    }

    @Override
    public void onMeetEventWithData(String meet_id, BinderSession binderSession) {
        // Only the event carrying a meet id and session opens the live meet screen; plain event
        // codes are ignored.
        LiveMeetActivity.startLiveMeet(context);
    }
}
