/*
 * Builds the context menu for TaskDetailsFragment, adding a single Delete entry only when the task
 * is writable and the fragment's board is open.
 */
package com.belrazo.binder.todo;

import android.view.ContextMenu;
import android.view.View;

import com.belrazo.jhk.R;

class DetailsContextMenuListener implements View.OnCreateContextMenuListener {
    final TaskDetailsFragment fragment;

    DetailsContextMenuListener(TaskDetailsFragment fragment1) {
        this.fragment = fragment1;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // A missing board model counts as closed, so no entry is added.
        boolean enabled = this.fragment.boardModel == null ? false :
                this.fragment.boardModel.isOpen();
        if (!this.fragment.isTodoReadOnly() && enabled) {
            menu.add(2, 0, 0, R.string.Delete);
        }
    }
}
