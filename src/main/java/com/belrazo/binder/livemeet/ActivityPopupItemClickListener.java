/*
 * Passes a PopupMenu item's id, together with the view the menu was created for, to the activity's
 * stop-sharing handler.
 */
package com.belrazo.binder.livemeet;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

class ActivityPopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final LiveMeetActivity activity;
    final View view;

    ActivityPopupItemClickListener(final LiveMeetActivity activity, final View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.handleStopSharingItem(view, item.getItemId());
        // Returning false reports the click to PopupMenu as not consumed.
        return false;
    }
}
