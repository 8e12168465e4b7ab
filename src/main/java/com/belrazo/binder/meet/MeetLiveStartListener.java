/*
 * Listener that startLiveMeet passes to MeetManager.startScheduledCall: status events are ignored,
 * and when the event with data arrives, it closes the info screen and opens the live meet activity
 * from the fragment's activity.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

class MeetLiveStartListener implements MeetManager.MeetEventListener {
  final MeetInfoFragment fragment;

  MeetLiveStartListener(MeetInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onMeetEvent(int respStatus, String msg) {
  }

  @Override
  public void onMeetEventWithData(String opts, BinderSession data) {

    fragment.finishAndClose();
    LiveMeetActivity.startLiveMeet(fragment.getActivity());
  }
}
