/*
 * Runnable that starts a call for one binder with its member and invitee lists, passing two nulls
 * and a LiveMeetStartCallback that keeps this runnable so the activity can be reached later.
 */
package com.belrazo.binder.tabs;

import com.belrazo.binder.livemeet.MeetManager;

import java.util.List;

class LiveMeetStartRunnable implements Runnable {
    final MainActivity activity;
    final String binderId;
    final List members;
    final List invitees;
    
    LiveMeetStartRunnable(MainActivity activity, String binderId, List members, List invitees) {
        this.activity = activity;
        this.binderId = binderId;
        this.members = members;
        this.invitees = invitees;
    }
    
    @Override
    public void run() {
        MeetManager.startCall(binderId, members, invitees, null, null, new LiveMeetStartCallback(this));
    }
}
