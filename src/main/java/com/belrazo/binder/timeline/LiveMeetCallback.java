package com.belrazo.binder.timeline;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

class LiveMeetCallback implements MeetManager.JoinListener {
    final TimelineAdapter controller;

    LiveMeetCallback(TimelineAdapter controller) {
        this.controller = controller;
    }

    @Override
    public void onJoinFailed() {}

    @Override
    public void onJoined(String meetUrl, BinderSession session) {
        // Starts live meet once joined; meetUrl and session are not passed on.
        LiveMeetActivity.startLiveMeet(controller.getContext());
    }
}
