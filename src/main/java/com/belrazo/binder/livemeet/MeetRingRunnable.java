/*
 * When run, declines the call on the activity this runnable was constructed with.
 */
package com.belrazo.binder.livemeet;

class MeetRingRunnable implements Runnable {
    final MeetRingActivity activity;

    MeetRingRunnable(MeetRingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.declineCall();
    }
}
