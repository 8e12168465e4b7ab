/*
 * Forwards the chosen PopupMenu item id, with the view the menu belongs to, to the activity's
 * add-file-or-stop handler and reports the click as not consumed.
 */
package com.belrazo.binder.livemeet;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final LiveMeetActivity activity;
    final View view;

    PopupMenuItemClickListener(
            final LiveMeetActivity activity,
            final View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.handleAddFileOrStop(view, item.getItemId());
        return false;
    }
}
