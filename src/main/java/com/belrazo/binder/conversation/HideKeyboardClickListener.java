/*
 * Dialog button handler that hides the soft keyboard for the given input field, using the owning
 * fragment's activity. It ignores which button was pressed.
 */
package com.belrazo.binder.conversation;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class HideKeyboardClickListener implements DialogInterface.OnClickListener {

    final ConversationFragment owner;
    final EditText input;

    HideKeyboardClickListener(ConversationFragment owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        UiUtils.hideSoftKeyboard(owner.getActivity(), input);
    }
}
