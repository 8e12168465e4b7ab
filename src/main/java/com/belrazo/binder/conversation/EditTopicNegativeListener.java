/*
 * Cancel handler for the topic dialog: it hides the soft keyboard from the topic box and does
 * nothing else, so the listener never hears of a cancel.
 */
package com.belrazo.binder.conversation;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class EditTopicNegativeListener implements DialogInterface.OnClickListener {
    final EditText editTopic;
    final EditTopicDialog fragment;

    EditTopicNegativeListener(EditTopicDialog fragment, EditText editText) {
        this.fragment = fragment;
        this.editTopic = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(this.fragment.getActivity(), this.editTopic);
    }
}
