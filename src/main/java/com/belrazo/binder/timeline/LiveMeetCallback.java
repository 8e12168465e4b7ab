package com.belrazo.binder.timeline;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

class LiveMeetCallback implements MeetManager.MeetEventListener {
    final TimelineAdapter controller;

    LiveMeetCallback(TimelineAdapter controller) {
        this.controller = controller;
    }

    @Override
    public void onMeetEvent(int meetEvent, String binderId) {}

    @Override
    public void onMeetEventWithData(String binderId, BinderSession session) {
        // Starts live meet for any event that carries data; binderId and session are not passed
        // on.
        LiveMeetActivity.startLiveMeet2(controller.getContext());
    }
}
