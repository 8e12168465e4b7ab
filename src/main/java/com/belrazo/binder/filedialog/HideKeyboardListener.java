/*
 * Button handler whose only effect is hiding the soft keyboard that belongs to the given input
 * field, through the fragment's activity; the dialog and the data are left alone.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class HideKeyboardListener implements DialogInterface.OnClickListener {
    final FilesFragment fragment;
    final EditText input;

    HideKeyboardListener(FilesFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), input);
    }
}
