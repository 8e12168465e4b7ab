package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.util.UiUtils;

import java.util.List;

class CreateFolderListener implements DialogInterface.OnClickListener {
    final FilesFragment fragment;
    final EditText input;
    final List items;

    CreateFolderListener(FilesFragment fragment, EditText input, List items) {
        this.fragment = fragment;
        this.input = input;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), input);
        PageGroupItem newFolder = fragment.filesAdapter.getLastSelectedFile();
        // Nothing happens unless a file is selected. The last selected file leaves the list only
        // when a name is given and the files are merged; an empty name just ends selection.
        if (newFolder != null) {
            String name = input.getText().toString();
            if (name != null) {
                name = name.trim();
            }
            if (!TextUtils.isEmpty(name)) {
                fragment.filesAdapter.removeFile(newFolder);
                fragment.boardViewModel.removeRecordsNamed(items, name);
            }
            fragment.exitSelectionMode();
        }
    }
}
