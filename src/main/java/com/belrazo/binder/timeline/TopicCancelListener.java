/*
 * Handles Cancel in the topic editor dialog. It only hides the soft keyboard for the text field,
 * using the dialog fragment's activity, and leaves the topic unchanged.
 */
package com.belrazo.binder.timeline;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class TopicCancelListener implements DialogInterface.OnClickListener {

    final ReviewFragment.TopicEditorDialog dialog;
    final EditText textInput;

    TopicCancelListener(ReviewFragment.TopicEditorDialog dialog, EditText textInput) {
        this.dialog = dialog;
        this.textInput = textInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // this.dialog is the dialog fragment field; the parameter of the same name is the platform
        // dialog.
        UiUtils.hideSoftKeyboard(this.dialog.getActivity(), textInput);
    }
}
