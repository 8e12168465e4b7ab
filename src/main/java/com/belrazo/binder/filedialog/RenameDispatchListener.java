/*
 * Confirm handler that hides the keyboard and sends the typed name, with the row's object, to the
 * fragment's to-do handling. A PageGroupItem goes to addFileToToDo and a PageItem to
 * addPageToToDo. The group test comes first, so an object matching both takes the file path, and
 * an object of neither type is ignored. The name is passed as typed, even when empty.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.UiUtils;

class RenameDispatchListener implements DialogInterface.OnClickListener {
    final FilesFragment fragment;
    final EditText input;
    final ListItem item;

    RenameDispatchListener(FilesFragment fragment, EditText input, ListItem item) {
        this.fragment = fragment;
        this.input = input;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), input);
        String name = input.getText().toString();
        if (item.getItem() instanceof PageGroupItem) {
            PageGroupItem pageGroupItem = (PageGroupItem) item.getItem();
            fragment.addFileToToDo(pageGroupItem, name);
        } else if (item.getItem() instanceof PageItem) {
            PageItem pageItem = (PageItem) item.getItem();
            fragment.addPageToToDo(pageItem, name);
        }
    }
}
