/*
 * Meet event handler for the meet options screen: on an event with data it starts the live meeting
 * screen and then finishes the options activity; plain coded events are ignored.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

class LiveMeetStartCallback implements MeetManager.MeetEventListener {
    final MeetOptionFragment fragment;

    LiveMeetStartCallback(MeetOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMeetEventWithData(String eventName, BinderSession data) {
        LiveMeetActivity.startLiveMeet(this.fragment.getActivity());
        this.fragment.finishActivity();
    }

    @Override
    public void onMeetEvent(int eventCode, String eventName) {
    }
}
