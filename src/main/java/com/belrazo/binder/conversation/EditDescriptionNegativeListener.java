/*
 * Cancel handler for the description dialog: it only hides the soft keyboard from the edit box and
 * leaves the receiver untouched, while the dialog closes as it does for any button.
 */
package com.belrazo.binder.conversation;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class EditDescriptionNegativeListener implements DialogInterface.OnClickListener {
    final EditText editText;
    final EditDescriptionDialog fragment;

    EditDescriptionNegativeListener(EditDescriptionDialog fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(this.fragment.getActivity(), this.editText);
    }
}
