/*
 * Confirm handler that applies the typed name to one row. For a header row it sets the node's role
 * to the name; otherwise it renames the row's group record. Nothing happens when the board view
 * model is missing or the name is empty, and the name is not trimmed.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.util.UiUtils;

class RenameItemListener implements DialogInterface.OnClickListener {
    final FilesFragment fragment;
    final EditText input;
    final ListItem item;

    RenameItemListener(FilesFragment fragment, EditText input, ListItem item) {
        this.fragment = fragment;
        this.input = input;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), input);
        String name = input.getText().toString();
        if (fragment.boardViewModel != null) {
            if (!TextUtils.isEmpty(name)) {
                // The casts assume that header rows hold a PageNode and that other rows hold a
                // PageGroupItem.
                if (item.isHeader()) {
                    fragment.boardViewModel.setRole((PageNode) item.getItem(), name);
                } else {
                    fragment.boardViewModel.renameRecord((PageGroupItem) item.getItem(), name);
                }

            }
        }
    }
}
