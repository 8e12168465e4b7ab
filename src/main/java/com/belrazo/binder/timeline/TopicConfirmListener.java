/*
 * Handles Done in the topic editor. It writes the edited text to the ReviewFragment set as the
 * dialog's target, then hides the soft keyboard.
 */
package com.belrazo.binder.timeline;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class TopicConfirmListener implements DialogInterface.OnClickListener {
    final ReviewFragment.TopicEditorDialog dialog;
    final EditText textInput;

    TopicConfirmListener(ReviewFragment.TopicEditorDialog dialog, EditText textInput) {
        this.dialog = dialog;
        this.textInput = textInput;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        // The target is set in showTopicEditor. When it is null the text is dropped, but the
        // keyboard is still hidden.
        ReviewFragment fragment = (ReviewFragment) dialog.getTargetFragment();
        if (fragment != null) {
            fragment.setTopicText(textInput.getText().toString());
        }
        UiUtils.hideSoftKeyboard(dialog.getActivity(), textInput);
    }
}
