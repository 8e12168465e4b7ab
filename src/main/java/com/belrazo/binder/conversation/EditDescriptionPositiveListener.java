/*
 * Done handler for the description dialog: sends the edit box text to the dialog's receiver
 * through countByName, then hides the soft keyboard.
 */
package com.belrazo.binder.conversation;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class EditDescriptionPositiveListener implements DialogInterface.OnClickListener {
    final EditText editText;
    final EditDescriptionDialog fragment;

    EditDescriptionPositiveListener(EditDescriptionDialog fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no receiver set, the text is discarded but the keyboard is still hidden.
        if (this.fragment.descriptionReceiver != null) {
            this.fragment.descriptionReceiver.countByName(this.editText.getText().toString());
        }
        UiUtils.hideSoftKeyboard(this.fragment.getActivity(), this.editText);
    }
}
