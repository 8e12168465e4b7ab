/*
 * Listens for status changes and stops the ringing for the session that MeetRingManager currently
 * holds, both when the listener stops and whenever an item is received. The start, removal and
 * failure callbacks do nothing. The session to stop is read from the manager at call time, not
 * fixed when this object is built.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.StatusListener;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.conversation.MeetRingManager;

class MeetRingCallback implements StatusListener {
    final MeetRingActivity activity;

    MeetRingCallback(MeetRingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        MeetRingManager.getInstance().stopRingForSession(BinderApplicationDelegate.getContext(),
                MeetRingManager.getInstance().getSession());
    }

    @Override
    public void onItemReceived(BoardEntry item) {
        MeetRingManager.getInstance().stopRingForSession(BinderApplicationDelegate.getContext(),
                MeetRingManager.getInstance().getSession());
    }

    @Override
    public void onItemRemoved(BoardEntry item) {
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
    }
}
