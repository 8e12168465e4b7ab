/*
 * Dialog for editing a description: newInstance stores the starting text in the arguments,
 * onCreateDialog shows it in a six-line edit box, and Done passes the edited text to the
 * BinderSession set through setDescriptionReceiver. Cancel only hides the keyboard. The receiver
 * has to be set before Done is pressed, or the edit is dropped.
 */
package com.belrazo.binder.conversation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.jhk.R;

public class EditDescriptionDialog extends android.support.v4.app.DialogFragment {
    BinderSession descriptionReceiver;

    public static EditDescriptionDialog newInstance(String description) {
        EditDescriptionDialog fragment = new EditDescriptionDialog();
        Bundle args = new Bundle();
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Edit);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
        EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setMinLines(6);
        // Needs the arguments that newInstance sets; a dialog made with the plain constructor has
        // null arguments and this call throws.
        String description = super.getArguments().getString("description", "");
        editText.setText(description);
        if (!TextUtils.isEmpty(description)) {
            // Puts the cursor after the last character, after position 12 for a 12-character text,
            // so typing appends.
            editText.setSelection(description.length());
        }
        builder.setView(view);
        builder.setPositiveButton(R.string.Done, new EditDescriptionPositiveListener(this, editText));
        builder.setNegativeButton(R.string.Cancel, new EditDescriptionNegativeListener(this, editText));
        return builder.create();
    }

    public void setDescriptionReceiver(BinderSession sess) {
        this.descriptionReceiver = sess;
    }
}
