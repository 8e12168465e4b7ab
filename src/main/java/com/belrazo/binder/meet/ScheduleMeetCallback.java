/*
 * Join listener that, once a scheduled meet is joined, opens the live meet screen in the owning
 * fragment's activity; failed joins are ignored.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;

class ScheduleMeetCallback implements MeetManager.JoinListener
{
    final MeetListFragment fragment;
    
    ScheduleMeetCallback(MeetListFragment f)
    {
        fragment = f;
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.livemeet.MeetManager.JoinListener#onJoined(java.lang.String, com.belrazo.binder.board.BinderSession)
     */
    @Override
    public void onJoined(String errMsg, BinderSession session)
    {
        // Neither errMsg nor session is read; only the fragment's current activity is used.
        LiveMeetActivity.joinLiveMeet(fragment.getActivity());
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.livemeet.MeetManager.JoinListener#onJoinFailed()
     */
    @Override
    public void onJoinFailed()
    {
        //do nothing.
    }
}
