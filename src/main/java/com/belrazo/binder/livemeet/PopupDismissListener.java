/*
 * On quick-action dismissal, clears the stopwatch's tick listener so later ticks update nothing; a
 * null stopwatch is skipped.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.util.Stopwatch;

import net.londatiga.android.QuickAction;

class PopupDismissListener implements QuickAction.OnDismissListener {
    final LiveMeetActivity activity;
    final Stopwatch timer;

    PopupDismissListener(
            final LiveMeetActivity activity,
            Stopwatch timer) {
        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void onDismiss() {
        if (timer != null) {
            timer.setListener(null);
        }
    }
}
