/*
 * Done handler for the topic dialog: passes the box text to the dialog's listener if one is set,
 * then hides the soft keyboard in either case.
 */
package com.belrazo.binder.conversation;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class EditTopicPositiveListener implements DialogInterface.OnClickListener {
    final EditText editTopic;
    final EditTopicDialog fragment;

    EditTopicPositiveListener(EditTopicDialog fragment, EditText editText) {
        this.fragment = fragment;
        this.editTopic = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.fragment.listener != null) {
            // An empty box reaches onTopicSet as the empty string, not null.
            this.fragment.listener.onTopicSet(this.editTopic.getText().toString());
        }
        UiUtils.hideSoftKeyboard(this.fragment.getActivity(), this.editTopic);
    }
}
