/*
 * Handles the confirm button of a naming dialog for the current selection. It reads and trims the
 * typed name and flattens the selection into plain pages, replacing each group with the pages the
 * board view model lists for it. It merges those pages under that name into the fragment's current
 * folder, then leaves selection mode. A blank name does nothing at all, so selection mode stays
 * on.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

class AddFilesListener implements DialogInterface.OnClickListener {
    final FilesFragment fragment;
    final EditText input;
    final List items;

    AddFilesListener(FilesFragment fragment, EditText input, List items) {
        this.fragment = fragment;
        this.input = input;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), input);
        String name = input.getText().toString();
        if (name != null) {
            name = name.trim();
        }
        // Trimming first means a name made only of spaces counts as empty, so no merge runs and
        // selection mode is kept.
        if (!TextUtils.isEmpty(name)) {
            List<PageItem> list = new ArrayList<PageItem>();
            for (PageItem item : (List<PageItem>) items) {
                if (item == null) {
                    continue;
                }
                // a group contributes all of its pages
                if (item instanceof PageGroupItem) {
                    // A group whose page list comes back null contributes nothing.
                    List<PageItem> pageList = fragment.boardViewModel.listHandlesFor(item);
                    if (pageList != null)
                        list.addAll(pageList);
                } else {
                    list.add(item);
                }
            }
            if (list != null && !list.isEmpty()) {
                fragment.boardViewModel.mergeHandle(list, name, null, fragment.currentFolder);
            }
            fragment.exitSelectionMode();
        }
    }
}
