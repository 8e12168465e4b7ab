/*
 * Negative-button listener of the input dialog (id 102). It hides the soft keyboard from the
 * dialog's EditText and dismisses the dialog. Unless the event id is -1, it also posts a Token
 * through BusHolder with the show's args plus the clicked button as which.
 */
package com.belrazo.binder.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;

class InputNegativeClickListener implements DialogInterface.OnClickListener {
    final DialogStackActivity activity;
    final int eventId;
    final Bundle args;

    InputNegativeClickListener(DialogStackActivity activity, int eventId, Bundle args) {
        this.activity = activity;
        this.eventId = eventId;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(this.activity, this.activity.inputText);
        dialog.dismiss();
        if (this.eventId != -1) {
            // The typed text is not added here; only InputPositiveClickListener stores textInput.
            this.args.putInt("which", which);
            Token msg = new Token(this.eventId);
            msg.setBundle(this.args);
            BusHolder.getInstance().post(msg);
        }
    }
}
