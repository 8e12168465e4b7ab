/*
 * Handles the negative button of the confirm dialog (id 101) built by DialogStackActivity. Each
 * click dismisses the dialog. Only when an event id other than -1 was supplied does it add the
 * clicked button as which to the show's argument bundle and post a Token carrying that bundle
 * through BusHolder.
 */
package com.belrazo.binder.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;

class AlertNegativeClickListener implements DialogInterface.OnClickListener {
    final DialogStackActivity activity;
    final int eventId;
    final Bundle args;

    AlertNegativeClickListener(DialogStackActivity activity, int eventId, Bundle args) {
        this.activity = activity;
        this.eventId = eventId;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // -1 is the default setupConfirmDialog uses when args have no negativeEventId.
        if (this.eventId != -1) {
            this.args.putInt("which", which);
            Token msg = new Token(this.eventId);
            msg.setBundle(this.args);
            BusHolder.getInstance().post(msg);
        }
    }
}
