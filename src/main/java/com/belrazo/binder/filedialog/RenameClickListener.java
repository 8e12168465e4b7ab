/*
 * Confirm handler for a name dialog: after hiding the keyboard, it asks the board view model to
 * add an entry by the typed name in the fragment's current folder. The name is not trimmed, so
 * only a truly empty string or a missing view model skips the call.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class RenameClickListener implements DialogInterface.OnClickListener {
    final FilesFragment fragment;
    final EditText input;

    RenameClickListener(FilesFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), input);
        String name = input.getText().toString();
        if (fragment.boardViewModel != null) {
            if (!TextUtils.isEmpty(name)) {
                fragment.boardViewModel.addByName(name, fragment.currentFolder);
            }
        }
    }
}
