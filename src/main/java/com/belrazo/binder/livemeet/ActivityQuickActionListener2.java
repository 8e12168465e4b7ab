package com.belrazo.binder.livemeet;

import com.b.a.a_2;

/**
 * Passes a position, not an action id, to the same handler as QuickActionSelectListener2.
 */
class ActivityQuickActionListener2 implements a_2.a_3 {
    final LiveMeetActivity activity;

    ActivityQuickActionListener2(final LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(a_2 action, boolean isChecked) {
        // do nothing
    }

    @Override
    public void a(a_2 action, int position) {
        activity.handleAudioAction(position);
    }
}
