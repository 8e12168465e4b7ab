/*
 * Listener that SchemeHandler passes to MeetManager.joinScheduledCall for a scheduled meet that
 * has already started; on a successful join it opens the live meet screen with the stored context.
 */
package com.belrazo.binder.intent;

import android.content.Context;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

final class ScheduleMeetCallback implements MeetManager.JoinListener {
    final Context context;

    ScheduleMeetCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onJoined(String session_id, BinderSession binderSession) {
        LiveMeetActivity.joinLiveMeet(context);
    }

    @Override
    public void onJoinFailed() {

    }
}
