/*
 * Confirmation callback for a single list row that acts only when both the fragment's adapter and
 * its board view model exist. A header row's node gets notification turned on. Any other row's
 * group is wrapped in a one-element list and passed to countRecords. Selection mode is left
 * unchanged.
 */
package com.belrazo.binder.filedialog;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.util.MXAlertDialog;

import java.util.ArrayList;

class ItemActionConfirmListener implements MXAlertDialog.ConfirmCallback {
    final FilesFragment fragment;
    final ListItem item;

    ItemActionConfirmListener(FilesFragment fragment, ListItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onConfirm() {
        if (fragment.filesAdapter != null && fragment.boardViewModel != null) {
            if (item.isHeader()) {
                fragment.boardViewModel.setNotify((PageNode) item.getItem(), true);
            } else {
                ArrayList<PageGroupItem> items = new ArrayList<PageGroupItem>();
                items.add((PageGroupItem) item.getItem());
                fragment.boardViewModel.countRecords(items);
            }
        }
    }

    @Override
    public void onAction() {
    }
}
