/*
 * Logs the outcome of a meet join. On success it passes the meet id and the live model of
 * MeetManager.instance's meet model to the wrapped event listener, if there is one. The manager
 * must therefore hold a meet model when onJoined runs.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BinderSession;

final class MeetJoinListener implements MeetManager.JoinListener {
    final MeetManager.MeetEventListener listener;

    MeetJoinListener(MeetManager.MeetEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onJoined(String meetId, BinderSession meetSession) {
        MeetManager.logMeet("onMeetJoined(), meetId = " + meetId);
        
        if (listener != null) {
            listener.onMeetEventWithData(meetId, MeetManager.instance.meetModel.getLiveModel());
        }
    }

    @Override
    public void onJoinFailed() {
        MeetManager.logMeet("onMeetJoinFailed()");
    }
}
