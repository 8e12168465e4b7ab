package com.belrazo.binder.livemeet;

import android.view.View;

import com.b.a.a_2;

/**
 * Sends the picked position, with the anchor view, to the popup handler. The checked callback is
 * ignored.
 */
class PopupActionListener implements a_2.a_3 {
    final LiveMeetActivity activity;
    final View view;

    PopupActionListener(final LiveMeetActivity activity, final View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void a(a_2 action, boolean isChecked) {
        // do nothing
    }

    @Override
    public void a(a_2 action, int position) {
        activity.handleStopSharingItem(view, position);
    }
}
