/*
 * Receives the result of a join started from the meet number screen. On success it opens the live
 * meet activity and then finishes the stack activity hosting that screen. A failed join does
 * nothing, so the screen stays open.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.util.UiUtils;

class JoinMeetCallback implements MeetManager.JoinListener {
    final MeetJoinFragment fragment;

    JoinMeetCallback(MeetJoinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onJoined(String meetId, BinderSession meetSession) {
        LiveMeetActivity.joinLiveMeet(fragment.getActivity());
        UiUtils.finishStackActivity(fragment.getActivity());
    }

    @Override
    public void onJoinFailed() {
    }
}
