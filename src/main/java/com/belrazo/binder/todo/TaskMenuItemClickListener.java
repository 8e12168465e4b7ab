/*
 * Popup menu listener that hands the clicked item's id to the owning fragment's copy-or-move
 * request and returns false, leaving the click unconsumed.
 */
package com.belrazo.binder.todo;

import android.view.MenuItem;
import android.widget.PopupMenu;

class TaskMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final TaskDetailsFragment owner;

    TaskMenuItemClickListener(TaskDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        owner.sendCopyOrMoveRequest(menuItem.getItemId());
        return false;
    }
}
