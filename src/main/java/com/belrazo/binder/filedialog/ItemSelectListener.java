/*
 * Handles a choice in a list dialog for one row. The clicked position is turned into the adapter's
 * item id, which serves as the action code, and is sent to the fragment's header handler or its
 * file handler.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class ItemSelectListener implements DialogInterface.OnClickListener {
    final FilesFragment fragment;
    final ArrayAdapter adapter;
    final ListItem item;

    ItemSelectListener(FilesFragment fragment, ArrayAdapter adapter, ListItem item) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int resId = (int) adapter.getItemId(which);
        if (item.isHeader()) {
            fragment.handleFileActionFromDialog(item, resId);
        } else {
            fragment.handleFileAction(item, resId);
        }
    }
}
