/*
 * Handles the positive button of the confirm dialog (id 101) built by DialogStackActivity. Each
 * click dismisses the dialog. Unless the event id is -1, it adds the clicked button as which to
 * the show's argument bundle and posts a Token with that bundle through BusHolder.
 */
package com.belrazo.binder.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;

class AlertPositiveClickListener implements DialogInterface.OnClickListener {
    final DialogStackActivity activity;
    final int eventId;
    final Bundle args;

    AlertPositiveClickListener(DialogStackActivity activity, int eventId, Bundle args) {
        this.activity = activity;
        this.eventId = eventId;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // -1 is the default setupConfirmDialog uses when args have no positiveEventId.
        if (this.eventId != -1) {
            this.args.putInt("which", which);
            Token msg = new Token(this.eventId);
            msg.setBundle(this.args);
            BusHolder.getInstance().post(msg);
        }
    }
}
