/*
 * Meet event listener that opens the live meet screen in the owning fragment's activity when the
 * data callback fires; plain events are ignored.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

class StartMeetCallback implements MeetManager.MeetEventListener 
{
    final MeetListFragment fragment;
    
    StartMeetCallback(MeetListFragment f) 
    {
        fragment = f;
    }

    @Override
    public void onMeetEvent(int event, String errMsg)
    {
    }

    @Override
    public void onMeetEventWithData(String errMsg, BinderSession session)
    {
        LiveMeetActivity.startLiveMeet(fragment.getActivity());
    }
}
