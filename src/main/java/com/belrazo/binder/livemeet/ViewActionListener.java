package com.belrazo.binder.livemeet;

import android.view.View;

import com.b.a.a_2;

/**
 * Sends the position to handleAddFileOrStop, the same handler PopupMenuItemClickListener calls
 * with item ids.
 */
class ViewActionListener implements a_2.a_3 {
    final LiveMeetActivity activity;
    final View view;

    ViewActionListener(final LiveMeetActivity activity, final View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void a(a_2 action, boolean isChecked) {
        // do nothing
    }

    @Override
    public void a(a_2 action, int position) {
        activity.handleAddFileOrStop(view, position);
    }
}
