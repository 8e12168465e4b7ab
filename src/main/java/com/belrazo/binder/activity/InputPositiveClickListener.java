/*
 * Positive-button listener of the input dialog (id 102). It reads the EditText, and only for
 * non-empty text does it hide the keyboard and dismiss the dialog. Unless the event id is -1, it
 * then posts a Token whose bundle carries which and the entered text.
 */
package com.belrazo.binder.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;

class InputPositiveClickListener implements DialogInterface.OnClickListener {
    final DialogStackActivity activity;
    final int eventId;
    final Bundle args;

    InputPositiveClickListener(DialogStackActivity activity, int eventId, Bundle args) {
        this.activity = activity;
        this.eventId = eventId;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String text = this.activity.inputText.getText().toString();
        // For empty text the click does nothing here: the keyboard stays up, this listener does
        // not dismiss the dialog and nothing is posted.
        if (!TextUtils.isEmpty(text)) {
            UiUtils.hideSoftKeyboard(this.activity, this.activity.inputText);
            dialog.dismiss();
            if (this.eventId != -1) {
                this.args.putInt("which", which);
                Token msg = new Token(this.eventId);
                if (this.activity.inputText != null) {
                    // textInput is the same key setupInputDialog reads to prefill the field, and
                    // it is written into the shared args bundle of this show.
                    this.args.putString("textInput", text);
                }
                msg.setBundle(this.args);
                BusHolder.getInstance().post(msg);
            }
        }
    }
}
