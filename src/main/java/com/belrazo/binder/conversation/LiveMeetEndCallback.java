/*
 * Join result handler for the call started by MeetRingManager.endMeetCall: either way it clears
 * the ring manager's stored session, and on success it also opens the live meeting screen.
 */
package com.belrazo.binder.conversation;

import android.content.Context;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

final class LiveMeetEndCallback implements MeetManager.JoinListener {
    final Context context;

    LiveMeetEndCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onJoined(String meetId, BinderSession session) {
        MeetRingManager.instance.clearSession();
        LiveMeetActivity.joinLiveMeet(this.context);
    }

    @Override
    public void onJoinFailed() {
        MeetRingManager.instance.clearSession();
    }
}
