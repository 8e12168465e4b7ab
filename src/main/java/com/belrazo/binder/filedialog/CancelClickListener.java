/*
 * Cancel handler for the new-folder dialog: it only hides the soft keyboard that the dialog opened
 * for its name field, and no folder is created.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SelectFolderFragment fragment;
    final EditText nameInput;

    CancelClickListener(SelectFolderFragment fragment, EditText input) {
        this.fragment = fragment;
        this.nameInput = input;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), nameInput);
    }
}
