package com.belrazo.binder.livemeet;

import com.b.a.a_2;

/**
 * Only the position callback acts; it goes to the activity's top-right menu handler.
 */
class ActivityActionListener implements a_2.a_3 {
    final LiveMeetActivity activity;

    ActivityActionListener(final LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(a_2 action, boolean isChecked) {
        // do nothing
    }

    @Override
    public void a(a_2 action, int position) {
        activity.handleCameraMenuAction(position);
    }
}
