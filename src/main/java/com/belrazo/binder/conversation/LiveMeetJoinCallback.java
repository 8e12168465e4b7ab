/*
 * Join result handler for the conversation fragment: on success it opens the live meeting screen
 * from the fragment's activity, and a failed join is ignored.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

class LiveMeetJoinCallback implements MeetManager.JoinListener {
    final ConversationFragment fragment;

    LiveMeetJoinCallback(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onJoined(String meetId, BinderSession session) {
        LiveMeetActivity.joinLiveMeet(this.fragment.getActivity());
    }

    @Override
    public void onJoinFailed() {
    }
}
